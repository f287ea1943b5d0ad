/*
 * Connects an activity to a Custom Tabs browser service and launches URLs in it. bind asks
 * CustomTabsHelper for a provider package and binds through a ServiceConnection that calls back
 * into this class. onServiceConnected then stores the client, warms it up and opens a session, and
 * onServiceDisconnected clears both. unbind releases the binding and resets all three connection
 * fields, so bind and unbind should be given the same activity. The static openCustomTab needs no
 * binding: it targets the chosen package, or hands the URL to a FallbackListener when no package
 * exists.
 */
package app.org.chromium.customtab;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import org.chromium.customtabsclient.shared.CustomTabsHelper;
import org.chromium.customtabsclient.shared.ServiceConnection;
import org.chromium.customtabsclient.shared.ServiceConnectionCallback;

public class CustomTabManager implements ServiceConnectionCallback
{
    private ConnectionListener listener;
    private CustomTabsServiceConnection serviceConnection;
    private CustomTabsClient connection;
    private CustomTabsSession session;

    /**
     * Receives connection state changes from the service callbacks, but only while the listener
     * field is non-null.
     */
    public interface ConnectionListener
    {
        void onConnected();
        void onDisconnected();
    }

    /**
     * Tells if a Chrome Custom Tabs browser  is available, and if it is, opens a Custom Tab
     * with the given url.
     *
     * If no suitable browser is present, the fallback listener opens the url instead.
     */
    public static void openCustomTab(Activity activity,
                                     CustomTabsIntent customTabsIntent, Uri uri, FallbackListener fallbackListener) {

        // A null package name means no installed browser supports Custom Tabs.
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);
        if (packageName == null)
        {
            // With no provider and no fallback listener, nothing is opened and the call returns
            // silently.
            if (fallbackListener != null)
            {
                //No Custom Tab Provider, Hence Open Web Fallback
                fallbackListener.openFallback(activity, uri);
            }
        }
        else
        {
            // Pinning the intent to the chosen package keeps the launch from going to a different
            // browser.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }

        return;
    }

    public interface FallbackListener
    {
        void openFallback(Activity webFallbackActivity, Uri browserUrl);
    }


    public void unbind(Activity activity)
    {
        // Returning early makes unbind harmless when bind never ran or found no provider.
        if (serviceConnection == null)
        {
            return;
        }

        activity.unbindService(serviceConnection);

        connection = null;
        session = null;
        serviceConnection = null;
    }


    public void bind(Activity activity)
    {
        // Only a client that has already been delivered stops a rebind; that client is set in
        // onServiceConnected, not here.
        if (connection != null)
        {
            return;
        }

        String packageName = CustomTabsHelper.getPackageNameToUse(activity);
        if (packageName == null)
        {
            //Not available
            return;
        }
        else
        {
            // The ServiceConnection forwards connect and disconnect events to this object's two
            // callback methods.
            serviceConnection = new ServiceConnection(this);
            CustomTabsClient.bindCustomTabsService(activity, packageName, serviceConnection);
        }

        return;
    }

    @Override
    public void onServiceConnected(CustomTabsClient customTabsClient)
    {
        connection = customTabsClient;
        // Warm-up is requested as soon as the client arrives, before the session is created.
        connection.warmup(0L);

        session = connection.newSession(new EmptyCallback());

        if (listener != null)
        {
            listener.onConnected();
        }
    }


    @Override
    public void onServiceDisconnected()
    {
        // The binding itself is kept here, so unbind still has a serviceConnection to release.
        connection = null;
        session = null;

        if (listener != null)
        {
            listener.onDisconnected();
        }
    }


    /**
     * A session callback that ignores every navigation event.
     */
    private static class EmptyCallback extends CustomTabsCallback
    {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras)
        {
        }
    }

}
