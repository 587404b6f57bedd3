/*
 * Builds a contact screen from string resources. onCreate reads four phones, an email, a website,
 * an address and a description, and treats each empty string as absent. It reveals only the rows
 * and separators for values that are present, and attaches click handlers that dial, send email,
 * open the URL or show a map. The add-contact menu item rereads the same resources and packs them
 * into a ContactsContract insert intent, using nextPhoneExtraKey, nextPhoneTypeExtraKey and
 * phoneTypeForLabel to fill up to three phone slots. tintIcons recolors the row icons when given a
 * nonzero color.
 */
package com.alnolia.radio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Contact_1579678159_d5c60b6b6a extends AndromoActivity
{
    /**
     * Resolved in onCreate through ActivityHelper only while it still holds -1, so -1 means no
     * theme has been chosen yet.
     */
    int themeId = -1;
    private int activityIndex = -1;

    /**
     * Static, so every instance of this screen shares one ad policy object, which isAdEnabled asks
     * whether ads may show.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
    /**
     * Kept from onCreateOptionsMenu so the add-contact item can be reached after inflation; it
     * stays null until the menu has been created.
     */
    private MenuItem addContactItem;

    /**
     * Applies color to each contact row icon with SRC_IN, which paints the icon's opaque pixels in
     * that color while keeping its shape and transparency. A color of 0 skips all tinting and
     * leaves the icons as the layout draws them. Each lookup is null-checked, so a layout without
     * one of these icons skips it instead of failing.
     */
    @Override
    protected final void tintIcons(int color, int accentColor)
    {
        if (0 != color)
        {
            // phone 1 icon tinting
            ImageView phone1Icon = (ImageView) findViewById(R.id.phone1Icon);
            if (phone1Icon != null)
            {
                phone1Icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            // phone 2 icon tinting
            ImageView phone2Icon = (ImageView) findViewById(R.id.phone2Icon);
            if (phone2Icon != null)
            {
                phone2Icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            // phone 3 icon tinting
            ImageView phone3Icon = (ImageView) findViewById(R.id.phone3Icon);
            if (phone3Icon != null)
            {
                phone3Icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            // phone 4 icon tinting
            ImageView phone4Icon = (ImageView) findViewById(R.id.phone4Icon);
            if (phone4Icon != null)
            {
                phone4Icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            // email icon tinting
            ImageView emailIcon = (ImageView) findViewById(R.id.emailIcon);
            if (emailIcon != null)
            {
                emailIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            // website icon tinting
            ImageView websiteIcon = (ImageView) findViewById(R.id.websiteIcon);
            if (websiteIcon != null)
            {
                websiteIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            // address icon tinting
            ImageView addressIcon = (ImageView) findViewById(R.id.addressIcon);
            if (addressIcon != null)
            {
                addressIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Returns the activity_000_classes string array; DashboardActivity shows how such a list is
     * matched against the running class name to find a screen's index.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getScreenName()
    {
        return "Contact";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Contact_1579678159_d5c60b6b6a_activity_title);
    }

    /**
     * Delegates to the shared static adPolicy, passing this activity and the fixed string "none".
     */
    @Override
    protected final boolean isAdEnabled()
    {
        return adPolicy.allowsAds(this, "none");
    }

    /**
     * Steps through the three phone extra keys of the contacts insert intent: "" gives "phone",
     * "phone" gives "secondary_phone", and "secondary_phone" gives "tertiary_phone". Any other
     * input, including "tertiary_phone" itself, also yields "tertiary_phone", so a fourth call
     * would overwrite the third slot. That is why onOptionsItemSelected only adds phone 4 while
     * fewer than three phones were inserted.
     */
    private static String nextPhoneExtraKey(String lastPhoneExtraKey)
    {
        String nextPhoneExtraKey = "tertiary_phone";
        if (lastPhoneExtraKey.equals(""))
        {
            nextPhoneExtraKey = "phone";
        }
        else if (lastPhoneExtraKey.equals("phone"))
        {
            nextPhoneExtraKey = "secondary_phone";
        }
        else if (lastPhoneExtraKey.equals("secondary_phone"))
        {
            nextPhoneExtraKey = "tertiary_phone";
        }
        return nextPhoneExtraKey;
    }

    /**
     * Same three-step sequence as nextPhoneExtraKey, but for the matching type keys. Callers
     * advance both together, so each number and its type always share the same slot.
     */
    private static String nextPhoneTypeExtraKey(String lastPhoneTypeExtraKey)
    {
        String nextPhoneTypeExtraKey = "tertiary_phone_type";
        if (lastPhoneTypeExtraKey.equals(""))
        {
            nextPhoneTypeExtraKey = "phone_type";
        }
        else if (lastPhoneTypeExtraKey.equals("phone_type"))
        {
            nextPhoneTypeExtraKey = "secondary_phone_type";
        }
        else if (lastPhoneTypeExtraKey.equals("secondary_phone_type"))
        {
            nextPhoneTypeExtraKey = "tertiary_phone_type";
        }
        return nextPhoneTypeExtraKey;
    }

    /**
     * Maps a display label to a ContactsContract phone type by comparing it with the app's
     * localized work, home, mobile and fax strings. Fax maps to the work fax type, and an empty
     * label counts as work. Any other text yields TYPE_CUSTOM, whose value is 0; callers test for
     * 0 and then pass the label text itself as the type instead of an integer.
     */
    private int phoneTypeForLabel(String label)
    {
        int phoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
        if (label.equals(getString(R.string.contact_us_phone_label_work)))
        {
            phoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }
        else if (label.equals(getString(R.string.contact_us_phone_label_home)))
        {
            phoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        }
        else if (label.equals(getString(R.string.contact_us_phone_label_mobile)))
        {
            phoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        }
        else if (label.equals(getString(R.string.contact_us_phone_label_fax)))
        {
            phoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        }
        else if (label.equals(""))
        {
            phoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }
        return phoneLabel;
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.contact_us_main);
    }

    /**
     * Runs the base ad setup, then refreshes the in-content ad slot through AdHelper.
     */
    @Override
    public final void initAds()
    {
        super.initAds();

        findViewById(R.id.contentAdLayout);
        AdHelper.updateContentAd();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Fills the body in a fixed order: title, phones 1 to 4, email, website, address, description.
     * Because all has* flags are computed first, each separator check can look at the items that
     * follow it. Every view is null-checked, so a layout missing one skips that part instead of
     * crashing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only assigns when still -1, so a theme id that is already set is kept.
        if (themeId == -1)
        {
            themeId = ActivityHelper.getThemeId(this);
        }

        setActivityTitle(R.string.Contact_1579678159_d5c60b6b6a_activity_title);
        // This _title string is the heading shown in the body, unlike the activity title; it stays
        // hidden when empty and is reused later as the map marker title.
        String title = getString(R.string.Contact_1579678159_d5c60b6b6a_title);
        if (!title.equals(""))
        {
            TextView titleTextView = (TextView) findViewById(R.id.title);
            if (titleTextView != null)
            {
                titleTextView.setText(title);
                titleTextView.setVisibility(View.VISIBLE);
            }
        }

        // A field counts as present only when its string resource is non-empty. These has* flags
        // decide which rows, icons and separators are revealed below.
        String phone1 = getString(R.string.Contact_1579678159_d5c60b6b6a_phone1);
        boolean hasPhone1 = !phone1.equals("");
        String phone2 = getString(R.string.Contact_1579678159_d5c60b6b6a_phone2);
        boolean hasPhone2 = !phone2.equals("");
        String phone3 = getString(R.string.Contact_1579678159_d5c60b6b6a_phone3);
        boolean hasPhone3 = !phone3.equals("");
        String phone4 = getString(R.string.Contact_1579678159_d5c60b6b6a_phone4);
        boolean hasPhone4 = !phone4.equals("");
        final String email = getString(R.string.Contact_1579678159_d5c60b6b6a_email);
        boolean hasEmail = !email.equals("");
        final String website = getString(R.string.Contact_1579678159_d5c60b6b6a_website_url);
        boolean hasWebsite = !website.equals("");
        final String address = getString(R.string.Contact_1579678159_d5c60b6b6a_address_text);
        boolean hasAddress = !address.equals("");
        final String description = getString(R.string.Contact_1579678159_d5c60b6b6a_description);
        boolean hasDescription = !description.equals("");

        // Each present phone gets its row made visible, its number and label text set, and a click
        // handler that dials that number through IntentHelper.
        if (hasPhone1)
        {
            RelativeLayout contactPhoneLayout = (RelativeLayout) findViewById(R.id.phone1Layout);
            TextView contactPhone = (TextView) findViewById(R.id.phone1);
            TextView contactPhoneLabel = (TextView) findViewById(R.id.phone1Label);
            findViewById(R.id.phone1Icon);
            if (contactPhoneLayout != null)
            {
                contactPhoneLayout.setVisibility(View.VISIBLE);

                if (contactPhone != null)
                {
                    contactPhone.setText(phone1);
                }
                String phone1Label = getString(R.string.Contact_1579678159_d5c60b6b6a_phone1_label);
                if (contactPhoneLabel != null)
                {
                    contactPhoneLabel.setText(phone1Label);
                }
                // The number is copied into a final local because the anonymous listener can only
                // capture final or effectively final variables.
                final String phoneNumber = phone1;
                contactPhoneLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        IntentHelper.dialPhone(Contact_1579678159_d5c60b6b6a.this, phoneNumber);
                    }
                });
            }
        }

        if (hasPhone2)
        {
            RelativeLayout contactPhoneLayout = (RelativeLayout) findViewById(R.id.phone2Layout);
            TextView contactPhone = (TextView) findViewById(R.id.phone2);
            TextView contactPhoneLabel = (TextView) findViewById(R.id.phone2Label);
            ImageView phoneIcon = (ImageView) findViewById(R.id.phone2Icon);
            if (contactPhoneLayout != null)
            {
                contactPhoneLayout.setVisibility(View.VISIBLE);

                if (contactPhone != null)
                {
                    contactPhone.setText(phone2);
                }
                String phone2Label = getString(R.string.Contact_1579678159_d5c60b6b6a_phone2_label);
                if (contactPhoneLabel != null)
                {
                    contactPhoneLabel.setText(phone2Label);
                }
                // Only the first phone row that is shown gets its icon made visible here: phone
                // 2's icon appears only when phone 1 is absent, and phones 3 and 4 extend the same
                // rule to all earlier phones. Example: with only phones 2 and 4 set, row 2 shows
                // its icon and row 4 does not, since hasPhone2 is true.
                if (phoneIcon != null)
                {
                    // show the icon if phone 1 was not shown
                    if (!hasPhone1)
                    {
                        phoneIcon.setVisibility(View.VISIBLE);
                    }
                }
                final String phoneNumber = phone2;
                contactPhoneLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        IntentHelper.dialPhone(Contact_1579678159_d5c60b6b6a.this, phoneNumber);
                    }
                });
            }
        }

        if (hasPhone3)
        {
            RelativeLayout contactPhoneLayout = (RelativeLayout) findViewById(R.id.phone3Layout);
            TextView contactPhone = (TextView) findViewById(R.id.phone3);
            TextView contactPhoneLabel = (TextView) findViewById(R.id.phone3Label);
            ImageView phoneIcon = (ImageView) findViewById(R.id.phone3Icon);
            if (contactPhoneLayout != null)
            {
                contactPhoneLayout.setVisibility(View.VISIBLE);

                if (contactPhone != null)
                {
                    contactPhone.setText(phone3);
                }
                String phone3Label = getString(R.string.Contact_1579678159_d5c60b6b6a_phone3_label);
                if (contactPhoneLabel != null)
                {
                    contactPhoneLabel.setText(phone3Label);
                }
                if (phoneIcon != null)
                {
                    // show the icon if phone 1 and 2 was not shown
                    if (!(hasPhone1 || hasPhone2))
                    {
                        phoneIcon.setVisibility(View.VISIBLE);
                    }
                }
                final String phoneNumber = phone3;
                contactPhoneLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        IntentHelper.dialPhone(Contact_1579678159_d5c60b6b6a.this, phoneNumber);
                    }
                });
            }
        }

        if (hasPhone4)
        {
            RelativeLayout contactPhoneLayout = (RelativeLayout) findViewById(R.id.phone4Layout);
            TextView contactPhone = (TextView) findViewById(R.id.phone4);
            TextView contactPhoneLabel = (TextView) findViewById(R.id.phone4Label);
            ImageView phoneIcon = (ImageView) findViewById(R.id.phone4Icon);
            if (contactPhoneLayout != null)
            {
                contactPhoneLayout.setVisibility(View.VISIBLE);

                if (contactPhone != null)
                {
                    contactPhone.setText(phone4);
                }
                String phone4Label = getString(R.string.Contact_1579678159_d5c60b6b6a_phone4_label);
                if (contactPhoneLabel != null)
                {
                    contactPhoneLabel.setText(phone4Label);
                }
                if (phoneIcon != null)
                {
                    // show the icon if phone 1 and 2 and 3 was not shown
                    if (!(hasPhone1 || hasPhone2 || hasPhone3))
                    {
                        phoneIcon.setVisibility(View.VISIBLE);
                    }
                }
                final String phoneNumber = phone4;
                contactPhoneLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        IntentHelper.dialPhone(Contact_1579678159_d5c60b6b6a.this, phoneNumber);
                    }
                });
            }
        }

        // set the phone section separator visibility
        if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4) && (hasEmail || hasWebsite || hasAddress))
        {
            // Shown only when at least one phone row and at least one of the email, website or
            // address rows are visible, so the separator never trails the last section.
            View phoneSeparator = findViewById(R.id.phoneSeparator);
            if (phoneSeparator != null)
            {
                phoneSeparator.setVisibility(View.VISIBLE);
            }
        }

        if (hasEmail)
        {
            RelativeLayout contactEmailLayout = (RelativeLayout) findViewById(R.id.emailLayout);
            TextView contactEmail = (TextView) findViewById(R.id.email);
            findViewById(R.id.emailIcon);
            if (contactEmailLayout != null)
            {
                contactEmailLayout.setVisibility(View.VISIBLE);

                if (contactEmail != null)
                {
                    contactEmail.setText(email);
                }
                // Clicking opens an email to the configured address, with empty strings passed for
                // the other two email arguments.
                contactEmailLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        IntentHelper.sendEmail(Contact_1579678159_d5c60b6b6a.this, email, "", "");
                    }
                });
                // set the email section separator visibility
                if (hasWebsite || hasAddress)
                {
                    // Needs a website or address row below the email row.
                    View emailSeparator = findViewById(R.id.emailSeparator);
                    if (emailSeparator != null)
                    {
                        emailSeparator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (hasWebsite)
        {
            RelativeLayout contactWebsiteLayout = (RelativeLayout) findViewById(R.id.websiteLayout);
            TextView contactWebsite = (TextView) findViewById(R.id.website);
            findViewById(R.id.websiteIcon);
            if (contactWebsiteLayout != null)
            {
                contactWebsiteLayout.setVisibility(View.VISIBLE);

                if (contactWebsite != null)
                {
                    contactWebsite.setText(website);
                }
                contactWebsiteLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        // openUrl can throw ActivityNotFoundException when no installed app
                        // handles the URL; the click then shows a short toast instead of crashing.
                        try
                        {
                            IntentHelper.openUrl(Contact_1579678159_d5c60b6b6a.this, website);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(Contact_1579678159_d5c60b6b6a.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // set the website section separator visibility
                if (hasAddress)
                {
                    // Needs an address row below the website row.
                    View websiteSeparator = findViewById(R.id.websiteSeparator);
                    if (websiteSeparator != null)
                    {
                        websiteSeparator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (hasAddress)
        {
            RelativeLayout contactAddressLayout = (RelativeLayout) findViewById(R.id.addressLayout);
            TextView contactAddress = (TextView) findViewById(R.id.addressText);
            findViewById(R.id.addressIcon);
            if (contactAddressLayout != null)
            {
                contactAddressLayout.setVisibility(View.VISIBLE);

                if (contactAddress != null)
                {
                    // The address resource is rendered as HTML, so its markup shows as formatting
                    // rather than literal tags.
                    contactAddress.setText(Html.fromHtml(address));
                }
                // Coordinates come from a separate resource. The body title is copied to a final
                // local so the listener can capture it.
                final String coordinates = getString(R.string.Contact_1579678159_d5c60b6b6a_address_coordinates);
                final String poiTitle = title;
                contactAddressLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        // When the screen has no body title, the marker title falls back to the
                        // address with its markup stripped. Non-empty coordinates take precedence
                        // over the address for the map lookup. Example: with both set,
                        // showMapCoordinates is used and the address only supplies the fallback
                        // title.
                        String title = poiTitle;
                        if (title.equals(""))
                        {
                            title = Html.fromHtml(address).toString();
                        }
                        if (!coordinates.equals(""))
                        {
                            IntentHelper.showMapCoordinates(Contact_1579678159_d5c60b6b6a.this, coordinates, title);
                        }
                        else
                        {
                            IntentHelper.showMapAddress(Contact_1579678159_d5c60b6b6a.this, Html.fromHtml(address).toString(), title);
                        }
                    }
                });
            }
        }

        if (hasDescription)
        {
            TextView contactDescription = (TextView) findViewById(R.id.description);
            View descriptionSeparator = findViewById(R.id.descriptionSeparator);
            // The description separator shows only when some contact row sits above the
            // description. The description itself is rendered from HTML.
            if (hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4 || hasEmail || hasWebsite || hasAddress)
            {
                if (descriptionSeparator != null)
                {
                    descriptionSeparator.setVisibility(View.VISIBLE);
                }
            }
            if (contactDescription != null)
            {
                contactDescription.setVisibility(View.VISIBLE);
                contactDescription.setText(Html.fromHtml(description));
            }
        }

        // Refreshes the content ad after the body has been filled, the same call initAds makes.
        findViewById(R.id.contentAdLayout);
        AdHelper.updateContentAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.contact_us_options_menu, menu);
        // Keeps the add-contact item and still runs the base call, so inherited menu handling
        // applies.
        addContactItem = menu.findItem(R.id.add_contact);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.add_contact)
        {
            // Builds an insert intent from the same string resources onCreate shows; they are read
            // again here because onCreate only held them in locals.
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION,
                    ContactsContract.Contacts.CONTENT_URI);

            String title = getString(R.string.Contact_1579678159_d5c60b6b6a_activity_title);
            if (!title.equals(""))
            {
                // The activity title fills both the name and company fields; when it is empty,
                // neither is set.
                intent.putExtra(ContactsContract.Intents.Insert.NAME, title);
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, title);
            }

            // phonesInserted counts filled slots. The keys start empty, so the first present phone
            // lands in the "phone"/"phone_type" slot whichever resource it came from.
            int phonesInserted = 0;
            String phonePutKey = "";
            String typePutKey = "";
            String phone1 = getString(R.string.Contact_1579678159_d5c60b6b6a_phone1);
            if (!phone1.equals(""))
            {
                String phoneLabel = getString(R.string.Contact_1579678159_d5c60b6b6a_phone1_label);
                phonePutKey = nextPhoneExtraKey(phonePutKey);
                typePutKey = nextPhoneTypeExtraKey(typePutKey);
                intent.putExtra(phonePutKey, phone1);
                int labelInt = phoneTypeForLabel(phoneLabel);
                // A nonzero result is a standard phone type and is stored as an integer. A result
                // of 0 is TYPE_CUSTOM, so the raw label string is stored as the type instead.
                // Example: a label equal to the localized mobile string stores TYPE_MOBILE, while
                // the label "Studio" stores the string "Studio".
                if (0 != labelInt)
                {
                    intent.putExtra(typePutKey, labelInt);
                }
                else
                {
                    intent.putExtra(typePutKey, phoneLabel);
                }
                phonesInserted++;
            }

            String phone2 = getString(R.string.Contact_1579678159_d5c60b6b6a_phone2);
            if (!phone2.equals(""))
            {
                String phoneLabel = getString(R.string.Contact_1579678159_d5c60b6b6a_phone2_label);
                phonePutKey = nextPhoneExtraKey(phonePutKey);
                typePutKey = nextPhoneTypeExtraKey(typePutKey);
                intent.putExtra(phonePutKey, phone2);
                int labelInt = phoneTypeForLabel(phoneLabel);
                if (0 != labelInt)
                {
                    intent.putExtra(typePutKey, labelInt);
                }
                else
                {
                    intent.putExtra(typePutKey, phoneLabel);
                }
                phonesInserted++;
            }

            String phone3 = getString(R.string.Contact_1579678159_d5c60b6b6a_phone3);
            if (!phone3.equals(""))
            {
                String phoneLabel = getString(R.string.Contact_1579678159_d5c60b6b6a_phone3_label);
                phonePutKey = nextPhoneExtraKey(phonePutKey);
                typePutKey = nextPhoneTypeExtraKey(typePutKey);
                intent.putExtra(phonePutKey, phone3);
                int labelInt = phoneTypeForLabel(phoneLabel);
                if (0 != labelInt)
                {
                    intent.putExtra(typePutKey, labelInt);
                }
                else
                {
                    intent.putExtra(typePutKey, phoneLabel);
                }
                phonesInserted++;
            }

            // if we haven't used up all three slots for phones, try to insert phone 4
            if (3 > phonesInserted)
            {
                // Only three phone slots exist, and another nextPhoneExtraKey call after the third
                // would return "tertiary_phone" again and overwrite it. Example: with phones 1 and
                // 3 set, phonesInserted is 2, so phone 4 goes into "tertiary_phone". With phones 1
                // to 3 all set, phone 4 is left out.
                String phone4 = getString(R.string.Contact_1579678159_d5c60b6b6a_phone4);
                if (!phone4.equals(""))
                {
                    String phoneLabel = getString(R.string.Contact_1579678159_d5c60b6b6a_phone4_label);
                    phonePutKey = nextPhoneExtraKey(phonePutKey);
                    typePutKey = nextPhoneTypeExtraKey(typePutKey);
                    intent.putExtra(phonePutKey, phone4);
                    int labelInt = phoneTypeForLabel(phoneLabel);
                    if (0 != labelInt)
                    {
                        intent.putExtra(typePutKey, labelInt);
                    }
                    else
                    {
                        intent.putExtra(typePutKey, phoneLabel);
                    }
                }
            }

            String email = getString(R.string.Contact_1579678159_d5c60b6b6a_email);
            if (!email.equals(""))
            {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                // Email and postal address are both tagged as work entries.
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }

            String address = getString(R.string.Contact_1579678159_d5c60b6b6a_address_text);
            if (!address.equals(""))
            {
                // Markup is stripped from the address before insertion, giving the same plain text
                // the map lookup uses.
                intent.putExtra(ContactsContract.Intents.Insert.POSTAL, Html.fromHtml(address).toString());
                intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }
            // If no app handles the insert action, a toast is shown; the item counts as handled
            // either way.
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        // Any other menu item falls through to the base activity.
        return super.onOptionsItemSelected(item);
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
}
