/*
 * Shows a verification dialog in one of two modes: mode 1 asks the user to verify the stored email
 * address, and mode 2 verifies a mobile number. In mode 2, step tracks the flow. At step 0 the
 * input takes a received code, which PhoneVerificationTask checks; the negative button moves to
 * step 1, where the same input takes a mobile number that CreateProfileTask uses. The button
 * listeners are attached once the dialog is shown, so taps run this logic instead of closing the
 * dialog automatically.
 */
package app.seltera.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.tasks.CreateProfileTask;
import app.tasks.PhoneVerificationTask;
import app.tasks.VerifyEmailTask;
import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

public class VerifyDialog {
	private Context context;

	private String mobileNumber;
	private EditText mobileInput;
	private String confirmLabel, neutralLabel;
	/**
	 * 0 means code entry and 1 means mobile-number entry; only mode 2 reads or changes it.
	 */
	private int step = 0;

	public static VerifyDialog instance;
	private TextView messageView;
	android.support.v7.app.AlertDialog.Builder builder;
	private android.support.v7.app.AlertDialog dialog;

	private VerifyDialog(Context context) {
		this.context = context;
	}

	/**
	 * Reuses the shared instance but points it at the caller's context, which later toasts and
	 * tasks use.
	 */
	public static VerifyDialog getInstance(Context context) {
		if (instance == null) {
			instance = new VerifyDialog(context);
		} else {
			instance.context = context;
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("StringFormatInvalid")
	public void show(final int mode, final String mobile) {

		try {

			if (AppConfig.preferences == null) {
				AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(context);
			}

			LayoutInflater li = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.dialog_verifyemailmobile, null);

			mobileInput = (EditText) view.findViewById(R.id.mobile_no);
			confirmLabel = AppConfig.appContext.getString(R.string.verifynow);

			builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
			// Mode 1 hides the input and fills the user's email into the message through the
			// string's format placeholder.
			if (mode == 1) {
				mobileInput.setVisibility(View.GONE);
				neutralLabel = AppConfig.appContext.getString(R.string.later);
				String format = String.format(AppConfig.appContext.getString(R.string.verify_emailid), AppConfig.userEmail);
				builder.setMessage(Html.fromHtml(format));
			} else {
				// Mode 2 starts at step 0: the input asks for the code, and the negative button
				// offers to send one.
				if (mode == 2) {
					step = 0;
					mobileInput.setVisibility(View.VISIBLE);
					mobileInput.setHint(AppConfig.appContext.getString(R.string.entervcode));
					neutralLabel = AppConfig.appContext.getString(R.string.sendvcode);
					builder.setMessage(AppConfig.appContext.getString(R.string.verifiy_mobileno));
				}
			}
			builder.setView(view);
			builder.setPositiveButton(confirmLabel, null);
			// The negative button carries neutralLabel, whose text depends on the mode and, later,
			// on the step.
			builder.setNegativeButton(neutralLabel, null);
			dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					int dividerId = context.getResources().getIdentifier("alertTitle", "id", "android");
					if (dividerId > 0) {
						TextView tv = (TextView) VerifyDialog.this.dialog.findViewById(dividerId);
						if (tv != null) {
							AnalyticsLogger.getInstance().applySemiboldFont(tv);
						}
					}
					messageView = (TextView) VerifyDialog.this.dialog.findViewById(android.R.id.message);
					if (messageView != null) {
						AnalyticsLogger.getInstance().applyFont(messageView, "MyriadPro-Regular.otf");
					}

					Button confirmButton = VerifyDialog.this.dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE);
					Button neutralButton = VerifyDialog.this.dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE);

					AnalyticsLogger.getInstance().applyBoldFont(confirmButton);
					AnalyticsLogger.getInstance().applyBoldFont(neutralButton);

					// In mode 1, confirm starts the email task and closes the dialog; in mode 2
					// its action depends on step.
					confirmButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								if (mode == 1) {
									new VerifyEmailTask(context).execute();
									dismiss();
								} else {
									if (step == 0) {
										String verificationCode = mobileInput.getText().toString();
										// A code shorter than four characters gets a toast
										// instead. The dialog is handed to the task and is not
										// closed here.
										if ((verificationCode != null) && (verificationCode.length() >= 4)) {

											Bundle bundle = new Bundle();
											bundle.putString("code", verificationCode);
											new PhoneVerificationTask(context, VerifyDialog.this.dialog).execute(bundle);
										} else {
											Toast.makeText(context, AppConfig.appContext.getString(R.string.entervalidverificationcode), Toast.LENGTH_SHORT).show();
										}
									} else if (step == 1) {
										try {
											mobileNumber = mobileInput.getText().toString();
											// Text longer than five characters is trimmed and
											// round-tripped through long, which drops leading
											// zeros: " 09876543210" becomes "9876543210". If
											// parsing fails, the trimmed text is kept.
											if ((mobileNumber != null) && (mobileNumber.length() > 5)) {
												mobileNumber = mobileNumber.trim();
												long mobLong = Long.valueOf(mobileNumber);
												mobileNumber = String.valueOf(mobLong);
											}
										} catch (NumberFormatException e) {
										}
										// Ten or more characters are needed, so the ten-digit
										// example above passes; the dialog closes before the
										// profile task starts.
										if ((mobileNumber != null) && (mobileNumber.length() > 9)) {
											dismiss();
											new CreateProfileTask(context).execute(mobileNumber);
										} else {
											Toast.makeText(context, R.string.incorrectMobile, Toast.LENGTH_SHORT).show();
										}
									}
								}
							} catch (Exception e) {}
						}
					});
					neutralButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							try {
								// The negative button closes the dialog in mode 1 and at step 1
								// (both labelled later); at step 0 it moves to step 1.
								if ((mode == 1) || (step == 1)) {
									dismiss();
								} else {
									// switch from code entry to entering the mobile number
									step = 1;
									mobileInput.setHint(AppConfig.appContext.getString(R.string.entermobile_text));
									// A given mobile number of ten or more characters is
									// pre-filled, trimmed.
									if ((mobile != null) && (mobile.length() > 9)) {
										mobileInput.setText(mobile.trim());
									}
									confirmLabel = AppConfig.appContext.getString(R.string.sendvcode);
									neutralLabel = AppConfig.appContext.getString(R.string.later);

									confirmButton.setText(confirmLabel);
									neutralButton.setText(neutralLabel);

									// The builder change affects only dialogs created from it
									// later; messageView updates the one on screen.
									builder.setMessage(AppConfig.appContext.getString(R.string.confirm_mobileno));
									messageView.setText(AppConfig.appContext.getString(R.string.confirm_mobileno));
								}
							} catch (Exception e) {}
						}
					});
				}
			});
			dialog.show();
			view.post(new Runnable() {
				@Override
				public void run() {
					try {
						// allow the soft keyboard for the input field
						if (dialog != null)
							dialog.getWindow().clearFlags(131080);
					} catch (Exception e) {}
				}
			});
		} catch (Exception e) {}
	}

	public void dismiss() {
		try {
			// dialog is nulled only when it was showing.
			if ((dialog != null) && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {} finally {
			// Cleared regardless, so the next getInstance creates a new instance with step back at
			// 0.
			instance = null;
		}
	}
}
