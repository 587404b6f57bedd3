package com.alnolia.radio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. It holds the service weakly, so a bound client does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
