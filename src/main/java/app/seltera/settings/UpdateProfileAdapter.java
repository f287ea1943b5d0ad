/*
 * Builds a sign-up or profile-update form from a list of AdBanner items. Each list row holds one
 * EditText or Spinner, and the adapter gathers what the user enters into its own string fields.
 * The constructor flag picks the mode. Sign-up has name, email, password, mobile, date of birth
 * and gender rows. Update drops the password row, shifts the later rows up by one, adds marital
 * status, education and profession, and seeds the fields from the items. Text rows fill the fields
 * through focus and text listeners that call validateField, and spinners fill them through
 * SpinnerItemListener; submit() then rechecks everything and starts ProfileUpdateTask, or for
 * sign-up opens a confirmation dialog that starts RegisterTask.
 */
package app.seltera.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.tasks.ProfileUpdateTask;
import app.tasks.RegisterTask;
import app.seltera.campaign.AdBanner;
import app.seltera.campaign.MessageDialog;
import app.seltera.com.R;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.util.List;

/**
 * Each AdBanner is used as a row record: getIndex() supplies the icon resource, getImageUrl() the
 * row's current value and getClickUrl() its hint text.
 */
public class UpdateProfileAdapter extends ArrayAdapter<AdBanner>{
    private Context context;
    private int rowLayoutId;
    private List<AdBanner> items;
    /**
     * Rows whose position is below this count get an EditText and the rest get a Spinner: 5 in
     * sign-up (rows 0 to 4), 4 in update (rows 0 to 3).
     */
    private int textRowCount = 5;
    /**
     * Row position of each form field. The defaults match sign-up; loadProfileData moves mobile
     * and every later row up by one in update mode, while name and email keep positions 0 and 1 in
     * both modes.
     */
    private int nameRow = 0;
    private int emailRow = 1;
    private int passwordRow = 2;
    private int mobileRow = 3;
    private int dateRow = 4;
    private int genderRow = 5;
    private int maritalRow = 6;
    private int educationRow = 7;
    private int professionRow = 8;
    /**
     * Bounds the loop that reads values in update mode, where it is replaced by the item count;
     * nothing else here reads it.
     */
    private int itemCount = 5;
    private boolean isUpdate;
    /**
     * iconResId, itemLabel and itemValue are scratch values that each getView call overwrites for
     * the row it is building.
     */
    private int iconResId = -1;

    /**
     * Form values that submit() checks and sends. Spinner-backed fields hold the chosen option
     * index as a string, for example "2".
     */
    private String username, email, password, mobile, dateOfBirth, gender, maritalStatus, education, profession,referralCode;
    private String itemLabel = null;
    private String itemValue = null;
    /**
     * Cached verification flags; addEditTextRow rereads them each time it builds the email or
     * mobile row.
     */
    private boolean emailVerified, mobileVerified;
    /**
     * Set by submit() to the error dialog it creates when no network is available.
     */
    public MessageDialog generalConfig = null;

    /**
     * The list is kept by reference and read by position. loadProfileData runs here so the row
     * positions are fixed before the first getView call.
     */
    public UpdateProfileAdapter(final Context context, int itemLayoutResId, List<AdBanner> objects, boolean isUpdate) {
        super(context, itemLayoutResId, objects);
        this.context = context;
        this.items = objects;
        this.rowLayoutId = itemLayoutResId;
        this.isUpdate = isUpdate;
        loadProfileData();
    }

    /**
     * Sets the row layout for the chosen mode and, in update mode, copies the current profile
     * values out of the items into the form fields.
     */
    private void loadProfileData() {
        // Refreshes the shared AppConfig.preferences from this context before the flags below are
        // read.
        AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if(isUpdate){
            // These flags decide whether the email and mobile rows are shown locked as verified or
            // open for verification.
            emailVerified  = AnalyticsLogger.getInstance().getBoolean("Email", false);
            mobileVerified = AnalyticsLogger.getInstance().getBoolean("Mobile", false);
            textRowCount = 4;

            // update mode has no password row, so the following rows move up by one
            mobileRow = 2;
            dateRow = 3;
            genderRow = 4;
            maritalRow = 5;
            educationRow = 6;
            professionRow = 7;

            // Seven is the index of the last update row (profession); the block below replaces it
            // with the item count when items exist.
            itemCount = 7;
        } else {
            // Sign-up keeps the default positions; marital, education and profession stay at 6 to
            // 8 and are only used by update mode.
            textRowCount = 5;
                mobileRow = 3;
                dateRow = 4;
                genderRow = 5;
                itemCount = 5;
        }

        // In update mode the current profile values are read positionally from getImageUrl() of
        // the items. Index 0 is name, 1 email, 2 mobile, 3 date of birth, then gender, marital
        // status, education and profession.
        if(isUpdate && items != null && items.size() > 0) {
            // Only indices 0 to 7 map to fields. Extra items are ignored, and a null value leaves
            // its field null.
            itemCount = items.size();
            for(int i = 0; i < itemCount; i++) {
                String value = items.get(i).getImageUrl();

                if(value != null) {
                    switch(i) {
                        case 0:
                            username = value;
                            break;
                        case 1:
                            email = value;
                            break;
                        case 2:
                            mobile = value;
                            break;
                        case 3:
                            // A value with no dash that is not the text "null" is taken as a
                            // numeric date and formatted as dd-MMMM-yyyy. If it does not parse as
                            // a long, the exception is swallowed and the raw string is kept. A
                            // value that already contains a dash is kept as it is.
                            if(!value.contains("-") && !value.equalsIgnoreCase("null")) {
                                try {
                                    long longdob = Long.parseLong(value);
                                    value = AnalyticsLogger.getInstance().formatDate(longdob, "dd-MMMM-yyyy");
                                } catch (Exception e) {

                                }
                            }

                            dateOfBirth = value;
                            break;
                        case 4:
                            gender = value;
                            break;
                        case 5:
                            maritalStatus = value;
                            break;
                        case 6:
                            education = value;
                            break;
                        case 7:
                            profession = value;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reuses the holder of a recycled row but always rebuilds its content: the old input view is
     * removed and a fresh EditText or Spinner is added, so input views never carry over between
     * positions.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        View rowView = convertView;
        // reuse views
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the holder is stored in the tag so later calls on a
            // recycled view skip the findViewById lookups.
            rowView = inflater.inflate(rowLayoutId, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.updateprofile_icons);
            viewHolder.dynamicView = (RelativeLayout) rowView.findViewById(R.id.dynamic_view);
            viewHolder.divider = (View) rowView.findViewById(R.id.updateprofile_divider);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // retrieve the item to display
        AdBanner item = items.get(position);

        itemLabel = null;
        iconResId = -1;

        // getImageUrl() becomes the value and getClickUrl() the hint. For spinner rows the hint
        // argument is passed on but not used.
        iconResId = item.getIndex();
        itemLabel = item.getImageUrl();
        itemValue = item.getClickUrl();

        viewHolder.icon.setImageResource(iconResId);

        // For example, in update mode position 3 (date) is below textRowCount 4 and becomes an
        // EditText, while position 4 (gender) becomes a Spinner.
        if(position < textRowCount) {
            viewHolder.dynamicView.removeAllViewsInLayout();
            addEditTextRow(position, viewHolder.dynamicView, itemLabel, itemValue);
         } else if(position >= textRowCount) {
            viewHolder.dynamicView.removeAllViewsInLayout();
            addSpinnerRow(position, viewHolder.dynamicView, itemLabel, itemValue);
        }
        return rowView;

    }

    /**
     * Caches the row's icon, the container that receives the input view, and the divider.
     */
    private static class ViewHolder {
        ImageView icon;
        RelativeLayout dynamicView;
        View divider;
    }

    /**
     * Picks the option array by matching the position against the spinner row fields. A position
     * that matches none of them adds nothing to the row.
     */
    private void addSpinnerRow(int position, RelativeLayout layout, String selectedValue, String itemLabel) {

        StringSpinnerAdapter spinnerAdapter = null;
        try {

            if (position == genderRow) {
                spinnerAdapter = new StringSpinnerAdapter(context, R.layout.spinner_text_updateprofile, context.getResources().getStringArray(R.array.user_gender));
            } else if (position == maritalRow) {
                spinnerAdapter = new StringSpinnerAdapter(context, R.layout.spinner_text_updateprofile, context.getResources().getStringArray(R.array.user_maritalstatus));
            } else if (position == educationRow) {
                spinnerAdapter = new StringSpinnerAdapter(context, R.layout.spinner_text_updateprofile, context.getResources().getStringArray(R.array.user_education));
            } else if (position == professionRow) {
                spinnerAdapter = new StringSpinnerAdapter(context, R.layout.spinner_text_updateprofile, context.getResources().getStringArray(R.array.user_profession));
            }

            if (spinnerAdapter != null) {
                Spinner spinner = new Spinner(context);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                spinner.setLayoutParams(params);
                spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_updateprofile);
                spinner.setAdapter(spinnerAdapter);
                // The id equals the row position, as it does for the EditText rows.
                spinner.setId(position);
                // The listener is attached before the selection is set, so it also receives that
                // initial selection and copies a preset value into the matching field.
                spinner.setOnItemSelectedListener(new SpinnerItemListener(position));

                // A one-character value is a saved option index: "2" selects the third entry.
                // Anything else, including null or "10", falls back to entry 0, the hint. A single
                // non-digit character makes parseInt throw; the catch below swallows it and the
                // row gets no spinner.
                if(selectedValue != null && selectedValue.length() == 1) {
                    spinner.setSelection(Integer.parseInt(selectedValue));
                } else {
                    spinner.setSelection(0);
                }
                spinner.setBackgroundResource(android.R.color.transparent);
                layout.addView(spinner);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Builds the EditText for a text row, with value as the initial text and hint as the
     * placeholder. Field-specific setup is chosen by comparing the position with the row fields in
     * the order name, email, password (sign-up only), mobile, date.
     */
    private void addEditTextRow(final int position, RelativeLayout layout, String value, String hint) {

        final EditText editText = new EditText(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

        editText.setLayoutParams(params);
        editText.setPadding(10, 8, 8, 8);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(context.getResources().getColor(R.color.color_disable_text));
        editText.setTextSize(15);
        editText.setBackgroundResource(android.R.color.transparent);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setHint(hint);
        editText.setId(position);

        AnalyticsLogger.getInstance().applyFont(editText, "MyriadPro-Regular.otf");

        if(position == nameRow) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        } else if(position == emailRow) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            // In update mode a verified email is shown locked and in a different colour. An
            // unverified one stays enabled but not focusable, so it cannot be typed into, and
            // tapping it opens the verification dialog with type 1.
            if(isUpdate) {
                emailVerified = AnalyticsLogger.getInstance().getBoolean("Email", false);
                if(emailVerified) {
                    editText.setClickable(false);
                    editText.setEnabled(false);
                    editText.setFocusable(false);
                    editText.setTextColor(context.getResources().getColor(R.color.color_swipetext));
                } else {
                    editText.setClickable(true);
                    editText.setEnabled(true);
                    editText.setFocusable(false);
                    Drawable drawable = context.getResources().getDrawable(R.drawable.not_verified);
                    drawable.setBounds(10, 10, 10, 10);
                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    editText.setTextColor(0xFFFF0000);

                    editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VerifyDialog.getInstance(context).show(1, null);
                        }
                    });
                }
            }
        } else if(!isUpdate && position == passwordRow) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else if(position == mobileRow) {

            editText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PHONETIC);
            // Input is capped at 10 characters, the length that submit() requires after stripping
            // leading zeros.
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(10)
            });

            if(isUpdate) {
                mobileVerified = AnalyticsLogger.getInstance().getBoolean("Mobile", false);
                if(mobileVerified) {
                    editText.setTextColor(context.getResources().getColor(R.color.color_swipetext));
                    editText.setClickable(false);
                    editText.setEnabled(false);
                    editText.setFocusable(false);
                } else {
                    editText.setClickable(true);
                    editText.setEnabled(true);
                    editText.setFocusable(false);
                    Drawable drawable = context.getResources().getDrawable(R.drawable.not_verified);
                    drawable.setBounds(10, 10, 10, 10);
                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    editText.setTextColor(0xFFFF0000);
                    editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the stored mobile field (loaded from the items or last
                            // validated), not the text currently in the field.
                            VerifyDialog.getInstance(context).show(2, mobile);
                        }
                    });
                }
            }
        } else if(position ==  dateRow) {
            // Applies the same numeric-to-text date conversion as loadProfileData, but only to the
            // text shown in the field.
            if (isUpdate && value != null && !value.contains("-") && !value.equalsIgnoreCase("null")) {
                try {
                    long longdob = Long.parseLong(value);
                    value = AnalyticsLogger.getInstance().formatDate(longdob, "dd-MMMM-yyyy");
                } catch (Exception e) {

                }
            }
            editText.setClickable(true);
            // Not focusable, so a tap opens the date picker instead of the keyboard. The picker
            // receives dateOfBirth as its starting value, and the context must be a
            // FragmentActivity or the cast throws ClassCastException.
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isUpdate) {
                        PickerDialogFragment dateFragment = PickerDialogFragment.newInstance(true, v, dateOfBirth);
                        dateFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "datePicker");
                    } else {
                        PickerDialogFragment dateFragment = PickerDialogFragment.newInstance(true, v, dateOfBirth);
                        dateFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "datePicker");
                    }
                }
            });
        }

        // A null or empty value leaves the field blank so that the hint shows.
        if(value != null && value.length() > 0) {
            editText.setText(value);
        }
        layout.addView(editText);
        // The focus watcher is what copies typed text into the adapter's fields; without it
        // submit() would only see the values loaded in update mode.
        setFocusWatcher(position, editText);
    }

    /**
     * Entry 0 of each option array acts as a hint: the spinner shows it when nothing has been
     * chosen, but it is left out of the drop-down list.
     */
    public class StringSpinnerAdapter extends ArrayAdapter<String> {
        private int hintPosition = 0;

        public StringSpinnerAdapter(final Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            parent.setVerticalScrollBarEnabled(false);
            if (convertView instanceof TextView) {
                AnalyticsLogger.getInstance().applyFont(convertView, "MyriadPro-Regular.otf");
            }

            // the hint entry is hidden in the drop-down list
            if (position == hintPosition) {
                // An empty placeholder view takes the hint entry's place in the list.
                return new View(parent.getContext());
            }
            // Passing null rather than convertView stops a recycled empty placeholder from being
            // reused as a text row.
            return super.getDropDownView(position, null, parent);
        }
    }

    /**
     * Stores the form row position, which differs from the option position that onItemSelected
     * receives.
     */
    private class SpinnerItemListener implements AdapterView.OnItemSelectedListener {
        private int position;

        public SpinnerItemListener(int position) {
            this.position = position;

        }

        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                AnalyticsLogger.getInstance().applyFont(view, "MyriadPro-Regular.otf");
                // Option 0 is the hint: its text is greyed and the stored value is left unchanged,
                // so choosing it does not clear an earlier choice. Any other option stores its
                // index as a string; picking the third education entry stores "2".
                if (view instanceof TextView && (position == 0)) {
                    ((TextView) view).setTextColor(context.getResources().getColor(R.color.color_disable_text));
                } else if (position != 0) {

                    if (this.position == genderRow) {
                        gender = "" + position;
                    } else if (this.position == maritalRow) {
                        maritalStatus = "" + position;
                    } else if (this.position == educationRow) {
                        education = "" + position;
                    } else if (this.position == professionRow) {
                        profession = "" + position;
                    }
                }
            } catch (Exception e) {

            }
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }

    }

    /**
     * Validates the field when it loses focus. Each focus gain adds another TextWatcher, so after
     * a field has been focused n times, every edit runs validateField n times.
     */
    private void setFocusWatcher(final int position, final EditText field) {

        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.getId();
                if (!hasFocus) {
                    validateField(position, field);
                } else {
                    field.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            validateField(position, field);
                        }
                    });
                }

            }
        });
    }

    /**
     * Checks a text row. A valid value is copied into the matching field and the error is cleared;
     * an invalid one sets an error message and leaves the field as it was. Position 2 means mobile
     * in update mode and password in sign-up; position 3 means mobile only in sign-up. The date
     * row and any other position are not checked here.
     */
    private void validateField(int position, EditText Field) {
        if (position == nameRow) {
            // The name needs more than two characters after trimming: "Al " fails, while "Ann"
            // passes and is stored untrimmed.
            if(Field.getText() == null || Field.getText().toString() == null || Field.getText().toString().trim().length() <= 2) {
                try {
                    Field.setError(AppConfig.appContext.getString(R.string.enternamewarning));
                } catch (Exception e) {

                }
            } else {
                String txt = Field.getText().toString();
                if (txt != null && txt.length() > 0) {
                    Field.setError(null);
                    username = txt;
                }
             }
        } else if (position == emailRow) {

            if (!AnalyticsLogger.getInstance().isValidEmail(Field)) {
                try {
                    Field.setError(AppConfig.appContext.getString(R.string.entervalidemail_errormessg));
                } catch (Exception e) {
                    Field.setError(AppConfig.appContext.getString(R.string.entervalidemail_errormessg));
                }
            } else {
                String txt = Field.getText().toString();
                if (txt != null && txt.length() > 0) {
                    Field.setError(null);
                    email = txt;
                }
            }

        } else if (position == 2) {
            if(isUpdate) {
                if (!AnalyticsLogger.getInstance().isValidPhone(Field)) {
                    try {
                        Field.setError(AppConfig.appContext.getString(R.string.incorrectMobile));
                    } catch (Exception e) {

                    }
                } else {
                    String txt = Field.getText().toString();
                    if (txt != null && txt.length() > 0) {
                        Field.setError(null);
                        mobile = txt;
                     }
                }
            } else {
                // Rejects passwords shorter than four characters; submit() repeats the same check
                // as length <= 3.
                if ((Field.getText().toString()).length() < 4) {
                    Field.setError(AppConfig.appContext.getString(R.string.enterpasswordwarning));
                } else {
                    String txt = Field.getText().toString();
                    if (txt != null && txt.length() > 0) {
                        Field.setError(null);
                        password = txt;
                    }
                }
            }

        } else if (position == 3 && !isUpdate) {
            if (!AnalyticsLogger.getInstance().isValidPhone(Field)) {
                try {
                    Field.setError(AppConfig.appContext.getString(R.string.incorrectMobile));
                } catch (Exception e) {

                }
            } else {
                String txt = Field.getText().toString();
                if (txt != null && txt.length() > 0) {
                    Field.setError(null);
                    mobile = txt;
                 }
            }

        }
    }

    /**
     * When offline it only builds an error dialog. Otherwise it normalises the mobile number,
     * takes the picked date, then checks the fields in a fixed order and shows a toast for the
     * first failure only, so one call reports at most one problem.
     */
    public void submit() {
        try {

            //ONLINE CHECK
            if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                generalConfig = AnalyticsLogger.getInstance().createErrorDialog(context, "General");
               } else {
                    try {
                        if (mobile != null && !(mobile.equalsIgnoreCase(""))) {
                            // Converting through Long drops leading zeros and rejects non-digits:
                            // "0987654321" becomes "987654321", whose 9 digits then fail the
                            // 10-digit check below. A non-numeric value throws here, stays
                            // unchanged, and also skips the date step.
                            mobile = String.valueOf(Long.valueOf(mobile).longValue());
                        }

                        // The picker's text replaces dateOfBirth only when it is longer than six
                        // characters, so if no date is picked the value loaded in update mode is
                        // kept.
                        String dDate = PickerDialogFragment.getDateText();
                        if(dDate != null && dDate.length() > 6) {
                            dateOfBirth = dDate;
                        }

                    } catch (Exception e) {

                    }

                    int mobileLen = 0;
                    if(mobile != null && !(mobile.equalsIgnoreCase(""))) {
                        mobileLen = mobile.length();
                    }

                    // Here email only needs four or more characters; its format is checked by
                    // validateField as the user types.
                    if (username == null  || username.length() <= 2) {
                        Toast.makeText(context, R.string.enternamewarning, Toast.LENGTH_SHORT).show();
                      } else if (email == null || email.length() < 4) {
                        Toast.makeText(context, R.string.entervalidemail_errormessg, Toast.LENGTH_SHORT).show();
                        } else if (!isUpdate && (password == null || password.length() <= 3)) {
                        Toast.makeText(context, AppConfig.appContext.getString(R.string.enterpasswordwarning), Toast.LENGTH_SHORT).show();
                    } else if (mobileLen < 10) {
                        Toast.makeText(context, R.string.incorrectMobile, Toast.LENGTH_SHORT).show();
                    } else if (dateOfBirth == null || dateOfBirth.length() <= 3) {
                        Toast.makeText(context, R.string.enterdobwarning, Toast.LENGTH_SHORT).show();
                    } else if (gender == null || gender.length() <= 0) {
                        Toast.makeText(context, R.string.entergenderwarning, Toast.LENGTH_SHORT).show();
                    } else {
                        // Only update mode requires the three extra spinner fields.
                        if (isUpdate == true) {

                            if (maritalStatus == null || maritalStatus.length() == 0) {
                                Toast.makeText(context, R.string.entermaritalstatuswarning, Toast.LENGTH_SHORT).show();
                            } else if (education == null || education.length() == 0) {
                                Toast.makeText(context, R.string.enterqualificationwarning, Toast.LENGTH_SHORT).show();
                            } else if (profession == null || profession.length() == 0) {
                                Toast.makeText(context, R.string.enterprofessionwarning, Toast.LENGTH_SHORT).show();
                            } else {

                                ProfileUpdateTask updateProfile = new ProfileUpdateTask(context);
                                // Sends, in this order: name, mobile, date of birth, gender,
                                // marital status, education and profession. Email is not among
                                // them.
                                updateProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{username, mobile, dateOfBirth, gender, maritalStatus, education, profession});
                            }
                        } else {
                            showConfirmationDialog();
                        }
                    }
                }
        } catch (Exception e) {

        }
    }

    /**
     * Shows the sign-up summary with an optional referral code field; only this dialog's positive
     * button starts registration.
     */
    @SuppressLint("StringFormatInvalid")
    public void showConfirmationDialog() {
        try {
            AppDatabase.getInstance().loadUserSession();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_signup_confirmation, null);
            TextView tv = (TextView) dialogView.findViewById(R.id.dialog_text);
            final EditText referralField = (EditText) dialogView.findViewById(R.id.referralcode);
            AnalyticsLogger.getInstance().applyFont(referralField, "MyriadPro-Regular.otf");

            AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The referral field is shown only when the stored isReferralValid value is 1. A code
            // kept from an earlier negative-button tap takes precedence over the stored
            // ReferrerCode.
            int isReferralValid = AnalyticsLogger.getInstance().getInt("isReferralValid", 0);
            if(isReferralValid == 1) {
                if(referralCode == null){
                    referralCode = AnalyticsLogger.getInstance().getString("ReferrerCode", null);
                }
                referralField.setVisibility(View.VISIBLE);
            } else {
                referralField.setVisibility(View.GONE);
                // A hidden field also clears any kept code, so registration then sends null.
                referralCode = null;
             }

            if(referralCode != null){
                referralField.setText(referralCode);
            }

            // The confirmation text is built from email and mobile and rendered as HTML.
            String msg = String.format(AppConfig.appContext.getString(R.string.signupconfirmdialog), email, mobile);
            AnalyticsLogger.getInstance().applyFont(tv, "MyriadPro-Regular.otf");
            tv.setText(Html.fromHtml(msg));
            tv.setTextScaleX(1.3f);

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

            builder.setView(dialogView);

            builder.setPositiveButton(AppConfig.appContext.getString(R.string.continuelock), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {

                        if(referralField != null && referralField.getText().toString().length() > 0){
                            referralCode = referralField.getText().toString();
                        } else {
                            referralCode = null;
                        }

                        // A referral code equal to AppConfig.countryName, ignoring case, is
                        // refused with a toast and no registration starts. The dialog still
                        // closes, so submit() has to be called again.
                        if(referralCode != null && referralCode.equalsIgnoreCase(AppConfig.countryName)) {
                            Toast.makeText(context, "Please enter a valid referral code", Toast.LENGTH_LONG).show();
                        } else {
                            RegisterTask registerUser = new RegisterTask(context);
                            // Sends, in this order: name, mobile, date of birth, gender, email,
                            // password and referral code, which may be null.
                            registerUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{username, mobile, dateOfBirth, gender, email, password, referralCode});
                        }

                    } catch (Exception e) {

                    }
                }
            });

            // The negative button only keeps the typed referral code, so the next call prefills
            // it. The dialog closes and the form stays open for editing.
            builder.setNegativeButton(AppConfig.appContext.getString(R.string.edit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(referralField != null && referralField.getText().toString().length() > 0){
                        referralCode = referralField.getText().toString();
                    } else {
                        referralCode = null;
                    }
                 }
            });

            final AlertDialog confirmDialog = builder.create();
            confirmDialog.show();

        } catch (Exception e) {

        }
    }
}
