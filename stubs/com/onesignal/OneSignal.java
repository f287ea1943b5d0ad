// Stand-in for the OneSignal 3.x push SDK, which no registry serves. Obfuscated member names as the app calls them
// (builder a(boolean)). No push service here: init registers nothing, so no handler is ever called.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public static class Builder {
        NotificationOpenedHandler openedHandler;
        NotificationReceivedHandler receivedHandler;
        boolean unsubscribeWhenNotificationsDisabled;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder a(boolean unsubscribe) {
            unsubscribeWhenNotificationsDisabled = unsubscribe;
            return this;
        }

        public void init() {
            builder = this;
        }
    }

    static Builder builder;
    static OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;
    static boolean subscribed;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void setInFocusDisplaying(OSInFocusDisplayOption option) {
        inFocusDisplayOption = option;
    }

    /**
     * Only stores the flag in this stub; the real OneSignal opts the device in or out of push
     * delivery.
     */
    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }

    /**
     * Empty in this stub, so no tag is stored; the real OneSignal attaches the key and value as a
     * tag on the user's record on its servers.
     */
    public static void sendTag(String key, String value) {
    }
}
