package com.alnolia.radio;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.MenuItem;

/**
 * Helpers shared by the screens.
 */
public class ActivityHelper
{
    /**
     * The theme the manifest gives the activity, or the application's theme.
     */
    public static int getThemeId(Activity activity)
    {
        try
        {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return activity.getApplicationInfo().theme;
        }
    }

    /**
     * The action bar's up arrow closes the screen, back to the launcher that opened it.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            activity.finish();
            return true;
        }
        return false;
    }
}
