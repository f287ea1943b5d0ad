/*
 * Shows a song's title and lyrics inside the lock-screen activity, with an optional sponsored
 * recommendation card from the Outbrain SDK below them. setTitle resets the ad state and starts
 * refreshAd, which decides whether to fetch, show or hide the card. The fetch runs through a
 * listener whose success and failure paths either bind the chosen recommendation with
 * showRecommendation or call refreshAd again, with retryCount limiting the number of fetches.
 * setLyrics renders HTML and may start a LyricsLoader for the view. onClick routes taps on the
 * card's parts, and release, called from onDestroy, drops listeners and view references.
 */
package app.seltera.lyrics;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tasks.LyricsLoader;
import app.seltera.campaign.MessageDialog;
import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;
import com.outbrain.OBSDK.Viewability.OBTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MusicLyricsFragment extends Fragment implements View.OnClickListener {
    private View rootView = null;
    /**
     * Filled lazily by getLockScreenActivity; release clears and nulls it, so the next call builds
     * a fresh reference.
     */
    private WeakReference<LockScreenActivity> activityRef=null;
    /**
     * The lyrics view that setLyrics hands to LyricsLoader; set in onCreateView and rebuilt in
     * setLyrics when its referent is gone.
     */
    private WeakReference<TextView> lyricsRef=null;
    private MessageDialog popupDialog = null;
    /**
     * Counts fetch requests since the last resetState; refreshAd stops fetching once it reaches 3.
     */
    private int retryCount = 0;
    private LinearLayout recommLayout = null;
    private TextView adTitle = null, adSocialText = null, lyricsView = null, titleView=null;
    private SimpleDraweeView adImage = null, disclosureImage = null;
    private View adView = null;
    /**
     * The recommendation now bound to the card, or null when there is none; refreshAd, hideAdView
     * and showRecommendation all branch on it.
     */
    private OBRecommendation recommendation = null;
    private OBTextView widgetTitle = null;
    private String shareUrl = null;
    /**
     * Set by showRecommendation once a card is bound; handleAdClick opens the recommendation link
     * only while it is true.
     */
    private boolean adShown=false;

    /**
     * The first call caches a weak reference to the host cast to LockScreenActivity, so a
     * different host type throws ClassCastException. Later calls return its referent, which is
     * null once the activity has been collected.
     */
    private LockScreenActivity getLockScreenActivity(){
        activityRef = activityRef == null ? new WeakReference<>((LockScreenActivity) getActivity()) : activityRef;
        if(activityRef != null){
            return activityRef.get();
        }else{
            return (LockScreenActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Only the title and lyrics views are looked up here; the ad views are found later by
        // bindAdViews and hideAdView under rootView.
        rootView = inflater.inflate(R.layout.fragment_movie_poster, container, false);
        titleView = (TextView) rootView.findViewById(R.id.musicTitle_text);
        lyricsView = (TextView) rootView.findViewById(R.id.lyrics_text);

        // The title stays hidden, although setTitle still writes its text.
        titleView.setVisibility(View.GONE);

        // Seeds the reference that setLyrics passes to the loader, so a load can start before
        // setLyrics has to rebuild it.
        lyricsRef = new WeakReference<>(lyricsView);

        AnalyticsLogger.getInstance().applyRobotoBoldFont(titleView);
        AnalyticsLogger.getInstance().applyRobotoFont(lyricsView);

        return rootView;
    }

    /**
     * Clearing the state first gives each new title a fresh set of three fetches. For example, a
     * previous track that ended with retryCount 3 would otherwise make refreshAd hide the card
     * right away.
     */
    public void setTitle(String title){
        resetState();
        if(AppConfig.showAds && AnalyticsLogger.getInstance().isNetworkAvailable()) {
            refreshAd();
        }

        // titleView is null before onCreateView and after release; the text is then dropped.
        if(titleView != null && title !=null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows the given lyrics. Unless they already are loaded HTML, and if the network is
     * available, starts a background load for the given id that fills the lyrics view.
     * @param content - {@link String}
     * @param id
     */
    public void setLyrics(String content, int id){
        if(lyricsView!=null&& content!=null){
            lyricsView.setText(Html.fromHtml(content));
        }

        // Content with this prefix counts as already loaded and no load starts. Null content
        // always starts a load when the network is up.
        if((content ==null || !content.startsWith("<html><body><div>")) && AnalyticsLogger.getInstance().isNetworkAvailable()) {
            // Rebuilds the reference if it was collected or never set, provided the view still
            // exists.
            if ((lyricsRef == null || lyricsRef.get() == null) && lyricsView != null) {
                lyricsRef = new WeakReference<>(lyricsView);
            }
            // The loader gets a null view when lyricsView is null, as before onCreateView or after
            // release.
            LyricsLoader loader = new LyricsLoader(id, lyricsRef == null ? null : lyricsRef.get());
            // The thread-pool executor lets loads run in parallel instead of waiting in
            // AsyncTask's default serial queue.
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * From here through onDetach, each lifecycle callback only leaves a Crashlytics breadcrumb
     * under the music_lyrics tag.
     */
    @Override
    public void onStart() {
        super.onStart();
        Crashlytics.log(Log.INFO, "music_lyrics", "on_start");
    }

    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.log(Log.INFO, "music_lyrics", "on_resume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Crashlytics.log(Log.INFO, "music_lyrics", "on_pause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log(Log.INFO, "music_lyrics", "on_stop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Crashlytics.log(Log.INFO, "music_lyrics", "on_destroy_view");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Crashlytics.log(Log.INFO, "music_lyrics", "on_detach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Crashlytics.log(Log.INFO, "music_lyrics", "on_destroy");
        // The state is reset before release so that no recommendation outlives the views it would
        // be bound to.
        resetState();
        release();
    }

    /**
     * Dismisses any error dialog, detaches this fragment as a click listener and passes the root
     * and ad views to releaseViews. It then nulls every view field, so later calls that touch
     * views find null.
     */
    public void release(){
        try{
            if(popupDialog!=null){
                popupDialog.dismiss();
                popupDialog = null;
            }

            if(recommLayout!=null){
                recommLayout.setOnClickListener(null);
            }
            if(adView != null){
                adView.setOnClickListener(null);
            }
            if(disclosureImage!=null){
                disclosureImage.setOnClickListener(null);
            }
            if(rootView!=null) {
                AnalyticsLogger.getInstance().releaseViews(rootView);
            }
            if(adView!=null){
                AnalyticsLogger.getInstance().releaseViews(adView);
            }

            rootView = null;
            recommLayout = null;
            adView = null;
            adImage = null;
            disclosureImage = null;
            widgetTitle = null;
            adTitle = null;
            adSocialText = null;
            lyricsView = null;
            titleView=null;
            shareUrl = null;

            // Clearing the reference before dropping the field also empties it for any code that
            // still holds the same WeakReference.
            if(activityRef!=null){
                activityRef.clear();
            }

            activityRef = null;

        }catch(Exception e){
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Nothing is saved.
    }

    /**
     * Returns early while a recommendation exists and ads are on, so a bound card stays visible.
     * Otherwise it finds the ad view lazily and hides it. A null rootView throws, and the
     * exception is caught.
     */
    private void hideAdView(){
        try{
            if(recommendation!=null && AppConfig.showAds){
                return;
            }

            if(adView==null){
                adView = rootView.findViewById(R.id.ad_view);
            }
            adView.setVisibility(View.GONE);

        }catch(Exception e){
        }
    }

    /**
     * Main Ad controller.
     * If ads are disabled, hides the ad view.
     * Otherwise, while fewer than three fetches were made, fetches a recommendation if there is none
     * and the network is connected, or binds the present recommendation to the UI.
     * After three fetches without a recommendation the ad view is hidden.
     */
    private void refreshAd(){
        try{
            // The card is hidden unless both showAds and isOfflineMode are true.
            if(!AppConfig.showAds || !AppConfig.isOfflineMode) {
                hideAdView();
                return;
            }
            // Trace with every fetch failing: calls see retryCount 0, 1 and 2 and each one
            // fetches, leaving it at 3. The next call, from the third failure, hides the card.
            if(retryCount<3) {
                if (recommendation == null && AnalyticsLogger.getInstance().isNetworkAvailable()) {
                    fetchRecommendation();
                    retryCount++;
                }else{
                    if(recommendation!=null){
                        showRecommendation();
                    }
                }

            }else {

                if (recommendation == null) {
                    hideAdView();
                }

            }

        }catch(Exception e){
        }
    }

    private void bindAdViews(){
        try{
            // Guarded by the same offline-mode flag as refreshAd, so views are bound only when
            // fetching is allowed.
            if(!AppConfig.isOfflineMode) return;
            if(adView==null){
                adView = rootView.findViewById(R.id.ad_view);
            }


            if(adView!=null) {
                disclosureImage = (SimpleDraweeView) adView.findViewById(R.id.outbrain_rec_disclosure_image_view);
                // The disclosure icon starts hidden; showRecommendation shows it only for paid
                // recommendations that ask for it.
                disclosureImage.setVisibility(View.GONE);
                adImage = (SimpleDraweeView) adView.findViewById(R.id.adContent_view);
                adSocialText = (TextView) adView.findViewById(R.id.ad_social_context_text);
                recommLayout = (LinearLayout) adView.findViewById(R.id.ob_recomm);

                widgetTitle = (OBTextView) adView.findViewById(R.id.widget_title_view);
                // setTextSize with a plain float uses scaled pixels.
                widgetTitle.setTextSize(11);
                adTitle = (TextView) adView.findViewById(R.id.ad_title);
                AnalyticsLogger.getInstance().applyBoldFont(adSocialText);
                AnalyticsLogger.getInstance().applyRobotoFont(adTitle);
            }

        }catch(Exception e){
        }
    }

    private void fetchRecommendation(){
        try {
            if(!AppConfig.showAds || !AppConfig.isOfflineMode) return;
            // The widget id "SDK_3" and the web_url resource must match the pair passed to
            // registerOBTextView in showRecommendation.
            OBRequest req = new OBRequest(getString(R.string.web_url), "SDK_3");

            Outbrain.fetchRecommendations(req, new RecommendationsListener() {
                /**
                 * Takes the first non-null of up to three recommendations and binds it,
                 * otherwise runs the ad controller again.
                 */
                @Override
                public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse response) {
                    // Each empty path calls refreshAd, which fetches again while retryCount is
                    // below 3 and otherwise hides the card. Only indexes 0 to 2 are tried: a list
                    // of [null, rec] picks rec, while [null, null, null, rec] yields null.
                    if(response!=null){
                        ArrayList<OBRecommendation> recommendationList = response.getAll();
                        if(recommendationList!=null) {
                            int recLengthList = recommendationList.size();
                            if (recommendationList != null && recLengthList > 0) {
                                recommendation = recommendationList.get(0);
                                if (recommendation == null && recLengthList > 1) {

                                    recommendation = recommendationList.get(1);
                                    if (recommendation == null && recLengthList > 2) {
                                        recommendation = recommendationList.get(2);
                                    }
                                }

                                if (recommendation != null) {
                                    showRecommendation();
                                }else{
                                    refreshAd();
                                }

                            }else{
                                refreshAd();
                            }
                        }else{
                            refreshAd();
                        }
                    }else{
                        refreshAd();
                    }

                }

                /**
                 * We didn't get any data back from Outbrain SDK. - Error response
                 */
                @Override
                public void onOutbrainRecommendationsFailure(Exception e) {
                    // Clearing the recommendation makes refreshAd treat this as no ad and fetch
                    // again or hide.
                    recommendation = null;
                    refreshAd();
                }

            });

        }catch(Exception e){
        }

    }

    private void showRecommendation(){
        try{
            if(recommendation!=null) {
                bindAdViews();
                // Without the ad view and image the method does nothing, and the card keeps its
                // current state.
                if (adView != null && adImage != null) {
                    adView.setVisibility(View.VISIBLE);

                    Outbrain.registerOBTextView(widgetTitle, "SDK_3", getString(R.string.web_url));
                    adImage.setVisibility(View.VISIBLE);
                    recommLayout.setVisibility(View.VISIBLE);
                    // Both the inner layout and the whole card route taps to onClick, which
                    // dispatches on the view id.
                    recommLayout.setOnClickListener(this);
                    adView.setOnClickListener(this);

                    // getThumbnail and getUrl are dereferenced directly; a null along the way
                    // throws, and the catch below leaves the card partly bound.
                    Uri imageUri = Uri.parse(recommendation.getThumbnail().getUrl());

                    if(adImage!=null && imageUri!=null){
                        adImage.setImageURI(imageUri);
                    }

                    adSocialText.setText(recommendation.getSourceName());

                    adTitle.setText(Html.fromHtml(recommendation.getContent()));

                    adShown = true;

                    /**
                     * The disclosure image is shown and clickable only when both flags
                     * of the recommendation are set.
                     */
                    if(recommendation.isPaid() && recommendation.shouldDisplayDisclosureIcon()){
                        disclosureImage.setVisibility(View.VISIBLE);
                        Uri logoUri = Uri.parse(recommendation.getDisclosure().getIconUrl());

                        if(disclosureImage!=null && logoUri!=null){
                            disclosureImage.setImageURI(logoUri);
                        }
                        disclosureImage.setOnClickListener(this);
                    }else{
                        disclosureImage.setVisibility(View.GONE);
                    }
                }
            }else{
                // Hides the card and lets refreshAd fetch again if retries remain.
                hideAdView();
                refreshAd();
            }
        }catch(Exception e){
        }
    }

    /**
     * When offline it shows an error dialog, stored so that release can dismiss it. Otherwise it
     * opens the recommendation's link in a custom tab, but only after a card has been bound.
     */
    private void handleAdClick(){
        try {
            if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                popupDialog = AnalyticsLogger.getInstance().createErrorDialog(getLockScreenActivity(), "General");
            } else {
                if(adShown){
                    shareUrl = Outbrain.getUrl(recommendation);
                    AnalyticsLogger.getInstance().openCustomTab(getActivity(), getResources().getColor(R.color.accent_news1), shareUrl, shareUrl);
                }
            }
        }catch(Exception e){

        }
    }

    /**
     * Leaves the views and adShown untouched; it affects only the next refreshAd decision.
     */
    public void resetState(){
        recommendation = null;
        retryCount = 0;
    }

    /**
     * Tapping the whole card opens the recommendation link, the inner layout opens the about page
     * and the disclosure icon opens its click URL. Each path shows an error dialog instead when
     * offline.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();

        switch (id) {
            case R.id.ad_view:
            try {
                handleAdClick();
            }catch(Exception e){

            }
                break;
             case R.id.ob_recomm:
                 try {
                    if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        popupDialog = AnalyticsLogger.getInstance().createErrorDialog(getLockScreenActivity(), "General");
                    } else {
                        AnalyticsLogger.getInstance().openCustomTab(getActivity(), getResources().getColor(R.color.accent_music1),
                                Outbrain.getOutbrainAboutURL(AppConfig.appContext), null);
                    }
                } catch (Exception e) {}
                break;

            case R.id.outbrain_rec_disclosure_image_view:
                try {
                    if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                        popupDialog = AnalyticsLogger.getInstance().createErrorDialog(getLockScreenActivity(), "General");
                    } else {
                        // This listener is set only when the recommendation is paid and asks for
                        // the disclosure icon, so getDisclosure is read only in that case.
                        AnalyticsLogger.getInstance().openCustomTab(getActivity(), getResources().getColor(R.color.accent_music1), recommendation.getDisclosure().getClickUrl(), null);
                    }
                } catch (Exception e) {}
                break;
        }


    }
}
