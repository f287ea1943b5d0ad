/*
 * Sends the user's chosen channel list to a profile endpoint as a JSON POST through the app's
 * shared Volley request queue, then stores the list locally and reports analytics once a reply
 * arrives. onPreExecute may show a blocking progress dialog. doInBackground builds and queues the
 * request and returns null at once, so onPostResult runs before the server answers. Volley's
 * listeners set statusCode and responseBody and pass control to showResult, which logs the
 * outcome, updates the UI unless silent, and clears the per-request fields. All of this state
 * lives in instance fields, and an AsyncTask instance can only be executed once.
 */
package app.tasks;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import app.seltera.channels.NewChannelsActivity;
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
import com.network.api.JsonObjectRequest;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class UpdateChannelsTask extends AsyncTask<String, String, String> {

	private Context context;
	private Dialog progressDialog = null;
	/**
	 * When true, the dialog, toasts and activity finish are skipped, but analytics and the local
	 * save still run.
	 */
	private boolean silent = false;
	
	private String hobbies = null;
	private String responseBody = null;
	/**
	 * Stays -1 until a reply sets it: 200 or 204 from the success listener, or the server's HTTP
	 * status from an error that carries a network response.
	 */
	private int statusCode;
	private String responseCode = null;
	private String responseMessage = null;
	
	public UpdateChannelsTask(Context context, boolean silent) {
		this.context = context;
		this.silent = silent;
	}

	@Override
	protected void onPreExecute() {
		// The dialog cannot be cancelled by the user, so it stays up until showResult dismisses
		// it.
		if(this.context != null && !silent) {
			progressDialog = new Dialog(this.context, R.style.CustomDialogTheme);
			progressDialog.setContentView(R.layout.layout_progressdialog_channel);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	@Override
	protected String doInBackground(String... param) {
		// Always returns null, because the reply is handled later by Volley callbacks rather than
		// here.
		return updateChannels(param);
	}

	@Override
	protected void onPostExecute(String result) {
		onPostResult(result);
	}

	/**
	 * Subclass hook. It receives null and is called before the server has replied.
	 */
	protected void onPostResult(String json) {
		
	}
	
	protected String updateChannels(String... param) {
		// Later steps read AppConfig.appContext. If it is still null there, the catch below
		// swallows the exception and no request is sent.
		if(AppConfig.appContext == null && this.context != null) {
			AppConfig.appContext = this.context.getApplicationContext();
		}
		
		// This runs outside the try block, so calling the task with no arguments throws here.
		hobbies = param[0];
		JSONObject json = new JSONObject();
		
		try {
			// A locale value shorter than 5 characters, or the text "null", is treated as missing,
			// so the stored user session is loaded before the request is built.
			if (AppConfig.localeName == null || AppConfig.localeName.length() < 5 || AppConfig.localeName.equalsIgnoreCase("null")) {
				AppDatabase.getInstance().loadUserSession();
			}
			
			int versionCode = AppConfig.appContext.getPackageManager().getPackageInfo(AppConfig.appContext.getPackageName(), 0).versionCode;
			
			json.put("hobbies", hobbies);
			json.put("isChannelUpdate", 1);
			json.put("versionCode", versionCode);
			
			AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_uc));
			String serviceURL = "https://api.example:8080/app/rest/user-management/createProfile";
			sendRequest(json, serviceURL);
		} catch (Exception e1) {
		}
		
		return null;
	}

	private void sendRequest(JSONObject json, String serviceURL) {
		// Here the threshold is 10 characters. getHeaders reads whatever localeName holds at the
		// moment Volley asks for the headers.
		if (AppConfig.localeName == null || AppConfig.localeName.length() < 10 || AppConfig.localeName.equalsIgnoreCase("null") ) {
			AnalyticsLogger.getInstance().requestAuthentication();
		}
		// A timeout or any error without a network response leaves these as -1 and null, which
		// showResult treats as a failure with no body.
		statusCode = -1;
		responseBody = null;
		try {
			// 1 = POST
			JsonObjectRequest req = new JsonObjectRequest(1, serviceURL, json, 
					new Response.Listener<JSONObject>() {
			            @Override
			            public void onResponse(JSONObject response) {
			            	// A null JSON body is recorded as 204. Both 204 and 200 follow the
			            	// success path.
			            	if (response != null) {
			            		responseBody = response.toString();
			            		statusCode = 200;
			            	} else {
			        			responseBody = null;
			            		statusCode = 204;
			            	}
			            	showResult();
			            }
			        }, new Response.ErrorListener() {
			            @Override
			            public void onErrorResponse(VolleyError error) {
			            	onVolleyError(error);
			            }
			        }) {

				/**
	             * Passing some request headers
	             * */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					WeakHashMap<String, String> headers = new WeakHashMap<String, String>();
					headers.put("content-type", "application/json; charset=UTF-8");
					headers.put("Authorization", AppConfig.localeName);
					return headers;
				}

			};
			
			// Caching is off and the retry policy comes from the analytics helper; the queue tag
			// only labels the request.
			req.setShouldCache(false);
			req.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
			SelteraApplication.getInstance().addToRequestQueue(req, "POST: JSON OBJECT");
		} catch (Exception e) {
		}
	}

	private void onVolleyError(VolleyError error) {
		try {
			// On an HTTP error, the status and the UTF-8 decoded body are kept so showResult can
			// pull out the server's error code and message.
			if (error != null && error.networkResponse != null) {
				NetworkResponse response = error.networkResponse;
				statusCode = response.statusCode;
				responseBody = new String(response.data, "utf-8");
			} else if (error != null) {
				// The classes are compared exactly, so subclasses of either timeout type do not
				// match and are not logged here.
				if(error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class)) {
					AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_uc));
				}
			}
			
			showResult();
		} catch (Exception e) {
		}
	}
	
	private void showResult() {
		try {
			if (statusCode == 200 || statusCode == 204) {
				AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_uc));
				
				saveChannels(hobbies);
				AnalyticsLogger.getInstance().sendOneSignalTag("Update Channels", "1");
				AnalyticsLogger.getInstance().onChannelsUpdated();
				
				try {
					AnalyticsLogger.getInstance().logLevelAchieved(AppConfig.appContext.getString(R.string.log_channel_updated));
				} catch(Exception e) {}
			} else {
				// If either "responseCode" or "responseMsg" is missing, getString throws and both
				// values are re-read from "errorCode"/"errorMsg" with optString, which gives ""
				// for an absent key. Example: {"errorCode":"E1","errorMsg":"bad"} is logged as
				// "E1, bad".
				if (responseBody != null) {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(responseBody);
						try {
							responseCode = jsonObject.getString("responseCode");
							responseMessage = jsonObject.getString("responseMsg");
						} catch (Exception e) {
							try {
								responseCode = jsonObject.optString("errorCode");
								responseMessage = jsonObject.optString("errorMsg");
							} catch(Exception e1) {}
						}
					} catch (Exception e) {
					}
					
					// If the body is not valid JSON, both fields stay null and the log reads
					// "null, null".
					AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_uc), responseCode + ", " + responseMessage);
				} else {
					AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_uc), "Null");
				}
			}
			
			// The finally block nulls the dialog even if dismiss throws.
			if(!silent) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception e) {
				} finally {
					progressDialog = null;
				}
			}
			
			// On success the toast is shown, isPremium is set, and NewChannelsActivity is finished
			// if it started the task.
			if(statusCode == 204 || statusCode == 200) {
				if(!silent) {
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} catch (Exception e) {
					} finally {
						progressDialog = null;
					}
					
					Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.channel_update), Toast.LENGTH_LONG).show();
					AppConfig.isPremium = true;
					
					if(this.context instanceof NewChannelsActivity) {
						((NewChannelsActivity) this.context).finish();
					}
				}
			} else if(responseBody != null) {
				if(!silent) {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(responseBody);
						try {
							responseMessage = jsonObject.getString("responseMsg");
						} catch (Exception e) {
							try {
								responseMessage = jsonObject.optString("errorMsg");
							} catch (Exception e1) {}
						}
					} catch (Exception e) {
					}
					
					if(responseMessage != null && !responseMessage.equalsIgnoreCase("null")) {
						Toast.makeText(AppConfig.appContext, responseMessage, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.server_error_messg), Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if(!silent) {
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} catch (Exception e) {
					} finally {
						progressDialog = null;
					}
					
					Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.server_error_messg), Toast.LENGTH_LONG).show();
					AppConfig.isPremium = true;
					
					if(this.context instanceof NewChannelsActivity) {
						((NewChannelsActivity) this.context).finish();
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// Runs whatever happened above. It clears the context and the per-request strings but
			// keeps statusCode and silent.
			this.context = null;
			responseBody = null;
			hobbies = null;
			responseCode = null;
			responseMessage = null;
			progressDialog = null;
		}
	}

	/**
	 * Writes the same channel string to row id '1' of two tables. Any exception is swallowed, so
	 * showResult goes on to log success even if the write fails.
	 */
	private void saveChannels(String hobbies) {
		try {
			SQLiteDatabase db = AppDatabase.getInstance().ensureWritable(null);
			ContentValues values = new ContentValues();
			values.put("subscribed_channel", hobbies);
			db.update("channel_master", values, "id='1'", null);
			
			values = new ContentValues();
			values.put("interestCategories", hobbies);
			db.update("unlokar_user", values, "id='1'", null);
		} catch (Exception e) {}
	}
}
