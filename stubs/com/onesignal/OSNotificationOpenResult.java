// Stand-in for OneSignal 3.x OSNotificationOpenResult, which no registry serves; the app reads notification and action.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
