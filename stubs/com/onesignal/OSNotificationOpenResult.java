// Stand-in for OneSignal 3.x OSNotificationOpenResult, which no registry serves; a = notification, b = action.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification a;
    public OSNotificationAction b;
}
