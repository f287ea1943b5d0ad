/*
 * Registers a user in the background. onPreExecute shows a progress dialog that cannot be
 * cancelled, and register builds a JSON body from seven positional params plus device details and
 * posts it. onPostExecute then passes the raw reply to handleResponse. A 200 or 204 code notifies
 * a SettingsActivity host and starts LoginTask with a query path built from the same credentials.
 * Every other outcome dismisses the dialog and shows a toast. Fields carry the inputs from the
 * background thread to the UI-thread callback, and handleResponse clears all of them, context
 * included.
 */
package app.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.settings.SettingsActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.network.api.ApiClient;

import java.net.URLEncoder;

import org.json.JSONObject;

public class RegisterTask extends AsyncTask<String, String, String> {
	
	/**
	 * Shows the dialog, is cast to Activity for display metrics and is checked for
	 * SettingsActivity; it is set to null when handleResponse ends.
	 */
	private Context context;
	private Dialog progressDialog;
	/**
	 * Stays null when anything in register's outer try throws, and handleResponse treats null as a
	 * server error.
	 */
	private String response = null;
	
	private String userName = null;
	private String phoneNumber = null;
	private String birthDate = null;
	private String gender = null;
	private String emailId = null;
	private String password = null;
	private String referralCode = null;
	/**
	 * Diagonal in inches rounded to one decimal; stays null when context is not an Activity.
	 */
	private String screenSize = null;
	
	private String responseCode = null;
	private String responseMessage = "";
	
	private String appVersion = null;
	private String androidId = null;
	private String userAgent = null;
	private int versionCode = 0;

	public RegisterTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		if(this.context != null) {
			progressDialog = new Dialog(this.context, R.style.CustomDialogTheme);
			progressDialog.setContentView(R.layout.layout_progressdialog_settings);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	protected String doInBackground(String... param) {
		return register(param);
	}

	@Override
	protected void onPostExecute(String resul) {
		handleResponse(resul);
	}

	/**
	 * Expects at least seven params in this order: userName, phoneNumber, birthDate, gender,
	 * emailId, password, referralCode. With fewer, the index read throws inside the try, so it
	 * returns null without sending anything.
	 */
	protected String register(String... param) {
		JSONObject json = new JSONObject();
		
		// Later getString calls and the preference lookup read AppConfig.appContext, so it is
		// seeded here when nothing has set it yet.
		if(AppConfig.appContext == null && this.context != null) {
			AppConfig.appContext = this.context.getApplicationContext();
		}
		
		try {
			userName = param[0];
			phoneNumber = param[1];
			birthDate = param[2];
			gender = param[3];
			emailId = param[4];
			password = param[5];
			referralCode = param[6];
			
			// Any failure here leaves screenSize null, and org.json's put with a null value leaves
			// that key out of the body.
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	            // Inches per axis are pixels over dpi, and the diagonal follows from Pythagoras.
	            // For example, 1080 px at 440 dpi is 2.4545 and 2340 px at 440 dpi is 5.318; 6.025
	            // + 28.28 = 34.31, whose root 5.857 becomes round(58.57) = 59 and then 5.9.
	            double x = Math.pow(metrics.widthPixels/metrics.xdpi, 2);
	            double y = Math.pow(metrics.heightPixels/metrics.ydpi, 2);
	            double screenInches = Math.sqrt(x+y);
	            screenSize = String.valueOf(Math.round(screenInches * 10.0) / 10.0F);
			} catch (Exception e1) {
			}
            
            String _dateOfBirth = null;
            String networkProvider = null;
            int isReferralValid = 0;
            
            // These lookups share one try, so if toIsoDate throws, the rest are skipped:
            // networkProvider stays null, deviceId is unchanged and isReferralValid stays 0.
            try {
            	_dateOfBirth = AnalyticsLogger.getInstance().toIsoDate(birthDate);
            	TelephonyManager manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            	networkProvider = manager.getNetworkOperatorName();
            	if(AppConfig.preferences == null) {
            		AppConfig.preferences = PreferenceManager.getDefaultSharedPreferences(AppConfig.appContext);
            	}
            	AppConfig.deviceId = AnalyticsLogger.getInstance().getImei();
            	isReferralValid = AnalyticsLogger.getInstance().getInt("isReferralValid", 0);
            } catch (Exception e1) {}
            
            json.put("userName", userName);
			json.put("emailId", emailId);
			json.put("password", password);
			json.put("phoneNumber", phoneNumber);
			json.put("dateOfBirth", _dateOfBirth);
			json.put("gender", gender);
			
			json.put("imei", AppConfig.deviceId);
			json.put("imeiUpdated", 1);
			
			json.put("networkProvider", networkProvider);
			json.put("mobilePhoneDevice", Build.MODEL);
			json.put("mobilePhoneBrand", Build.MANUFACTURER);
			json.put("phoneOs", Build.VERSION.RELEASE);
			json.put("mobileScreenSize", screenSize);
			
			// The referral code goes out only when it is non-empty and the stored isReferralValid
			// flag is exactly 1.
			if((referralCode != null && referralCode.length() > 0) && isReferralValid == 1) {
				json.put("referalCodeUsed", referralCode);
			}
			
			AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_ru));
			response = ApiClient.getInstance().post("/user-management/register", json, AppConfig.appContext.getString(R.string.ws_ru)).getBody();
		} catch (Exception e1) {
		}
		return response;
	}

	/**
	 * Runs on the UI thread with the body from register. Null means the request never produced a
	 * body.
	 */
	protected void handleResponse(String result) {
		try {
			if(result == null) {
				AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_ru), "Null");
				try {
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e2) {
				} finally {
					progressDialog = null;
				}
				
				Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.server_error_messg), Toast.LENGTH_LONG).show();
			} else {
				JSONObject json = null;
				// Prefers responseCode/responseMsg. If either is missing, getString throws and
				// both are re-read from errorCode/errorMsg via optString, which gives "" when
				// absent. A body that is not JSON sets responseCode to "", which falls through to
				// the generic error branch.
				try {
					json = new JSONObject(result);
					try {
						responseCode = json.getString("responseCode");
						responseMessage = json.getString("responseMsg");
					} catch (Exception e) {
						try {
							responseCode = json.optString("errorCode");
							responseMessage = json.optString("errorMsg");
						} catch (Exception e2) {
						}
					}
				} catch (Exception e1) {
					responseCode = "";
				}
				
				try {
					// Success is judged on the code string inside the JSON, and 200 and 204 are
					// treated alike.
					if(responseCode.equalsIgnoreCase("200") || responseCode.equalsIgnoreCase("204")) {
						if(this.context instanceof SettingsActivity) {
							SettingsActivity activity = (SettingsActivity) this.context;
							activity.onRegistered();
						}
						
						AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_ru));
						
						// Has to run before the path is built, since the query reads appVersion,
						// versionCode, androidId, userAgent and the refreshed deviceId.
						loadDeviceInfo();
						String pwd = null;
						try {
							// The signup event shares this try, so it is skipped if encoding
							// throws, and pwd then stays null.
							pwd = URLEncoder.encode(password, "UTF-8");
							Answers.getInstance().logSignUp(new SignUpEvent()
							     .putMethod("Register")
							     .putSuccess(true));
						} catch (Exception e) {
						}
						// emailId goes through encodeParam and password uses the encoded pwd. The
						// other values are concatenated unchanged, so a null field appears as the
						// text null.
						String path = "/user-management/login/?emailId=" + encodeParam(emailId) + "&password=" + pwd + "&imei=" + AppConfig.deviceId + "&androidId=" + androidId + "&appVersion=" + appVersion + "&userAgent=" + userAgent + "&versionCode=" + versionCode + "&g=0";
						// The dialog is handed over still showing. On this path this task never
						// dismisses it, and the finally below only drops its own reference.
						LoginTask loginTask = new LoginTask(this.context, progressDialog, false);
						// THREAD_POOL_EXECUTOR runs the login in parallel instead of queueing it
						// on AsyncTask's default serial executor. The args are path, the raw
						// password and the device id.
						loginTask.executeOnExecutor(THREAD_POOL_EXECUTOR, path, password, AppConfig.deviceId);
						
						try {
							AnalyticsLogger.getInstance().onSignUpSuccess();
							AnalyticsLogger.getInstance().logLevelAchieved(AppConfig.appContext.getString(R.string.log_signup_success));
						} catch (Exception e1) {
						}
					} else if(responseCode.equalsIgnoreCase("400")) {
						AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_ru), responseCode + ", " + responseMessage);
						try {
							if(progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e2) {
						} finally {
							progressDialog = null;
						}
						Toast.makeText(AppConfig.appContext, responseMessage, Toast.LENGTH_LONG).show();
					} else if(responseCode.equalsIgnoreCase("404")) {
						AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_ru), responseCode + ", " + responseMessage);
						try {
							if(progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e2) {
						} finally {
							progressDialog = null;
						}
						Toast.makeText(AppConfig.appContext, responseMessage, Toast.LENGTH_LONG).show();
					} else {
						AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_ru), responseCode + ", " + responseMessage);
						try {
							if(progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e2) {
						} finally {
							progressDialog = null;
						}
						Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.server_error_messg), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e3) {
		} finally {
			// Runs whatever branch was taken, so no credentials, host context or dialog reference
			// outlive the callback.
			responseMessage = null;
			responseCode = null;
			userName = null;
			phoneNumber = null;
			birthDate = null;
			gender = null;
			emailId = null;
			password = null;
			referralCode = null;
			screenSize = null;
			response = null;
			appVersion = null;
			androidId = null;
			userAgent = null;
			versionCode = 0;
			progressDialog = null;
			context = null;
		}
	}
	
	/**
	 * Reads versionName and versionCode from PackageManager, then the device id, user agent and
	 * android id from AnalyticsLogger. A failure stops at that point and leaves the later fields
	 * null or 0.
	 */
	private void loadDeviceInfo() {
		try {
			appVersion = AppConfig.appContext.getPackageManager().getPackageInfo(AppConfig.appContext.getPackageName(), 0).versionName;
			versionCode =  AppConfig.appContext.getPackageManager().getPackageInfo(AppConfig.appContext.getPackageName(), 0).versionCode;
			AppConfig.deviceId = AnalyticsLogger.getInstance().getImei();
			userAgent = AnalyticsLogger.getInstance().getUserAgent();
			androidId = AnalyticsLogger.getInstance().getAndroidId();
		} catch (Exception e1) {
		}
	}
	
	/**
	 * String.valueOf turns null into the text null before encoding, and if encoding throws, that
	 * unencoded text is returned.
	 */
	private String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (Exception e) {
			return String.valueOf(value);
		}
	}
}
