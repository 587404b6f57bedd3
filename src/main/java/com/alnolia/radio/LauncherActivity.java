package com.alnolia.radio;

/**
 * The app's launcher: the dashboard of its screens, under its action bar, with no ads.
 */
public class LauncherActivity extends DashboardActivity
{
    @Override
    protected boolean shouldHideActionBar()
    {
        return false;
    }

    @Override
    protected boolean shouldShowAds()
    {
        return false;
    }
}
