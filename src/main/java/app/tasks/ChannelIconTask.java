/*
 * Downloads channel icon PNGs and saves them under AppConfig.channelsPath: one icon whose numeric
 * id is the first argument, or, in bulk mode, every id from getChannelIds. In bulk mode, ids whose
 * file already exists are skipped unless overwrite is set. doInBackground only checks the network,
 * builds URLs and queues Volley ImageRequests through downloadIcon. Decoding and writing the file
 * happen later, in the request listener. So onResult, which always receives null, can run before
 * any icon is on disk. After each successful response the hosting NewChannelsActivity, if that was
 * the context, is asked to refresh.
 */
package app.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Patterns;
import android.webkit.URLUtil;

import app.seltera.channels.NewChannelsActivity;
import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.utils.AppConfig;
import app.utils.AnalyticsLogger;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class ChannelIconTask extends AsyncTask<String, String, String> {
    private Context context;

    /**
     * Only read in bulk mode; when true every listed id is downloaded again, even if its file
     * exists.
     */
    private boolean overwrite;
    /**
     * Chooses between the single id in args[0] and the full id list.
     */
    private boolean singleIcon;

    public ChannelIconTask(Context context, boolean overwrite, boolean singleIcon) {
        super();

        this.context = context;
        this.overwrite = overwrite;
        this.singleIcon = singleIcon;
    }

    protected void onPreExecute() {
    }

    protected String doInBackground(String... args) {
        String result = null;

        try {
            // Sets the shared application context if it is not yet set, because the getString
            // calls below and in the listeners read it.
            if (AppConfig.appContext == null && this.context != null) { AppConfig.appContext = this.context.getApplicationContext(); }
            if (!AnalyticsLogger.getInstance().isNetworkAvailable()) { return result; }

            AnalyticsLogger.getInstance().logWebServiceExecute(AppConfig.appContext.getString(R.string.ws_gci));

            AnalyticsLogger.getInstance().clearAppCache();

            if (singleIcon) {
                // args[0] must be a decimal integer, for example "42", which gives icon_42.png;
                // otherwise parseInt throws, the outer catch swallows it and nothing is queued.
                int id = Integer.parseInt(args[0]);
                String remoteFilePath = "https://www.service.example/images/channels/icon_" + (id) + ".png";
                String iconName = "icon_" + (id) + ".png";
                downloadIcon(remoteFilePath, iconName, id);
            } else {
                ArrayList<Integer> ids = AnalyticsLogger.getInstance().getChannelIds();

                if (ids != null && ids.size() > 0) {
                    for (final int id : ids) {
                        // Each id has its own try, so one failing id does not stop the rest of the
                        // loop.
                        try {
                            String remoteFilePath = null;
                            String iconName = null;
                            // The name is appended directly to channelsPath here, so this checks
                            // the same file downloadIcon writes only when channelsPath ends with a
                            // separator.
                            if (overwrite || (!overwrite && isMissingFile(AppConfig.channelsPath + "" + "icon_" + (id) + ".png"))) {
                                remoteFilePath = "https://www.service.example/images/channels/icon_" + (id) + ".png";
                                iconName = "icon_" + (id) + ".png";

                                downloadIcon(remoteFilePath, iconName, id);
                            }

                        } catch (Exception ex) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            // The field is cleared once the requests are queued; downloadIcon has already copied
            // it into iconContext, so the listeners still see it.
            context = null;
        }

        // result is never assigned, so onResult always receives null.
        return result;
    }

    protected void onPostExecute(String result) {
        onResult(result);
    }

    protected void onResult(String result) {
    }

    private void downloadIcon(String remoteFilePath, final String iconName, final int channelId) throws IOException {
        try {
            if (!AnalyticsLogger.getInstance().isStorageReady()) { return; }

            // Any path shorter than 10 characters is rejected before the URL checks.
            if (remoteFilePath == null || remoteFilePath.length() < 10) {
                return;
            }

            try {
                // Spaces are encoded before validation, so a path with spaces can still pass the
                // URL checks below.
                remoteFilePath = remoteFilePath.replaceAll(" ", "%20");
            } catch (Exception ex) {
            }

            // The URL must satisfy both the Android web-URL pattern and URLUtil, or nothing is
            // queued.
            if (!Patterns.WEB_URL.matcher(remoteFilePath).matches() || !URLUtil.isValidUrl(remoteFilePath)) {
                return;
            }

            final String iconFilePath = AppConfig.channelsPath;

            File commonsDir = new File(iconFilePath);

            // The mkdirs result is not checked; if the folder cannot be created, the later write
            // throws inside the listener and is swallowed.
            if (!commonsDir.exists()) {
                commonsDir.mkdirs();
            }

            final File iconFile = new File(commonsDir, iconName);
            // Captured into a final local because doInBackground clears the field before the
            // response arrives.
            final Context iconContext = context;

            // A max width and height of 0 keep the bitmap at its decoded size, and no decode
            // config is given.
            ImageRequest iconRequest = new ImageRequest(remoteFilePath, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    if (response != null) {
                        try {
                            OutputStream fout = new FileOutputStream(iconFile);
                            // PNG is lossless, so the quality value has no effect on the output.
                            response.compress(Bitmap.CompressFormat.PNG, 60, fout);
                            fout.flush();
                            fout.close();
                        } catch (Exception ex) {
                        } finally {
                            // The bitmap is recycled once written, because only the saved file is
                            // used afterwards.
                            if (response != null && !response.isRecycled()) { response.recycle(); }

                            // The refresh runs whether or not the write succeeded.
                            if (iconContext instanceof NewChannelsActivity) {
                                ((NewChannelsActivity) iconContext).refreshFragment();
                            }
                        }
                    } else {
                        if (response != null && !response.isRecycled()) {
                            response.recycle();
                        }

                        if (iconContext instanceof NewChannelsActivity) {
                            ((NewChannelsActivity) iconContext).refreshFragment();
                        }
                        return;
                    }
                }
            }, 0, 0, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        // Only timeouts that carry no HTTP response are logged; all other errors
                        // are dropped without a refresh.
                        if (error != null && error.networkResponse == null && (error.getClass().equals(TimeoutError.class) || error.getClass().equals(SocketTimeoutException.class))) {
                            AnalyticsLogger.getInstance().logWebService(AppConfig.appContext.getString(R.string.ws_gci));
                        }
                    } catch (Exception ex) {
                    }
                }
            });

            // Caching is off, so every run fetches the icon from the server again.
            iconRequest.setShouldCache(false);
            iconRequest.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            SelteraApplication.getInstance().addToRequestQueue(iconRequest, "DOWNLOAD IMAGE");
        } catch (Exception ex) {
        }
    }

    private boolean isMissingFile(String path) {
        File file = new File(path);
        return file == null || !file.exists();
    }
}
