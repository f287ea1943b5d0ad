// Stand-in for OneSignal 3.x OSNotification, which no registry serves; payload is the field the app reads.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
