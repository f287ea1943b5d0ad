/*
 * A WebView that keeps one internal WebViewClient installed for its whole life and hands every
 * page event first to the listener, then to the delegate client the host set. Overriding
 * setWebViewClient only swaps that delegate, so the internal client is never replaced by host
 * code. Downloads reach only the listener, and touches pass through the optional gesture detector
 * before normal WebView handling. After release the view is destroyed, so release must be the last
 * call.
 */
package app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that reports page events to one WebViewListener and passes its touches to an optional
 * gesture detector. The WebViewClient a host sets is wrapped, so both the host's client and the
 * listener see every page event.
 */
public class AdvancedWebView extends WebView {

    /**
     * Each method mirrors one platform callback: updateUrl comes from onPageStarted, onPageLoaded
     * from onPageFinished, onPageUpdate from doUpdateVisitedHistory, and onDownloadStart from the
     * DownloadListener.
     */
    public interface WebViewListener {
        void updateUrl(String url, Bitmap favicon);

        void onPageLoaded(String url);

        void onWebError(int errorCode, String description, String failingUrl);

        void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);

        void onPageUpdate(String url);
    }

    private WebViewListener listener;
    /**
     * Starts as a plain WebViewClient, so the forwarding calls below never meet null even when the
     * host sets no client.
     */
    private WebViewClient hostClient = new WebViewClient();
    private GestureDetector gestureDetector;

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The call must go to super. Going through the overridden setWebViewClient would store
        // this wrapper as hostClient, and each forwarded event would then call itself without end.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The listener is called first and is skipped when null, while the host client is
                // called for every event.
                if (listener != null) listener.updateUrl(url, favicon);
                hostClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) listener.onPageLoaded(url);
                hostClient.onPageFinished(view, url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (listener != null) listener.onWebError(errorCode, description, failingUrl);
                hostClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                if (listener != null) listener.onPageUpdate(url);
                hostClient.doUpdateVisitedHistory(view, url, isReload);
            }

            // Both URL overrides return only the host's answer, and the listener plays no part in
            // navigation. With the default client the answer is false, so the WebView loads the
            // URL itself.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return hostClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return hostClient.shouldOverrideUrlLoading(view, request);
            }

            // Resource loads are forwarded to the host only and do not reach the listener.
            @Override
            public void onLoadResource(WebView view, String url) {
                hostClient.onLoadResource(view, url);
            }
        });
        // With no listener set, a download request is ignored here.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if (listener != null)
                    listener.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
            }
        });
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // A null client becomes a fresh plain client, which keeps hostClient non-null for the
        // forwarding calls.
        hostClient = client != null ? client : new WebViewClient();
    }

    /**
     * The activity is the host the listener belongs to; events go to the listener.
     */
    public void setListener(Activity activity, WebViewListener listener) {
        // Replaces any earlier listener. Passing null stops the listener callbacks, but the host
        // client still gets every event.
        this.listener = listener;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's return value is ignored, so it observes gestures without consuming them,
        // and scrolling and clicks still reach the WebView.
        if (gestureDetector != null) gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Drops the listener and detector and destroys the view; it cannot be used afterwards.
     */
    public void release() {
        // With the listener cleared, any page callback arriving during teardown reaches only the
        // host client.
        listener = null;
        gestureDetector = null;
        setDownloadListener(null);
        destroy();
    }
}
