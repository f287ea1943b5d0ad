/*
 * Shows one or more web pages inside a parent fragment, with previous and next arrows that step
 * through a comma-separated list of URLs passed as the "url" argument. newInstance records the
 * instance in the static current field. onCreate splits the argument into the list. onCreateView
 * binds the arrows and sets up the web view, which starts loading the first entry. The web view,
 * root view, chrome client, current URL and any full-screen view live in static fields shared by
 * every instance, so release and clearState act on whichever instance is current. Pages that open
 * new windows get extra web views stacked on top, and the next link navigation closes them one at
 * a time.
 */
package app.seltera.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import app.seltera.com.R;
import app.seltera.com.lockscreen.CustomViewPager;
import app.seltera.news.NewsFragment;
import app.seltera.photo.list.PhotoGridFragment;
import app.seltera.outbrain.YouTubeFragment;
import app.utils.AdvancedWebView;
import app.utils.AnalyticsLogger;

import custom.circleprogressbar.CircleProgressBar;

public class WebPageFragment extends Fragment implements AdvancedWebView.WebViewListener {

    /**
     * The most recently created instance, kept static so release() can be called with no
     * reference; clearState sets it back to null.
     */
    public static WebPageFragment current = null;
    public static boolean visible = false;
    /**
     * Shared by all instances; it starts as the first list entry and updateUrl changes it as the
     * page navigates.
     */
    private static String currentUrl;
    private static View rootView;
    private static AdvancedWebView webView = null;
    private static ChromeClient chromeClient = null;
    /**
     * Set while the chrome client shows a full-screen view and null otherwise.
     */
    private static View customView;
    private PageClient pageClient;
    private FrameLayout customViewContainer;
    private android.webkit.WebChromeClient.CustomViewCallback customViewCallback;
    private CircleProgressBar progressBar;
    private Fragment parentFragment;
    private RelativeLayout parentLayout;
    private ImageView prevImage, nextImage;
    private TextView picCount;
    private String pageLabel;
    private boolean skipLoad = false;
    /**
     * Number of popup web views opened so far; onCreateWindow increments it and uses it as the tag
     * suffix, and closePopup decrements it.
     */
    private int windowCount = 0;
    private boolean pendingFlag = false;
    /**
     * The split URL list, the 0-based position of the entry shown, and the list length.
     */
    private String[] urls = null;
    private int urlIndex = 0;
    private int urlCount = 0;

    /**
     * Replaces current at once, before the fragment is attached, and resets the shared YouTube
     * fullscreen flag.
     */
    public static WebPageFragment newInstance(String url, Fragment parentFragment) {
        current = new WebPageFragment();
        current.parentFragment = parentFragment;
        AnalyticsLogger.getInstance().logPageView("WebPage");
        YouTubeFragment.fullscreen = false;

        Bundle args = new Bundle();
        args.putString("url", url);
        current.setArguments(args);

        return current;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        visible = true;
        // Falls back to the URL string resource when no argument was given.
        currentUrl = getArguments().getString("url", getString(R.string.web_url));

        parseUrls(currentUrl);
        NewsFragment.isWebVisible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        visible = true;
        parentLayout = (RelativeLayout)rootView.findViewById(R.id.ll_parent);
        progressBar = (CircleProgressBar) rootView.findViewById(R.id.line_progress);

        // bindViews reads the list parsed in onCreate to draw the counter, and initWebView then
        // starts the first load.
        bindViews();
        initWebView();
        webView.setGestureDetector(new GestureDetector(new SwipeListener()));

        return rootView;
    }

    /**
     * Does nothing when currentUrl is null, and any exception during setup is swallowed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        try {
            if (currentUrl != null) {
                webView = (AdvancedWebView) rootView.findViewById(R.id.webView);
                // Added last to the root so it stacks above the web view; it stays hidden until a
                // full-screen view is shown.
                customViewContainer = new FrameLayout(getActivity());
                ((ViewGroup) rootView).addView(customViewContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                customViewContainer.setVisibility(View.GONE);

                pageClient = new PageClient();
                webView.setWebViewClient(pageClient);

                WebSettings sett = webView.getSettings();
                // Initial scale 1 with overview mode and a wide viewport makes pages open zoomed
                // out to their full width.
                webView.setInitialScale(1);
                sett.setJavaScriptEnabled(true);
                sett.setDomStorageEnabled(true);
                // Both window settings are needed for window.open calls to reach
                // ChromeClient.onCreateWindow.
                sett.setSupportMultipleWindows(true);
                sett.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                sett.setJavaScriptCanOpenWindowsAutomatically(true);
                sett.setAppCacheEnabled(true);
                sett.setBuiltInZoomControls(true);
                sett.setDisplayZoomControls(false);
                sett.setSaveFormData(true);
                sett.setLoadWithOverviewMode(true);
                sett.setUseWideViewPort(true);
                // Below API 17 these setters are skipped and platform defaults apply; turning off
                // the user-gesture rule lets media start on its own.
                if (Build.VERSION.SDK_INT >= 17) {
                    sett.setAllowUniversalAccessFromFileURLs(false);
                    sett.setAllowFileAccessFromFileURLs(false);
                    sett.setMediaPlaybackRequiresUserGesture(false);
                }
                webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.setScrollbarFadingEnabled(false);

                chromeClient = new ChromeClient();
                if (webView != null) {
                    webView.setWebChromeClient(chromeClient);
                    // Registers this fragment for the listener callbacks, including updateUrl.
                    webView.setListener(getActivity(), this);

                    loadCurrentUrl();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Looks up the popup tagged with the current count, then decrements the count. If no such view
     * exists and the count is still positive, it recurses to try the next lower tag and returns
     * true. When a view is found, it stops, detaches and destroys it and returns false. Example:
     * with windowCount 2, the view tagged "aks_advwv_2" is removed and the count becomes 1.
     */
    private boolean closePopup() {
        AdvancedWebView webDialog = null;
        try {
            // Popup windows are tagged with the window count at creation
            webDialog = (AdvancedWebView) rootView.findViewWithTag("aks_advwv_" + windowCount);
            windowCount--;

            if (webDialog == null) {
                if (windowCount <= 0) {
                    return true;
                } else {
                    closePopup();
                    return true;
                }
            }
            if (webDialog == null) return false;
        } catch (Exception e) {
            return true;
        }
        try {
            webDialog.stopLoading();
            ((ViewGroup) rootView).removeView(webDialog);
            webDialog.removeAllViews();
            webDialog.destroy();
        } catch (Exception e) {
        }

        return false;
    }

    private static boolean hasCustomView() {
        return customView != null;
    }

    private static void hideCustomView() {
        chromeClient.onHideCustomView();
    }

    @Override
    public void updateUrl(String url, Bitmap icon) {
        // URLs of six characters or fewer are ignored.
        if (url != null && url.length() > 6) currentUrl = url;
    }

    /**
     * Static teardown of the current instance. It restores the parent's lock screen and pager
     * paging, blanks and pauses the page, hides any full-screen view, destroys the web view, pops
     * the back stack, hides the news web layout and clears state. It returns at once when nothing
     * is current.
     */
    public static void release() {
        try {
            if (current == null) return;

            WebPageFragment myCurrent = current;

            try {
                visible = false;
                // Passing true switches the photo grid's lock-screen mode back on after onResume
                // switched it off.
                if (current != null) current.notifyParentVisibility(true);
                CustomViewPager.setPagingEnabled(true);

                if (current.parentLayout != null && webView != null) {
                    current.parentLayout.removeView(webView);
                    AnalyticsLogger.getInstance().releaseViews(current.parentLayout);
                }
                if (webView != null) {
                    webView.stopLoading();
                    webView.loadUrl("about:blank");
                    webView.reload();
                }
                if (webView != null) {
                    webView.onPause();
                    Method method = Class.forName("android.webkit.WebView").getMethod("onPause");
                    method.invoke(webView);
                }
            } catch (Exception e) {}

            // Hiding the full-screen view first notifies its callback and makes the web view
            // visible again before the view is destroyed.
            if (hasCustomView()) {
                hideCustomView();
            }

            // This fuller teardown clears history and cache and destroys the web view. Afterwards
            // the shared field is null, so later calls skip these blocks.
            if (current.parentLayout != null && webView != null) {
                current.parentLayout.removeView(webView);
                AnalyticsLogger.getInstance().releaseViews(current.parentLayout);
            }
            if (webView != null) {
                webView.stopLoading();
                AnalyticsLogger.getInstance().releaseViews(webView);
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");

                webView.freeMemory();
                // The platform applies pauseTimers to every web view in the process, not only this
                // one.
                webView.pauseTimers();
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {}

        try {
            // Pops this fragment off the parent's child back stack when the stack holds at least
            // one entry and the fragment is not already being removed.
            if (current != null && (current.parentFragment != null && current.parentFragment.getChildFragmentManager().getBackStackEntryCount() > 0)
                    && (current != null && current.parentFragment != null) && !current.isRemoving()) {
                current.parentFragment.getChildFragmentManager().popBackStack();
            }
        } catch (Exception ignored){ }

        // Hides and drops the news screen's web container.
        if (NewsFragment.webLayout != null) {
            NewsFragment.webLayout.setVisibility(View.GONE);
            NewsFragment.webLayout = null;
        }
        AnalyticsLogger.getInstance().releaseViews(rootView);

        // Runs last because every step above reads current.
        if (current != null) {
            current.clearState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { }

    @Override
    public void onResume() {
        super.onResume();

        // While shown, pager paging is turned off so horizontal gestures reach the page, and a
        // photo-grid parent has its lock-screen mode switched off.
        visible = true;
        AnalyticsLogger.getInstance().collectMemory();

        if (webView != null) webView.onResume();

        notifyParentVisibility(false);
        CustomViewPager.setPagingEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Only clears the flag; the web view keeps running.
            visible = false;
        } catch (Exception e) { }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the current instance tears down shared state, so an older instance being destroyed
        // leaves a newer one's web view alone.
        if (current == this) release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        visible = false;
        AnalyticsLogger.getInstance().releaseViews(rootView);
        // Clears state when this instance is current or when nothing is current.
        if (current == null || current == this) clearState();
        AnalyticsLogger.getInstance().collectMemory();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // If release already ran, the shared web view is null and this block is skipped.
        try {
            if (webView != null) {
                if (parentLayout != null) {
                    parentLayout.removeView(webView);
                    AnalyticsLogger.getInstance().releaseViews(parentLayout);
                }
                webView.stopLoading();
                AnalyticsLogger.getInstance().releaseViews(webView);
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");

                webView.freeMemory();
                webView.pauseTimers();
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) { }
    }

    /**
     * Only nulls references so released views can be collected; it destroys nothing, so the web
     * view must be torn down first, as release does.
     */
    public void clearState() {
        try {
            visible = false;
            currentUrl = null;
            webView = null;
            chromeClient = null;
            pageClient = null;
            customViewContainer = null;
            customViewCallback = null;
            customView = null;
            progressBar = null;
            parentFragment = null;
            parentLayout = null;
            current = null;
        } catch (Exception e){ }
    }

    private void bindViews() {
        prevImage = (ImageView)rootView.findViewById(R.id.prev_img);
        nextImage = (ImageView)rootView.findViewById(R.id.next_img);
        picCount = (TextView)rootView.findViewById(R.id.pic_count);
        AnalyticsLogger.getInstance().applySemiboldFont(picCount);

        updatePageCount();

        // The index moves even when the chosen entry is five characters or shorter and nothing
        // loads. Example: at index 1 of 3, a click loads urls[0]. The counter updates later, in
        // onPageFinished.
        prevImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (urlIndex > 0 && urlIndex <= urlCount && urls != null) {
                    urlIndex--;
                    String urlSel = urls[urlIndex];
                    if (urlSel != null && urlSel.length() > 5) {
                        currentUrl = urlSel;
                        loadCurrentUrl();
                    }
                }
            }
        });

        nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: at index 0 of 3 a click moves to 1; at index 2 nothing happens.
                if (urlIndex >= 0 && urlIndex < urlCount - 1 && urls != null) {
                    urlIndex++;
                    String urlSel = urls[urlIndex];
                    if (urlSel != null && urlSel.length() > 5) {
                        currentUrl = urlSel;
                        loadCurrentUrl();
                    }
                }
            }
        });
    }

    /**
     * A null argument throws, and the exception is ignored. A string of only commas splits to zero
     * entries and leaves the fields unchanged. Only the first entry is checked: if it is five
     * characters or shorter, currentUrl keeps the whole unsplit string.
     */
    private void parseUrls(String trimmedUrl) {
        try {
            urls = trimmedUrl.split(",");
            if (urls != null && urls.length > 0) {
                urlCount = urls.length;
                urlIndex = 0;
                String urlSel = urls[urlIndex];
                if (urlSel != null && urlSel.length() > 5) currentUrl = urlSel;
            }
        } catch (Exception ignored) { }
    }

    /**
     * Does nothing when either the web view or the URL is null.
     */
    private void loadCurrentUrl(){
        if(webView != null && currentUrl != null)
            webView.loadUrl(currentUrl);
    }

    private void updatePageCount() {
        try {
            // Java evaluates this left to right, so the index and 1 are added as numbers before
            // the text joins. Example: index 0 of 3 gives "1/3", with prev hidden and next shown.
            pageLabel = urlIndex + 1 + "/" + urlCount;
            picCount.setText(pageLabel);

            if (urlIndex <= 0) {
                prevImage.setVisibility(View.INVISIBLE);
            } else {
                prevImage.setVisibility(View.VISIBLE);
            }

            if (urlIndex >= urlCount - 1) {
                nextImage.setVisibility(View.INVISIBLE);
            } else {
                nextImage.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Acts only when the parent is a PhotoGridFragment; the parameter hides the static visible
     * field.
     */
    private void notifyParentVisibility(boolean visible) {
        try {
            if (parentFragment instanceof PhotoGridFragment)
                ((PhotoGridFragment) parentFragment).setLockScreenActive(visible);
        } catch (Exception e) { }
    }

    /**
     * The listener's page, error and download callbacks are left empty.
     */
    @Override
    public void onPageLoaded(String url) {}

    @Override
    public void onPageUpdate(String url) {}

    @Override
    public void onWebError(int errorCode, String description, String failingUrl) {}

    @Override
    public void onDownloadStart(String url, String userAgent,
                  String contentDisposition, String mimetype,
                  long contentLength) {}

    private class ChromeClient extends WebChromeClient {

        private View loadingView;

        /**
         * Pre-increments the count so the first popup gets tag "aks_advwv_1", which is the tag
         * closePopup looks up before it decrements. The new PageClient replaces the stored one, so
         * links in the popup also pass through shouldOverrideUrlLoading.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            windowCount++;

            AdvancedWebView newPage = new AdvancedWebView(getActivity());
            newPage.setTag("aks_advwv_" + windowCount);
            ((ViewGroup) rootView).addView(newPage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            pageClient = new PageClient();
            newPage.setWebViewClient(pageClient);

            // Handing the new view to the transport and sending the message completes window
            // creation for the page that asked.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newPage);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // Ignores the requested orientation and uses the two-argument handler.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view,CustomViewCallback callback) {
            // A second request while one is shown is refused at once by reporting it hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            // The page is hidden while the full-screen view fills the container above it.
            webView.setVisibility(View.GONE);
            if (customViewContainer != null) {
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(view);
            }
            customViewCallback = callback;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once for each client from the current instance's activity, then reused.
            if (loadingView == null) {
                LayoutInflater inflater = LayoutInflater.from(current.getActivity());
                loadingView = inflater.inflate(R.layout.webview_video_progress, null, false);
            }

            return loadingView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            // Ignores calls when nothing is shown, including the one release makes.
            if (customView == null) return;

            if (webView != null) webView.setVisibility(View.VISIBLE);
            if (customViewContainer != null) {
                customViewContainer.setVisibility(View.GONE);
                customViewContainer.removeView(customView);
            }
            customView.setVisibility(View.GONE);
            // Tells the platform the view is gone, then clears the field so the next show request
            // is accepted.
            customViewCallback.onCustomViewHidden();
            customView = null;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progressBar != null) {
                try {
                    progressBar.setProgress(progress);
                    // Hides the spinner from 98 percent on, not just at 100.
                    if (progress >= 98) {
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each navigation first closes the top popup, then loads the URL in the main web view.
            // Returning true cancels the original load, so a link clicked in a popup opens in the
            // main view.
            if (windowCount > 0) closePopup();
            if (!skipLoad && webView != null) webView.loadUrl(url);
            skipLoad = false;
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap facIcon) {
            super.onPageStarted(view, url, facIcon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This is where the counter and arrows refresh after an arrow click loads a new entry.
            updatePageCount();
        }

        @Override
        public void onLoadResource(WebView view, String url) { }
    }

    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Returning false leaves flings unconsumed, so the web view still scrolls.
            return false;
        }
    }
}
