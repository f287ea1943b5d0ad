/*
 * Downloads the ad network list and stores the raw JSON in AppDatabase when the server answers
 * 200. fetch queues an authorized GET and returns. The Volley listener or error listener records
 * httpStatus and responseBody and then starts RedeemUiTask, which parses off the main thread. In
 * its post-execute step, RedeemUiTask asks a RedeemCoinsActivity to reload its list when
 * showDialog is set. That step also drops the context and body, so each instance serves one
 * request.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
import app.seltera.redeemucoins.RedeemCoinsActivity;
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

public class AdNetworksTask extends AsyncTask<String, Void, String> {
	
	private String responseBody;
	private int httpStatus;
	/**
	 * When true and context is a RedeemCoinsActivity, the network list is reloaded once parsing
	 * ends.
	 */
	private boolean showDialog = false;
	private Context context;
	
	public AdNetworksTask(Context context, boolean showDialog) {
		this.context = context;
		this.showDialog = showDialog;
	}
	
	@Override
	protected String doInBackground(String... params) {
		return fetch(params);
	}

	/**
	 * Always returns null; the outcome is known only through the callbacks and the follow-up task.
	 */
	protected String fetch(String... params) {
		try {

			// Fills the shared application context if it is not set yet, because the logging calls
			// below read string resources through it.
			if (AppConfig.appContext == null && context != null)
				AppConfig.appContext = context.getApplicationContext(); 
			
			if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
				return null;
			}
			
			AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_gadp));
			sendRequest("https://api.example:8080/service/rest/ad/adNetworksInfo");
		} catch (Exception ex) {
		}

		return null;
	}

	protected void onResult(String result) {
	}

	@Override
	protected void onPostExecute(String result) {
		onResult(result);
	}

	@Override
	protected void onPreExecute() {
	}

	private void sendRequest(String url) {
		// A token that is null, shorter than 10 characters or the text "null" triggers
		// requestAuthentication first. The request is still sent with whatever
		// AppConfig.localeName holds when the headers are built.
		if (AppConfig.localeName == null || AppConfig.localeName.length() < 10 || AppConfig.localeName.equalsIgnoreCase("null")) {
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
					// Read when the headers are built, not when sendRequest runs.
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
		// Parsing, which writes to the database, runs in RedeemUiTask on the thread pool instead
		// of in this callback.
		RedeemUiTask redeemUiTask = new RedeemUiTask();
		redeemUiTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
	}

	private void handleError(VolleyError error) {
		try {
			if (error != null && error.networkResponse != null) {
				NetworkResponse response = error.networkResponse;
				
	            httpStatus = response.statusCode;
	            responseBody = new String(response.data, "utf-8");
			} else {
				if (error != null && (error.getClass().equals(TimeoutError.class) 
								|| error.getClass().equals(SocketTimeoutException.class)))
					AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_gadp));
			}
			// Errors take the same path, so a failure is still logged and the activity still gets
			// its reload call.
			RedeemUiTask redeemUiTask = new RedeemUiTask();
			redeemUiTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the outer task's responseBody and httpStatus. AsyncTask runs doInBackground before
	 * onPostExecute, so the list reload sees whatever parsing saved.
	 */
	private class RedeemUiTask extends AsyncTask<Void, Void, Void> {
		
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
			onFinish(result);
		}

		/**
		 * context and responseBody are cleared whether or not the reload throws, so the task no
		 * longer holds the activity.
		 */
		protected void onFinish(Void result) {
			try {
				if (showDialog && context instanceof RedeemCoinsActivity)
					((RedeemCoinsActivity) context).loadNetworkList(false);
			} catch (Exception ex) {
			} finally {
				context = null;
				responseBody = null;
			}
		}

	}

	private void parseResponse() {
		try {
			if (responseBody != null) {
				// Only a 200 reply stores the body. Other statuses keep the previously saved list
				// and log the server's code and message.
				if (httpStatus == 200) {
					
					AppDatabase.getInstance().saveAdNetworks(responseBody);
					
					AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_gadp));
				} else {
					String statusCode = null, statusMessage = null;
					JSONObject jobj = null;
					try {
						jobj = new JSONObject(responseBody);
						// getString throws when a key is missing, which moves on to the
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
					AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gadp), statusCode + ", " + statusMessage);
				}
			} else {
				AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_gadp), "Null");
			}
		} catch (Exception ex) {
		}
	}
}
