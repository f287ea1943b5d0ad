// Stand-in for OneSignal 3.x OSNotificationAction, which no registry serves; type is the action type.
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    public ActionType type;
}
