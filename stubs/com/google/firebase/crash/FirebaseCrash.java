// Stand-in for Firebase Crash Reporting, which no registry serves: nothing is reported.
package com.google.firebase.crash;

public class FirebaseCrash {
    public static void log(String message) {
    }
}
