/*
 * Drives the app's screens under Robolectric the way a user would. Each test opens the launcher
 * through StartApp.launch(), taps a row, and builds whatever activity that tap asked to start. It
 * then checks the views, the menu actions and the intents they fire. Robolectric records started
 * activities instead of running them, so each click is followed by popping exactly one intent with
 * getNextStartedActivity(). Tests of the "no app" paths turn on checkActivities(true), so an
 * intent that no registered activity resolves is refused and the screen's toast can be read.
 */
package com.alnolia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner loads the app's manifest and resources, which launch() and every R id
 * below depend on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Opens the screen an intent that the app started names. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        // Only explicit intents work, because the class comes from the intent's component. Passing
        // the same intent lets the activity read its extras, and setup() takes it through create,
        // start and resume so its views exist.
        return Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Opens the launcher and taps the row of the screen with that title. */
    static Activity openFromLauncher(String title) throws Exception {
        Activity launcher = StartApp.launch();
        RecyclerView rows = launcher.findViewById(R.id.recycler);
        // Only rows that the RecyclerView has laid out as children are seen. The loop does not
        // stop at a match, so duplicate titles would click each one, and open() would take the
        // first intent. With no match, the next started activity is null and open() fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row must itself be a TextView, because it is cast directly.
            if (title.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        return open(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * Returns VISIBLE, INVISIBLE or GONE. The id must exist in the screen's layout.
     */
    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void theLauncherListsTheScreensAndShares() throws Exception {
        Activity launcher = StartApp.launch();
        assertTrue(launcher instanceof LauncherActivity);
        assertTrue(((AppCompatActivity) launcher).getSupportActionBar().isShowing());
        RecyclerView rows = launcher.findViewById(R.id.recycler);
        // The launcher must show exactly two rows, in this order.
        assertEquals(2, rows.getChildCount());
        assertEquals("Radio", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Contact us", ((TextView) rows.getChildAt(1)).getText().toString());

        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, so that the
        // share item can be found by id.
        Menu menu = new PopupMenu(launcher, rows).getMenu();
        launcher.onCreateOptionsMenu(menu);
        assertTrue(launcher.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent share = shadowOf(launcher).getNextStartedActivity();
        // This holds only if the app starts the send intent directly; a chooser wrapper would
        // report ACTION_CHOOSER instead.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Alnolia Radio", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theContactScreenShowsItsRowsAndOpensEach() throws Exception {
        Activity contact = openFromLauncher("Contact us");
        assertTrue(contact instanceof Contact_1579678159_d5c60b6b6a);
        assertEquals("Alnolia Radio Studio", ((TextView) contact.findViewById(R.id.title)).getText().toString());
        for (int id : new int[] {R.id.phone1Layout, R.id.phone2Layout, R.id.phoneSeparator, R.id.emailSeparator,
                R.id.websiteSeparator, R.id.addressLayout, R.id.descriptionSeparator, R.id.description}) {
            assertEquals(View.VISIBLE, visibility(contact, id));
        }
        // Only two numbers are configured, so the third phone row is removed from layout while the
        // first two stay.
        assertEquals(View.GONE, visibility(contact, R.id.phone3Layout));
        // INVISIBLE, unlike GONE, keeps the second icon's space, so both numbers stay aligned
        // under a single visible icon.
        assertEquals("one icon for the phone group", View.VISIBLE, visibility(contact, R.id.phone1Icon));
        assertEquals(View.INVISIBLE, visibility(contact, R.id.phone2Icon));
        assertEquals("Mobile", ((TextView) contact.findViewById(R.id.phone2Label)).getText().toString());
        assertEquals("12 Example Street\nSpringfield",
                ((TextView) contact.findViewById(R.id.addressText)).getText().toString());
        // A non-null filter means the email icon was tinted.
        assertNotNull(((ImageView) contact.findViewById(R.id.emailIcon)).getColorFilter());

        contact.findViewById(R.id.phone2Layout).performClick();
        // The number is read back as the decoded scheme-specific part of the data URI, so the URI
        // scheme is not checked here.
        assertEquals("+1 555 0199", shadowOf(contact).getNextStartedActivity().getData().getSchemeSpecificPart());
        contact.findViewById(R.id.emailLayout).performClick();
        assertEquals("mailto:studio@example.com", shadowOf(contact).getNextStartedActivity().getDataString());
        contact.findViewById(R.id.addressLayout).performClick();
        // The label in parentheses is the studio title. The comma is encoded as %2C and spaces as
        // %20.
        assertEquals("geo:40.7128,-74.0060?q=40.7128%2C-74.0060(Alnolia%20Radio%20Studio)",
                shadowOf(contact).getNextStartedActivity().getDataString());
        contact.findViewById(R.id.websiteLayout).performClick();
        assertEquals("https://www.example.com/", shadowOf(contact).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutABrowserTheWebsiteRowSaysSo() throws Exception {
        Activity contact = openFromLauncher("Contact us");
        // Turned on only after the screen is open. Nothing registered handles a web URL, so the
        // website intent has no target.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        contact.findViewById(R.id.websiteLayout).performClick();

        assertNull(shadowOf(contact).getNextStartedActivity());
        assertEquals(contact.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addContactFillsTheInsertForm() throws Exception {
        Activity contact = openFromLauncher("Contact us");
        // The app's insert intent must match this action and URI for the registered handler to
        // apply.
        Intent insert = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
        ResolveInfo contactsApp = new ResolveInfo();
        contactsApp.activityInfo = new android.content.pm.ActivityInfo();
        contactsApp.activityInfo.packageName = "contacts";
        contactsApp.activityInfo.name = "Insert";
        shadowOf(contact.getPackageManager()).addResolveInfoForIntent(insert, contactsApp);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // A RoboMenuItem carrying only the id stands in for a tap on that menu item.
        assertTrue(contact.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact)));

        Intent form = shadowOf(contact).getNextStartedActivity();
        // The name is the launcher row title, not the studio title shown on the screen.
        assertEquals("Contact us", form.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+1 555 0100", form.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                form.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, -1));
        assertEquals("+1 555 0199", form.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                form.getIntExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, -1));
        // With two numbers, the form gets primary and secondary phones and no tertiary extra.
        assertFalse(form.hasExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE));
        assertEquals("studio@example.com", form.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("12 Example Street\nSpringfield", form.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

        // Removing the only handler makes the second tap take the not-available path.
        shadowOf(contact.getPackageManager()).removeResolveInfosForIntent(insert, "contacts");
        contact.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact));
        assertEquals(contact.getString(R.string.contacts_app_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        AppCompatActivity contact = (AppCompatActivity) openFromLauncher("Contact us");
        assertTrue((contact.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Home is handled by finishing this activity, not by starting the launcher again.
        assertTrue(contact.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(contact.isFinishing());
    }
}
