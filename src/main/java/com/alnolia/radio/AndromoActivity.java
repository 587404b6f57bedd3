package com.alnolia.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content and title and starts its ads
 * where they are enabled; the theme's colours reach tintIcons once the subclass has built its
 * views.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Decides whether a screen shows ads. A screen that passes "none" shows none.
     */
    public static class AdPolicy
    {
        public boolean allowsAds(Context context, String adPolicy)
        {
            return adPolicy != null && !adPolicy.equals("none");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentLayout();
        setTitle(getActivityTitle());

        // Every screen but the launcher goes back up to it.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !(this instanceof DashboardActivity))
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (isAdEnabled())
        {
            initAds();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.colorAccent});
        tintIcons(colors.getColor(0, 0), colors.getColor(1, 0));
        colors.recycle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Ends onCreateOptionsMenu for a screen that inflated its own menu.
     */
    protected boolean finishCreateOptionsMenu(MenuInflater inflater, Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setActivityTitle(int titleId)
    {
        setTitle(titleId);
    }

    protected abstract void setContentLayout();

    /**
     * Screens with ads start them here.
     */
    public void initAds()
    {
    }

    protected boolean isAdEnabled()
    {
        return false;
    }

    protected String getActivityTitle()
    {
        return getString(R.string.app_name);
    }

    protected String getScreenName()
    {
        return getClass().getSimpleName();
    }

    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Tints the screen's icons with the theme's primary and accent colours.
     */
    protected void tintIcons(int color, int accentColor)
    {
    }
}
