/*
 * Reports an install or app-launch event to the tracking service and logs how that call went.
 * trackType, set at construction, picks the endpoint and the analytics key: 0 for installs, any
 * other value for app launch. doInBackground builds the URL from params[0] and device identifiers,
 * queues a Volley GET and returns null at once. The success or error listener stores the status
 * and body, then processTrackResult logs the outcome and resets the fields.
 */
package app.tasks;

import android.os.AsyncTask;

import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.network.api.RawResponseRequest;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class TrackerTask extends AsyncTask<String, Void, String>{
	
	/**
	 * Set to -1 before sending, to the HTTP status on reply, and to 204 for a null success
	 * response.
	 */
	private int responseCode;
	private String responseBody;
	private int trackType = 1;
	
	public TrackerTask(int trackType){
		this.trackType = trackType;
	}
	@Override
	protected String doInBackground(String... params) {
		return trackInBackground(params);
	}
	
	protected String trackInBackground(String... params){
		try{
			// When offline, nothing is sent and nothing is logged.
			if(!AnalyticsLogger.getInstance().isNetworkAvailable()) return null;
			// Refreshes the shared AppConfig.deviceId on every run before it is used in the query.
			AppConfig.deviceId = AnalyticsLogger.getInstance().getImei();
			String url = "";
			if(trackType == 0){
				String state = params[0];
				url = "/tracker/installs" + "?imei=" + AppConfig.deviceId + 
						"&data=" + state;
				AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_it));
			}else{
				String state = params[0];
				String androidId = AnalyticsLogger.getInstance().getAndroidId();
				// A trackType of 1 is labelled "App Launch"; any other nonzero value is labelled
				// "Install Receiver".
				String caller = (trackType==1? "App Launch" : "Install Receiver");
				url = "/tracker/appLaunch" + "?imei=" + encodeParam(AppConfig.deviceId) + 
						"&data=" + encodeParam(state) + "&deviceId=" + encodeParam(androidId) + "&activity=" + encodeParam(caller);
				AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_lt));
			}
			sendTrackRequest("https://api.service.example:8080/service/rest" + url);
		}catch(Exception ex){
			
		}
		
		return null;
	}
	
	/**
	 * String.valueOf turns null into the text "null" before encoding; e.g. "App Launch" becomes
	 * "App+Launch".
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
	
	private void sendTrackRequest(String reqURL){
		// Cleared before queuing so a result from an earlier request is not reported again.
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
			// Counted as success by processTrackResult, which accepts 204 as well as 200.
			responseCode=204;
		}
		processTrackResult();
	}
	
	private void handleError(VolleyError error){
		try{
			if(error!=null){
				NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null){
					responseCode = networkResponse.statusCode;
					responseBody = new String(error.networkResponse.data, "utf-8");
				}else{
					// Only exact timeout classes are logged here. The code then stays -1 and the
					// body null, so processTrackResult logs a "Null" failure.
					if(error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class)){
						if(trackType == 0){
							AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_it));
						}else{
							AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_lt));
						}
					}
				}
			}
			processTrackResult();
		} catch (Exception ex) {
		}
	}
	
	private void processTrackResult(){
		try{
			// Any other status, including -1 from a network error, is a failure.
			if(responseCode == 200 || responseCode == 204){
				if(trackType == 0){
					AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_it));
				}else{
					AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_lt));
				}
				return;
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
				// The failure text is "code, msg"; an unparsable body gives "null, null".
				if(trackType == 0){
					AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_it), errCode + ", " + errMsg);
				}else{
					AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_lt), errCode + ", " + errMsg);
				}
			}else{
				if(trackType == 0){
					AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_it), "Null");
				}else{
					AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_lt), "Null");
				}
			}
		}catch(Exception ex){
			
		}finally{
			// Runs after every outcome and sets trackType back to 0, so any later result on this
			// instance is logged under the install key.
			responseBody = null;
			trackType = 0;
			responseCode = 0;
		}
	}
}
