package app.seltera.redeemucoins;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.seltera.com.BaseActivity;
import app.seltera.com.R;
import app.utils.AdvancedWebView;
import app.utils.AnalyticsLogger;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class WebActivity_Redeem extends BaseActivity implements AdvancedWebView.WebViewListener {

    /**
     * Public and static, so other code can reach the running screen; it is set in onCreate and
     * cleared in onDestroy.
     */
    public static Activity activity = null;
    private View customView = null;
    /**
     * Static, so it is shared by all instances; each setupWebView call overwrites it with the
     * client of the newest web view.
     */
    private static RedeemChromeClient chromeClient = null;
    private AdvancedWebView webView = null;
    private String url = null;
    /**
     * Set by goBack so that the next shouldOverrideUrlLoading call does not reload the URL itself;
     * that call clears it again.
     */
    private boolean navigatingBack = false;
    private RelativeLayout rootLayout = null;
    private FrameLayout videoContainer = null;
    private RedeemWebClient webClient = null;
    private WebChromeClient.CustomViewCallback customViewCallback = null;
    /**
     * Counts popups opened through onCreateWindow; it is only used to build unique tags and is
     * never decremented.
     */
    private int windowCount = 0;
    /**
     * Weak handle to this activity, used as the Context for views created here and for the
     * listener and analytics calls.
     */
    private WeakReference<WebActivity_Redeem> selfRef = new WeakReference<WebActivity_Redeem>(this);
    private ActionBar actionBar = null;
    /**
     * Set true in onCreate, onStart and onResume, and false in onStop and onDestroy.
     */
    private boolean visible = false;
    private ArrayList<Voucher2> voucherList;
    private int partnerId;
    private NumberProgressBar progressBar;
    private RelativeLayout couponView =  null;
    /**
     * Position in voucherList of the card being shown; it starts from the displayV extra and is
     * moved by the arrow buttons.
     */
    private int voucherIndex = 0;
    private ImageView preVoucherButton, nextVoucherButton;
    private LinearLayout voucherView;
    private TextView denominationView, detailView, expiryView;
    private String denominationText, descriptionText, expiryText;
    /**
     * Partner ids that map to start URLs; any other id leaves url null, so setupWebView builds
     * nothing and no page loads.
     */
    private final int flipkartPartnerId = 8;
    private final int amazonPartnerId = 13;
    /**
     * Cached size of voucherList; it stays 0 when the extra is missing, which makes showVoucher
     * leave the card text empty.
     */
    int voucherCount=0;
    //----------------------------------- Page Load Settings ------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_webview_redeem);

            //----------------- Set Action Bar -----------------------------
            try {
                // If the theme gives no action bar this call returns null, and the inner catch
                // swallows the resulting exception so the rest of onCreate still runs.
                actionBar = getActionBar();
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
                actionBar.hide();
            } catch (Exception e) {}
            // -------------- End Action Bar --------------------------------

            activity = selfRef.get();
            visible = true;

            Intent intent = getIntent();
            if(intent!=null){
                // Unchecked cast: if the extra is not a list of Voucher2, the ClassCastException
                // jumps to the outer catch and all remaining setup is skipped.
                voucherList=(ArrayList<Voucher2>)intent.getSerializableExtra("voucherList");
                partnerId=intent.getIntExtra("partnerId",0);
                // When the extra is missing, the first voucher is shown.
                voucherIndex=intent.getIntExtra("displayV",0);
            }

            if(voucherList!=null) {
                voucherCount=voucherList.size();
            }
            if(partnerId==flipkartPartnerId){
                url="https://dl.flipkart.com/dl/?affid=YOUR_AFFILIATE_ID";
            }
            else if(partnerId==amazonPartnerId){
                url="https://www.amazon.in/?&_encoding=UTF8&tag=YOUR_AFFILIATE_TAG&linkCode=ur2&linkId=YOUR_LINK_ID&camp=3638&creative=24630";
            }
            // Must be looked up before showVoucher, which only fills the card when couponView is
            // non-null.
            couponView=(RelativeLayout)findViewById(R.id.coupon_view);
            setupWebView();

            showVoucher(voucherIndex);

            // setupWebView already installs a detector whenever it creates webView, so this only
            // acts if webView exists without one.
            if (webView != null && webView.getGestureDetector() == null) {
                webView.setGestureDetector(new GestureDetector(new RedeemGestureListener()));
            }

            AnalyticsLogger.getInstance().logPageView(selfRef.get(), false);

        } catch(Exception e) {}

    }

    /**
     * Reports every fling as unhandled, so the detector does not take fling gestures away from the
     * web view.
     */
    private class RedeemGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Does all its work only when onCreate chose a url; otherwise webView, progressBar and
     * videoContainer stay null, which the null checks in goBack, onResume and onDestroy allow for.
     */
    private void setupWebView() {

        try {
            if(url != null) {
                rootLayout = (RelativeLayout)findViewById(R.id.ll_parent);

                WebSettings webSettings = null;

                webView = (AdvancedWebView)findViewById(R.id.webView);

                progressBar = (NumberProgressBar) rootLayout.findViewById(R.id.numberbar1);
                progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
                progressBar.setVisibility(View.GONE);

                // Added last to rootLayout so it fills the screen on top of the web view; it stays
                // hidden until onShowCustomView.
                videoContainer = new FrameLayout(selfRef.get());
                rootLayout.addView(videoContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                videoContainer.setVisibility(View.GONE);

                webClient = new RedeemWebClient();
                webView.setWebViewClient(webClient);
                webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                // With multiple windows enabled, window.open and target links reach
                // RedeemChromeClient.onCreateWindow instead of loading in place.
                webSettings.setSupportMultipleWindows(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setAppCacheEnabled(true);
                webSettings.setSaveFormData(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                // Guarded by API level 17, where both of these setters are available.
                if (Build.VERSION.SDK_INT >= 17) {
                    webSettings.setAllowUniversalAccessFromFileURLs(false);
                    webSettings.setMediaPlaybackRequiresUserGesture(false);
                }
                webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                chromeClient = new RedeemChromeClient();
                webView.setWebChromeClient(chromeClient);
                webView.setGestureDetector(new GestureDetector(new RedeemGestureListener()));

                // Registers this activity as the AdvancedWebView listener, which delivers the
                // updateUrl, onPageLoaded and related callbacks below.
                webView.setListener(selfRef.get(), this);

                if( url != null && url.startsWith("intent://") ) {
                    Intent intent = null;
                    try {
                        intent = new Intent();
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            prepareBrowsableIntent(intent);

                            PackageManager packageManager = getPackageManager();
                            // MATCH_DEFAULT_ONLY resolution finds an installed activity able to
                            // take the Intent; null means none, so the browser_fallback_url extra
                            // is tried instead.
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                // The length check rejects empty or very short fallback values.
                                if (fallbackUrl != null && fallbackUrl.length() > 4) {
                                    webView.loadUrl(fallbackUrl);
                                }
                            }
                        }
                    }
                    catch(URISyntaxException ex) {}
                }
                else if( url != null ) {
                    webView.loadUrl(url);
                }
            }
        } catch(Exception e) { }
    }


    /*----- End Page Load Settings -------------------------- */
    //---------------------------------- Voucher Views --------------------------------------------
    private void initVoucherViews(){
        // Binds the arrow buttons and the card's text views, applies fonts and wires the clicks;
        // both arrows start invisible because showVoucher decides their visibility.
        try {
            preVoucherButton = (ImageView) findViewById(R.id.pre_voucher);
            nextVoucherButton = (ImageView) findViewById(R.id.next_voucher);
            voucherView = (LinearLayout) findViewById(R.id.voucher_view);
            preVoucherButton.setVisibility(View.INVISIBLE);
            nextVoucherButton.setVisibility(View.INVISIBLE);
            if (voucherView != null) {
                denominationView = (TextView) voucherView.findViewById(R.id.denominationValue);
                detailView = (TextView) voucherView.findViewById(R.id.expandedListItem);
                expiryView = (TextView) voucherView.findViewById(R.id.expiryDate);

                AnalyticsLogger.getInstance().applyFont(denominationView, "MyriadPro-Regular.otf");
                AnalyticsLogger.getInstance().applyFont(detailView, "MyriadPro-Regular.otf");
                AnalyticsLogger.getInstance().applyFont(expiryView, "HelveticaNeueLight.ttf");
            }
            if (preVoucherButton != null && nextVoucherButton != null) {
                preVoucherButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Moves relative to the current index; the arrow is hidden at index 0 (and
                        // next at the last index), which keeps clicks inside the list.
                        showVoucher(voucherIndex - 1);
                    }
                });
                nextVoucherButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        showVoucher(voucherIndex + 1);
                    }
                });
            }
        }
        catch(Exception e){}
    }
        /*----- End Voucher Views-------------------------- */
    /*----- Display Voucher --------------------------- */
    private void showVoucher(int vIndex) {
        try {
            voucherIndex =vIndex;
            // Rebinds if any card view is missing, so the first call binds them and later calls
            // reuse them.
            if (preVoucherButton == null || nextVoucherButton == null || voucherView == null || denominationView == null || detailView == null || expiryView == null) {
                initVoucherViews();
            }
            if (preVoucherButton != null && nextVoucherButton != null) {
                if (voucherIndex == 0) {
                    preVoucherButton.setVisibility(View.INVISIBLE);
                    nextVoucherButton.setVisibility(voucherCount > 1 ? View.VISIBLE : View.INVISIBLE);
                } else if (voucherIndex == voucherCount - 1) {
                    preVoucherButton.setVisibility(View.VISIBLE);
                    nextVoucherButton.setVisibility(View.INVISIBLE);
                } else {
                    preVoucherButton.setVisibility(View.VISIBLE);
                    nextVoucherButton.setVisibility(View.VISIBLE);
                }
            }
            // Bounds check: an index at or past the count, such as displayV 5 with 3 vouchers,
            // leaves the card text unchanged, though the arrows are still updated above.
            if(voucherCount>0&&voucherCount>voucherIndex) {
                    Voucher2 v=voucherList.get(voucherIndex);
                if(v!=null&&couponView!=null&& voucherView!=null) {
                    // For example, an amount of 500 is shown as "₹ 500".
                    denominationText = "₹ " + v.getAmount();
                    descriptionText = v.getDescription();
                    // The <br> puts the date on its own line once the text goes through
                    // Html.fromHtml.
                    expiryText = "expiry:" + "<br>" + v.getExpiryDate();
                    if(denominationView!=null && denominationText!=null && denominationText.length()>0){
                        denominationView.setText(denominationText);
                    }
                    // Descriptions longer than one character are rendered as HTML; shorter ones
                    // are set as plain text, and a null one becomes the text "null" through string
                    // concatenation.
                    if(detailView!=null &&  descriptionText!=null && descriptionText.length()>1){
                        detailView.setText(Html.fromHtml(descriptionText));
                    }
                    else{
                        detailView.setText(""+ descriptionText);
                    }
                    if(expiryView!=null && expiryText!=null && expiryText.length()>0){
                        expiryView.setText(Html.fromHtml(expiryText));
                    }
                }
            }
        }catch(Exception e){}

    }
    /*----- End Display Voucher--------------------------- */

    private static void prepareBrowsableIntent(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        // setSelector exists only from API 15.
        if (Build.VERSION.SDK_INT >= 15) {
            intent.setSelector(null);
        }
        // Strips the URI read and write grant flags, so the launched activity gets no URI
        // permission grants from this app.
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }


    /**
     * Keeps url in step with the page the listener reports; URLs of 6 characters or fewer are
     * ignored, so the menu actions keep the last longer one.
     */
    @Override
    public void updateUrl(String click_url, Bitmap favicon) {
        if( click_url != null && click_url.length() > 6 ) {
            url = click_url;
        }
    }

    @Override
    public void onWebError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onPageLoaded(String s) {

    }

    @Override
    public void onPageUpdate(String s) {

    }

    @Override
    public void onDownloadStart(String s, String s1, String s2, String s3, long l) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button first steps back in web history and closes the screen only when there is
        // no history left.
        if(id == android.R.id.home) {
            if( goBack() == false )
                finish();
        }
        else if(id == R.id.img_browser) {
            try {
                // Opens the current url in an outside app; any failure, such as a null url, is
                // ignored by the catch.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch(Exception e) {}
        } else if(id == R.id.img_refresh) {
            try {
                if (webView != null) webView.loadUrl(url);
            } catch(Exception e) {}
        } else if (id == R.id.img_share) {
            try {
                // The share text joins the current url with the store link from the string
                // resources.
                String shareBody = "See More: " + url + "\n\nDownload Seltera App: " +getString(R.string.playstore_url) ;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share Story"));
            } catch(Exception e) {}
        }

        return true;
    }

    private class RedeemWebClient extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if( url != null && url.startsWith("intent://") ) {
                Intent intent = null;
                try {
                    intent = new Intent();
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        prepareBrowsableIntent(intent);
                        view.stopLoading();
                        PackageManager packageManager = getPackageManager();
                        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if(info != null) {
                            startActivity(intent);
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            String fallbackScheme = fallbackUrl != null ? Uri.parse(fallbackUrl).getScheme() : null;
                            // The fallback is only loaded when it is longer than 4 characters and
                            // its scheme is http or https.
                            if(fallbackUrl != null && fallbackUrl.length() > 4
                                    && ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme))) {
                                view.loadUrl(fallbackUrl);
                            }
                        }

                        return true;
                    }
                } catch (Exception e) {}
            }

            // Every other URL is loaded explicitly in the same view, except right after goBack,
            // when the reload is skipped so the history step is not replaced by a new load.
            if( navigatingBack == false )
                view.loadUrl(url);
            // Reset on every call, so the skip covers exactly one callback.
            navigatingBack = false;
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if( url.contains("www.youtube.com/embed/") ) {
            }
        }

    }

    private class RedeemChromeClient extends WebChromeClient {

        private View loadingView;

        /**
         * Creates a new AdvancedWebView over the existing content and gives it a fresh
         * RedeemWebClient, which also replaces the webClient field; the view gets no chrome client
         * or settings changes here.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog,
                                      boolean userGesture, Message resultMsg) {

            windowCount++;
            AdvancedWebView newWebView = new AdvancedWebView(selfRef.get());
            // Tags are numbered by the counter, e.g. the second popup gets "aks_advwv_2".
            newWebView.setTag("aks_advwv_" + windowCount);
            rootLayout.addView(newWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            webClient = new RedeemWebClient();
            newWebView.setWebViewClient(webClient);

            // The WebViewTransport carries the new view back, and sendToTarget lets the opener
            // load the popup content into it.
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            return true;
        }

        /**
         * The orientation request is ignored, and handling goes to the two-argument version.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // Only one full-screen view is allowed at a time; a second request is dismissed at
            // once through its own callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;

            // Hides the page and shows the container, so the video fills the screen.
            webView.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            videoContainer.addView(view);
            customViewCallback = callback;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once and reused on later calls.
            if (loadingView == null) {
                LayoutInflater inflater = LayoutInflater.from(selfRef.get());
                loadingView = inflater.inflate(R.layout.webview_video_progress, null);
            }
            return loadingView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // If no custom view is showing, there is nothing to undo.
            if (customView == null)
                return;

            webView.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);

            // Hide the custom view.
            customView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            videoContainer.removeView(customView);
            // Tells the web view that full screen has ended; customView is then cleared so the
            // next onShowCustomView is accepted.
            customViewCallback.onCustomViewHidden();

            customView = null;

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // progressBar exists only after setupWebView ran; progress arrives as 0 to 100.
            if( progressBar != null )
                progressBar.setProgress(newProgress);
        }
    }

    //----------------------------------- Page Back or Close ------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key always closes the screen, unlike the home button, which walks back through
        // web history first; super still runs after finish.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only when a history step was taken; the flag is set before goBack so the
     * resulting shouldOverrideUrlLoading call does not reload.
     */
    public boolean goBack() {
        try {
            if (webView != null && webView.canGoBack()) {
                navigatingBack = true;
                webView.goBack();

                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }
    //----------------------------------- Page Resume Pause ------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();


        visible = true;

        if(webView != null) {
            // Resumes the web view, which is only paused here in onDestroy.
            webView.onResume();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        visible = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        visible = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AnalyticsLogger.getInstance().collectMemory();
        visible = false;
        if(webView != null) {
            // Pauses and then releases the web view before the static reference is dropped.
            webView.onPause();
            webView.release();
        }

        // Clears the static field so it does not keep pointing at a destroyed activity.
        activity =null;
    }

}
