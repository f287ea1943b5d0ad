// Stand-in for OneSignal 3.x OSNotificationPayload, which no registry serves; fields the app reads:
// additionalData, and rawPayload (the raw payload JSON).
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
    public String rawPayload;
}
