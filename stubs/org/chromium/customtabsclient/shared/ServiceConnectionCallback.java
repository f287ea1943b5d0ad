// Stand-in for the Custom Tabs sample's shared ServiceConnectionCallback (Google's sample code, which no registry
// serves): told when the browser's Custom Tabs service connects or goes away.
package org.chromium.customtabsclient.shared;

import android.support.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {
    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}
