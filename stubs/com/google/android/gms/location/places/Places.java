// Stand-in for Google Play services' Places API (play-services-places, which no registry serves): GEO_DATA_API is an
// Api whose client connects at once, and GeoDataApi asks the Places web service (maps.googleapis.com, sent where
// AppConfig.rewriteUrl points) for autocomplete suggestions and a place's coordinates, in the background; a failed
// request answers with a failed buffer.
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.style.CharacterStyle;

import app.utils.AppConfig;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.Set;

public class Places {
    private static final String SERVICE = "https://maps.googleapis.com/maps/api/place/";

    public static class GeoData {
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
            return new Pending<PlaceBuffer>() {
                PlaceBuffer load() throws Exception {
                    // Only the first id is looked up, and only its coordinates are kept, while the
                    // library's call resolves every id given; an empty array throws here and so
                    // comes back as the failed buffer.
                    JSONObject location = ask("details/json?placeid=" + URLEncoder.encode(placeIds[0], "UTF-8"))
                            .getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                    final LatLng latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
                    PlaceBuffer buffer = new PlaceBuffer(Status.RESULT_SUCCESS);
                    buffer.add(new Place() {
                        public LatLng getLatLng() { return latLng; }
                    });
                    return buffer;
                }

                PlaceBuffer failed() { return new PlaceBuffer(new Status(CommonStatusCodes.NETWORK_ERROR)); }
            }.start();
        }

        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, final String query,
                                                                                      LatLngBounds bounds, Object filter) {
            return new Pending<AutocompletePredictionBuffer>() {
                AutocompletePredictionBuffer load() throws Exception {
                    // The bounds and filter are ignored, unlike the library, which uses them to
                    // bias and restrict the suggestions.
                    JSONArray found = ask("autocomplete/json?input=" + URLEncoder.encode(query, "UTF-8")).getJSONArray("predictions");
                    AutocompletePredictionBuffer buffer = new AutocompletePredictionBuffer(Status.RESULT_SUCCESS);
                    for (int i = 0; i < found.length(); i++) {
                        final String id = found.getJSONObject(i).getString("place_id");
                        final String name = found.getJSONObject(i).getJSONObject("structured_formatting").getString("main_text");
                        buffer.add(new AutocompletePrediction() {
                            public String getPlaceId() { return id; }
                            public CharSequence getPrimaryText(CharacterStyle matchStyle) { return name; }
                        });
                    }
                    return buffer;
                }

                AutocompletePredictionBuffer failed() { return new AutocompletePredictionBuffer(new Status(CommonStatusCodes.NETWORK_ERROR)); }
            }.start();
        }
    }

    static JSONObject ask(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.rewriteUrl(SERVICE + path)).openConnection();
        try {
            Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return new JSONObject(in.hasNext() ? in.next() : "{}");
        } finally {
            connection.disconnect();
        }
    }

    /** A result loaded in the background; the callback runs on the main thread, await blocks until it is there. */
    abstract static class Pending<R extends Result> extends PendingResult<R> {
        private final CountDownLatch done = new CountDownLatch(1);
        private R result;
        private ResultCallback<? super R> callback;

        abstract R load() throws Exception;

        abstract R failed();

        Pending<R> start() {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    R r;
                    try {
                        r = load();
                    } catch (Exception e) {
                        r = failed();
                    }
                    result = r;
                    done.countDown();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() { deliver(); }
                    });
                }
            });
            return this;
        }

        private synchronized void deliver() {
            if (callback != null && result != null) {
                callback.onResult(result);
                callback = null;
            }
        }

        /**
         * The library's no-argument await blocks until the result arrives; this one gives up after
         * 60 seconds.
         */
        public R await() { return await(60, TimeUnit.SECONDS); }

        public R await(long time, TimeUnit unit) {
            try {
                done.await(time, unit);
            } catch (InterruptedException e) {
            }
            // On timeout or interrupt this returns the network-error buffer, where the library
            // reports a timeout or interrupted status.
            return result != null ? result : failed();
        }

        /**
         * Does nothing, and isCanceled stays false; in the library, cancel drops the pending
         * result and its callback.
         */
        public void cancel() {
        }

        public boolean isCanceled() { return false; }

        public synchronized void setResultCallback(ResultCallback<? super R> callback) {
            this.callback = callback;
            if (result != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() { deliver(); }
            });
        }

        /**
         * The time limit is ignored, whereas the library delivers a timeout status when it
         * expires.
         */
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) { setResultCallback(callback); }
    }

    static class PlacesClient implements Api.Client {
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private final Looper looper;
        private boolean connected;

        PlacesClient(GoogleApiClient.ConnectionCallbacks callbacks, Looper looper) {
            this.callbacks = callbacks;
            this.looper = looper;
        }

        /**
         * This always reports success on the client's looper without binding to Play services,
         * unlike the library's client.
         */
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            new Handler(looper).post(new Runnable() {
                public void run() {
                    connected = true;
                    progress.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                    callbacks.onConnected(null);
                }
            });
        }

        public void disconnect() {
            connected = false;
        }

        public boolean isConnected() {
            return connected;
        }

        public boolean isConnecting() {
            return false;
        }

        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
        }

        public boolean requiresSignIn() {
            return false;
        }

        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        }

        public boolean requiresAccount() {
            return false;
        }

        public boolean requiresGooglePlayServices() {
            return false;
        }

        public boolean providesSignIn() {
            return false;
        }

        public Intent getSignInIntent() {
            return null;
        }

        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        public IBinder getServiceBrokerBinder() {
            return null;
        }

        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        public int getMinApkVersion() {
            return 0;
        }

        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>("Places.GEO_DATA_API",
            new Api.AbstractClientBuilder<PlacesClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlacesClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                                 GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                    return new PlacesClient(callbacks, looper);
                }
            }, new Api.ClientKey<PlacesClient>());

    public static final GeoData GeoDataApi = new GeoData();
}
