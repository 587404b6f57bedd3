/*
 * Resolves and opens the app's entry activity as a home screen would, then prints the visible text
 * of that first screen. launch() asks the package manager for this package's MAIN/LAUNCHER
 * activities, takes the first one, and builds it with an explicit intent; ScreensTest reuses it.
 * start() prints the title and walks the view tree.
 */
package com.alnolia.radio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a launcher would: resolves MAIN/LAUNCHER from the manifest,
 * opens that screen and prints what it shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getTitle());
        print(screen.getWindow().getDecorView());
    }

    /** Opens the app's launcher, resolved from the manifest. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // With no launcher entry in the manifest, get(0) throws. With several entries, the first
        // one returned wins.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        // Naming the component gives the activity the same explicit intent that a real launch
        // would carry.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        return Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.activityInfo.name), main)
                .setup().get();
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print, indented, in depth-first child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
