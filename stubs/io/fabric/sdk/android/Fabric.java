// Stand-in for the Fabric SDK (Crashlytics' host), which no registry serves: starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric instance;

    public static Fabric with(Context context, Object... kits) {
        if (instance == null) instance = new Fabric();
        return instance;
    }
}
