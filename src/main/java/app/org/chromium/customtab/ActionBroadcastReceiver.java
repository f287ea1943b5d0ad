package app.org.chromium.customtab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the custom-tab menu action; source 1 opens a share chooser for the page URL.
 */
public class ActionBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Static, so the first URL with 4 or more characters stays for later broadcasts until reset
     * elsewhere; the intent's URL is read only when none is stored.
     */
    public static String sharedUrl = null;
    public static int actionCount = 0;

    public ActionBroadcastReceiver()
    {

    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        //Broadcast received
        if((sharedUrl == null) || (sharedUrl.length() < 4))
        {
            sharedUrl = intent.getDataString();
        }

        int actionSource = intent.getIntExtra("app.org.chromium.customtab.ACTION_SOURCE", -1);

        if(sharedUrl != null)
        {
            if(actionSource == 1)
            {
                try
                {
                    String text = "See More: " + sharedUrl + "\n" + "\n" + "Download Keyhaven App: https://get.keyhaven.example/app";
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    // Started from a receiver context, which may throw without a new-task flag;
                    // the exception is swallowed and nothing is shared.
                    context.startActivity(Intent.createChooser(sendIntent, "Share Story"));
                }
                catch(Exception e){}

            }
            else
            {
                //All sources looked and taken care of
            }
        }

        return;
    }

}
