/*
 * Shows a YouTube video inside a YouTubePlayerSupportFragment nested in this fragment. The last
 * created fragment, the player and the inflated view are held in static fields, so the static
 * dismiss() can tear them down from elsewhere. newInstance stores the caller's data, and
 * onCreateView adds the player fragment and starts initialization. onInitializationSuccess then
 * configures the player and loads the video. Paging of CustomViewPager is turned off while the
 * player runs and turned back on in pause, stop, destroy and initialization failure. On a player
 * error, the code tries once to open the video in the YouTube app instead.
 */
package app.seltera.outbrain;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.seltera.com.R;
import app.seltera.com.lockscreen.CustomViewPager;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.news.NewsFragment;
import app.utils.AppConfig;
import app.utils.AnalyticsLogger;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.lang.ref.WeakReference;

public class YouTubeFragment extends Fragment implements YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener {
    /**
     * Overwritten by each newInstance and cleared by dismiss and release, so it refers to the
     * latest player only.
     */
    public static YouTubeFragment instance;
    private Fragment parentFragment;
    private String source;
    /**
     * Held statically so dismiss can stop the player without a fragment reference.
     */
    private static YouTubePlayer player;
    private static View playerView;
    private String videoId = "VDqTcIywD40";
    /**
     * Set false on creation and true after every onResume, so only the first resume after creation
     * configures the window; later resumes check whether to close.
     */
    private boolean firstResume = true;
    private WeakReference<YouTubeFragment> fragmentRef = null;
    private WeakReference<LockScreenActivity> activityRef = null;
    private int position;


    /**
     * Only the video ID goes into the arguments bundle; the other values are set on fields and are
     * not restored if the system recreates the fragment.
     */
    public static YouTubeFragment newInstance(LockScreenActivity act, String source, String videoID, Fragment parentFragment, int position) {
        instance=new YouTubeFragment();
        instance.parentFragment=parentFragment;
        instance.source=source;
        instance.position=position;
        instance.activityRef=new WeakReference<>(act);
        Bundle bundle = new Bundle();
        bundle.putString("videoid", videoID);
        instance.setArguments(bundle);

        return instance;
    }

    private LockScreenActivity getLockScreen() {
        // With no stored reference, it falls back to the hosting activity, and the cast assumes
        // that activity is a LockScreenActivity; the result is null once the referent is
        // collected.
        activityRef = (activityRef == null) ? new WeakReference<>((LockScreenActivity) getActivity()) : activityRef;

        if (activityRef != null)
            return activityRef.get();
        else
            return ((LockScreenActivity) getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstResume = false;
        AnalyticsLogger.getInstance().configureWindow(getLockScreen());
        // The argument set by newInstance under "videoid" wins, and the literal is used only when
        // the key is absent.
        videoId = getArguments().getString("videoid", "VDqTcIywD40");
        externalPlayerLaunched=false;
        playerActive=true;
        if(AppConfig.defaultFilter>=0)
        {
            AnalyticsLogger.getInstance().markCampaignLocked();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Stored statically so dismiss and release can hide and release it later.
        playerView = inflater.inflate(R.layout.fragment_youtube, container, false);

        YouTubePlayerSupportFragment youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
        firstResume = false;
        // Reset here so each new view gets one fallback to the external app.
        launchAttempted=false;
        // The player fragment goes into R.id.youtube_layout of the layout just inflated;
        // initialize reports back to onInitializationSuccess or onInitializationFailure on this
        // fragment.
        getChildFragmentManager().beginTransaction().add(R.id.youtube_layout, youTubePlayerFragment).commit();

        youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
        playerActive=true;
        return playerView;
    }

    private boolean launchAttempted=false;

    // Opens the video in the installed YouTube app and closes this player.
    private void launchExternalApp() {
        try{
            launchAttempted=true;
            // Nothing is launched when the YouTube app is missing, but launchAttempted stays true.
            if(AnalyticsLogger.getInstance().isPackageInstalled("com.google.android.youtube")) {

                String finalLink=videoId;
                if((!(videoId==null)) && ((videoId.contains("http") && videoId.contains("www.")))) {
                    finalLink=videoId;
                }else   if(!(videoId==null)) {
                    finalLink=YouTubeLinks.watchUrlPrefix+videoId;
                }

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(finalLink));
                // setPackage limits the intent to the YouTube app.
                i.setPackage("com.google.android.youtube");
                startActivity(i);

                externalPlayerLaunched=true;

                dismiss();

            }
        }catch (Exception e){}
    }

    private void closeIfYouTubeOnTop() {
        try{
        FragmentManager fm = getLockScreen().getSupportFragmentManager();
        // Reads the name of the top entry of the activity's back stack; any exception here is
        // swallowed and leaves the player open.
        String top=fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
        if ((!(top == null)) && (top.equalsIgnoreCase("YOU-TUBE"))) {
            // The pop happens only with more than one entry, so the base entry stays.
            if(getLockScreen().getSupportFragmentManager().getBackStackEntryCount() > 1)
                getLockScreen().getSupportFragmentManager().popBackStack();
            dismiss();
        }
        }catch (Exception e){}

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.getInstance().collectMemory();
        // The first resume after creation blocks paging; a later one, such as returning from the
        // YouTube app, closes the player when its entry is on top.
        if(!(firstResume)){
            CustomViewPager.setPagingEnabled(false);
            AnalyticsLogger.getInstance().configureWindow(getLockScreen());
        }else
            closeIfYouTubeOnTop();

        firstResume=true;
    }

    @Override
    public void onPause() {
        super.onPause();
        CustomViewPager.setPagingEnabled(true);
    }

    @Override
    public void onStop(){
        super.onStop();
        // A top-level player without a parent fragment is torn down when it stops; a nested one
        // survives.
        if(parentFragment==null)
            dismiss();

        AnalyticsLogger.getInstance().collectMemory();
        CustomViewPager.setPagingEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            playerActive=false;
            CustomViewPager.setPagingEnabled(true);
            if(parentFragment==null)
                dismiss();
        } catch (Exception ignored) {
        }
        AnalyticsLogger.getInstance().collectMemory();
        release();
    }

    /**
     * Clears this fragment's references and the static instance and player fields; it does not
     * stop the player itself.
     */
    public void release() {
        try {
            if(playerView!=null)
                AnalyticsLogger.getInstance().releaseViews(playerView);
            videoId = null;
            player=null;
            instance=null;
            source=null;
            if(fragmentRef!=null)
            fragmentRef.clear();
            if(activityRef!=null)
            activityRef.clear();
            fragmentRef = null;
            activityRef = null;

        } catch (Exception ignored) {

        }

    }

    // Pops the player fragments, releases the player and hides the related views.
    public static void dismiss(){

        try {
        // With no instance, the early return leaves the player, playerView and webLayout
        // untouched.
        if (instance == null)
            return;

        if (instance != null)
            instance.getLockScreen();
        try {
            if(instance.parentFragment!=null) {
                // popBackStackImmediate updates the count at once, so the loop re-reads it until
                // the parent's child back stack is empty.
                int count = instance.parentFragment.getChildFragmentManager().getBackStackEntryCount();
                while (count > 0) {
                    instance.parentFragment.getChildFragmentManager().popBackStackImmediate();
                    count = instance.parentFragment.getChildFragmentManager().getBackStackEntryCount();
                }
            }
            if(instance!=null)
            {
                int count = instance.getChildFragmentManager().getBackStackEntryCount();
                while (count > 0) {
                    instance.getChildFragmentManager().popBackStackImmediate();
                    count = instance.getChildFragmentManager().getBackStackEntryCount();
                }
                instance=null;
            }

        } catch (Exception ignored) {

        }
            if(player!=null)
            {
                // The listeners are removed before pause and release so no state callbacks arrive
                // during teardown.
                player.setPlaybackEventListener(null);
                player.setPlayerStateChangeListener(null);
                player.pause();
                player.release();
                player=null;
            }
        }catch (Exception e){}

        if (NewsFragment.webLayout != null) {
            NewsFragment.webLayout.setVisibility(View.GONE);
            if (NewsFragment.webLayout != null)
                NewsFragment.webLayout.setVisibility(View.GONE);
            NewsFragment.webLayout = null;
        }
        // The view is hidden and released, but the static reference is kept.
        if (playerView != null)
        {
            playerView.setVisibility(View.GONE);
            AnalyticsLogger.getInstance().releaseViews(playerView);
        }

        if (instance != null)
            instance.parentFragment=null;

        instance = null;
        playerActive=false;
    }

    /**
     * Mirrors the player's fullscreen state and is reset to false on each successful
     * initialization.
     */
    public static boolean fullscreen = false;


    @Override
    public void onFullscreen(boolean isFullScreen) {
        // Recorded before the activity check, so even a detached fragment updates it.
        fullscreen = isFullScreen;
        if (getActivity() == null)
            return;

        if (isAdded()) {

        }

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        // Paging is re-enabled so the pager is not left locked when no player exists.
        player = null;
        CustomViewPager.setPagingEnabled(true);

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        try {

           AnalyticsLogger.getInstance().updateLockscreenState(-1,-1,false);
            player = youTubePlayer;
            player.setOnFullscreenListener(this);
            // The fullscreen button is hidden and fullscreen forced off; the flags let the player
            // handle orientation and system UI if fullscreen is entered.
            player.setShowFullscreenButton(false);
            player.setFullscreen(false);
            fullscreen = false;

            CustomViewPager.setPagingEnabled(false);


            player.setPlayerStateChangeListener(stateListener);
            youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
            youTubePlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);

            // A restored player keeps its own state; only a fresh initialization loads videoId and
            // starts playback.
            if (!wasRestored) {
                youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                youTubePlayer.loadVideo(videoId);
                youTubePlayer.play();
            }
        }catch (Exception e){}

    }

    /**
     * The loading, loaded and started callbacks each block paging and mark the player active.
     */
    private YouTubePlayer.PlayerStateChangeListener stateListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onAdStarted() {
            externalPlayerLaunched=false;
            playerActive=true;
        }

        // On a player error, fall back once to the external YouTube app.
        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            externalPlayerLaunched=false;
            playerActive=true;
            // The guard limits the fallback to one try until onCreateView resets the flag.
            if(!(launchAttempted))
            {
                launchExternalApp();
                launchAttempted=true;
            }
        }

        @Override
        public void onLoaded(String s) {
            CustomViewPager.setPagingEnabled(false);
            playerActive=true;
        }

        @Override
        public void onLoading() {
            CustomViewPager.setPagingEnabled(false);
            externalPlayerLaunched=false;
            playerActive=true;
        }

        @Override
        public void onVideoEnded() {

            // Logs completion with the source, ID and position given to newInstance.
            AnalyticsLogger.getInstance().logVideoComplete("External Player",source,videoId, position);
        }

        @Override
        public void onVideoStarted() {
            externalPlayerLaunched=false;
            playerActive=true;
            CustomViewPager.setPagingEnabled(false);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Static flags for other code: externalPlayerLaunched is set once the YouTube app is started,
     * and playerActive is cleared by dismiss and onDestroy.
     */
    public static boolean externalPlayerLaunched=false;
    public static boolean playerActive;
}
