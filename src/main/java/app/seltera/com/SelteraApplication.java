/*
 * Sets up process-wide services when the app process starts: it stores the application context in
 * AppConfig, registers the job creator and schedules the periodic unlock job, then starts crash
 * reporting, Outbrain, OneSignal push handling and the Fresco image pipeline. It also keeps a
 * static reference to itself. It lazily builds one shared Volley request queue, and every URL sent
 * through that queue passes through AppConfig.rewriteUrl. Exceptions thrown while setting up
 * Outbrain, OneSignal or Fresco are caught and ignored, so startup carries on past them.
 */
package app.seltera.com;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import app.seltera.com.jobs.AppJobCreator;
import app.seltera.com.jobs.UnlockJob;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.MemoryCacheParamsSupplier;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.evernote.android.job.JobManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.onesignal.OneSignal;
import com.outbrain.OBSDK.Outbrain;
import com.outbrain.OBSDK.OutbrainException;

import io.fabric.sdk.android.Fabric;

import onesignal.action.ExampleNotificationReceivedHandler;
import onesignal.action.NotificationOpenActionHandler;

public class SelteraApplication extends Application {

    public final String logTag = SelteraApplication.class.getSimpleName();

    /**
     * Assigned in onCreate, so getInstance returns null until the process has run onCreate.
     */
    private static SelteraApplication instance;

    public static SelteraApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before any of the setup below runs.
        AppConfig.appContext = getApplicationContext();

        // A signed-in user's new process takes the size the first launch measured.
        if (AppConfig.screenWidth == 0 || AppConfig.screenHeight == 0)
            AnalyticsLogger.getInstance().loadScreenSize();

        // The creator has to be registered with the JobManager before schedulePeriodic is called,
        // so the scheduled job has a creator that can build it.
        JobManager.create(this).addJobCreator(new AppJobCreator());
        UnlockJob.schedulePeriodic();

        instance = this;
        Fabric.with(this, new Crashlytics());

        //outbrain boot
        try {
            Outbrain.register(getApplicationContext(), "YOUR_OUTBRAIN_PARTNER_KEY");
        } catch (OutbrainException e) {
            // do nothing
        }

        //onesignal boot
        try {
            // Any exception from this builder chain or from the in-focus setting is swallowed, and
            // startup continues.
            OneSignal.startInit(this)
                    .setNotificationOpenedHandler(new NotificationOpenActionHandler())
                    .setNotificationReceivedHandler(new ExampleNotificationReceivedHandler())
                    .a(true)
                    .init();
            OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        } catch (Exception e) {
            //do nothing
        }

        // This call sits outside the try, so it runs even when OneSignal initialisation threw.
        OneSignal.setSubscription(true);
        try {
            //Fresco init
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Enables downsampling and sizes the bitmap memory cache through
            // MemoryCacheParamsSupplier, which is given the ActivityManager.
            Fresco.initialize(this,
                    ImagePipelineConfig.newBuilder(getApplicationContext())
                            .setDownsampleEnabled(true)
                            .setBitmapMemoryCacheParamsSupplier(new MemoryCacheParamsSupplier(activityManager))
                            .build());

        } catch (Exception e) {
            //do nothing
        }
    }

    //multiDex workaround
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can be loaded during startup.
        MultiDex.install(this);
    }

    /**
     * Built on the first call to getRequestQueue and reused by every later call.
     */
    private RequestQueue requestQueue;

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Every request goes through AppConfig.rewriteUrl, which leaves it as it is unless
            // AppConfig.serverBase is set.
            requestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return AppConfig.rewriteUrl(originalUrl);
                }
            }));
        }

        return requestQueue;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so such requests get logTag, the simple
     * class name "SelteraApplication", as their tag.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? logTag : tag);

        getRequestQueue().add(req);
    }
}
