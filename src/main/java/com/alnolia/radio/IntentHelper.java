/*
 * Builds and starts system intents for sharing, dialing, email, web pages and maps. Each method
 * other than createShareIntent calls startActivity on the given context right away.
 */
package com.alnolia.radio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the system's apps for a screen: share, dial, email, browser and map.
 */
public class IntentHelper
{
    public static Intent createShareIntent(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is only the app's name.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name));
        return intent;
    }

    public static void dialPhone(Context context, String phoneNumber)
    {
        // fromParts puts the number into a tel: URI, and ACTION_DIAL opens the dialer with it
        // filled in without placing the call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
    }

    public static void sendEmail(Context context, String address, String subject, String body)
    {
        // ACTION_SENDTO with a mailto: URI limits the choice to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }

    /**
     * Throws ActivityNotFoundException when no app opens the URL; the caller tells the user.
     */
    public static void openUrl(Context context, String url)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * coordinates: "latitude,longitude"; the marker carries the title.
     */
    public static void showMapCoordinates(Context context, String coordinates, String title)
    {
        // For "1.5,2.5" and the title "Studio", the URI is geo:1.5,2.5?q= followed by the encoded
        // text "1.5,2.5(Studio)".
        showMap(context, "geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + title + ")"));
    }

    public static void showMapAddress(Context context, String address, String title)
    {
        // A 0,0 point with a query asks the map app to search for the address.
        showMap(context, "geo:0,0?q=" + Uri.encode(address));
    }

    private static void showMap(Context context, String geoUri)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)));
    }
}
