// Stand-in for Fabric Answers' SignUpEvent builder, which no registry serves.
package com.crashlytics.android.answers;

public class SignUpEvent {
    String method;
    boolean success;

    public SignUpEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
