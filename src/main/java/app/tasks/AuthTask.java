/*
 * Runs one of two GET calls, selected by params[0]. "referral" fetches the signed-in user's
 * referral status with the stored token; any other value requests an auth token using the device
 * id, Android id and user agent. Volley callbacks record status and body and start
 * AuthFollowUpTask, which parses on the thread pool. For a 200 "auth" call it may then start
 * SubCategoryTask, submit a status and chain a level 2 referral request. requestType, statusCode,
 * statusMessage and channelsAvailable are shared across these steps and cleared as each step
 * finishes.
 */
package app.tasks;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.network.api.RawResponseRequest;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class AuthTask extends AsyncTask<String, Void, String> {
	
	/**
	 * Controls chaining in finishAuth. Below 2 allows the SubCategoryTask launch and the follow-up
	 * referral call, 0 also allows the campaign status check, and the chained referral task is
	 * created with 2.
	 */
	private int level = 1;
	private String responseBody = null;
	private String statusMessage = "", statusCode = "", requestType;
	private String userAgent, androidId;
	private boolean loggedIn;
	private int httpStatus = -1;
	/**
	 * Set by parseResponse on a successful auth reply when the channel table has a channelId, and
	 * read later by finishAuth.
	 */
	private boolean channelsAvailable = false;

	public AuthTask(int level) {
		this.level = level;
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		return fetch(params);
	}

	protected String fetch(String... params) {
		
		try {

			if (!AnalyticsLogger.getInstance().isNetworkAvailable()) return null;

			// Reloads the session from the database when any identifier used below is missing.
			if (AppConfig.userEmail == null || AppConfig.deviceId == null 
					|| AppConfig.appVersion == null || AppConfig.appVersion.equalsIgnoreCase("null")) {
				AppDatabase.getInstance().loadUserSession();
			}
			
			// params[0] is required; a call without it throws, is caught, and returns null because
			// responseBody has not been set yet.
			requestType = params[0];
			loggedIn = AnalyticsLogger.getInstance().isUserLoggedIn();
			if (requestType.equalsIgnoreCase("referral")) {
				// Referral status needs a signed-in user; otherwise nothing is sent and no
				// follow-up runs.
				if (!loggedIn) return null;
				
				AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_mrs));
				sendRequest("https://api.example:8080/service/rest/user-management/myReferalStatus?iFR=0", true);
			} else {
				userAgent = AnalyticsLogger.getInstance().getUserAgent();
				androidId = AnalyticsLogger.getInstance().getAndroidId();

				// The token request is skipped if any device value is missing, so no callback or
				// follow-up runs either.
				if (AppConfig.deviceId != null && userAgent != null && androidId != null) {
					AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_ga));
					sendRequest("https://api.example:8080/service/rest/user-management/at?imei=" + AppConfig.deviceId + "&androidId=" + androidId + "&userAgent=" + userAgent, false);
				}
				
			}

		} catch (Exception ex) {
		} finally {
			// Cleared in every case, since they are needed only to build the URL.
			userAgent = null;
			androidId = null;
		}

		// sendRequest resets responseBody to null before queueing, and the callbacks fill it in
		// later.
		return responseBody;
	}

	protected void onResult(String result) {
	}

	@Override
	protected void onPostExecute(String result) {
		onResult(result);
	}

	private void sendRequest(String url, final boolean authRequired) {
		// Only the referral call carries the token. When the token is null, under 10 characters or
		// the text "null", requestAuthentication is called first.
		if (authRequired && (AppConfig.localeName == null || AppConfig.localeName.length() < 10 || AppConfig.localeName.equalsIgnoreCase("null"))) {
			AnalyticsLogger.getInstance().requestAuthentication();
		}
		
		httpStatus = -1;
		responseBody = null;
		try {
			// method 0 is GET
			RawResponseRequest rawRequest = new RawResponseRequest(0, url,
												new Response.Listener<NetworkResponse>() {
													@Override
													public void onResponse(NetworkResponse response) {
														handleResponse(response);
													}
												}, new Response.ErrorListener() {
													@Override
													public void onErrorResponse(VolleyError error) {
														handleError(error);
													}
												}) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					WeakHashMap<String, String> headers = new WeakHashMap<String, String>();
					headers.put("content-type", "application/json; charset=UTF-8");
					if (authRequired)
						headers.put("Authorization", AppConfig.localeName);
					return headers;
				}
			};

			rawRequest.setShouldCache(false);
			rawRequest.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
			SelteraApplication.getInstance().addToRequestQueue(rawRequest, "GET: JSON OBJ");
		} catch (Exception ex) {
		}
	}

	private void handleResponse(NetworkResponse response) {
		if (response != null) {
			httpStatus = response.statusCode;
			responseBody = RawResponseRequest.decodeBody(response);
		} else {
			responseBody = null;
			httpStatus = HttpURLConnection.HTTP_NO_CONTENT;
		}
		
		// Parsing and the follow-up actions run in AuthFollowUpTask, which does its parsing on the
		// thread pool.
		AuthFollowUpTask followUpTask = new AuthFollowUpTask();
		followUpTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
	}

	private void handleError(VolleyError error) {
		try {
			if (error != null && error.networkResponse != null) {
				NetworkResponse response = error.networkResponse;
				
	            httpStatus = response.statusCode;
	            responseBody = new String(response.data, "utf-8");
			} else {
				if (error != null 
					&& (error.getClass().equals(TimeoutError .class) || error.getClass().equals(SocketTimeoutException.class))) {
				
					// The timeout is logged under the service name that matches the request type.
					if (requestType.equalsIgnoreCase("referral"))
						AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_mrs));
					else
						AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_ga));
				}
			}
			
			AuthFollowUpTask followUpTask = new AuthFollowUpTask();
			followUpTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
		} catch (Exception ex) {
		}

	}

	/**
	 * Its background step parses the outer fields and its post-execute step acts on them.
	 * AsyncTask keeps that order, so channelsAvailable and httpStatus are set before finishAuth
	 * reads them.
	 */
	private class AuthFollowUpTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			return runParse(params);
		}

		protected Void runParse(Void... params) {
			parseResponse();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finishAuth(result);
		}

		protected void finishAuth(Void result) {
			try {
				// Only a 200 reply to a request typed "auth" (any case) triggers the follow-ups;
				// other non-referral types still fetch a token but stop here.
				if (httpStatus == 200 && requestType.equalsIgnoreCase("auth")) {
					
					if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
						return;
					}

					SQLiteDatabase database = null;
					database = AppDatabase.getInstance().ensureReadable(database);
					
					// Example: AuthTask(1) with no channel rows starts SubCategoryTask.
					// AuthTask(0) with channels skips it and checks unlokar_campaign instead,
					// submitting status "1" when hasNonNullValue finds no campain_id and this is
					// not the first launch.
					if (!channelsAvailable && level < 2) {
						SubCategoryTask subCategoryTask = new SubCategoryTask(AppConfig.appContext, false);
						subCategoryTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
					} else if (level == 0) {
						try {
							if (!AnalyticsLogger.getInstance().hasNonNullValue(database, "unlokar_campaign", "campain_id") && !AppConfig.isFirstLaunch)
								AnalyticsLogger.getInstance().submitStatus("GetAuthAsyncTask", "1");
						} catch (Exception ex) {
						}
					}
					
					// A logged-in user gets one referral refresh. The new task has level 2 and
					// type "referral", so its own finishAuth starts nothing.
					if (level < 2) {
						if (loggedIn)
							new AuthTask(2).execute("referral");
					}
				}
			} catch (Exception ex) {
			} finally {
				// Cleared last, after parseResponse and the checks above have used it.
				requestType = null;
			}
		}

	}

	private void parseResponse() {
		try {
			// requestType still holds its value here because finishAuth clears it only after
			// parsing.
			if (responseBody == null) {
				if (requestType.equalsIgnoreCase("referral"))
					AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_mrs), "Null");
				else
					AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_ga), "Null");
			} else if (httpStatus == 200) {

				JSONObject jobj = new JSONObject(responseBody);
				if (jobj != null && requestType.equalsIgnoreCase("referral")) {
					AnalyticsLogger.getInstance().saveReferralInfo(jobj);
					AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_mrs));
				} else {
					statusCode = jobj.optString("responseCode");
					statusMessage = jobj.optString("responseMsg");
					// The body's own responseCode must also be "200"; on success, responseMsg is
					// stored as the auth token.
					if (statusCode.equalsIgnoreCase("200")) {
						AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_ga));
						AnalyticsLogger.getInstance().saveAuthToken(statusMessage);
						
						SQLiteDatabase database = null;
						database = AppDatabase.getInstance().ensureReadable(database);
						// Marks channels as present when the channel table has a non-null
						// channelId, which keeps finishAuth from starting SubCategoryTask.
						if (AnalyticsLogger.getInstance().hasNonNullValue(database, "funlocker_channels", "channelId"))
							channelsAvailable = true;
					}
				}
			} else {
				JSONObject jobj = null;
				try {
					jobj = new JSONObject(responseBody);
					// getString throws on a missing key, which falls back to the
					// errorCode/errorMsg pair.
					statusCode = jobj.getString("responseCode");
					statusMessage = jobj.getString("responseMsg");
				} catch (Exception ex) {
					try {
						statusCode = jobj.optString("errorCode");
						statusMessage = jobj.optString("errorMsg");
					} catch (Exception ignored) {
					}
				}
				
				if (requestType.equalsIgnoreCase("referral"))
					AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_mrs), statusCode + ", " + statusMessage);
				else
					AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_ga), statusCode + ", " + statusMessage);
			}
		} catch (Exception ex) {
		} finally {
			// Cleared after every parse so a later run never logs old values.
			statusCode = null;
			statusMessage = null;
		}
	}
}
