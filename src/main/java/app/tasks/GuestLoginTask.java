/*
 * Performs a guest sign-in against the user-management service, then records and shows its
 * outcome. Callers execute it with five strings: device id, user agent, Android id, app version
 * and a numeric version code. doInBackground only queues a Volley GET and returns null, so
 * onLoginFinished runs before any reply arrives. The listener callbacks store the reply in
 * responseCode and responseBody and start SignUpTask. That inner task runs completeSignUp on a
 * worker thread, then processLoginResult on the main thread, and finally clears the shared fields
 * and the context.
 */
package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.seltera.com.AppLaunchActivity;
import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.settings.AppSettings;
import app.seltera.settings.LoginDialog;
import app.utils.AccountVerifier;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.network.api.RawResponseRequest;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestLoginTask extends AsyncTask<String, Void, String>{
	
	/**
	 * Set to -1 before each request and to the HTTP status once one arrives. A null success
	 * response becomes 204, and an error without a network response leaves it at -1.
	 */
	private int responseCode;
	private String responseBody;
	private String imei;
	private String userAgent;
	private String androidId;
	private String appVersion;
	private int versionCode;
	/**
	 * Set on the first successful result; while true, SignUpTask's post step skips
	 * processLoginResult.
	 */
	private boolean guestApplied = false;
	private Context context;
	/**
	 * Static flag shared by every instance; this class only clears it, at the start of
	 * requestLogin.
	 */
	public static boolean loginInProgress = false;
	public GuestLoginTask(Context context){
		this.context = context;
	}
	
	@Override
	protected String doInBackground(String... params) {
		return requestLogin(params);
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected void onPostExecute(String result){
		onLoginFinished(result);
	}
	
	/**
	 * Hook for subclasses; it always receives null and runs as soon as the request is queued, not
	 * after the reply.
	 */
	protected void onLoginFinished(String result){
		
	}
	
	protected String requestLogin(String... params){
		try{
			// Filled from the given context only when unset, because the later getString and Toast
			// calls all read AppConfig.appContext.
			if(AppConfig.appContext == null && context != null)
				AppConfig.appContext = context.getApplicationContext(); 
			loginInProgress = false;
			imei = params[0];
			userAgent = params[1];
			androidId = params[2];
			appVersion = params[3];
			// Fewer than five params, or a non-numeric fifth one, throws here; the empty catch
			// then swallows it and no request is sent.
			versionCode = Integer.parseInt(params[4]);
			String url = "/login" + "?imei=" + imei + "&androidId=" + androidId + "&appVersion=" + appVersion + "&userAgent=" + userAgent + "&versionCode=" + versionCode + "&g=1";
			AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_gl));
			sendLoginRequest("https://api.service.example:8080/service/rest/user-management" + url);
		}catch(Exception ex){
			
		}
		
		return null;
	}
	
	private void sendLoginRequest(String reqURL){
		// Reset before queuing so completeSignUp never reads a result left by an earlier request
		// on this instance.
		responseCode = -1;
		responseBody = null;
		try{
			RawResponseRequest stringRequest = new RawResponseRequest(Request.Method.GET, reqURL, new Response.Listener<NetworkResponse>(){
				@Override
				public void onResponse(NetworkResponse response) {
					handleResponse(response);
				}
			}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					handleError(error);
				}
			}) {
			    @Override
			    public Map<String, String> getHeaders() throws AuthFailureError {
			    	Map<String, String> params = new WeakHashMap<String, String>();
			    	params.put("content-type", "application/json; charset=UTF-8");
			    	// AppConfig.localeName is replaced by the access token in completeSignUp, so
			    	// requests queued after a successful guest login send that token.
			    	params.put("Authorization", AppConfig.localeName);
			    	return params;
			    }
			};
			stringRequest.setShouldCache(false);
	    	stringRequest.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
			SelteraApplication.getInstance().addToRequestQueue(stringRequest, "GET: JSON OBJ");
		}catch(Exception ex){
			
		}
	}
	
	private void handleResponse(NetworkResponse response){
		if(response!=null){
			responseCode = response.statusCode;
			responseBody = (RawResponseRequest.decodeBody(response));
		}else{
			responseBody = null;
			responseCode=204;
		}
		// Volley delivers this callback on the main thread, so the parsing and saving in
		// completeSignUp are moved to the thread pool.
		new SignUpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		AnalyticsLogger.getInstance().sendOneSignalTag("all_notification", "1");
	}
	
	private void handleError(VolleyError error){
		try{
			if(error!=null){
				NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null){
					responseCode = networkResponse.statusCode;
					responseBody = new String(error.networkResponse.data, "utf-8");
				}else{
					// Only an exact TimeoutError or SocketTimeoutException class is logged. The
					// code stays -1 and the body null, so completeSignUp logs a "Null" failure and
					// processLoginResult shows the server-error toast.
					if(error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class)){
						AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_gl));
					}
				}
			}
			new SignUpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} catch (Exception ex) {
		}
	}
	
	private void completeSignUp(){
		try{
			// Success needs both status 200 and a body; a 200 with a null body falls to the final
			// "Null" failure branch.
			if(responseCode == 200 && responseBody!=null){
				Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Guest").putSuccess(true));
				AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_gl));
				AnalyticsLogger.getInstance().logGuestLogin();
				try{
					JSONObject responseJSON = new JSONObject(responseBody);
					JSONObject user = responseJSON.optJSONObject("user");
					String accessToken = responseJSON.optString("at");
					if(user!=null){
						AnalyticsLogger.getInstance().saveUserProfile(null, user, null, imei);
					}
					// The stored token becomes the Authorization header of later requests (see
					// getHeaders).
					if(accessToken!=null){
						AppConfig.localeName = accessToken;
						AnalyticsLogger.getInstance().saveAuthToken(accessToken);
					}
				}catch(JSONException ex){
				}catch(Exception ex){
					AnalyticsLogger.getInstance().logSignUp(imei, androidId, versionCode);
					return;
				}
				// Wrapped separately so a failing save does not skip the logSignUp call after it.
				try{
					AnalyticsLogger.getInstance().saveInt("LaunchCount", 1);
				}catch(Exception ex){
					
				}
				AnalyticsLogger.getInstance().logSignUp(imei, androidId, versionCode);
			}else if(responseBody!=null){
				String errCode=null, errMsg=null;
				JSONObject responseJSON = null;
				try{
					responseJSON = new JSONObject(responseBody);
					errCode = responseJSON.getString("responseCode");
					errMsg = responseJSON.getString("responseMsg");
				}catch(Exception ex){
					// falls back to the error fields; an unparsable body leaves both null
					try{
						errCode = responseJSON.optString("errorCode");
						errMsg = responseJSON.optString("errorMsg");
					}catch(Exception ex2){
					}
				}
				// Logged as "code, msg", e.g. "E12, Bad request"; when the body is not JSON this
				// becomes "null, null".
				AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gl), errCode + ", " + errMsg);
			}else{
				AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gl), "Null");
			}
		}catch(Exception ex){
			
		}
	}

	/**
	 * Runs on the main thread from SignUpTask.onPostExecute. On success it returns without a
	 * dialog; on failure it reports the error and opens LoginDialog unless an update notice or an
	 * exception ends it early.
	 */
	private void processLoginResult(){
		try{
			if(context instanceof AppLaunchActivity){
				((AppLaunchActivity)context).dismissProgressDialog();
			}
			String emailLabel = null;
			if(responseCode == 200 && responseBody!=null){
				try{
					// Defaults are applied at most once per instance, and only when the context is
					// an AppLaunchActivity.
					if(!guestApplied){
						guestApplied = true;
						if(context instanceof AppLaunchActivity)
							AppSettings.getInstance(context).applyDefaults(true, true, true);
					}
				}catch(Exception ex){
					
				}
				AnalyticsLogger.getInstance().logLevelAchieved(AppConfig.appContext.getString(R.string.log_guest_signup_success));
				return;
			}else if(responseBody == null){
				// A missing body shows the generic server error, then falls through to the login
				// dialog.
				Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.server_error_messg), Toast.LENGTH_LONG).show();
			}else{
				String errMsg = null;
				try{
					JSONObject responseJSON = null;
					try{
						responseJSON = new JSONObject(responseBody);
						errMsg = responseJSON.getString("responseMsg");
					}catch(Exception ex){
						// falls back to the error field; an unparsable body leaves it null
						try{
							errMsg = responseJSON.optString("errorMsg");
						}catch(Exception ex2){
						}
					}
					if(errMsg !=null){
						Toast.makeText(AppConfig.appContext, errMsg, Toast.LENGTH_LONG).show();
						// A message containing the update-app text sets the verifier status to 1
						// and returns without showing the dialog.
						if(errMsg.contains(AppConfig.appContext.getString(R.string.update_app_text))){
							AccountVerifier.getInstance(context).setStatus(1);
							return;
						}
						// An address found in the message is passed to the dialog as its email
						// label.
						String usrnm = extractUsername(errMsg);
						if(usrnm!=null){
							emailLabel = usrnm;
						}
					}else{
						Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.server_error_messg), Toast.LENGTH_LONG).show();
					}
				}catch(Exception ex){
					// Any other failure here returns without a dialog.
					return;
				}
			}
			if(context!=null && (context instanceof Activity)){
				LoginDialog.getInstance(context).show(true, emailLabel);
			}
		}catch(Exception ex){
			
		}
	}
	
	private String extractUsername(String message){
		String emailLabel = null;
		if(message==null || message.length()<=20){
			return emailLabel;
		}
		if(message.contains("Login with ") && message.contains(" to use Keystone.")){
			int index = message.indexOf(" to use Keystone.");
			if(index < 15){
				return emailLabel;
			}
			String mail = message.substring(11, index);
			if(AnalyticsLogger.getInstance().isValidEmail(mail)){
				emailLabel = mail;
			}
		}
		return emailLabel;
	}
	
	/**
	 * Carries the reply handling off the Volley callback: the background step does the logging and
	 * saving, and the main-thread step updates the UI.
	 */
	private class SignUpTask extends AsyncTask<String, Void, String>{
		
		@Override
		protected String doInBackground(String... params) {
			return signUpInBackground(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			onSignUpDone(result);
		}
		
		protected String signUpInBackground(String... params){
			completeSignUp();
			return null;
		}
		
		protected void onSignUpDone(String response){
			try{
				if(!guestApplied){
					processLoginResult();
				}
			}catch(Exception ex){
				
			}finally{
				// In finally, so the context and identifiers are released even when
				// processLoginResult throws.
				context = null;
				responseBody = null;
				imei = userAgent = androidId = appVersion = null;
			}
		}
	}

}
