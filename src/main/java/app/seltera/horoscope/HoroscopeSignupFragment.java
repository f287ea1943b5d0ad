/*
 * Collects a person's name, gender, birth date, birth time and birth place for a horoscope
 * profile. It checks the values and passes them to an AstroTask started on the thread pool.
 * newInstance resets the static profile flags, so loadProfile has to run after it and before
 * onCreateView for the form to open filled in and labelled as an update. Picking a place
 * suggestion stores the place text right away, but its coordinates arrive later from the Places
 * geo data API into latitude and longitude, which submit needs. The icon view and image path are
 * static, so the static setProfileImage can draw and save the picture. The lifecycle methods
 * disconnect the API client and drop the view references.
 */
package app.seltera.horoscope;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class HoroscopeSignupFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private final String logTag = "AstroLogin_Fragment";
    /**
     * Form values as plain strings; latitude and longitude hold the selected place's coordinates
     * as decimal text and are rounded to two places on submit.
     */
    private String name;
    private String gender;
    private String dob;
    private String tob;
    private String latitude;
    private String longitude;
    /**
     * Static so code outside this instance can write them; in this class they are assigned only by
     * loadProfile and read only when the task is started.
     */
    public static int birthDay;
    public static int birthMonth;
    public static int birthYear;
    public static int birthHour;
    public static int birthMinute;

    private String place;
    private View rootView;
    private LinearLayout scrollLayout;
    private CoordinatorLayout coordinatorLayout;
    private EditText nameInput;
    private EditText dobInput;
    private EditText tobInput;
    private AutoCompleteTextView placeInput;
    private GoogleApiClient googleApiClient;
    private PlaceAutocompleteAdapter placeAdapter;
    private Button loginButton;
    private ImageView backImage;
    private TextView channelName;
    public static boolean initialized = true;
    /**
     * Replaced by each newInstance call and cleared in onDetach; setProfileImage goes through it
     * to call prepareImagePath.
     */
    public static HoroscopeSignupFragment instance = null;
    /**
     * Passed as the client id to enableAutoManage.
     */
    private final int flags = 0;
    public static boolean editMode = false;
    /**
     * Static so the static setProfileImage can reach the current icon; releaseViews sets it to
     * null, after which setProfileImage does nothing.
     */
    private static ImageView genderIcon;
    /**
     * True only after loadProfile found a selected sign; it selects the update label, the restore
     * path and the per-sign image file name.
     */
    private static boolean hasProfile;
    /**
     * Once true, switching gender no longer replaces the icon with the default male or female
     * drawable.
     */
    private static boolean hasCustomImage;
    /**
     * Chosen by prepareImagePath and sent to AstroTask as the last argument; it stays null if
     * prepareImagePath has not run.
     */
    private static String imagePath;
    private RadioGroup genderGroup;
    private RadioButton maleButton;
    private RadioButton femaleButton;

    /**
     * Fixed southwest and northeast corners handed to the place suggestion adapter.
     */
    private final LatLngBounds bounds = new LatLngBounds(
            new LatLng(37.398160, -122.180831), new LatLng(37.430610, -121.972090));

    /**
     * Set only by restoreProfile, when an image file exists for the loaded profile.
     */
    private Uri photoUri = null;
    private boolean resumed = false;

    /**
     * Weak references, so this fragment does not keep the host activity reachable on its own.
     */
    private WeakReference<Fragment> fragmentRef = null;
    private WeakReference<LockScreenActivity> activityRef = null;

    public static boolean dirtyFlag = false;

    /**
     * Resets hasProfile and hasCustomImage, so a profile loaded for an earlier instance does not
     * carry over; loadProfile must be called afterwards to edit an existing profile.
     */
    public static HoroscopeSignupFragment newInstance(LockScreenActivity astroMainActivity, boolean editMode) {
        instance = new HoroscopeSignupFragment();
        instance.editMode = editMode;
        hasProfile = false;
        initialized = true;
        hasCustomImage = false;
        instance.activityRef = new WeakReference<LockScreenActivity>(astroMainActivity);
        return instance;
    }


    /**
     * Returns the activity given to newInstance while it is still referenced. When the fragment
     * was built without newInstance, or after releaseViews cleared the reference, it first wraps
     * getActivity(). The result can be null once the weakly held activity is gone.
     */
    private LockScreenActivity getHostActivity() {
        this.activityRef = this.activityRef == null ? new WeakReference<LockScreenActivity>((LockScreenActivity) getActivity())
                : this.activityRef;
        if (this.activityRef != null) {
            return this.activityRef.get();
        } else {
            return (LockScreenActivity) getActivity();
        }
    }

    /**
     * Shows the given bitmap, or else the URI, and then writes whatever drawable the icon holds to
     * the PNG file chosen by prepareImagePath(true). If no URI was given, the icon is reloaded
     * from that file and, for an existing profile, passed to HoroscopeAdapter. If a URI was given,
     * that URI is passed instead. Any exception ends the method without notice, including an icon
     * drawable that is not a BitmapDrawable.
     */
    public static void setProfileImage(Bitmap bitmap, Uri photoUri) {
        try {
            if (genderIcon != null) {
                if(bitmap != null) {
                    genderIcon.setImageBitmap(bitmap);
                    genderIcon.setBackgroundResource(R.drawable.profile_image_circle);
                    hasCustomImage = true;
                } else if (photoUri != null) {
                    genderIcon.setImageURI(photoUri);
                    genderIcon.setBackgroundResource(R.drawable.profile_image_circle);
                    hasCustomImage = true;
                }
                // Save the shown image to the profile icon file
                genderIcon.setDrawingCacheEnabled(true);
                // The cast works for the bitmap just set and for bitmap resources such as the
                // default gender icons.
                Bitmap cachedImage = ((BitmapDrawable) genderIcon.getDrawable()).getBitmap();
                if (cachedImage != null) {
                    FileOutputStream out = null;
                    try {
                        instance.prepareImagePath(true);
                        out = new FileOutputStream(imagePath);
                        // PNG is lossless, so the quality argument of 100 has no effect.
                        cachedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (FileNotFoundException e) {

                    } finally {
                        // Runs whether or not the file could be opened; the stream is closed only
                        // if it was created.
                        AnalyticsLogger.getInstance().clearAppCache();
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    }
                }
                genderIcon.setDrawingCacheEnabled(false);
                // The saved file replaces the shown image only when no URI was supplied, which
                // marks the image as custom.
                if (new File(imagePath).exists() && photoUri == null) {
                    Uri customUri = Uri.fromFile(new File(imagePath));
                    if (customUri != null) {
                        hasCustomImage = true;
                        genderIcon.setImageURI(customUri);
                        genderIcon.setBackgroundResource(R.drawable.profile_image_circle);
                        if (hasProfile) {
                            // HoroscopeAdapter is updated only for an existing profile; a new
                            // profile only keeps the file.
                            HoroscopeAdapter.setSunsignImage(customUri);
                        }
                    }
                } else if (photoUri != null) {
                    HoroscopeAdapter.setSunsignImage(photoUri);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN pans the window to keep the focused field visible when the keyboard opens,
        // instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated with AppTheme_Dark whatever theme the host activity uses.
        Context contextThemeWrapper = new android.support.v7.view.ContextThemeWrapper(getActivity(),
                R.style.AppTheme_Dark);
        LayoutInflater themeInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = themeInflater.inflate(
                R.layout.horoscope_signup, container, false);
        AstroMainFragment.pendingPageSelect = false;
        if (rootView != null) {
            initialized = true;
            coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout);
            scrollLayout = (LinearLayout) rootView.findViewById(R.id.scroll_layout);
            nameInput = (EditText) rootView.findViewById(R.id.input_name);
            dobInput = (EditText) rootView.findViewById(R.id.input_dob);
            tobInput = (EditText) rootView.findViewById(R.id.input_tob);
            placeInput = (AutoCompleteTextView) rootView.findViewById(R.id.input_place);
            loginButton = (Button) rootView.findViewById(R.id.btn_login);
            coordinatorLayout.setOnClickListener(this);
            scrollLayout.setOnClickListener(this);
            dobInput.setOnClickListener(this);
            tobInput.setOnClickListener(this);
            loginButton.setOnClickListener(this);

            // The gender views are bound before restoreProfile, which relies on the radio buttons
            // and the icon.
            bindGenderViews();
            bindHeader();
            setupPlaceSearch();
            if (hasProfile) {
                loginButton.setText(getString(R.string.update_profile));
                restoreProfile();
            } else {
                loginButton.setText(getString(R.string.gethoroscope_button));
                // Checking the button inside its RadioGroup fires the group listener, which sets
                // gender to the male string without any user action.
                if (maleButton != null)
                    maleButton.setChecked(true);
                if(genderIcon != null)
                    genderIcon.setImageResource(R.drawable.male_icon);
            }
        }
        return rootView;
    }

    /**
     * Finds the icon and the radio views and attaches their listeners; any exception leaves the
     * rest unbound.
     */
    private void bindGenderViews(){
        try{
            genderIcon = (ImageView) rootView.findViewById(R.id.gender_icon);
            genderGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup_gender);
            maleButton = (RadioButton) rootView.findViewById(R.id.radio_male);
            femaleButton = (RadioButton) rootView.findViewById(R.id.radio_female);
            if(genderIcon != null){
                genderIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                genderIcon.setAdjustViewBounds(true);
                // The icon is sized to a quarter of AppConfig.screenWidth. For example, a value
                // of 800 gives a 200-pixel square.
                genderIcon.setMaxHeight(AppConfig.screenWidth / 4);
                genderIcon.getLayoutParams().width =AppConfig.screenWidth / 4;
                genderIcon.getLayoutParams().height =AppConfig.screenWidth / 4;
                // Tapping the icon opens the image picker when storage is ready; otherwise it asks
                // the host activity for storage permission with request code 1.
                genderIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (AnalyticsLogger.getInstance().isStorageReady()) {
                                if (getActivity() != null)
                                    CropImage.startPickImageActivity(getActivity());
                            } else {
                                if (getActivity() != null && getActivity() instanceof LockScreenActivity)
                                    ((LockScreenActivity)getActivity()).requestStoragePermission(1);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
            if(genderGroup != null){
                // Records the chosen gender string and swaps the default icon to match, unless a
                // custom image is shown.
                genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch(checkedId){
                            case  R.id.radio_male:
                                gender = getString(R.string.string_male);
                                if(genderIcon != null && !hasCustomImage)
                                    genderIcon.setImageResource(R.drawable.male_icon);
                                break;
                            case  R.id.radio_female:
                                gender = getString(R.string.string_female);
                                if(genderIcon != null && !hasCustomImage)
                                    genderIcon.setImageResource(R.drawable.female_icon);
                                break;
                        }
                    }
                });
            }
        }catch (Exception e){

        }
    }

    /**
     * Copies the fields filled by loadProfile into the views. Any exception stops the method and
     * leaves the later inputs empty.
     */
    private void restoreProfile() {
        try {
            // A value of three or more characters is compared with the male string; any other such
            // value checks female.
            if ( gender != null && gender.length() > 2) {
                if (gender.equalsIgnoreCase(getString(R.string.string_male))) {
                    if (maleButton != null)
                        maleButton.setChecked(true);
                    genderIcon.setImageResource(R.drawable.male_icon);
                } else {
                    if (femaleButton != null)
                        femaleButton.setChecked(true);
                    genderIcon.setImageResource(R.drawable.female_icon);
                }
            }
            // For an existing profile this takes the sign's stored image path rather than building
            // a new file name.
            prepareImagePath(false);
            if (imagePath != null && new File(imagePath).exists()) {
                photoUri = Uri.fromFile(new File(imagePath));
                if (genderIcon != null) {
                    genderIcon.setBackgroundResource(R.drawable.profile_image_circle);
                }
            }
            // Marks the image as custom so later gender toggles keep it.
            if (photoUri != null) {
                hasCustomImage = true;
                genderIcon.setImageURI(photoUri);
            }
            // Coordinates are not shown in the form; they stay in their fields, so submitting an
            // unchanged profile works without picking the place again.
            nameInput.setText(name);
            dobInput.setText(dob);
            tobInput.setText(tob);
            placeInput.setText(place);
        } catch (Exception e) {

        }
    }


    /**
     * Copies every profile value from ZodiacFeedTask.selectedSign into this fragment's fields and
     * the static birth fields without touching any view. If no sign is selected, nothing changes
     * and hasProfile keeps its value.
     */
    public void loadProfile() {
        try {
            if (ZodiacFeedTask.selectedSign != null) {
                name = ZodiacFeedTask.selectedSign.getFullName();
                gender = ZodiacFeedTask.selectedSign.getGender();
                dob = ZodiacFeedTask.selectedSign.getBirthDate();
                tob = ZodiacFeedTask.selectedSign.getBirthTime();
                place = ZodiacFeedTask.selectedSign.getBirthPlace();
                birthDay = ZodiacFeedTask.selectedSign.getDay();
                birthMonth = ZodiacFeedTask.selectedSign.getMonth();
                birthYear = ZodiacFeedTask.selectedSign.getYear();
                birthHour = ZodiacFeedTask.selectedSign.getHour();
                birthMinute = ZodiacFeedTask.selectedSign.getMinute();
                latitude = ZodiacFeedTask.selectedSign.getLatitude();
                longitude = ZodiacFeedTask.selectedSign.getLongitude();
                hasProfile = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles clicks by view id. Most branches first make the coordinator layout, or else the
     * scroll layout, focusable in touch mode. Any exception is swallowed, so a failed branch has
     * no visible effect.
     */
    @Override
    public void onClick(View sender) {
        try {
            String error = null;
            switch (sender.getId()) {
                case R.id.coordinatorLayout:
                    sender.setFocusable(true);
                    sender.setFocusableInTouchMode(true);
                    break;
                case R.id.btn_login:
                    if (coordinatorLayout != null) {
                        coordinatorLayout.setFocusable(true);
                        coordinatorLayout.setFocusableInTouchMode(true);
                    } else if(scrollLayout != null) {
                        scrollLayout.setFocusable(true);
                        scrollLayout.setFocusableInTouchMode(true);
                    } else {
                        sender.setFocusable(true);
                        sender.setFocusableInTouchMode(true);
                    }
                    // Values are checked in order, and the first one shorter than three characters
                    // sets the error. For example, a name of "Al" fails even when every other
                    // field is valid.
                    name = nameInput.getText().toString();
                    // Any checked id other than male gives female, including -1 when no button is
                    // checked.
                    if(genderGroup != null){
                        if(genderGroup.getCheckedRadioButtonId() == R.id.radio_male){
                            gender = getString(R.string.string_male);
                        }else{
                            gender = getString(R.string.string_female);
                        }
                    }
                    dob = dobInput.getText().toString();
                    tob = tobInput.getText().toString();
                    if (name == null || name.length() < 3) {
                        error = getString(R.string.validname_error);
                        nameInput.setError(error);
                    } else if (gender == null || gender.length() < 3) {
                        // Gender has no text field to mark, so this error appears only in the
                        // snackbar.
                        error = getString(R.string.selectgender_error);
                    } else if (dob == null || dob.length() < 3) {
                        error = getString(R.string.selectdob_error);
                        dobInput.setError(error);
                    } else if (tob == null || tob.length() < 3) {
                        error = getString(R.string.selecttob_error);
                        tobInput.setError(error);
                    } else if (place == null || place.length() < 3) {
                        error = getString(R.string.selectplace_error);
                        placeInput.setError(error);
                    }
                    if (error == null || error.length() <= 2) {
                        // "###.##" with US symbols rounds to at most two decimals with a dot
                        // separator whatever the device locale. For example, 37.41236 becomes
                        // "37.41" and -122.0 becomes "-122". If no coordinates have arrived yet,
                        // parseDouble throws, and the outer catch ends the click without starting
                        // a task.
                        DecimalFormat df = new DecimalFormat(
                                "###.##", new DecimalFormatSymbols(Locale.US));
                        latitude = df.format(Double.parseDouble(latitude));
                        longitude = df.format(Double.parseDouble(longitude));
                        // The birth numbers come from the static fields; the string array order is
                        // name, gender, date, time, latitude, longitude, place and image path.
                        new AstroTask(getHostActivity(), birthDay, birthMonth, birthYear, birthHour, birthMinute,
                                hasProfile).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, new String[]{name, gender, dob,
                                        tob, latitude,
                                        longitude, place, imagePath});
                    } else {
                        // The snackbar text is replaced with the specific error, shown in red.
                        Snackbar snackbar = Snackbar
                                .make(coordinatorLayout, getString(R.string.recheck_details),
                                        Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.RED);
                        textView.setText(error);
                        snackbar.show();
                    }
                    break;
                case R.id.input_dob:
                    if (coordinatorLayout != null) {
                        coordinatorLayout.setFocusable(true);
                        coordinatorLayout.setFocusableInTouchMode(true);
                    } else if(scrollLayout != null) {
                        scrollLayout.setFocusable(true);
                        scrollLayout.setFocusableInTouchMode(true);
                    }
                    // The tapped field is passed to the picker; the flag is true for the date
                    // picker here and false in the time branch.
                    DateTimePickerFragment dateFragment = DateTimePickerFragment.newInstance(true,
                            sender);
                    dateFragment.show(getHostActivity().getSupportFragmentManager(), "datePicker");
                    break;
                case R.id.input_gender:
                    if (coordinatorLayout != null) {
                        coordinatorLayout.setFocusable(true);
                        coordinatorLayout.setFocusableInTouchMode(true);
                    } else if(scrollLayout != null) {
                        scrollLayout.setFocusable(true);
                        scrollLayout.setFocusableInTouchMode(true);
                    }
                    // Opens the suggestion list and closes it after an item is chosen; the dismiss
                    // is posted so it runs after the click handling finishes.
                    if (sender != null) {
                        ((AutoCompleteTextView) sender).showDropDown();
                        ((AutoCompleteTextView) sender).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                try {
                                    sender.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((AutoCompleteTextView) sender).dismissDropDown();
                                        }
                                    });
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                    break;
                case R.id.input_tob:
                    if (coordinatorLayout != null) {
                        coordinatorLayout.setFocusable(true);
                        coordinatorLayout.setFocusableInTouchMode(true);
                    } else if(scrollLayout != null) {
                        scrollLayout.setFocusable(true);
                        scrollLayout.setFocusableInTouchMode(true);
                    }
                    DateTimePickerFragment timeFragment = DateTimePickerFragment.newInstance(false,
                            sender);
                    timeFragment.show(getHostActivity().getSupportFragmentManager(),
                            "timePicker");
                    break;
                case R.id.scroll_layout:
                    sender.setFocusable(true);
                    sender.setFocusableInTouchMode(true);
                    break;
                case R.id.img_back:
                    hideKeyboard();
                    // Pops only when more than one entry exists, so the bottom entry is never
                    // removed from here.
                    if (getHostActivity().getSupportFragmentManager()
                            .getBackStackEntryCount() > 1) {
                        getHostActivity().getSupportFragmentManager()
                                .popBackStack();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Wires the back image to onClick and applies the Roboto font to the header title.
     */
    private void bindHeader() {
        try {
            if (rootView != null) {
                backImage = (ImageView) rootView.findViewById(R.id.img_back);
                channelName = (TextView) rootView.findViewById(R.id.channel_name);
                backImage.setOnClickListener(this);
                AnalyticsLogger.getInstance().applyRobotoFont(channelName);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Raw callback for getPlaceById. On failure the buffer is released and the earlier coordinates
     * are kept. On success the first place's coordinates are stored at full precision through
     * string concatenation, and the buffer is released after reading, as the API requires.
     */
    private final ResultCallback<PlaceBuffer> placeResultCallback = new ResultCallback() {
        @Override
        public void onResult(Result result) {
            applyPlaceResult((PlaceBuffer) result);
        }

        public void applyPlaceResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }
            final Place place = places.get(0);
            CharSequence attributions = places.getAttributions();

            LatLng placePosition = place.getLatLng();
            latitude = "" + placePosition.latitude;
            longitude = "" + placePosition.longitude;
            places.release();
        }
    };


    /**
     * Builds the Places client with auto-manage, which ties connecting and disconnecting to the
     * host activity, or reconnects an existing client. Suggestions start after three typed
     * characters. The adapter receives the client only in onConnected.
     */
    private void setupPlaceSearch() {
        try {
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient
                        .Builder(getContext())
                        .addApi(Places.GEO_DATA_API)
                        .enableAutoManage(getActivity(), flags, this)
                        .addConnectionCallbacks(this)
                        .build();
            } else if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            }
            placeInput.setThreshold(3);
            placeInput.setOnItemClickListener(itemClickListener);
            placeAdapter = new PlaceAutocompleteAdapter(getHostActivity(),
                    android.R.layout.simple_list_item_1, bounds, null);
            placeInput.setAdapter(placeAdapter);
        } catch (Exception e) {

        }
    }


    /**
     * Gives the adapter the client only once it is connected; onConnectionSuspended takes it away
     * again.
     */
    @Override
    public void onConnected(Bundle bundle) {
        try {
            if (placeAdapter != null && googleApiClient != null) {
                placeAdapter.setApiClient(googleApiClient);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        try {
            if (placeAdapter != null) {
                placeAdapter.setApiClient(null);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Stores the chosen suggestion's primary text as place at once, then requests its coordinates.
     * Until the callback runs, latitude and longitude still hold their earlier values, or null for
     * a new profile.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            final PlaceAutocompleteAdapter.PlaceItem item = placeAdapter.getPrediction(i);
            final String placeId = String.valueOf(item.placeId);
            place = item.primaryText.toString();
            if (coordinatorLayout != null) {
                coordinatorLayout.setFocusable(true);
                coordinatorLayout.setFocusableInTouchMode(true);
            } else if(scrollLayout != null) {
                scrollLayout.setFocusable(true);
                scrollLayout.setFocusableInTouchMode(true);
            }

            if (coordinatorLayout != null) {
                coordinatorLayout.setFocusable(true);
                coordinatorLayout.setFocusableInTouchMode(true);
            } else if(scrollLayout != null) {
                scrollLayout.setFocusable(true);
                scrollLayout.setFocusableInTouchMode(true);
            } else if(loginButton != null) {
                loginButton.setFocusable(true);
                loginButton.setFocusableInTouchMode(true);
            }
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleApiClient, placeId);
            placeResult.setResultCallback(placeResultCallback);
        }
    };

    /**
     * Creates the astrology folder if needed and picks the icon file. An existing profile uses the
     * sign name plus "_icon.png" when isNew is true and the sign's stored path otherwise. Every
     * other case uses "newProfile_icon.png". No separator is added, so AppConfig.astrologyPath
     * must end with one.
     */
    private void prepareImagePath(boolean isNew) {
        try {
            File astrologyDir = new File(AppConfig.astrologyPath);
            if (!astrologyDir.exists()) {
                astrologyDir.mkdirs();
            }
            if (ZodiacFeedTask.selectedSign != null && hasProfile) {
                if (isNew)
                    imagePath = AppConfig.astrologyPath + ZodiacFeedTask.selectedSign.getName() +
                        "_icon.png";
                else
                    imagePath = ZodiacFeedTask.selectedSign.getImagePath();
            } else {
                imagePath = AppConfig.astrologyPath + "newProfile_icon.png";
            }
        } catch (Exception e) {

        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getActivity().getCurrentFocus();
            // With nothing focused, a new detached view is used; its window token is null.
            if (view == null) {
                view = new View(getHostActivity());
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            getHostActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.log(Log.INFO, "astrology", "login-on_resume");
        resumed = true;
        AstroMainFragment.pendingPageSelect = false;
        AppConfig.notificationsEnabled = false;
        AnalyticsLogger.getInstance().collectMemory();
        getHostActivity().disableSwipeBack();
        AnalyticsLogger.getInstance().configureWindow(getHostActivity());
        try {
            // Rebuilds the client when onStop or onDestroy set it to null; the adapter gets it
            // back through onConnected.
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient
                        .Builder(getContext())
                        .addApi(Places.GEO_DATA_API)
                        .enableAutoManage(getActivity(), flags, this)
                        .addConnectionCallbacks(this)
                        .build();
            }
        } catch(Exception e){}
    }

    @Override
    public void onPause() {
        super.onPause();
        Crashlytics.log(Log.INFO, "astrology", "login-on_pause");
    }

    /**
     * Dismisses AstroTask's shared progress dialog and sets it to null even if dismissing fails.
     * The Places client is stopped and set to null only while connected; otherwise it is kept for
     * the next onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            Crashlytics.log(Log.INFO, "astrology", "login-on_stop");
            if (AstroTask.progressDialog != null && AstroTask.progressDialog.isShowing()) {
                try {
                    AstroTask.progressDialog.dismiss();
                    AstroTask.progressDialog = null;
                } catch (Exception e) {

                } finally {
                    AstroTask.progressDialog = null;
                }
            }
            if (googleApiClient != null && googleApiClient.isConnected()) {
                googleApiClient.stopAutoManage(getActivity());
                googleApiClient.disconnect();
                googleApiClient = null;
            }
            hideKeyboard();
            AnalyticsLogger.getInstance().collectMemory();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Crashlytics.log(Log.INFO, "astrology", "login-on_destroy");
        resumed = false;
        // Unlike onStop, this disconnects the client whether or not it is connected.
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        releaseViews();
    }

    /**
     * Nothing is written to outState and super is not called, so this fragment saves no view
     * state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Crashlytics.log(Log.INFO, "astrology", "login-on_detach");
        instance = null;
    }

    /**
     * Drops every view reference and all form values, including the static icon and image path,
     * and clears both weak references. A later submit or setProfileImage call then finds nothing
     * to act on.
     */
    private void releaseViews() {
        try {
            if (rootView != null) {
                AnalyticsLogger.getInstance().releaseViews(rootView);
            }
            if (coordinatorLayout != null) {
                AnalyticsLogger.getInstance().releaseViews(coordinatorLayout);
            }
            coordinatorLayout = null;
            scrollLayout = null;
            rootView = null;
            tobInput = null;
            dobInput = null;
            nameInput = null;
            placeInput = null;
            loginButton = null;
            placeAdapter = null;
            imagePath = null;
            place = null;
            longitude = null;
            latitude = null;
            tob = null;
            dob = null;
            gender = null;
            name = null;
            backImage = null;
            genderIcon = null;
            genderGroup = null;
            femaleButton = null;
            maleButton = null;
            photoUri = null;
            channelName = null;
            if (this.fragmentRef != null)
                this.fragmentRef.clear();
            if (this.activityRef != null)
                this.activityRef.clear();
            this.fragmentRef = null;
            this.activityRef = null;
        } catch (Exception e) {

        }
    }
}
