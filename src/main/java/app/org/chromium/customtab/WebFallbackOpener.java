/*
 * Opens a URL in the app's own WebActivity when no Custom Tabs browser is available, passing it as
 * the "url" string extra.
 */
package app.org.chromium.customtab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.seltera.webview.WebActivity;

public class WebFallbackOpener implements CustomTabManager.FallbackListener
{
    @Override
    public void openFallback(Activity webFallbackActivity, Uri browserUrl)
    {
        try
        {
            Intent webIntent = new Intent(webFallbackActivity, WebActivity.class);
            webIntent.putExtra("url", browserUrl.toString());
            // CLEAR_TOP reuses an existing WebActivity in the task, finishing any activities above
            // it.
            webIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            webFallbackActivity.startActivity(webIntent);
        }
        catch(Exception e){}
        return;
    }
}
