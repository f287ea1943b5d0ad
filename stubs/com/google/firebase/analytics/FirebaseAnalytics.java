// Stand-in for Firebase Analytics, which no registry serves; the app only declares a field of this type.
package com.google.firebase.analytics;

public class FirebaseAnalytics {
}
