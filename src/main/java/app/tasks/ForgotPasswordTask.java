/*
 * Runs a forgot-password web request in the background while a blocking progress dialog is shown,
 * then reports the outcome in a toast. onPreExecute shows the dialog, and doInBackground sends the
 * first parameter through ApiClient and returns the raw body. onPostExecute passes that body to
 * handleResponse, which dismisses the dialog, reads responseCode and responseMsg from the JSON and
 * picks the message to show. Analytics record the call and then either its success or its failure.
 */
package app.tasks;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.network.api.ApiClient;

import org.json.JSONObject;

public class ForgotPasswordTask extends AsyncTask<String,Void,String>
{

    private Context context = null;
    private Dialog progressDialog = null;

    /**
     * The context is used for the dialog and, when AppConfig.appContext is still null, to fill it.
     */
    public ForgotPasswordTask(Context appContext)
    {
        this.context = appContext;
    }

    protected void onPreExecute( ) {
        if(this.context != null)
        {
            progressDialog = new Dialog(this.context, R.style.CustomDialogTheme);
            progressDialog.setContentView(R.layout.layout_progressdialog_settings);
            // The dialog is not cancelable, so it stays up until handleResponse dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        return;
    }

    /**
     * Params[0] goes to ApiClient as the request argument together with the ws_fp string. Any
     * exception, including a call with no parameter, returns null.
     */
    protected String doInBackground(String... Params)
    {
        String response = null;
        try
        {
            if(AppConfig.appContext == null)
            {
                if(this.context != null)
                {
                    AppConfig.appContext = this.context.getApplicationContext();
                }
            }
            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_fp));
            response = ApiClient.getInstance().get(Params[0], AppConfig.appContext.getString(R.string.ws_fp)).getBody();
        }
        catch(Exception e){}
        finally
        {
        }
        return response;
    }

    protected void onPostExecute(String response)
    {
        handleResponse(response);
        return;
    }

    protected void handleResponse(String response){
        try
        {
            try
            {
                if(progressDialog != null)
                {
                    if(progressDialog.isShowing())
                    {
                        try
                        {
                            progressDialog.dismiss();
                        }
                        catch(Exception e){}
                        finally
                        {
                            progressDialog = null;
                        }
                    }
                }
            }
            catch(Exception e){}
            finally
            {
                // Both references are dropped after the request, so the finished task no longer
                // holds the context or the dialog.
                context = null;
                progressDialog = null;
            }

            String responseMsg = "";
            String responseCode = "";
            try
            {
                if(response != null)
                {
                    // optString yields an empty string for a missing key, so a body without
                    // responseCode falls into the generic-error branch below; invalid JSON also
                    // leaves both values empty.
                    JSONObject json = new JSONObject(response);
                    responseMsg = json.optString("responseMsg");
                    try
                    {
                        responseCode = json.optString("responseCode");
                    }
                    catch(Exception e){}
                }
            }
            catch(Exception e1){}

            try
            {
                // A 400, or an empty code from a null body, bad JSON or a missing key, replaces
                // the server message with a fixed text.
                if(responseCode.equalsIgnoreCase("400") || responseCode.equalsIgnoreCase("") || (responseMsg == null))
                {
                    responseMsg = "Request Could Not Be Processed. Please try after sometime";
                }
                else
                {
                    if(responseCode.equalsIgnoreCase("404"))
                    {
                        // A 404 shows the user-not-found string instead of the server message.
                        responseMsg = AppConfig.appContext.getString(R.string.enteremailwarning_forgotusernotexist);
                    }
                    else
                    {
                        // On 200 the server's own message is shown and the success events are
                        // logged.
                        if(responseCode.equalsIgnoreCase("200"))
                        {
                            try
                            {
                                AnalyticsLogger.getInstance().logLevelAchieved(AppConfig.appContext.getString(R.string.log_forgot_password));
                                AnalyticsLogger.getInstance().logWebServiceSuccess(AppConfig.appContext.getString(R.string.ws_fp));
                            }
                            catch(Exception e){}
                        }
                    }
                }
                // A failure logs the code with the message as finally chosen, for example "404, "
                // followed by the user-not-found text; a null body logs "Null".
                if (!responseCode.equalsIgnoreCase("200"))
                {
                    if (response != null)
                    {
                        AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_fp), responseCode + ", " + responseMsg);
                    }
                    else
                    {
                        AnalyticsLogger.getInstance().logWebServiceFailure(AppConfig.appContext.getString(R.string.ws_fp), "Null");
                    }
                }
                // Uses the application context because the task's own context was cleared above.
                Toast.makeText(AppConfig.appContext, responseMsg, Toast.LENGTH_LONG).show();
            }
            catch(Exception e){}
        }
        finally
        {

        }
        return;
    }
}
