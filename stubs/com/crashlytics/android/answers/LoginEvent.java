// Stand-in for Fabric Answers' LoginEvent builder, which no registry serves.
package com.crashlytics.android.answers;

public class LoginEvent {
    boolean success;

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
