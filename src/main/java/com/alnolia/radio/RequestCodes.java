package com.alnolia.radio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new request code on each call, so that PendingIntents made with them never match each other.
 */
public final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger();

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
