/*
 * Sends one reward postback as a GET request, adding the caller's query string to a fixed
 * endpoint. Before sending, it reloads the user session if the cached locale, device id or country
 * look missing. The request goes onto the application's Volley queue, so doInBackground returns as
 * soon as the request is queued, and the listener callbacks fill responseCode and responseBody
 * later. onPostExecute then calls the onPostbackDone hook, which may run before those fields are
 * set.
 */
package app.tasks;

import android.os.AsyncTask;

import app.seltera.com.SelteraApplication;
import app.seltera.db.AppDatabase;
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
import java.util.Map;
import java.util.WeakHashMap;

public class RewardPostbackTask extends AsyncTask<Void, Void, Void>{
	
	private String query;
	/**
	 * -1 means no response has been recorded; sendPostbackRequest resets it before each send.
	 */
	private int responseCode = -1;
	private String responseBody = null;
	
	public RewardPostbackTask(String query){
		this.query = query;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return postbackInBackground(params);
	}
	
	/**
	 * Hook for subclasses, run on the main thread after doInBackground; it does nothing here.
	 */
	protected void onPostbackDone(Void result){
		
	}
	
	@Override
	protected void onPostExecute(Void result) {
		onPostbackDone(result);
	}
	
	protected Void postbackInBackground(Void... params){
		try{
			// A locale shorter than 5 characters, a device id shorter than 10, or the literal text
			// "null" counts as missing.
			if(AppConfig.localeName==null || AppConfig.localeName.length()< 5 || AppConfig.localeName.equalsIgnoreCase("null")
					|| AppConfig.deviceId == null || AppConfig.deviceId.length() < 10 || AppConfig.countryName == null
					|| AppConfig.countryName.equalsIgnoreCase("null")){
				AppDatabase.getInstance().loadUserSession();
			}
			// The query is added exactly as given, with no encoding, so the caller passes it
			// already encoded and without a leading '?'.
			String rewardUrl = "https://www.service.example/adNetworks-postback/direct-rewards.php?" + query; 
			sendPostbackRequest(rewardUrl);
		}catch(Exception ex){
			
		}
		
		return null;
	}
	
	private void sendPostbackRequest(String reqURL){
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
			// Caching is off, so a repeated postback URL is still sent to the server.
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
			// A null success response is recorded as status 204 with no body.
			responseCode=204;
		}
	}
	
	private void handleError(VolleyError error){
		try{
			if(error!=null){
				NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null){
					responseCode = networkResponse.statusCode;
					// The error body's raw bytes are decoded as UTF-8.
					responseBody = new String(error.networkResponse.data, "utf-8");
				}else{
					if(error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class)){
					}
				}
			}
		} catch (Exception ex) {
		}
	}

}
