/*
 * Abstract base for dashboard screens that leaves two choices to subclasses: shouldHideActionBar
 * and shouldShowAds. onCreate either hides the action bar or finds this screen's position in the
 * getActivityClasses list. It then updates the content ad when ads are wanted and always calls
 * AdHelper.refresh. The options menu inflates the dashboard menu and appends a share item that is
 * always shown as an action.
 */
package com.alnolia.radio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
    int activityIndex = -1;

    private ImageView backgroundImage;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (shouldHideActionBar())
        {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.hide();
            }
        }
        else if (-1 == activityIndex)
        {
            // An entry matches when the package name plus "." plus the entry equals the full class
            // name; with package name P, the entry "Home" matches class P.Home. The index stays -1
            // when nothing matches, and it is not computed at all when the action bar is hidden.
            String[] activities = getActivityClasses();
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int i = 0;
            for (String activity : activities)
            {
                if (className.equals(packagePrefix + activity))
                {
                    activityIndex = i;
                    break;
                }
                i++;
            }
        }

        if (this.shouldShowAds())
        {
            findViewById(R.id.contentAdLayout);
            AdHelper.updateContentAd();
        }

        AdHelper.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null)
        {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // custom share menu item
        {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears both drawables and the reference after the base teardown, so the image view no
        // longer holds them.
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Share is handled here with an intent from IntentHelper. Other items go to ActivityHelper
        // first and reach the base class only if ActivityHelper does not consume them.
        boolean consumed = false;
        // handle custom share menu item
        if (item.getItemId() == R.id.share)
        {
            Intent intent = IntentHelper.createShareIntent(this);
            startActivity(intent);
            consumed = true;
        }
        else
        {
            consumed = ActivityHelper.handleOptionsItem(this, item);
            if (!consumed)
            {
                consumed = super.onOptionsItemSelected(item);
            }
        }
        return consumed;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    protected abstract boolean shouldHideActionBar();

    protected abstract boolean shouldShowAds();
}
