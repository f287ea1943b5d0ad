// Stand-in for OneSignal 3.x OSNotificationPayload, which no registry serves; obfuscated fields the app reads:
// f = additionalData, v = the raw payload JSON.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject f;
    public String v;
}
