// Stand-in for the ironSource mediation SDK's IronSource class (no registry serves it):
// a(Activity) = onResume, b(Activity) = onPause. No ad service here, so both do nothing.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static void a(Activity activity) {
    }

    public static void b(Activity activity) {
    }
}
