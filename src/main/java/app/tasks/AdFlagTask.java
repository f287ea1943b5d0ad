/*
 * Asks the server whether ads, or sponsor ads, should be shown, and stores the answer as boolean
 * preferences and in AppConfig.showAds. The background step only checks the network and queues a
 * GET. The reply comes back through the Volley listeners, which fill httpStatus and responseBody
 * and then call parseResponse. The sponsor field picks both the endpoint and which preference
 * parseResponse writes, and parseResponse clears the body and flag once it is done.
 */
package app.tasks;

import android.os.AsyncTask;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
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

public class AdFlagTask extends AsyncTask<String, Void, String> {
	
	private String responseBody = null;
	private String adFlag;
	private int httpStatus;
	/**
	 * Set by the caller, but fetch turns it off when ads are disabled globally, so parseResponse
	 * then updates the general ad flag instead of the sponsor one.
	 */
	private boolean sponsor = false;
	
	public AdFlagTask(boolean sponsor) {
		this.sponsor = sponsor;
	}
	
	@Override
	protected String doInBackground(String... params) {
		return fetch(params);
	}

	/**
	 * Returns null when offline or when anything throws, and an empty string once the request is
	 * queued. It does not wait for the reply, so the result says only whether a request went out,
	 * not what the flag is.
	 */
	protected String fetch(String... params) {
		try {
			if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
				return null;
			}

			AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_das));
			
			// The sponsor endpoint is used only while ads are enabled; otherwise sponsor is
			// cleared here so the reply is treated as the general ad flag.
			if (sponsor && AppConfig.showAds)
				sendRequest("https://api.example:8080/service/rest/masterData/showSponsorAdFlagStatus");
			else {
				sponsor = false;
				sendRequest("https://api.example:8080/service/rest/masterData/showAdFlagStatus");
			}

			return "";
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Default hook for subclasses; it just passes the result on to AsyncTask's own onPostExecute.
	 */
	protected void onResult(String result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onPostExecute(String result) {
		onResult(result);
	}

	private void sendRequest(String url) {
		// Reset before queueing so values from an earlier run cannot reach parseResponse.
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
					return headers;
				}
			};
			// Caching is off so each run reads the current flag from the server.
			rawRequest.setShouldCache(false);
			
			rawRequest.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
			SelteraApplication.getInstance().addToRequestQueue(rawRequest, "GET: JSON OBJ");
		} catch (Exception ex) {
		}
	}

	private void handleResponse(NetworkResponse response) {
		// A missing response is recorded as 204 with no body, which parseResponse logs as a
		// failure.
		if (response != null) {
			httpStatus = response.statusCode;
			responseBody = RawResponseRequest.decodeBody(response);
		} else {
			responseBody = null;
			httpStatus = HttpURLConnection.HTTP_NO_CONTENT;
		}
		
		parseResponse();
	}

	private void handleError(VolleyError error) {
		try {
			// An error that carries an HTTP response keeps its status and body so parseResponse
			// can log the server's message. Errors without one leave httpStatus at -1 and
			// responseBody null.
			if (error != null && error.networkResponse != null) {
				NetworkResponse response = error.networkResponse;
				
	            httpStatus = response.statusCode;
	            responseBody = new String(response.data, "utf-8");
			} else {
				// Only a timeout gets its own log entry here, matched by exact class, so
				// subclasses of these types are not counted.
				if (error != null && (error.getClass().equals(TimeoutError.class) 
								|| error.getClass().equals(SocketTimeoutException.class)))
				AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_das));
			}
			parseResponse();
		} catch (Exception ex) {
		}
	}

	private void parseResponse() {
		try {
			// With a null body a failure is logged, adFlag stays null, and the default below
			// treats ads as enabled.
			if (responseBody == null) {
				AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_das), "Null");
			} else if (httpStatus == 200) {
				
				AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_das));
				
				JSONObject jobj = null;
				try {
					jobj = new JSONObject(responseBody);
					// On HTTP 200 the flag is the text of responseMsg, expected to be an integer
					// such as "1" or "0".
					adFlag = jobj.optString("responseMsg");
				} catch (Exception ex) {
					try {
						adFlag = jobj.optString("errorMsg");
					} catch (Exception ignored) {
					}
				}
			} else {
				JSONObject jobj = null;
				try {
					jobj = new JSONObject(responseBody);
					jobj.optString("responseCode");
					jobj.optString("responseMsg");
				} catch (Exception ex) {
					try {
						jobj.optString("errorCode");
						jobj.optString("errorMsg");
					} catch (Exception ignored) {
					}
				}
				AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_das), adFlag + ", " + adFlag);
			}

			// a missing flag counts as enabled
			if (adFlag == null) adFlag = "1";
			// Example: responseMsg "0" gives adAvailable false. With sponsor off, that sets
			// showAds false and stores false under both "ads" and "sponsor_active". Text that is
			// not an integer makes parseInt throw, and the catch leaves every stored value
			// unchanged.
			boolean adAvailable = Integer.parseInt(adFlag) == 1;
			if (sponsor) {
				AnalyticsLogger.getInstance().saveBoolean("sponsor_active", adAvailable);
			} else {
				AppConfig.showAds = adAvailable;
				AnalyticsLogger.getInstance().saveBoolean("ads", AppConfig.showAds);
				// Turning ads off also turns the sponsor flag off, but turning ads on leaves the
				// sponsor flag as it was.
				if (!AppConfig.showAds) AnalyticsLogger.getInstance().saveBoolean("sponsor_active", AppConfig.showAds);
			}
		} catch (Exception ex) {
		} finally {
			// Cleared after every parse so the next response starts from null and the default
			// applies again.
			responseBody = null;
			adFlag = null;
		}
	}

	@Override
	protected void onPreExecute() {
	}

}
