/*
 * Builds the views for a settings list and handles their clicks, both keyed on fixed row
 * positions. Position 0 is a profile header, either a logged-in or a guest variant. Every other
 * position inflates the row layout, takes its icon resource and label from the AdInfo2 item, and
 * may add a switch image, info text or a strip of social icons. Toggle rows read and write boolean
 * preferences through AnalyticsLogger, and the other rows open dialogs, activities or URLs. The
 * stored newest version code in RedeemCoinsActivity.displayMode is compared with the installed
 * versionCode, and clearAdapterState releases the adapter's state when the list is gone.
 */
package app.seltera.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.receiver.UnlockReceiver;
import app.seltera.campaign.AdInfo2;
import app.seltera.campaign.MessageDialog;
import app.seltera.channels.NewChannelsActivity;
import app.seltera.com.R;
import app.seltera.redeemucoins.RedeemCoinsActivity;
import app.utils.AccountVerifier;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.util.List;

public class SettingsAdapter extends ArrayAdapter<AdInfo2> {

    /**
     * Used for inflation, resources and starting activities. Row 8's click casts it to
     * SettingsActivity, so it must be that activity whenever that row can be clicked.
     */
    private Context context;
    /**
     * Indexed directly by position in getView; the item at index 0 is never read because position
     * 0 always shows the profile header.
     */
    private List<AdInfo2> oDatas;
    /**
     * Layout inflated for every non-header row; it must contain text1, nav_drawerimg and
     * dynamic_view or getView fails on a null view.
     */
    private int rowLayoutId;
    /**
     * Selects the header variant: true shows the profile container, false shows the guest
     * container.
     */
    private boolean showProfile;
    /**
     * Installed version code, read once in readPreferences; it stays 0 if that lookup throws.
     */
    private int versionCode;
    /**
     * Scratch value rewritten for each row in getView before use; it holds the item's type, which
     * is used directly as a drawable resource id.
     */
    private int iconResId = -1;
    /**
     * Scratch label rewritten for each row; isHeaderRow reads this field, so it must be set before
     * that check runs.
     */
    private String title = null;
    /**
     * Holds the most recent error dialog created by an offline click, so clearAdapterState can
     * dismiss it.
     */
    private MessageDialog pendingSheet = null;

    public SettingsAdapter(Context context, int resource, List<AdInfo2> objects, boolean isLoggedIn) {
        super(context, resource, objects);

        this.context = context;
        this.oDatas = objects;
        this.rowLayoutId = resource;
        this.showProfile = isLoggedIn;
        // Runs before any getView call, so versionCode and displayMode are ready when rows 15 and
        // up are built.
        readPreferences();
    }

    /**
     * Any failure is swallowed. If it throws before the last step, versionCode keeps its default
     * of 0.
     */
    private void readPreferences() {
        try {
            AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            // Falls back to 102 when no version code is stored. A stored 0 disables the update
            // indication. With a stored 110 and an installed 105, row 15 shows the not_verified
            // badge and its click opens the store.
            RedeemCoinsActivity.displayMode = AnalyticsLogger.getInstance().getInt("versionCode", 102);
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
    }

    /**
     * Rows are never recycled: each call inflates a fresh view and ignores the passed-in row.
     * Every view gets its position as its id. A negative position returns the passed row
     * unchanged.
     */
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (position == 0) {//Show User Profile
            row = buildProfileHeader(row);
            row.setId(position);
        } else if (position > 0) {
            RowHolder rowHolder = new RowHolder();
            LayoutInflater oInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = oInflater.inflate(this.rowLayoutId, null);
            rowHolder.label = (TextView) row.findViewById(android.R.id.text1);
            rowHolder.icon = (ImageView) row.findViewById(R.id.nav_drawerimg);
            rowHolder.container = (RelativeLayout) row.findViewById(R.id.dynamic_view);
            row.setTag(rowHolder);
            final AdInfo2 item = this.oDatas.get(position);
            iconResId = -1;
            title = null;
            iconResId = item.getType();
            title = item.getLabel();
            rowHolder.container.setTag(position);
            // This position list must match the branches in setupRowSideView. Positions 4, 5, 6
            // and 8 get a switch image, 2 and 15 get text, and 12 gets social icons.
            if (position == 2 || position == 4 || position == 5 || position == 6 || position == 8 || position == 12 || position == 15) {
                // Clears the freshly inflated container before side views are added, so only views
                // created in this call remain.
                rowHolder.container.removeAllViewsInLayout();
                setupRowSideView(position, rowHolder.container, rowHolder.label);
            } else {
                rowHolder.container.removeAllViewsInLayout();
            }
            // Header rows need both no icon (-1) and one of the four section titles. Because of
            // the &&, titles are only compared when the item has no icon.
            if (iconResId == -1 && isHeaderRow()) {
                rowHolder.icon.setVisibility(View.GONE);
                rowHolder.label.setTextSize(15);
                rowHolder.label.setTextColor(context.getResources().getColor(R.color.color_settings));
                AnalyticsLogger.getInstance().applyBoldFont(rowHolder.label);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rowHolder.label.getLayoutParams();
                // Extra space of 32 pixels above and 8 below sets a section header apart from the
                // rows around it.
                params.setMargins(0, 32, 0, 8);
                rowHolder.label.setLayoutParams(params);
            } else {
                rowHolder.icon.setImageResource(iconResId);
                rowHolder.icon.setVisibility(View.VISIBLE);
                rowHolder.label.setTextSize(18);
                AnalyticsLogger.getInstance().applyFont(rowHolder.label, "MyriadPro-Regular.otf");
                rowHolder.label.setTextColor(context.getResources().getColor(android.R.color.black));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rowHolder.label.getLayoutParams();
                // Margins are reset to zero because the same layout params object could otherwise
                // keep header spacing.
                params.setMargins(0, 0, 0, 0);
                rowHolder.label.setLayoutParams(params);
            }
            rowHolder.label.setText(title);
            row.setId(position);
            // The listener keeps the container so that a click can find the switch image, whose id
            // equals the position (set in addSwitchIcon).
            row.setOnClickListener(new RowClickListener(position, rowHolder.container, title));
        }
        return row;
    }

    /**
     * Dispatches to the side-view builder for the row's position. Any exception is swallowed,
     * leaving the container partly filled or empty.
     */
    private void setupRowSideView(int position, RelativeLayout layout, TextView textView) {
        try {
            if (textView != null)
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (position == 4 || position == 5 || position == 6 || position == 8) {
                //Switch icon showing the stored preference of the row
                addSwitchIcon(position, layout, textView);
            } else if (position == 2 || position == 15) {
                addInfoText(position, layout);
            } else if (position == 12) {
                //Let's add social-media stuff
                addSocialRow(position, layout, textView);
            } else {//Remaining rows
                if (textView != null)
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                layout.removeAllViewsInLayout();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The image id is set to the position so RowClickListener can find it with
     * findViewById(rowId). Each position maps its preference to an image. Row 8 uses
     * isNotification (default true): true shows on. Row 4 uses isDND (default false): true shows
     * off. Row 5 uses isTimeDND (default false): true shows on. Row 6 uses DataPolicy (default
     * true): true shows off.
     */
    private void addSwitchIcon(int position, RelativeLayout layout, TextView textView) {
        try {
            ImageView switchIcon = new ImageView(context);
            switchIcon.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            switchIcon.setPadding(10, 10, 10, 10);
            switchIcon.setId(position);
            layout.addView(switchIcon);
            if (textView != null)
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // Only row 8 sets its image here; for other rows the else branch clears the label's
            // compound drawables and the checks below set the image.
            if (position == 8) {
                boolean isNotify = AnalyticsLogger.getInstance().getBoolean("isNotification", true);
                if (isNotify)
                    switchIcon.setImageResource(R.drawable.switch_on);
                else
                    switchIcon.setImageResource(R.drawable.switch_off);
            } else if (textView != null) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            if (position == 4) {
                boolean isChecked = AnalyticsLogger.getInstance().getBoolean("isDND", false);
                if (isChecked)
                    switchIcon.setImageResource(R.drawable.switch_off);
                else
                    switchIcon.setImageResource(R.drawable.switch_on);
            } else if (position == 5) {
                boolean isChecked = AnalyticsLogger.getInstance().getBoolean("isTimeDND", false);
                if (isChecked)
                    switchIcon.setImageResource(R.drawable.switch_on);
                else
                    switchIcon.setImageResource(R.drawable.switch_off);
            } else if (position == 6) {
                boolean isChecked = AnalyticsLogger.getInstance().getBoolean("DataPolicy", true);
                if (isChecked)
                    switchIcon.setImageResource(R.drawable.switch_off);
                else
                    switchIcon.setImageResource(R.drawable.switch_on);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Row 15 shows the installed versionName. Row 2 shows the stored geoCountry text, defaulting
     * to "India". Any other position adds an empty, unstyled TextView.
     */
    private void addInfoText(int position, RelativeLayout mLayout) {
        TextView mText = new TextView(context);
        mText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        mText.setPadding(0, 0, 12, 0);
        mText.setGravity(Gravity.CENTER_VERTICAL);
        AnalyticsLogger.getInstance().applyFont(mText, "MyriadPro-Regular.otf");

        if (position == 15) {
            // Normal color when the update check is disabled (0) or the installed code is at least
            // the stored one. For example, stored 102 against installed 100 takes the else branch
            // and adds the not_verified badge with 8 pixels of padding.
            if (RedeemCoinsActivity.displayMode == 0 || versionCode >= RedeemCoinsActivity.displayMode) {
                mText.setTextColor(context.getResources().getColor(R.color.color_settings));
            } else {
                mText.setTextColor(context.getResources().getColor(R.color.color_favs));
                mText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.not_verified, 0);
                mText.setCompoundDrawablePadding(8);
            }
            mText.setTextSize(15);

            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e1) {
            }
            mText.setText(pInfo.versionName);
        } else if (position == 2) {
            mText.setTextColor(Color.BLACK);
            mText.setTextSize(18);
            mText.setText(AnalyticsLogger.getInstance().getString("geoCountry", "India"));
            // Publishes this label statically so code outside the adapter can change the displayed
            // country after the row is built.
            geoCountryView = mText;
        }
        mLayout.addView(mText);
    }

    /**
     * Holds the country TextView from the most recent build of row 2; it is null until that row is
     * first shown.
     */
    public static TextView geoCountryView;

    /**
     * Adds a horizontal, end-aligned strip of four icons. Each icon's click opens its page and
     * then logs the row label with a suffix for that service.
     */
    private void addSocialRow(int position, RelativeLayout layout, TextView textView) {

        LinearLayout linearLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(relParams);
        linearLayout.setGravity(Gravity.END);

        ImageView facebookIcon = new ImageView(context);
        facebookIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        facebookIcon.setPadding(10, 5, 10, 5);
        facebookIcon.setImageResource(R.drawable.follow_facebook);

        ImageView twitterIcon = new ImageView(context);
        twitterIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        twitterIcon.setPadding(10, 5, 0, 5);
        twitterIcon.setImageResource(R.drawable.follow_twitter);

        ImageView googlePlusIcon = new ImageView(context);
        googlePlusIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        googlePlusIcon.setPadding(10, 5, 2, 5);
        googlePlusIcon.setImageResource(R.drawable.follow_googleplus);

        ImageView youtubeIcon = new ImageView(context);
        youtubeIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        youtubeIcon.setPadding(10, 5, 10, 5);
        youtubeIcon.setImageResource(R.drawable.follow_youtube);
        //Google Plus, Facebook, Twitter, YouTube
        linearLayout.addView(googlePlusIcon);
        linearLayout.addView(facebookIcon);
        linearLayout.addView(twitterIcon);
        linearLayout.addView(youtubeIcon);
        layout.addView(linearLayout);

        // Final copy of the label for the click handlers, whose analytics names are built from its
        // text.
        final TextView rowLabel = textView;

        facebookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent facebookIntent;
                try {
                    // The app-scheme URI is tried first. If starting it throws, the catch falls
                    // back to the web URL, and if that also fails it returns without logging.
                    String facebookUrl = "fb://page/" + "100000000000000";
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                    context.startActivity(facebookIntent);
                    // The page is launched a second time after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
                            context.startActivity(intent);
                        }
                    }, 500);
                } catch (Exception e) {
                    try {
                        facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplebrand"));
                        context.startActivity(facebookIntent);
                    } catch (Exception e1) {
                        return;
                    }
                }
                try {
                    // Logging has its own try, so a logging failure cannot undo a launch that
                    // already happened.
                    AnalyticsLogger.getInstance().logSettingsClick(rowLabel.getText().toString() + " FB");
                } catch (Exception e) {
                }
            }
        });

        twitterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent twitterIntent;
                try {
                    // getPackageInfo throws NameNotFoundException when the package is not
                    // installed, which routes the click to the web URL instead of the app URI.
                    context.getPackageManager().getPackageInfo("com.twitter.android", 0);
                    twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1000000000"));
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start even when the context is not
                    // an Activity.
                    twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (Exception e) {
                    try {
                        twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplebrand"));
                        twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch (Exception e1) {
                        return;
                    }
                }
                try {
                    // The launch and the log share one try, so a failed launch also skips logging.
                    context.startActivity(twitterIntent);
                    AnalyticsLogger.getInstance().logSettingsClick(rowLabel.getText().toString() + " Twitter");
                } catch (Exception e) {
                }
            }
        });

        googlePlusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only a web URL is used here, with no app-scheme attempt first; a failed
                    // launch skips logging.
                    Intent googlePlusIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+examplebrand"));
                    googlePlusIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(googlePlusIntent);
                    AnalyticsLogger.getInstance().logSettingsClick(rowLabel.getText().toString() + " G+");
                } catch (Exception e) {
                }
            }
        });

        youtubeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same pattern as the previous icon: open the web URL, then log with a service
                    // suffix only if the launch succeeded.
                    Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/examplebrand"));
                    youtubeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(youtubeIntent);
                    AnalyticsLogger.getInstance().logSettingsClick(rowLabel.getText().toString() + " YouTube");
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Bundles the three child views of an item row; it is stored as the row's tag.
     */
    private class RowHolder {
        TextView label;
        ImageView icon;
        RelativeLayout container;
    }

    /**
     * Exact, case-sensitive matches against four section titles. Any other label, or one that
     * differs only in case, is treated as a normal row.
     */
    private boolean isHeaderRow() {
        return title.equals("Content Settings") || title.equals("Account Settings") || title.equals("Notification Settings") || title.equals("Help and Feedback");
    }

    /**
     * One instance per item row. It carries the position that picks the action, the container that
     * holds any switch image, and the title used for analytics and dialogs.
     */
    private class RowClickListener implements View.OnClickListener {
        private int rowId;
        private RelativeLayout container;
        private String rowTitle;

        RowClickListener(int rowId, RelativeLayout container, String rowTitle) {
            this.rowId = rowId;
            this.container = container;
            this.rowTitle = rowTitle;
        }

        @Override
        public void onClick(View v) {

            // Logs every click before dispatch, including rows that have no branch below and so do
            // nothing more.
            AnalyticsLogger.getInstance().logSettingsClick(rowTitle);
            try {
                if (rowId == 2) {
                    AppSettings.getInstance(context).show(true, false, true);
                } else if (rowId == 3) {
                    Intent intent = new Intent(context, NewChannelsActivity.class);
                    context.startActivity(intent);
                } else if (rowId == 4) {
                    // When isDND is stored true, this clears it, shows the on image, sets
                    // UnlockReceiver.isDnd to false and logs with 1. Otherwise the choice and the
                    // image are handed to DndHelper's dialog.
                    boolean isChecked = AnalyticsLogger.getInstance().getBoolean("isDND", false);
                    ImageView imageView = (ImageView) container.findViewById(rowId);
                    if (isChecked) {
                        UnlockReceiver.isDnd = false;
                        imageView.setImageResource(R.drawable.switch_on);
                        AnalyticsLogger.getInstance().saveBoolean("isDND", false);
                        Toast.makeText(context, AppConfig.appContext.getString(R.string.on_lockscreen_messg), Toast.LENGTH_SHORT).show();
                        AnalyticsLogger.getInstance().logNotificationEvent(rowTitle, 1, true);
                    } else {
                        DndHelper.getInstance(context).show(1, AppConfig.appContext.getString(R.string.dndmessage), AppConfig.appContext.getString(R.string.off_lockscreen_messg), imageView, rowTitle);
                    }
                } else if (rowId == 5) {
                    // The time-slot dialog opens only while isDND is false. Stored start and end
                    // times default to null, and the hour and minute values default to -1 when
                    // unset.
                    if (!AnalyticsLogger.getInstance().getBoolean("isDND", false)) {
                        String startTimeDnd = AnalyticsLogger.getInstance().getString("startTimeDND", null);
                        String endTimeDnd = AnalyticsLogger.getInstance().getString("endTimeDND", null);
                        int fromHour = AnalyticsLogger.getInstance().getInt("fromHour_dnd", -1);
                        int fromMinute = AnalyticsLogger.getInstance().getInt("fromMinute_dnd", -1);
                        int toHour = AnalyticsLogger.getInstance().getInt("toHour_dnd", -1);
                        int toMinute = AnalyticsLogger.getInstance().getInt("toMinute_dnd", -1);
                        TimeSlotDialog.getInstance(context).showTimeSlotDialog(-1, null, fromHour, fromMinute, toHour, toMinute, startTimeDnd, endTimeDnd, AppConfig.appContext.getString(R.string.dnd_messg), true);
                    } else {
                        Toast.makeText(context, AppConfig.appContext.getString(R.string.enablecontentonlock), Toast.LENGTH_SHORT).show();
                    }
                } else if (rowId == 6) {
                    // Flips DataPolicy. Stored true becomes false with the on image, logged as 1.
                    // Stored false becomes true with the off image, logged as 0. This keeps the
                    // image mapping used in addSwitchIcon.
                    boolean isChecked = AnalyticsLogger.getInstance().getBoolean("DataPolicy", true);
                    ImageView imageView = (ImageView) container.findViewById(rowId);
                    if (isChecked) {
                        imageView.setImageResource(R.drawable.switch_on);
                        AnalyticsLogger.getInstance().saveBoolean("DataPolicy", false);
                        Toast.makeText(context, AppConfig.appContext.getString(R.string.datapolicywifi), Toast.LENGTH_LONG).show();
                        AnalyticsLogger.getInstance().logNotificationEvent(rowTitle, 1, true);
                    } else {
                        Toast.makeText(context, AppConfig.appContext.getString(R.string.datapolicyalways), Toast.LENGTH_LONG).show();
                        imageView.setImageResource(R.drawable.switch_off);
                        AnalyticsLogger.getInstance().saveBoolean("DataPolicy", true);
                        AnalyticsLogger.getInstance().logNotificationEvent(rowTitle, 0, true);
                    }
                } else if (rowId == 8) {
                    // When notifications are on, NotificationHelper gets the image and title and
                    // handles turning them off. When they are off, they are enabled here and the
                    // activity reloads its settings and adapter.
                    boolean isNotifiy = AnalyticsLogger.getInstance().getBoolean("isNotification", true);
                    ImageView imageView = (ImageView) container.findViewById(rowId);
                    if (isNotifiy) {
                        NotificationHelper.getInstance(context).show(imageView, rowTitle, 2);
                    } else {
                        Toast.makeText(context, AppConfig.appContext.getString(R.string.notification_onall), Toast.LENGTH_LONG).show();
                        imageView.setImageResource(R.drawable.switch_on);
                        AnalyticsLogger.getInstance().setNotificationEnabled(true);
                        // A context that is not a SettingsActivity throws ClassCastException here,
                        // which the outer catch swallows after notifications are already enabled.
                        SettingsActivity mActivity = (SettingsActivity) context;
                        mActivity.refreshSettings();
                        mActivity.refreshSettingsAdapter();
                        AnalyticsLogger.getInstance().logNotificationEvent(rowTitle, 1, false);
                    }
                } else if (rowId == 10) {
                    // Rows 10 and 11 open the same dialog with modes 0 and 1.
                    RateAppDialog.getInstance(context).show(0, null);
                } else if (rowId == 11) {
                    RateAppDialog.getInstance(context).show(1, null);
                } else if (rowId == 13) {//Privacy policy
                    if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        // Keeps the offline error dialog so that clearAdapterState can dismiss it.
                        // An earlier dialog in this field is replaced without being dismissed.
                        pendingSheet = AnalyticsLogger.getInstance().createErrorDialog(context, "General");
                    } else
                        AnalyticsLogger.getInstance().openCustomTab(context, context.getResources().getColor(R.color.accent_news1), AppConfig.appContext.getString(R.string.privacypolicyurl), null);
                } else if (rowId == 14) { //FAQs
                    if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        pendingSheet = AnalyticsLogger.getInstance().createErrorDialog(context, "General");
                    } else
                        AnalyticsLogger.getInstance().openCustomTab(context, context.getResources().getColor(R.color.accent_news1), AppConfig.appContext.getString(R.string.faqurl), null);
                } else if (rowId == 15) {//App Version clicked for New Version Info
                    try {
                        if (AnalyticsLogger.getInstance().isNetworkAvailable()) {//Internet available
                            // Restores the shared preferences if they were never set, for example
                            // when readPreferences failed.
                            if (AppConfig.preferences == null) {
                                AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(context);
                            }
                            // Re-reads the stored version code at click time, so a value stored
                            // after the list was built is used.
                            RedeemCoinsActivity.displayMode = AnalyticsLogger.getInstance().getInt("versionCode", 102);
                            // Opens the store only for a newer stored code: stored 102 against
                            // installed 100 opens it, while a stored 0 or 100 does nothing.
                            if (RedeemCoinsActivity.displayMode != 0 && versionCode < RedeemCoinsActivity.displayMode) { //Open the store page of the newer version
                                Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.appContext.getString(R.string.playstore_url)));
                                storeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(storeIntent);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Static and separate from the per-instance showProfile, which is what selects the header
     * variant.
     */
    public static boolean loggedIn = false;

    /**
     * Call only once the list is no longer displayed: afterwards context and oDatas are null, so
     * any later getView or click that uses them fails.
     */
    public void clearAdapterState() {
        try {
            if (pendingSheet != null) {
                pendingSheet.dismiss();
                pendingSheet = null;
            }
        } catch (Exception e) {
        } finally {
            // Runs in finally so the references are released even if dismissing the dialog throws.
            context = null;
            oDatas = null;
            title = null;
        }
    }

    /**
     * Holds views from both header variants; only the one chosen by showProfile is made visible
     * and given listeners.
     */
    private class ProfileHolder {
        private LinearLayout profileContainer;
        private TextView nameView;
        private TextView emailView;
        private TextView phoneView;
        private ImageView emailBadge;
        private ImageView phoneBadge;
        private ImageView editButton;
        private ImageView passwordButton;
        private LinearLayout guestContainer;
        private TextView guestNameView;
        private ImageView guestSignupButton;
    }

    /**
     * Inflates a new header on every call. If an exception occurs after inflation, the partly
     * configured view is returned. If inflation itself throws, the row passed in is returned.
     */
    private View buildProfileHeader(View result) {
        boolean emailVerified = false;
        boolean mobileVerified = false;
        try {
            final ProfileHolder profileHolder = new ProfileHolder();
            LayoutInflater oInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = oInflater.inflate(R.layout.ll_userprofile_new, null);
            if (result == null)
                return result;

            profileHolder.profileContainer = (LinearLayout) result.findViewById(R.id.user_profile);
            profileHolder.nameView = (TextView) result.findViewById(R.id.user_name);
            profileHolder.emailView = (TextView) result.findViewById(R.id.user_email);
            profileHolder.phoneView = (TextView) result.findViewById(R.id.user_phone);
            profileHolder.emailBadge = (ImageView) result.findViewById(R.id.email_verify);
            profileHolder.phoneBadge = (ImageView) result.findViewById(R.id.phone_verify);
            profileHolder.editButton = (ImageView) result.findViewById(R.id.edit_profile);
            profileHolder.passwordButton = (ImageView) result.findViewById(R.id.change_password);

            profileHolder.guestContainer = (LinearLayout) result.findViewById(R.id.guest_profile);
            profileHolder.guestNameView = (TextView) result.findViewById(R.id.guest_name);
            profileHolder.guestSignupButton = (ImageView) result.findViewById(R.id.guest_signup);

            result.setTag(profileHolder);

            //Let's change settings layout here
            if (showProfile) {//Logged in
                profileHolder.profileContainer.setVisibility(View.VISIBLE);
                profileHolder.passwordButton.setVisibility(View.VISIBLE);
                if (AppConfig.appVersion != null)
                    profileHolder.nameView.setText("Hey, " + AppConfig.appVersion);
                if (AppConfig.userEmail != null)
                    profileHolder.emailView.setText(AppConfig.userEmail);
                if (AppConfig.deviceToken != null) {
                    profileHolder.phoneView.setText(AppConfig.deviceToken);
                }
                emailVerified = AnalyticsLogger.getInstance().getBoolean("Email", false);
                mobileVerified = AnalyticsLogger.getInstance().getBoolean("Mobile", false);

                if (!emailVerified)
                    profileHolder.emailBadge.setImageResource(R.drawable.not_verified);
                else
                    profileHolder.emailBadge.setImageResource(R.drawable.verified_icon);
                if (!mobileVerified)
                    profileHolder.phoneBadge.setImageResource(R.drawable.not_verified);
                else
                    profileHolder.phoneBadge.setImageResource(R.drawable.verified_icon);

                // Final copies for the badge listeners. They keep the verification state from when
                // the header was built until it is rebuilt.
                final boolean isMobileValidated = mobileVerified;
                final boolean isEmailValidated = emailVerified;

                profileHolder.emailBadge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (isEmailValidated) {
                                Toast.makeText(context, "Email Id is verified", Toast.LENGTH_SHORT).show();
                            } else {
                                // Mode 1 opens verification for the email address. The phone badge
                                // below uses mode 2 and passes AppConfig.deviceToken.
                                VerifyDialog.getInstance(context).show(1, null);
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                profileHolder.phoneBadge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (isMobileValidated) {
                                Toast.makeText(context, "Mobile number is verified", Toast.LENGTH_SHORT).show();
                            } else {
                                VerifyDialog.getInstance(context).show(2, AppConfig.deviceToken);
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                profileHolder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // When isUpdateRequired(false) is true, AccountVerifier runs with 1
                            // instead of the profile dialog. The guest handlers below use the same
                            // rule.
                            if (AnalyticsLogger.getInstance().isUpdateRequired(false))
                                AccountVerifier.getInstance(context).verify(1);
                            else
                                UpdateProfileDialog.getInstance(context).show();
                            //CHANGE PROFILE DIALOG
                        } catch (Exception e) {
                        }
                    }
                });
                profileHolder.passwordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The literal string "null" counts as no email, so both cases open the
                            // signup dialog.
                            if (AppConfig.userEmail == null || AppConfig.userEmail.equalsIgnoreCase("null")) {
                                SignupDialog.getInstance(context).show();
                            } else {
                                // The checks run in order: offline shows the error sheet, then a
                                // required update goes to AccountVerifier, then a usable userToken
                                // opens the password dialog. With no token, or the string "null",
                                // nothing happens.
                                if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                                    pendingSheet = AnalyticsLogger.getInstance().createErrorDialog(context, "General");
                                } else if (AnalyticsLogger.getInstance().isUpdateRequired(false)) {
                                    AccountVerifier.getInstance(context).verify(1);
                                } else if (AppConfig.userToken != null && !AppConfig.userToken.equalsIgnoreCase("null")) {
                                    //CHANGE PASSWORD DIALOG
                                    ChangePasswordDialog.getInstance(context).showDialog();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            } else {//Guest User
                // The guest variant shows a greeting built from AppConfig.appVersion and hides the
                // password button.
                profileHolder.guestContainer.setVisibility(View.VISIBLE);
                profileHolder.guestNameView.setText("Hey, " + AppConfig.appVersion);
                profileHolder.passwordButton.setVisibility(View.GONE);
                profileHolder.guestSignupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (AnalyticsLogger.getInstance().isUpdateRequired(false))
                                AccountVerifier.getInstance(context).verify(1);
                            else
                                UpdateProfileDialog.getInstance(context).show();
                            //CHANGE PROFILE DIALOG
                        } catch (Exception e) {
                        }
                    }
                });
                // The whole guest container triggers the same action as the signup button, so a
                // tap anywhere on it gets the same result.
                profileHolder.guestContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (AnalyticsLogger.getInstance().isUpdateRequired(false))
                                AccountVerifier.getInstance(context).verify(1);
                            else
                                UpdateProfileDialog.getInstance(context).show();
                            //CHANGE PROFILE DIALOG
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
        // Returns the inflated header, or the original row if inflation never completed.
        return result;
    }
}
