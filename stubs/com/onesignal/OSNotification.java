// Stand-in for OneSignal 3.x OSNotification, which no registry serves; d is the payload (obfuscated name the app reads).
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload d;
}
