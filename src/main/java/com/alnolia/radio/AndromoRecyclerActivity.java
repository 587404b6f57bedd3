/*
 * Fills the dashboard_main screen with a vertical list, one row per entry of getActivityClasses().
 * Each row shows the target screen's manifest label and starts that screen when tapped. The base
 * class's onCreate calls setContentLayout, so the recycler already exists by the time this
 * onCreate looks it up.
 */
package com.alnolia.radio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen whose content lists getActivityClasses() by their titles; a tap opens that screen.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity
{
    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must run first: it calls setContentLayout, and without that content view the
        // findViewById below would return null.
        super.onCreate(savedInstanceState);

        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(new ActivityAdapter(getActivityClasses()));
    }

    /**
     * A screen's title is the label its manifest entry gives it.
     */
    private CharSequence getScreenTitle(ComponentName component)
    {
        try
        {
            return getPackageManager().getActivityInfo(component, 0).loadLabel(getPackageManager());
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // When the package manager knows no such activity, the row shows the class name
            // instead, as the short form relative to the package.
            return component.getShortClassName();
        }
    }

    private class ActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final String[] activities;

        ActivityAdapter(String[] activities)
        {
            this.activities = activities;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_row, parent, false);
            // The empty braces make a subclass because RecyclerView.ViewHolder is abstract; the
            // inflated row is the whole holder and is cast to a TextView when bound.
            return new RecyclerView.ViewHolder(row)
            {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Each entry is a class name relative to the app package, e.g. "RadioActivity" becomes
            // the component <package>.RadioActivity.
            final ComponentName component = new ComponentName(getPackageName(),
                    getPackageName() + "." + activities[position]);
            ((TextView) holder.itemView).setText(getScreenTitle(component));
            // A recycled row gets a fresh listener on each bind, so a tap opens the entry the row
            // shows now, not the one it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View view)
                {
                    startActivity(new Intent().setComponent(component));
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return activities.length;
        }
    }
}
