// Stand-in for the Outbrain SDK's entry class under its obfuscated name a_2 (bundled as com.outbrain.OBSDK; no
// registry serves it): a(request, listener) fetches, a(recommendation) gives its click URL, a(context) the
// "what is Outbrain" URL, a(titleView, widgetId, url) registers a widget title. No service here: fetches report failure.
package com.outbrain.OBSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.outbrain.OBSDK.Viewability.OBTextView;
import com.outbrain.OBSDK.a.f;
import com.outbrain.OBSDK.b.d;

public class a_2 {
    public static void a(d request, final com.outbrain.OBSDK.b.f listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(new OutbrainException("No recommendations"));
            }
        });
    }

    public static String a(f recommendation) {
        return recommendation.url;
    }

    public static String a(Context context) {
        return "https://www.outbrain.com/what-is/";
    }

    public static void a(OBTextView titleView, String widgetId, String url) {
    }
}
