// Stand-in for the ironSource mediation SDK's IronSource class under its obfuscated name c.q (no registry serves it):
// a(Activity) = onResume, b(Activity) = onPause. No ad service here, so both do nothing.
package com.ironsource.c;

import android.app.Activity;

public class q {
    public static void a(Activity activity) {
    }

    public static void b(Activity activity) {
    }
}
