// Stand-in for the ironSource mediation SDK's IronSource class (no registry serves it): onResume(Activity) and
// onPause(Activity). No ad service here, so both do nothing.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
