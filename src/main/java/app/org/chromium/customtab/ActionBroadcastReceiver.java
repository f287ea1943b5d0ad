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
     * The URL of the page the menu action was taken on; cleared after each share, so the next
     * broadcast reads its own intent's URL.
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
                    // Started from a receiver context, hence the new-task flag.
                    context.startActivity(Intent.createChooser(sendIntent, "Share Story").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                catch(Exception e){}
                sharedUrl = null;
            }
            else
            {
                //All sources looked and taken care of
                sharedUrl = null;
            }
        }

        return;
    }

}
