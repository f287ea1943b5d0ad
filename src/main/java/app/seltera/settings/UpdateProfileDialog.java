/*
 * Builds and shows the profile dialog. For a logged-in user it fills the rows from the locally
 * stored user record and acts as a profile update; otherwise it acts as account creation, with
 * terms text and a sign-in button. show() reads the saved record, sizes the list, makes one
 * AdBanner row per field and passes them to UpdateProfileAdapter, whose submit() runs on the
 * positive button. The instance, dialog and adapter live in static fields. dismiss() closes the
 * adapter's secondary dialog and this dialog, then clears the instance so the next getInstance
 * builds a new one.
 */
package app.seltera.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.seltera.campaign.AdBanner;
import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class UpdateProfileDialog {

	/**
	 * Indexed by field: index i selects the icon, the label from user_info_new and saved value i
	 * together, so all three must stay in the same order.
	 */
	private Integer[] icons = {R.drawable.name, R.drawable.email, R.drawable.change_password, R.drawable.mobilenumber, R.drawable.birthday, R.drawable.gender, R.drawable.maritalstatus, R.drawable.education, R.drawable.work};
	private Context context;
	private android.support.v7.app.AlertDialog.Builder builder;
	private int itemCount = 9;
	public static UpdateProfileAdapter profileAdapter;
	private List<AdBanner> items;
	private ArrayList<String> savedValues;
	public static android.support.v7.app.AlertDialog dialog;
	private String title;
	public static UpdateProfileDialog instance;
	/**
	 * Kept until loadSavedProfile finds a stored pin code longer than five characters.
	 */
	public static String pinCode = "110034";
	private boolean verified;

	private UpdateProfileDialog(Context context) {
		this.context = context;
	}

	/**
	 * Returns the existing instance updated to the caller's context, or a new one if none exists.
	 */
	public static UpdateProfileDialog getInstance(Context context) {
		if (instance == null) {
			instance = new UpdateProfileDialog(context);
		}
		instance.context = context;
		return instance;
	}

	@SuppressWarnings("deprecation")
	public void show() {
		try {
			// Cleared so that, if building fails before the new adapter exists, no adapter from an
			// earlier show stays reachable.
			profileAdapter = null;
			if (AppConfig.preferences == null) {
				AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(context);
			}
			LayoutInflater li = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.dialog_updateprofile_new, null);

			// The logged-in state chooses the whole layout: a pre-filled update form or an empty
			// sign-up form.
			verified = AnalyticsLogger.getInstance().isUserLoggedIn2();

			if (verified) {
				loadSavedProfile();
			}

			ListView list = (ListView) view.findViewById(R.id.settings_list);

			RelativeLayout.LayoutParams listParam = new RelativeLayout.LayoutParams(list.getLayoutParams());

			items = new ArrayList<AdBanner>();

			// The list height is a share of the screen width. Logged in, a width of 1080 px gives
			// 1080*87/100 = 939 px and 400 px stays 400. Otherwise 1080 gives 777 and 400 gives
			// 400*82/100 = 328.
			if (verified) {
				if (AppConfig.screenWidth > 450)
					listParam.height = AppConfig.screenWidth * 87 / 100;
				else
					listParam.height = AppConfig.screenWidth;
				this.title = AppConfig.appContext.getString(R.string.updateprofile);
				itemCount = icons.length;
				if (context instanceof LockScreenActivity) {
					Toast.makeText(context, AppConfig.appContext.getString(R.string.account_notverified), Toast.LENGTH_SHORT).show();
				}
			} else {
				if (AppConfig.screenWidth > 450)
					listParam.height = AppConfig.screenWidth * 72 / 100;
				else
					listParam.height = AppConfig.screenWidth * 82 / 100;
				this.title = AppConfig.appContext.getString(R.string.create_acc);
				// Sign-up offers only the first six fields, password included; the last three
				// appear once the user is logged in.
				itemCount = 6;
				TextView textView = (TextView) view.findViewById(R.id.text_tncnpp);
				textView.setVisibility(View.VISIBLE);

				AnalyticsLogger.getInstance().applySemiboldFont(textView);

				// Each link span in the HTML terms text is replaced through AnalyticsLogger, and
				// LinkMovementMethod makes the text's links respond to taps.
				CharSequence text = Html.fromHtml(AppConfig.appContext.getString(R.string.text_tnc));
				SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
				URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);
				for (URLSpan span : urls) {
					AnalyticsLogger.getInstance().replaceUrlSpan(context, strBuilder, span);
				}

				textView.setText(strBuilder);
				textView.setClickable(true);
				textView.setMovementMethod(LinkMovementMethod.getInstance());

				TextView alreadyRegisteredText = (TextView) view.findViewById(R.id.text_alreadyregistered);
				alreadyRegisteredText.setVisibility(View.VISIBLE);

				AnalyticsLogger.getInstance().applySemiboldFont(alreadyRegisteredText);
			}

			list.setLayoutParams(listParam);

			// Logged in, nine indices give eight rows because the password row is skipped; for
			// sign-up, six indices give six rows. A missing saved value leaves the row text null.
			for (int i = 0; i < itemCount; i++) {
				String string = null;
				try {
					if ((savedValues != null) && savedValues.size() > i) {
						string = savedValues.get(i);
					}
				} catch (Exception e) {
					string = null;
				}
				// the password row is left out for an existing account
				if (!verified || (i != 2)) {
					items.add(new AdBanner(i, icons[i], string, context.getResources().getStringArray(R.array.user_info_new)[i]));
				}
			}

			profileAdapter = new UpdateProfileAdapter(context, R.layout.updateprofile_listcontent, items, verified);

			list.setAdapter(profileAdapter);

			builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
			// The listeners are null here and are attached to the buttons in onShow instead, so a
			// tap on save runs submit() without closing the dialog automatically.
			builder.setView(view).setPositiveButton(title, null);

			if (!verified) {
				builder.setNeutralButton(AppConfig.appContext.getString(R.string.signin_text), null);
			}

			dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {

					// The framework title view is looked up by name; an id of 0 means it was not
					// found, and the font step is skipped.
					int dividerId = context.getResources().getIdentifier("alertTitle", "id", "android");
					if (dividerId > 0) {
						TextView tv = (TextView) UpdateProfileDialog.dialog.findViewById(dividerId);
						if (tv != null) {
							AnalyticsLogger.getInstance().applySemiboldFont(tv);
						}
					}
					TextView textView = (TextView) UpdateProfileDialog.dialog.findViewById(android.R.id.message);
					if (textView != null) {
						AnalyticsLogger.getInstance().applyFont(textView, "MyriadPro-Regular.otf");
					}

					Button save = UpdateProfileDialog.dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE);
					AnalyticsLogger.getInstance().applySemiboldFont(save);

					save.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								// Any exception from submit is swallowed, and the dialog stays
								// open.
								profileAdapter.submit();
							} catch (Exception e) {}
						}
					});

					// BUTTON3 is the neutral button, which serves as sign-in; it opens the login
					// dialog without closing this one.
					Button button = (Button) UpdateProfileDialog.dialog.getButton(android.support.v7.app.AlertDialog.BUTTON3);
					AnalyticsLogger.getInstance().applySemiboldFont(button);
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							try {
								LoginDialog.getInstance(context).show(true, null);
							} catch (Exception e) {}
						}
					});

				}
			});
			// The window flag change is posted so that it runs after show() has set up the window.
			dialog.show();
			view.post(new Runnable() {
				@Override
				public void run() {
					// allow the soft keyboard for the dialog's input fields
					UpdateProfileDialog.dialog.getWindow().clearFlags(131080);
				}
			});

		} catch (Exception e) {}
	}

	private void loadSavedProfile() {
		// Reads every row of the local user table and appends nine values per row, so only the
		// first row's values line up with the field indices show() uses. The pin code is not a
		// row; it goes into the static field instead.
		String selectQuery = "Select * FROM 'unlokar_user'";
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AppDatabase.getInstance().ensureReadable(null);
			cursor = db.rawQuery(selectQuery, null);
			if ((cursor != null) && (cursor.getCount() > 0)) {
				savedValues = new ArrayList<String>(10);
				while (cursor.moveToNext()) {
					String username = cursor.getString(cursor.getColumnIndex("name"));
					String email = cursor.getString(cursor.getColumnIndex("email"));
					String password = cursor.getString(cursor.getColumnIndex("password"));
					String mobile = cursor.getString(cursor.getColumnIndex("number"));

					String birthday = cursor.getString(cursor.getColumnIndex("dateOfBirth"));
					String savedPinCode = cursor.getString(cursor.getColumnIndex("pinCode"));
					String gender = cursor.getString(cursor.getColumnIndex("gender"));
					String maritalStatus = cursor.getString(cursor.getColumnIndex("maritalStatus"));
					String education = cursor.getString(cursor.getColumnIndex("education"));
					String profession = cursor.getString(cursor.getColumnIndex("profession"));

					savedValues.add(username);
					savedValues.add(email);
					savedValues.add(password);
					savedValues.add(mobile);

					savedValues.add(birthday);
					savedValues.add(gender);
					savedValues.add(maritalStatus);
					savedValues.add(education);
					savedValues.add(profession);

					// A null pin code, or one of five characters or fewer, keeps the current
					// value.
					if ((savedPinCode != null) && (savedPinCode.length() > 5)) {
						pinCode = savedPinCode;
					}
				}
			}
		} catch (Exception e) {} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {}
		}
	}

	public void dismiss() {
		try {
			// The adapter's secondary dialog is closed first so that it does not outlive the
			// profile dialog.
			if ((profileAdapter != null) && (profileAdapter.generalConfig != null)) {
				profileAdapter.generalConfig.dismiss();
				profileAdapter.generalConfig = null;
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {} finally {
			// Cleared even when dismissing fails, so the next getInstance starts with fresh state.
			instance = null;
		}
	}
}
