/*
 * Drives the horoscope screens reached from the lock screen through their user-visible jobs, using
 * Robolectric against a local test server and the app's SQLite database. Each test starts from a
 * lock screen with no stored profile: setUp clears the profile tables and the static feed state
 * before it builds the activity, so opening the horoscope always lands on the signup form. The
 * private helpers work on whichever fragment currently fills the main container, so they keep
 * working as the flow moves from the form to the hub and back. Most tests create profiles through
 * signUp and then check both the screen and the stored rows with single-value SQL queries. The
 * parser test feeds XML straight to HoroscopeParser, with no screen involved.
 */
package app.seltera.horoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;

import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import server.StubServer;

/** The horoscope jobs from the lock screen: birth-profile form, hub, profile tab, love compatibility, feed import. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HoroscopeJobsTest {
    private StubServer server;
    private LockScreenActivity lock;
    private ActivityController<LockScreenActivity> controller;
    /**
     * Captured when JUnit creates the instance for each test, before any test changes the default,
     * so tearDown can put it back; the default locale is JVM-wide and would otherwise leak into
     * later tests.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.guestLogin();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockScreenActivity.class).putExtra("isFromlock", 1);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        SQLiteDatabase db = AppDatabase.getInstance().ensureWritable(null);
        // tableExists guards the delete, because deleting from a table that does not exist throws
        // an SQLiteException.
        for (String table : new String[]{"user_data", "astrology_data", "personality_data"})
            if (AnalyticsLogger.getInstance().tableExists(db, table)) db.delete(table, null, null);
        ZodiacFeedTask.selectedSign = null; // a new process: nothing loaded yet
        ZodiacFeedTask.currentFeed = null;
        // setup() runs create, start, resume and visible, so the lock screen is fully laid out
        // before the first click.
        controller = Robolectric.buildActivity(LockScreenActivity.class, intent).setup();
        lock = controller.get();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Looked up anew on every call because the container swaps fragments (signup form, hub), so a
     * cached reference would point at a screen that is no longer shown.
     */
    private Fragment shown() {
        return lock.getSupportFragmentManager().findFragmentById(R.id.myfragment);
    }

    /**
     * T is inferred from the assignment or cast at the call site; the unchecked cast means a wrong
     * type fails there with a ClassCastException, and a missing fragment or view fails with a
     * NullPointerException.
     */
    private <T extends View> T view(int id) {
        return (T) shown().getView().findViewById(id);
    }

    /** Presses the form's submit button and returns the message the snackbar shows, or null. */
    private String submit() {
        view(R.id.btn_login).performClick();
        // Waits 200 ms so validation has run and the snackbar exists before its text is read.
        Screens.settle(200);
        TextView bar = (TextView) lock.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        String text = bar == null ? null : bar.getText().toString();
        // The text view sits two levels inside the snackbar layout; hiding that layout stops the
        // bar from covering the form once its message has been read.
        if (bar != null) ((View) bar.getParent().getParent()).setVisibility(View.GONE);
        return text;
    }

    /**
     * Opens the date or time dialog of FIELD and confirms A, B, C. A date picker takes year,
     * zero-based month and day; a time picker takes hour and minute and ignores C. Example:
     * pick(R.id.input_tob, 6, 30, 0) sets 06:30.
     */
    private void pick(int field, int a, int b, int c) {
        view(field).performClick();
        Screens.settle(100);
        // The dialog is taken as the latest one shown, so clicking FIELD must open it within the
        // 100 ms settle.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof DatePickerDialog) ((DatePickerDialog) dialog).updateDate(a, b, c);
        else ((TimePickerDialog) dialog).updateTime(a, b);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(100);
    }

    /** Fills the open form with a birth profile and submits it; the hub then shows it. */
    private void signUp(String name, int year, int month, int day, String place) {
        ((EditText) view(R.id.input_name)).setText(name);
        // The month is 1-based here, so 8 becomes 7, which the date picker reads as August.
        pick(R.id.input_dob, year, month - 1, day);
        pick(R.id.input_tob, 6, 30, 0);
        AutoCompleteTextView placeInput = view(R.id.input_place);
        // Only the first three letters are typed, for example "Mum" for Mumbai, so that the place
        // suggestions load. The listener is then called for position 0, which picks the first
        // suggestion without a real dropdown tap.
        placeInput.setText(place.substring(0, 3));
        Screens.settle(1500);
        placeInput.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Screens.settle(1500);
        // A null message means no validation snackbar appeared, so the form was accepted; the 3000
        // ms that follow give the save and the hub time to load.
        assertEquals(null, submit());
        Screens.settle(3000);
    }

    private void openHoroscope() {
        lock.findViewById(R.id.lock_horoscope).performClick();
        Screens.settle(500);
    }

    /**
     * Returns the first column of the first row as a string, or null when the query returns no
     * rows. The cursor is closed in finally, even when reading throws.
     */
    private static String one(String sql) {
        Cursor c = AppDatabase.getInstance().ensureReadable(null).rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Sends a real down/up pair at (5, 5), 50 ms apart, instead of performClick, so the view's own
     * touch handling runs. The looper is then idled 500 ms to let posted work finish.
     */
    private void tap(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void selectTab(int page) {
        ((ViewPager) view(R.id.view_pager)).setCurrentItem(page, false);
        Screens.settle(500);
    }

    @Test
    public void signupRefusesEachMissingFieldThenStoresTheProfile() throws Exception {
        // Under a German default locale the stored date below still reads "15-August-1990", so the
        // stored format does not follow the device language.
        Locale.setDefault(Locale.GERMANY);
        openHoroscope();
        assertTrue(shown() instanceof HoroscopeSignupFragment);
        assertEquals(lock.getString(R.string.gethoroscope_button), ((TextView) view(R.id.btn_login)).getText().toString());
        // The form reports one missing field at a time, in the order name, date, time, place; each
        // submit below fills in one more field.
        assertEquals(lock.getString(R.string.validname_error), submit());
        ((EditText) view(R.id.input_name)).setText("Asha");
        ((RadioButton) view(R.id.radio_female)).setChecked(true);
        assertEquals(lock.getString(R.string.selectdob_error), submit());
        // Month 7 is zero-based, so this is 15 August, which the stored row shows as the sun sign
        // Leo.
        pick(R.id.input_dob, 1990, 7, 15);
        assertEquals(lock.getString(R.string.selecttob_error), submit());
        pick(R.id.input_tob, 6, 30, 0);
        assertEquals(lock.getString(R.string.selectplace_error), submit());
        AutoCompleteTextView placeInput = view(R.id.input_place);
        placeInput.setText("Mum");
        Screens.settle(1500);
        // "Mum" must bring Mumbai as the first suggestion, because position 0 is the one picked
        // next.
        assertEquals("Mumbai", placeInput.getAdapter().getItem(0).toString());
        placeInput.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Screens.settle(1000);
        Screens.screenshot(lock, "horoscope-signup");
        assertEquals(null, submit());
        Screens.settle(3000);

        assertTrue(shown() instanceof AstroMainFragment);
        // One row joined with '|' checks every stored field at once: gender from the checked radio
        // button, the sign from the date, and the coordinates from the chosen place.
        assertEquals("Asha|Female|Leo|15-August-1990|Mumbai|19.08|72.88", one(
                "Select name||'|'||gender||'|'||sunSign||'|'||dob||'|'||location||'|'||latitude||'|'||longitude FROM user_data"));
        // The profile is also sent to the server, not only stored locally.
        assertTrue(server.requests().toString().contains("POST /api.example:8080/app/rest/astrology/profile"));
    }

    @Test
    public void hubShowsThreeTabsSwitchesProfilesAndAddsAndEditsOne() throws Exception {
        openHoroscope();
        signUp("Asha", 1990, 8, 15, "Mumbai");
        TabLayout tabs = view(R.id.tab_layout);
        // There are three tabs, and each title comes from a custom view filled from the tabText
        // array.
        assertEquals(3, tabs.getTabCount());
        String[] titles = lock.getResources().getStringArray(R.array.tabText);
        assertEquals(titles[1], ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tabText)).getText().toString());
        Screens.screenshot(lock, "horoscope-hub");

        view(R.id.img_addprofile).performClick();
        Screens.settle(500);
        // Add opens an empty form.
        assertEquals("", ((EditText) view(R.id.input_name)).getText().toString());
        signUp("Ravi", 1985, 3, 25, "London");
        assertTrue(shown() instanceof AstroMainFragment);
        // The hub switches to the newest profile: Ravi, born 25 March 1985, is an Aries, and the
        // static feed follows that sign.
        assertEquals("Ravi", ((TextView) view(R.id.locale)).getText().toString());
        assertEquals("Aries", ZodiacFeedTask.currentFeed.getSignName());

        view(R.id.locale).performClick();
        Screens.settle(300);
        AutoCompleteTextView dropdown = view(R.id.search_text);
        // The profile dropdown lists both profiles. Position 0 is Asha, so picking it switches the
        // name and the feed back to Leo.
        assertEquals(2, dropdown.getAdapter().getCount());
        Screens.screenshot(lock, "horoscope-hub-profiles");
        dropdown.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Screens.settle(500);
        assertEquals("Asha", ((TextView) view(R.id.locale)).getText().toString());
        assertEquals("Leo", ZodiacFeedTask.currentFeed.getSignName());

        // Edit reopens the form filled from the current profile, with the button relabelled for an
        // update.
        view(R.id.img_editprofile).performClick();
        Screens.settle(500);
        assertEquals("Asha", ((EditText) view(R.id.input_name)).getText().toString());
        assertEquals("Mumbai", ((EditText) view(R.id.input_place)).getText().toString());
        assertEquals(lock.getString(R.string.update_profile), ((TextView) view(R.id.btn_login)).getText().toString());
        ((EditText) view(R.id.input_name)).setText("Asha K");
        assertEquals(null, submit());
        Screens.settle(3000);
        assertEquals("Asha K", ((TextView) view(R.id.locale)).getText().toString());
        // There are still two rows after the rename, so editing updates the profile rather than
        // adding a new one.
        assertEquals("2", one("Select count(*) FROM user_data"));
    }

    @Test
    public void profileTabShowsSignNumerologyPersonalityAndFamousPeople() throws Exception {
        openHoroscope();
        signUp("Asha", 1990, 8, 15, "Mumbai");
        // Page 1 of the pager is the profile tab.
        selectTab(1);
        Screens.screenshot(lock, "horoscope-profile-tab");
        List<String> texts = Screens.texts(lock);
        assertTrue(texts.toString(), texts.contains("Asha (15-August-1990)\nMumbai"));
        assertTrue(texts.contains(String.format(lock.getString(R.string.text_you_are), "Leo")));
        assertTrue(texts.contains("Barack Obama"));
        assertTrue(texts.contains(lock.getString(R.string.numero_radicalno)));
        assertTrue(texts.contains("Pink"));

        // The list is reached through the static instance rather than shown(), because the pager
        // page is a separate fragment inside the hub.
        RecyclerView list = (RecyclerView) ((Fragment) HoroscopeFragment.instance).getView().findViewById(R.id.recycler_view);
        list.scrollToPosition(10);
        Screens.settle(300);
        // Row 10 holds an expandable section that starts collapsed at height 0 and opens when its
        // button is clicked.
        View row = list.findViewHolderForAdapterPosition(10).itemView;
        ExpandableLinearLayout body = (ExpandableLinearLayout) row.findViewById(R.id.expandableLayout);
        assertEquals(0, body.getHeight());
        row.findViewById(R.id.button).performClick();
        Screens.settle(1000);
        assertTrue(body.getHeight() > 0);

        list.scrollToPosition(1);
        Screens.settle(300);
        // Row 1 holds a horizontal list of famous people, and its first card opens that person's
        // page.
        RecyclerView people = (RecyclerView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.horizontal_recyclerViewlayout);
        people.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardlist_items).performClick();
        Intent wiki = shadowOf(lock).getNextStartedActivity();
        // No browser on the host: the custom tab falls back to the in-app browser.
        assertEquals("https://en.wikipedia.org/wiki/Barack_Obama", wiki.getStringExtra("url"));
    }

    @Test
    public void loveMatchShowsTheStoredCompatibilityOfTwoProfilesWithBothSigns() throws Exception {
        openHoroscope();
        signUp("Asha", 1990, 8, 15, "Mumbai");
        view(R.id.img_addprofile).performClick();
        Screens.settle(500);
        signUp("Ravi", 1985, 3, 25, "London");
        selectTab(2);
        // Tab 2 is love compatibility; its fragment is taken from the static instance field.
        LoveCompatibilityFragment love = LoveCompatibilityFragment.instance;
        View form = love.getView();
        // Testing with no partner chosen only shows a snackbar asking for one.
        form.findViewById(R.id.testlove).performClick();
        Screens.settle(200);
        assertEquals(lock.getString(R.string.selectPartner_profile),
                ((TextView) lock.getWindow().getDecorView().findViewById(R.id.snackbar_text)).getText().toString());

        AutoCompleteTextView partner = (AutoCompleteTextView) form.findViewById(R.id.female_sunsign);
        // The partner field is opened with a real touch so that its dropdown is filled.
        tap(partner);
        assertEquals(2, partner.getAdapter().getCount()); // the blank row and the other profile
        // Position 1 is the other profile, Asha (Leo), because position 0 is blank. The current
        // profile is Ravi, the last one created.
        partner.getOnItemClickListener().onItemClick(null, null, 1, 0);
        Screens.settle(300);
        form.findViewById(R.id.testlove).performClick();
        Screens.settle(1000);
        Screens.screenshot(lock, "horoscope-love");
        TextView text = (TextView) form.findViewById(R.id.lovecompatibility_text);
        // The inner query finds Ravi's id, which is joined into the outer SQL. The text shown is
        // the current profile's stored compatibility column for the partner's sign, here Leo.
        assertEquals(one("Select loveCompatibilityLeo FROM astrology_data where uId = "
                + one("Select id FROM user_data where name = 'Ravi'")), text.getText().toString());
        assertTrue(text.getText().toString().startsWith("Aries and Leo: "));
        assertEquals("Aries", ((TextView) form.findViewById(R.id.your_sunsigntext)).getText().toString());
        assertEquals("Leo", ((TextView) form.findViewById(R.id.partner_sunsigntext)).getText().toString());
        // Both zodiac images must have a drawable set.
        for (int id : new int[]{R.id.image_zodiac1, R.id.image_zodiac2})
            assertNotNull(((ImageView) form.findViewById(id)).getDrawable());
    }

    @Test
    public void openingTheHubOnAStaleProfileImportsTheServersFeed() {
        openHoroscope();
        signUp("Asha", 1990, 8, 15, "Mumbai");
        // Ages the stored profile: an old updatedOn date, a cleared compatibility column and no
        // famous people. The reopened hub must restore all of them.
        SQLiteDatabase db = AppDatabase.getInstance().ensureWritable(null);
        db.execSQL("Update astrology_data set updatedOn = '1-1-2020', loveCompatibilityAries = null");
        db.execSQL("Delete FROM personality_data");
        // Returns to the lock screen.
        view(R.id.img_back).performClick();
        Screens.settle(300);
        ZodiacFeedTask.currentFeed = null; // the next day's process
        openHoroscope();
        // Leaves time for the feed request and the import into the database.
        Screens.settle(3000);
        assertEquals("Leo and Aries: A blazing pair: lots of passion and adventure, as long as both learn to give way.",
                one("Select loveCompatibilityAries FROM astrology_data"));
        assertEquals("Barack Obama|4 August 1961|https://en.wikipedia.org/wiki/Barack_Obama|http://images.example/astrology/famous/Barack_Obama.png",
                one("Select name||'|'||dob||'|'||clickUrl||'|'||imageUrl FROM personality_data where sunSign = 'Leo'"));
        // The request names the profile's sign.
        assertTrue(server.requests().toString().contains("/astrology/feed?sunSign=Leo"));
    }

    /** A small feed: the item's fields and compatibility under the profile, its famous people under the sign. */
    @Test
    public void parserStoresTheItemAndItsPeopleAndSkipsPathsLeavingTheFolder() throws Exception {
        // The prefix must be saved before parsing, because relative image paths are joined to it.
        AnalyticsLogger.getInstance().saveString("srvrImagePrefix", "http://img.example/");
        String feed = "<feed><item><title>Leo</title><personality>Bold</personality><likes>Sun</likes>"
                + "<aries>Fiery</aries><sagitarrius>Roaming</sagitarrius><famouspeopleitem><famouspeoplename>A</famouspeoplename>"
                + "<famouspeopledob>1 May</famouspeopledob><famouspeopleimgurl>../x.png</famouspeopleimgurl>"
                + "<famouspeoplewikiurl>http://w/a</famouspeoplewikiurl></famouspeopleitem><famouspeopleitem>"
                + "<famouspeoplename>B</famouspeoplename><famouspeopleimgurl>p/b.png</famouspeopleimgurl>"
                + "<famouspeoplewikiurl>http://w/b</famouspeoplewikiurl></famouspeopleitem></item></feed>";
        // The first argument, 7, is the profile id the item's fields are stored under, as the uId
        // query below shows; "Leo" is the sign the famous people are stored under.
        List<HoroscopeItem> items = new HoroscopeParser().parse(7, new ByteArrayInputStream(feed.getBytes("UTF-8")), "Leo");
        assertEquals(1, items.size());
        assertEquals("Leo", items.get(0).getTitle());
        // The feed tag spelled sagitarrius still lands in loveCompatibilitySagittarius.
        assertEquals("Bold|Sun|Fiery|Roaming", one("Select personality||'|'||likes||'|'||loveCompatibilityAries||'|'||"
                + "loveCompatibilitySagittarius FROM astrology_data where uId = 7"));
        // A's "../x.png" is stored as null (shown as '-'), while B's relative "p/b.png" gets the
        // prefix; B's missing date does not stop its row from being stored.
        assertEquals("A|-|B|http://img.example/p/b.png", one("Select group_concat(name||'|'||ifnull(imageUrl,'-'), '|') FROM personality_data where sunSign = 'Leo'"));
    }
}
