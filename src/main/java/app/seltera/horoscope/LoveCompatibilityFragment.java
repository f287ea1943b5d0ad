/*
 * Lets the user pick their own sun sign and a partner's, then shows the love-compatibility text
 * stored in the database for that pair. The fragment starts on a sign-up layout. Once both picks
 * pass validation, the test button inflates a result layout on top of the root coordinator layout
 * and runs a query against astrology_data. All state lives on one static instance, so the static
 * helpers that other screens call reach the live fragment through it. create must run first to set
 * that instance, and clearReferences sets it back to null when the fragment is destroyed. Every
 * picker is a touch listener that fills a drop-down on tap, and the constructor of that listener
 * also sets which stage, sign-up or result, the shared selection handling writes to.
 */
package app.seltera.horoscope;

import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.TouchGestureHandler;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoveCompatibilityFragment extends Fragment {
    /**
     * The only instance the static helpers reach. It is set by create and nulled in
     * clearReferences, and each helper does nothing while it is null.
     */
    public static LoveCompatibilityFragment instance = null;

    /**
     * Extra entries appended to the partner picker's list, after the filtered signs, each time
     * that picker is tapped.
     */
    public static ArrayList<HoroscopeData> extraProfiles = new ArrayList<>();
    private View rootView = null;
    private TextView loveCompatibilityText = null;
    private AutoCompleteTextView partnerSunsignView = null;
    private AutoCompleteTextView yourSunsignView = null;
    private AutoCompleteTextView femaleSunsignView = null;
    private AutoCompleteTextView maleSunsignView = null;
    private String partnerSunsignName = null;
    private String yourSunsignName = null;
    /**
     * Holds the value that becomes the column suffix in loadCompatibility and the image file name
     * in getZodiacImageUri, while partnerSunsignName holds the display text.
     */
    private String partnerSunsignTitle = null;
    private String yourSunsignTitle = null;
    /**
     * The formatted partner text last shown on the sign-up form, written back when the blank first
     * entry is picked.
     */
    private CharSequence lastPartnerDisplay = null;
    private CoordinatorLayout coordinatorLayout = null;
    private TextView partnerSunsignTitleView = null;
    private TextView yourSunsignTitleView = null;
    private SimpleDraweeView partnerZodiacImage = null;
    private SimpleDraweeView yourZodiacImage = null;
    private Uri imageUri = null;
    private String compatibilityText = null;
    private ScrollView scrollView = null;
    /**
     * Sign id of the user's own pick. A value below 1 counts as not chosen, and the value is used
     * as the uId in loadCompatibility.
     */
    private int yourUserId = 0;
    /**
     * Sign id of the partner pick. The own-sign picker leaves it out of its list.
     */
    private int partnerUserId = 0;
    // 0 on the sign-up form, 1 on the result view
    private int pickerMode = 0;
    private WeakReference<Fragment> weakFragment = null;
    private WeakReference<LockScreenActivity> weakActivity = null;
    private boolean isActive = false;

    public LoveCompatibilityFragment() {
    }

    /**
     * Call this before the fragment is attached, so that instance and the stored activity
     * reference are ready. Only the partner fields are reset here; the own sign is reloaded by
     * refreshYourSign when the inputs are built.
     */
    public static LoveCompatibilityFragment create(LockScreenActivity context) {
        instance = new LoveCompatibilityFragment();
        if (instance != null) {
            instance.partnerUserId = 0;
            instance.lastPartnerDisplay = null;
            instance.partnerSunsignName = null;
            instance.partnerSunsignTitle = null;
            instance.weakActivity = new WeakReference<>(context);
        }
        return instance;
    }

    /**
     * Returns the activity given to create, or wraps getActivity in a weak reference if none was
     * stored. The result can be null once the referent is gone.
     */
    private LockScreenActivity getLockScreen() {
        weakActivity = weakActivity == null ?
                new WeakReference<>(((LockScreenActivity) getActivity()))
                : weakActivity;
        if (weakActivity != null) {
            return weakActivity.get();
        }
        return (LockScreenActivity) getActivity();
    }

    /**
     * Copies the current sign from ZodiacFeedTask.ZodiacSignInfo into the own-sign fields and
     * shows it on the sign-up field. The label is the localized "you" text when the sign id equals
     * AstroMainFragment.currentIndex, and the sign's name otherwise, followed by the title in
     * parentheses. It does nothing before the sign-up view exists.
     */
    public static void refreshYourSign() {
        try {
            if (instance != null && instance.maleSunsignView != null) {
                SpannableString ss2 = new SpannableString(" (" +
                        ZodiacFeedTask.ZodiacSignInfo.getTitle() + ")");
                // The span covers the whole suffix, leading space and parentheses included, so "
                // (T)" is drawn at 70 percent of the base size.
                ss2.setSpan(new RelativeSizeSpan(0.7f), 0, ss2.length(), 0);
                instance.yourSunsignTitle = ZodiacFeedTask.ZodiacSignInfo.getTitle();
                instance.yourSunsignName = ZodiacFeedTask.ZodiacSignInfo.getName();
                instance.yourUserId = ZodiacFeedTask.ZodiacSignInfo.getSignId();
                CharSequence finalText;
                if (AstroMainFragment.currentIndex == instance.yourUserId) {
                    finalText = TextUtils.concat(AppConfig.appContext.getString(R.string.text_you), ss2);
                } else {
                    finalText = TextUtils.concat(ZodiacFeedTask.ZodiacSignInfo.getName(), ss2);
                }
                instance.maleSunsignView.setText(finalText);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the partner from outside the picker. In mode 0 it writes the formatted text to the
     * sign-up partner field. In mode 1 it updates the result views and image, then reloads the
     * text if an own sign is chosen. Any exception, such as a null view for the current mode, is
     * swallowed.
     */
    public static void applyProfile(final HoroscopeData data) {
        try {
            if (instance != null && data != null) {
                instance.partnerSunsignTitle = data.getName();
                instance.partnerSunsignName = data.getTitle();
                instance.partnerUserId = data.getSignId();
                if (instance.pickerMode == 0) {
                    SpannableString ss5 = new SpannableString(" (" + data.getName() + ")");
                    ss5.setSpan(new RelativeSizeSpan(0.7f), 0, ss5.length(), 0);
                    final CharSequence finalpartnerValue = TextUtils.concat(data.getTitle(), ss5);
                    instance.femaleSunsignView.setText(finalpartnerValue);
                    instance.lastPartnerDisplay = finalpartnerValue;
                } else {
                    instance.partnerSunsignTitleView.setText(instance.partnerSunsignTitle);
                    instance.partnerSunsignView.setText(instance.partnerSunsignName);
                    instance.imageUri = getZodiacImageUri(instance.partnerSunsignTitle);
                    if (instance.imageUri != null && instance.partnerZodiacImage != null) {
                        instance.partnerZodiacImage.setImageURI(instance.imageUri);
                    }
                    // The title must be longer than two characters before trimming and longer than
                    // one after trimming; only then does the query run.
                    if (instance.yourUserId > 0 && instance.partnerSunsignTitle != null &&
                            instance.partnerSunsignTitle.length() > 2) {
                        instance.partnerSunsignTitle = instance.partnerSunsignTitle.trim();
                        if (instance.partnerSunsignTitle != null && instance.partnerSunsignTitle.length() > 1) {
                            instance.loadCompatibility();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Looks for a local PNG first, at AppConfig.astrologyPath plus the title, and uses it only
     * when storage is reported ready and the file exists. Otherwise it builds a remote URL from
     * the stored "srvrImagePrefix" setting plus the title and ".png". Titles that are null or
     * shorter than two characters return null.
     */
    private static Uri getZodiacImageUri(String signTitle) {
        Uri uri = null;
        if (signTitle == null || signTitle.length() < 2)
            return uri;
        try {
            String imagePath = AppConfig.astrologyPath + signTitle + ".png";
            File imageFile = new File(imagePath);
            if (AnalyticsLogger.getInstance().isStorageReady() &&
                    imageFile != null && imageFile.exists()) {
                uri = Uri.fromFile(imageFile);
            }
            if (uri == null) {
                String imageUrl = AnalyticsLogger.getInstance().getString("srvrImagePrefix", null);
                imageUrl = imageUrl + signTitle + ".png";
                if (imageUrl != null && imageUrl.length() > 5)
                    uri = Uri.parse(imageUrl);
            }
        } catch (Exception ex) {
        }
        return uri;
    }

    /**
     * Acts only while AstroMainFragment.pageIndex is 2. The button stays hidden on the sign-up
     * stage, because scrollView is null until the result layout is bound.
     */
    public static void updateScrollButton() {
        try {
            if (instance != null && AstroMainFragment.pageIndex == 2) {
                if (instance.scrollView != null) {
                    // The threshold is one sixth of AppConfig.screenHeight. For example, a value of
                    // 1200 shows the button past 200 px of scroll.
                    if (instance.scrollView.getScrollY() > AppConfig.screenHeight / 6) {
                        AstroMainFragment.gotoTopButton.setVisibility(View.VISIBLE);
                    } else {
                        AstroMainFragment.gotoTopButton.setVisibility(View.GONE);
                    }
                } else {
                    AstroMainFragment.gotoTopButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing until the result layout has set scrollView.
     */
    public static void scrollToTop() {
        try {
            if (instance != null && instance.scrollView != null) {
                instance.scrollView.smoothScrollTo(0, 0);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates the sign-up layout through an inflater cloned with the dark theme, so its views
        // take that style. If inflation throws, the exception is swallowed and a null view is
        // returned.
        try {
            LayoutInflater mInflater = inflater.cloneInContext
                    (new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dark));
            rootView = mInflater.inflate(R.layout.lovecompatibility_signup, container, false);
            if (rootView != null) {
                initSignInputs();
            }
        } catch (Exception ex) {
        }
        return rootView;
    }

    private void initSignInputs() {
        try {
            // Cleared so that updateScrollButton hides the top button while the sign-up form is
            // shown.
            scrollView = null;
            coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout);
            maleSunsignView = (AutoCompleteTextView) rootView.findViewById(R.id.male_sunsign);
            femaleSunsignView = (AutoCompleteTextView) rootView.findViewById(R.id.female_sunsign);

            Button testLove = (Button) rootView.findViewById(R.id.testlove);

            // With no key listener the fields cannot be typed into, so a value can only be set
            // through the drop-down picks.
            maleSunsignView.setKeyListener(null);
            femaleSunsignView.setKeyListener(null);

            // Constructing these listeners also sets pickerMode to 0, so picks write to the
            // sign-up fields.
            maleSunsignView.setOnTouchListener(new SunSignPickerListener(maleSunsignView, 0, true));
            femaleSunsignView.setOnTouchListener(new SunSignPickerListener(femaleSunsignView, 0, false));

            // Fills the own-sign field with the current sign before the user touches anything.
            refreshYourSign();

            AnalyticsLogger.getInstance().applyRobotoBoldFont(maleSunsignView);
            AnalyticsLogger.getInstance().applyRobotoBoldFont(femaleSunsignView);
            AnalyticsLogger.getInstance().applyRobotoFont(testLove);

            testLove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String warningMsg = null;
                    try {
                        // The own sign is checked first, then the partner title, which needs at
                        // least three characters. Only the first failing check's message is shown.
                        if (yourUserId < 1) {
                            warningMsg = AppConfig.appContext.getString(R.string.selectYour_profile);
                        } else if (partnerSunsignTitle == null || partnerSunsignTitle.length() < 3) {
                            warningMsg = AppConfig.appContext.getString(R.string.selectPartner_profile);
                        }
                        if (warningMsg != null && warningMsg.length() > 2) {
                            // The snackbar is created with the generic recheck text, which setText
                            // then replaces with the specific warning in red.
                            Snackbar snackbar = Snackbar.make(coordinatorLayout, AppConfig.appContext.getString(R.string.recheck_details), Snackbar.LENGTH_LONG);
                            View mView = snackbar.getView();
                            TextView txt = (TextView) mView.findViewById(R.id.snackbar_text);
                            txt.setTextColor(Color.RED);
                            txt.setText(warningMsg);
                            snackbar.show();
                        } else if (yourUserId > 0 && partnerSunsignTitle != null &&
                                partnerSunsignTitle.length() > 1) {
                            // The result layout must be bound before the query, because
                            // loadCompatibility writes to loveCompatibilityText, which is only
                            // found after binding.
                            showCompatibility();
                            loadCompatibility();
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Looks up the result layout's views in rootView. This only works after showCompatibility has
     * added that layout, and before that each lookup returns null.
     */
    private void bindResultViews() {
        try {
            imageUri = null;
            if (rootView != null) {
                scrollView = (ScrollView) rootView.findViewById(R.id.scroll);

                yourZodiacImage = (SimpleDraweeView) rootView.findViewById(R.id.image_zodiac1);
                yourSunsignTitleView = (TextView) rootView.findViewById(R.id.your_sunsigntext);
                yourSunsignView = (AutoCompleteTextView) rootView.findViewById(R.id.your_sunsign);

                partnerZodiacImage = (SimpleDraweeView) rootView.findViewById(R.id.image_zodiac2);
                partnerSunsignTitleView = (TextView) rootView.findViewById(R.id.partner_sunsigntext);
                partnerSunsignView = (AutoCompleteTextView) rootView.findViewById(R.id.partner_sunsign);

                loveCompatibilityText = (TextView) rootView.findViewById(R.id.lovecompatibility_text);

                yourSunsignView.setKeyListener(null);
                partnerSunsignView.setKeyListener(null);

                AnalyticsLogger.getInstance().applyRobotoFont(yourSunsignTitleView);
                AnalyticsLogger.getInstance().applyRobotoBoldFont(yourSunsignView);

                AnalyticsLogger.getInstance().applyRobotoFont(partnerSunsignTitleView);
                AnalyticsLogger.getInstance().applyRobotoBoldFont(partnerSunsignView);

                AnalyticsLogger.getInstance().applyRobotoFont(loveCompatibilityText);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Inflates the result layout and adds it to the root, which must be the CoordinatorLayout, so
     * the result sits over the sign-up form instead of replacing it. It then binds and fills the
     * views, loads both images, and installs result-stage pickers, which switch pickerMode to 1.
     */
    private void showCompatibility() {

        try {
            if (rootView != null) {
                LayoutInflater lf = (LayoutInflater) getLockScreen().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
                lf = lf.cloneInContext
                        (new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dark));
                View currentView = lf.inflate(R.layout.
                        fragment_lovecompatibility, null, false);
                ((CoordinatorLayout) rootView).addView(currentView);
                bindResultViews();
                addScrollListener();

                yourSunsignTitleView.setText(yourSunsignTitle);
                yourSunsignView.setText(yourSunsignName);

                partnerSunsignTitleView.setText(partnerSunsignTitle);
                partnerSunsignView.setText(partnerSunsignName);

                // imageUri is reused for both images, so after this block it holds the partner's
                // URI.
                imageUri = getZodiacImageUri(yourSunsignTitle);
                if (imageUri != null && yourZodiacImage != null) {
                    yourZodiacImage.setImageURI(imageUri);
                }
                imageUri = getZodiacImageUri(partnerSunsignTitle);
                if (imageUri != null && partnerZodiacImage != null) {
                    partnerZodiacImage.setImageURI(imageUri);
                }
                yourSunsignView.setOnTouchListener(new SunSignPickerListener(yourSunsignView, 1, true));
                partnerSunsignView.setOnTouchListener(new SunSignPickerListener(partnerSunsignView, 1, false));
            }
        } catch (Exception ex) {
        }

    }

    /**
     * On every scroll change updateScrollButton runs again, so the top button appears once the
     * scroll passes the threshold.
     */
    private void addScrollListener() {
        try {
            if (scrollView != null) {
                scrollView.getViewTreeObserver().addOnScrollChangedListener(
                        new ViewTreeObserver.OnScrollChangedListener() {

                            @Override
                            public void onScrollChanged() {
                                updateScrollButton();
                            }
                        });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opens a drop-down of profiles when a field is tapped. The constructor writes the outer
     * pickerMode, so the most recently built listener decides, for all fields, whether picks go to
     * the sign-up views or the result views.
     */
    private class SunSignPickerListener extends TouchGestureHandler {
        private AutoCompleteTextView inputView = null;
        /**
         * When true, the list is every sign except the partner's, used on own-sign fields. When
         * false, the list is a blank entry followed by every sign except the user's own, then
         * extraProfiles.
         */
        private boolean usePartnerList = false;

        public SunSignPickerListener
                (AutoCompleteTextView inputView, int pickerMode, boolean usePartnerList) {
            this.inputView = inputView;
            LoveCompatibilityFragment.this.pickerMode = pickerMode;
            this.usePartnerList = usePartnerList;
        }

        @Override
        public void onSingleTap(MotionEvent e) {
            try {
                if (extraProfiles == null) {
                    extraProfiles = new ArrayList<>();
                }
                final ArrayList<HoroscopeData> list =
                        new ArrayList<>();
                if (usePartnerList) {
                    if (ZodiacFeedTask.signList != null && ZodiacFeedTask.signList.size() > 0) {
                        list.addAll(filterProfiles(partnerUserId));
                    }
                } else {
                    // The blank entry sits at index 0. Picking it takes the position 0 branch
                    // below, unless the blank entry's title is not null.
                    list.add(new HoroscopeData());
                    if (ZodiacFeedTask.signList != null && ZodiacFeedTask.signList.size() > 0) {
                        list.addAll(filterProfiles(yourUserId));
                    }
                    if (extraProfiles != null && extraProfiles.size() > 0) {
                        list.addAll(extraProfiles);
                    }
                }
                final ProfileListAdapter adapter = new ProfileListAdapter
                        (getActivity(), R.layout.auto_complete_userprofile2, list);
                // A threshold of 1 sets the fewest typed characters before the field filters; the
                // drop-down here is opened by the explicit showDropDown calls.
                inputView.setThreshold(1);

                inputView.setAdapter(adapter);

                inputView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        try {
                            hideKeyboard();

                            // Entries with a null title skip the update branch. This blank entry
                            // is what leads to the position 0 branch.
                            HoroscopeData data = adapter.getProfile(position);
                            if (data != null && data.getTitle() != null) {
                                if (pickerMode == 0) {
                                    SpannableString ss5 = new SpannableString(" (" + data.getName() + ")");
                                    ss5.setSpan(new RelativeSizeSpan(0.7f), 0, ss5.length(), 0);

                                    CharSequence finalValue = null;
                                    // Both fields share this listener class, so the view id
                                    // decides which side the pick updates.
                                    if (inputView.getId() == R.id.male_sunsign) {
                                        yourSunsignTitle = data.getName();
                                        yourSunsignName = data.getTitle();
                                        yourUserId = data.getSignId();
                                        // Same labelling as refreshYourSign: the "you" text when
                                        // the picked id matches AstroMainFragment.currentIndex.
                                        if (yourUserId == AstroMainFragment.currentIndex) {
                                            finalValue = TextUtils.concat
                                                    (AppConfig.appContext.getString(R.string.text_you), ss5);
                                        } else {
                                            finalValue = TextUtils.concat(yourSunsignName, ss5);
                                        }
                                    } else {
                                        String name = data.getName();
                                        partnerUserId = data.getSignId();
                                        partnerSunsignName = data.getTitle();
                                        finalValue = TextUtils.concat(partnerSunsignName, ss5);
                                        lastPartnerDisplay = finalValue;

                                        // The partner title changes only when the trimmed name is
                                        // longer than one character. For example, a name of " "
                                        // leaves the earlier title in place.
                                        if (name != null && name.length() > 1) {
                                            name = name.trim();
                                            if (name != null && name.length() > 1) {
                                                partnerSunsignTitle = name;
                                            }
                                        }
                                    }


                                    inputView.setText(finalValue);
                                } else {
                                    if (inputView.getId() == R.id.your_sunsign) {
                                        yourSunsignTitle = data.getName();
                                        yourSunsignName = data.getTitle();
                                        yourUserId = data.getSignId();
                                        yourSunsignTitleView.setText(yourSunsignTitle);
                                        inputView.setText(yourSunsignName);
                                        imageUri = getZodiacImageUri(yourSunsignTitle);
                                        if (imageUri != null && yourZodiacImage != null) {
                                            yourZodiacImage.setImageURI(imageUri);
                                        }
                                    } else {
                                        partnerSunsignName = data.getTitle();
                                        partnerUserId = data.getSignId();
                                        partnerSunsignTitle = data.getName();
                                        inputView.setText(partnerSunsignName);
                                        partnerSunsignTitleView.setText(partnerSunsignTitle);
                                        imageUri = getZodiacImageUri(partnerSunsignTitle);
                                        if (imageUri != null && partnerZodiacImage != null) {
                                            partnerZodiacImage.setImageURI(imageUri);
                                        }
                                    }

                                    // Same gating as applyProfile. Picking either side in result
                                    // mode reloads the text once both are valid.
                                    if (yourUserId > 0 && partnerSunsignTitle != null &&
                                            partnerSunsignTitle.length() > 2) {
                                        partnerSunsignTitle = partnerSunsignTitle.trim();
                                        if (partnerSunsignTitle != null && partnerSunsignTitle.length() > 1) {
                                            loadCompatibility();
                                        }
                                    }
                                }
                            } else if (position == 0) {
                                // Restores the last partner text if a partner is still set, or
                                // clears the field, and then passes the blank pick on to
                                // ProfileManager.
                                if (partnerSunsignTitle != null && partnerSunsignName != null) {
                                    if (pickerMode == 0) {
                                        femaleSunsignView.setText(lastPartnerDisplay);
                                    } else {
                                        partnerSunsignView.setText(partnerSunsignName);
                                    }
                                } else {
                                    if (pickerMode == 0) {
                                        femaleSunsignView.setText("");
                                    } else {
                                        partnerSunsignView.setText("");
                                    }
                                }
                                ProfileManager.getInstance().onEmptyProfileSelected(getLockScreen());
                            }
                            // Posting the dismissal puts it on the view's message queue, so it
                            // runs after this click callback returns.
                            inputView.post(new Runnable() {
                                @Override
                                public void run() {
                                    inputView.dismissDropDown();
                                }
                            });
                        } catch (Exception ex) {
                        }
                    }
                });

                inputView.requestFocus();
                inputView.showDropDown();

                // Repeats the focus and drop-down request 100 ms after the tap, after the
                // immediate attempt above.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        inputView.requestFocus();
                        inputView.showDropDown();
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        /**
         * Copies signList, then removes from the copy each entry whose id matches. Iterating the
         * original while removing from the copy avoids a concurrent modification error. For
         * example, with userId 0 (nothing picked), every entry with id 0 is removed.
         */
        private ArrayList<HoroscopeData> filterProfiles(int userId) {
            ArrayList<HoroscopeData> filtered =
                    new ArrayList(ZodiacFeedTask.signList);
            for (HoroscopeData data : ZodiacFeedTask.signList) {
                if (data != null && data.getSignId() == userId) {
                    filtered.remove(data);
                }
            }
            return filtered;
        }
    }

    /**
     * Uses the focused view's window token, or a new detached view's token when nothing has focus.
     * It also sets the window's soft input mode to hidden.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager =
                    (InputMethodManager) getLockScreen()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getActivity().getCurrentFocus();
            if (v == null) v = new View(getLockScreen());
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

            getLockScreen().getWindow().setSoftInputMode(WindowManager.LayoutParams.
                    SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // Turns the shared notification flag off while this fragment is resumed.
        AppConfig.notificationsEnabled = false;

        AnalyticsLogger.getInstance().collectMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            hideKeyboard();
            AnalyticsLogger.getInstance().collectMemory();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActive = false;
        // Also nulls the static instance, so later static helper calls do nothing.
        clearReferences();
    }

    /**
     * Reads one column from the row whose uId is yourUserId. The column name is
     * "loveCompatibility" plus partnerSunsignTitle, so a title of T and id 3 query column
     * loveCompatibilityT where uId = 3. The cursor is always closed in finally.
     */
    private void loadCompatibility() {
        Cursor res = null;
        try {
            SQLiteDatabase db = AppDatabase.getInstance().
                    ensureReadable(null);
            res = db.rawQuery("Select loveCompatibility" +
                    partnerSunsignTitle + " FROM astrology_data"
                    + " where uId = " + yourUserId, null);

            int count = res.getCount();
            if (res.moveToFirst() && count != 0) {
                compatibilityText = res.getString(res.
                        getColumnIndex("loveCompatibility" + partnerSunsignTitle));
            }
            // compatibilityText is not reset before the query. If no row is found, the earlier
            // text stays in the field, and it is written again only when it is non-empty.
            if (compatibilityText != null && compatibilityText.length() > 0) {
                loveCompatibilityText.setText(compatibilityText);
            }
        } catch (Exception ex) {
        } finally {
            if (res != null) {
                res.close();
            }
        }
    }


    /**
     * Releases both view trees through AnalyticsLogger, then drops the static instance and every
     * view and string reference. The sign ids and pickerMode keep their values.
     */
    public void clearReferences() {
        try {
            if (rootView != null) {
                AnalyticsLogger.getInstance().releaseViews(rootView);
            }
            if (coordinatorLayout != null) {
                AnalyticsLogger.getInstance().releaseViews(coordinatorLayout);
            }
            instance = null;

            rootView = null;
            loveCompatibilityText = null;
            partnerSunsignView = null;
            yourSunsignView = null;
            femaleSunsignView = null;
            maleSunsignView = null;

            partnerSunsignName = null;
            yourSunsignName = null;
            partnerSunsignTitle = null;
            yourSunsignTitle = null;
            lastPartnerDisplay = null;
            coordinatorLayout = null;
            partnerSunsignTitleView = null;
            yourSunsignTitleView = null;
            partnerZodiacImage = null;
            yourZodiacImage = null;
            imageUri = null;
            scrollView = null;
            compatibilityText = null;
            if (weakFragment != null) {
                weakFragment.clear();
            }
            if (weakActivity != null) {
                weakActivity.clear();
            }
            weakFragment = null;
            weakActivity = null;
        } catch (Exception ex) {
        }
    }

    /**
     * The superclass is not called and the body is empty, so nothing is written to the bundle
     * here.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

}
