// Stand-in for the Chartboost SDK's impression under its obfuscated name b.d (no registry serves it), as the bundled
// d/w.java (animation manager) reads it: n = the impression's view type, p = its transition settings, s = its
// container view, whose d() is the ad's content view.
package com.chartboost.sdk.b;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class d {
    public static class Container extends FrameLayout {
        View content;

        public Container(Context context) {
            super(context);
        }

        public View d() {
            return content;
        }
    }

    public int n;
    public b_2 p = new b_2();
    public Container s;
}
