/*
 * Lets the user pick a language (English or Hindi) and a country, holds that choice in memory, and
 * writes it to the preferences and AppConfig when save() runs. applyDefaults and refresh load the
 * stored values and then either show the dialog or save at once. When no countries are stored yet,
 * show() starts CountryListTask and records its arguments, and onCountryListUpdated replays them
 * once the list arrives. Confirming with OK saves the choice and moves on according to the hosting
 * activity, while release() closes the dialog and drops the list.
 */
package app.seltera.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import app.seltera.com.AppLaunchActivity;
import app.seltera.com.R;
import app.seltera.com.TutorialsActivity;
import app.seltera.db.AppDatabase;
import app.tasks.CountryListTask;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.util.ArrayList;

/**
 * The language and country picker. The choice is kept here until save() writes it to the
 * preferences LangaugeKey, geoCountryCode and geoCountry. Shown from the splash after a guest
 * sign-up (then the tutorial follows) and from the settings country row.
 */
public class AppSettings {

    /** The user confirmed a choice in the picker. */
    public static boolean isLanguageSelected = false;
    /** The current choice is in the preferences. */
    public static boolean isSaved = false;
    /** The country or language changed, so the next campaign fetch starts afresh. */
    public static boolean campaignReset = false;

    /**
     * One shared picker; getInstance swaps in each non-null context it is given, so the dialog and
     * the next screen use the latest caller, and a null context keeps the previous one.
     */
    private static AppSettings instance = null;
    private Context context;
    private android.support.v7.app.AlertDialog dialog;
    private CountryAdapter countryAdapter;
    /**
     * A null languageCode means nothing has been loaded yet, which show() and save() check before
     * using these fields.
     */
    private String languageCode, countryCode, countryName;
    /**
     * The arguments of a show() deferred while the country list is fetched; being non-null also
     * keeps a second fetch from starting.
     */
    private boolean[] pendingShow = null;

    private AppSettings(Context con) {
        this.context = con;
    }

    public static AppSettings getInstance(Context con) {
        if (instance == null)
            instance = new AppSettings(con);
        else if (con != null)
            instance.context = con;
        return instance;
    }

    private void loadSaved() {
        // Defaults when nothing is stored: English, country code "IN", name "India".
        languageCode = AnalyticsLogger.getInstance().getString("LangaugeKey", "en");
        countryCode = AnalyticsLogger.getInstance().getString("geoCountryCode", "IN");
        countryName = AnalyticsLogger.getInstance().getString("geoCountry", "India");
    }

    /** A new account: English and the country found from the location, then the picker or a save. */
    public void applyDefaults(boolean withCountry, boolean withLanguage, boolean showPicker) {
        loadSaved();
        // Only the language is reset; the country stays as loadSaved read it.
        languageCode = "en";
        proceed(withCountry, withLanguage, showPicker);
    }

    /** A returning account: its stored choice, then the picker or a save. */
    public void refresh(boolean withCountry, boolean withLanguage, boolean showPicker) {
        loadSaved();
        proceed(withCountry, withLanguage, showPicker);
    }

    private void proceed(boolean withCountry, boolean withLanguage, boolean showPicker) {
        // Both flags are cleared first: save() sets isSaved again and only OK in the dialog sets
        // isLanguageSelected.
        isSaved = false;
        isLanguageSelected = false;
        if (showPicker)
            show(withCountry, withLanguage, false);
        else
            save();
    }

    /**
     * Shows the picker with the country list and/or the language choice. With no countries stored
     * yet it fetches them first and shows itself again from onCountryListUpdated.
     */
    public void show(boolean withCountry, boolean withLanguage, boolean cancelable) {
        try {
            if (languageCode == null)
                loadSaved();
            final ArrayList<SettingsItem> countries = loadCountries();
            // The fetch happens at most once per pending request and only with a network; offline,
            // or when replayed from onCountryListUpdated (pendingShow set), the dialog opens even
            // with an empty list.
            if (withCountry && countries.isEmpty() && pendingShow == null && AnalyticsLogger.getInstance().isNetworkAvailable()) {
                pendingShow = new boolean[]{withCountry, withLanguage, cancelable};
                new CountryListTask(context, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            // Cleared so a later onCountryListUpdated does not open the dialog a second time.
            pendingShow = null;

            View view = LayoutInflater.from(context).inflate(R.layout.dialog_appsettings, null);
            RadioGroup languageGroup = (RadioGroup) view.findViewById(R.id.language_group);
            EditText searchField = (EditText) view.findViewById(R.id.search_country);
            ListView countryList = (ListView) view.findViewById(R.id.country_list);

            languageGroup.setVisibility(withLanguage ? View.VISIBLE : View.GONE);
            // Any code other than "hi" shows English as checked.
            languageGroup.check("hi".equals(languageCode) ? R.id.lang_hindi : R.id.lang_english);
            languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    languageCode = checkedId == R.id.lang_hindi ? "hi" : "en";
                }
            });

            searchField.setVisibility(withCountry ? View.VISIBLE : View.GONE);
            countryList.setVisibility(withCountry ? View.VISIBLE : View.GONE);
            if (countryAdapter != null)
                countryAdapter.release();
            countryAdapter = new CountryAdapter(context, R.layout.country_row, countries, AppConfig.appContext.getString(R.string.select_country));
            countryList.setAdapter(countryAdapter);
            countryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            for (int i = 0; i < countries.size(); i++) {
                // The title of each row is the country code and the subtitle the name, as
                // loadCountries builds them, so the stored code preselects its row.
                if (countries.get(i).getTitle().equals(countryCode))
                    countryList.setItemChecked(i, true);
            }
            countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    SettingsItem item = countryAdapter.getCountryAt(position);
                    countryCode = item.getTitle();
                    countryName = item.getSubtitle();
                }
            });
            searchField.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    countryAdapter.filter(s.toString());
                }
            });
            AnalyticsLogger.getInstance().applyFont(searchField, "MyriadPro-Regular.otf");

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(withCountry ? R.string.select_country : R.string.select_language);
            builder.setView(view);
            // When not cancelable the dialog can be closed only through OK, so the flow always
            // reaches onSelected.
            builder.setCancelable(cancelable);
            builder.setPositiveButton(AppConfig.appContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    onSelected();
                }
            });
            if (cancelable)
                builder.setNegativeButton(AppConfig.appContext.getString(R.string.cancel), null);
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
        }
    }

    private void onSelected() {
        isLanguageSelected = true;
        // The language is reported as "2" for Hindi and "1" otherwise.
        AnalyticsLogger.getInstance().submitStatus("Language", "hi".equals(languageCode) ? "2" : "1");
        save();
        if (SettingsAdapter.geoCountryView != null)
            SettingsAdapter.geoCountryView.setText(countryName);
        // What follows depends on the host: the settings screen redraws its rows, while the launch
        // screen opens the tutorial in endless mode and closes itself.
        if (context instanceof SettingsActivity) {
            ((SettingsActivity) context).refreshSettingsAdapter();
        } else if (context instanceof AppLaunchActivity) {
            // After the guest sign-up the tutorial waits for the first content.
            Intent intent = new Intent(context, TutorialsActivity.class);
            intent.putExtra("EXTRAS_ENDLESS_MODE", true);
            context.startActivity(intent);
            ((AppLaunchActivity) context).finish();
        }
    }

    private ArrayList<SettingsItem> loadCountries() {
        ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getInstance().ensureReadable(null)
                    .rawQuery("SELECT country_code, country FROM seltera_countries ORDER BY country", null);
            while (cursor.moveToNext()) {
                items.add(new SettingsItem(cursor.getString(0), cursor.getString(1)));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return items;
    }

    /** Shows the picker that was waiting for the country list. */
    public void onCountryListUpdated() {
        // Does nothing unless show() deferred itself while waiting for the list.
        if (pendingShow != null)
            show(pendingShow[0], pendingShow[1], pendingShow[2]);
    }

    /** Writes the choice; a changed country or language marks the campaigns for a reset. */
    public void save() {
        try {
            if (languageCode == null)
                loadSaved();
            // Compares against the stored values before overwriting them: with "en" and "IN"
            // stored, choosing "hi" sets campaignReset. A change of country name alone does not,
            // since only the codes are compared.
            if (!languageCode.equals(AnalyticsLogger.getInstance().getString("LangaugeKey", "en"))
                    || !countryCode.equals(AnalyticsLogger.getInstance().getString("geoCountryCode", "IN")))
                campaignReset = true;
            AnalyticsLogger.getInstance().saveString("LangaugeKey", languageCode);
            AnalyticsLogger.getInstance().saveString("geoCountryCode", countryCode);
            AnalyticsLogger.getInstance().saveString("geoCountry", countryName);
            // In-memory copies that the rest of the app reads without going back to the
            // preferences.
            AppConfig.languageCode = languageCode;
            AppConfig.countryCode = countryCode;
            isSaved = true;
        } catch (Exception e) {
        }
    }

    /** Closes the picker and drops its list. */
    public void release() {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
        } finally {
            // These run in finally so the state is dropped even if dismiss throws; clearing
            // pendingShow keeps a country list that arrives later from reopening the dialog.
            dialog = null;
            pendingShow = null;
            if (countryAdapter != null)
                countryAdapter.release();
            countryAdapter = null;
        }
    }
}
