/*
 * Shows a list of cached video items inside a lock-screen host and plays the chosen one in an
 * embedded YouTube player, in a child YouTubeFragment overlay, in the YouTube app or in a custom
 * tab. Two lists are kept: allItems is the full set from AnalyticsLogger's cache, and items is
 * what the adapter shows, which may be a search result or the pinned subset. refreshItems copies
 * allItems into items, and refreshAdapter pushes items into an OutbrainAdapter wrapped by an
 * animating adapter. Playback runs playItem → startPlayback → showYouTubePlayer →
 * onInitializationSuccess. Teardown runs through dismissVideoBox, hidePlayer, releasePlayer and
 * clearChildFragments. Static fields here and flags on YouTubeFragment, NewsFragment and
 * DetailsFragment are shared with other screens, so order of updates matters.
 */
package app.seltera.outbrain;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.OvershootInterpolator;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.seltera.category.ContentItem;
import app.seltera.news.NewsFragment;
import app.seltera.com.R;
import app.seltera.com.lockscreen.DetailsFragment;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.fragment_anim.FragmentTransitionAnimator;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.PreCachingLayoutManager;

import animators.adapters.AnimationAdapter;
import animators.adapters.ItemAnimationAdapter;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The fragment itself is the swipe-refresh listener, the YouTube initialization listener and the
 * fullscreen listener, so all three callbacks act on the same instance fields.
 */
public class VideoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,  OnInitializedListener, OnFullscreenListener{

	/**
	 * Static and shared, set false before the overlay path and true before the embedded player.
	 * onInitializationSuccess applies it after its keyguard-based setFullscreen call, so this
	 * value decides the final fullscreen state.
	 */
	public static boolean fullscreen=true;
	/**
	 * Static player handle, null whenever no player is live. The scroll listener and
	 * updateVisibleState only report lock-screen state while it is null.
	 */
	public static YouTubePlayer youTubePlayer;
	/**
	 * Static container of the embedded player. hidePlayer sets it to null, so code that needs it
	 * looks it up again from rootView first.
	 */
	public static View videoBox;
	/**
	 * Set false whenever items holds a search result or pinned subset, and true when it holds the
	 * full cached list.
	 */
	public static boolean listEnabled=true;
	private OutbrainAdapter videoAdapter;
	private AnimationAdapter adapterWrapper;
	/**
	 * The list the adapter renders. It is replaced with new ArrayList instances rather than edited
	 * in place, so the adapter only sees a change through refreshAdapter.
	 */
	private ArrayList<ContentItem> items = new ArrayList<ContentItem>();
	/**
	 * Full cached list from getCampaigns. It is only replaced when refreshItems is asked to clear
	 * or finds it empty.
	 */
	private ArrayList<ContentItem> allItems = new ArrayList<ContentItem>();
	/**
	 * Created lazily by getSelf and getLockActivity, and cleared and nulled by clearState.
	 */
	private WeakReference<VideoFragment> fragmentRef = null;
	private WeakReference<LockScreenActivity> activityRef = null;

	private RecyclerView recyclerView;
	private View headerView;
	private SwipeRefreshLayout swipeRefresh;
	private ImageView closeButton;
	/**
	 * 2 gives the header the music accent colour, and any other value gives the videos accent.
	 */
	private int contentType;
	/**
	 * Static guard so releasePlayer tears a player down once. It is reset to false by both
	 * initialization callbacks and by onFullscreen.
	 */
	public static boolean playerReleasing = false;
	private int sourceId;
	/**
	 * Starts at -1, but onCreate overwrites it with 0 when arguments exist without a "channelId"
	 * key.
	 */
	private int channelId = -1;
	private Uri uri;
	private boolean active = false;
	private View rootView;
	private int itemCount = 0;
	private String channelName;
	private int videoId;
	private String itemCode;
	private String itemName;
	private String videoUrl;
	private int itemKind;
	private String subtitle;
	/**
	 * When true, onItemsLoaded and retryLoad skip their toasts, error screen and adapter update.
	 * It is set from refreshAndReload's clearAdapter argument and cleared by a non-empty load
	 * result.
	 */
	private boolean refreshing = false;
	/**
	 * searchActive marks that items currently holds a filtered list, so the next search first
	 * rebuilds items from its source. searchChanged marks that the filtered result must be pushed
	 * to the adapter.
	 */
	private boolean searchChanged = false;
	private boolean searchActive = false;
	private DetailsFragment lockHost = null;

	/**
	 * Only sets contentType and lockHost on the new instance. The id, channelId and channelName
	 * that onCreate reads must be supplied through setArguments by the caller.
	 */
	public static VideoFragment newInstance(int mediaType, DetailsFragment sourceFragment){

		VideoFragment myFragment = new VideoFragment();
		myFragment.contentType = mediaType;
		myFragment.lockHost=sourceFragment;
		
		return myFragment;
	}

	/**
	 * The first call wraps this instance in a WeakReference, and later calls return its referent.
	 * After clearState nulls the field, the next call creates a fresh reference.
	 */
	private VideoFragment getSelf(){

		fragmentRef = fragmentRef == null ? new WeakReference<VideoFragment>(this) : fragmentRef;
		return fragmentRef != null ? fragmentRef.get() : this;
	}

	private LockScreenActivity getLockActivity(){
		// The first call fixes the cached reference to whatever getActivity returns then,
		// including null. Later calls return that referent until clearState drops it.
		activityRef = activityRef == null ? new WeakReference<LockScreenActivity>((LockScreenActivity)getActivity()) : activityRef;
		return activityRef != null ? activityRef.get() : (LockScreenActivity)getActivity();
	}
	/**
	 * Reads id, channelId and channelName from the arguments, then loads the cached list into
	 * allItems and items before any view exists, so onCreateView's adapter starts with data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bn=getArguments();
		if(bn!=null){
			sourceId=bn.getInt("id", 0);
			channelId=bn.getInt("channelId", 0);
			channelName=bn.getString("channelName", null);
		}
		refreshItems(true, true);
	}

	/**
	 * Builds the list UI, styles the header, hides the player box and wires the adapter chain and
	 * scroll listener. Returns the inflated root, which later methods use to find the player and
	 * web layouts.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_video, container, false);
		closeButton = (ImageView)rootView.findViewById(R.id.btn_close);
		//persist shared variables
		active = true;
		listEnabled = true;

		videoBox = rootView.findViewById(R.id.video_box);

		// The box stays hidden until onFullscreen reports a non-fullscreen player and slides it
		// in.
		videoBox.setVisibility(View.INVISIBLE);

		recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);

		headerView = rootView.findViewById(R.id.ll_headerwidgets);
		// Header styling and the channel name are applied only when the header view is a TextView.
		if(headerView instanceof TextView){
			AnalyticsLogger.getInstance().applyRobotoFont(headerView);
			((TextView) headerView).setText(channelName);

			// Example: a fragment built with newInstance(2, host) gets the music accent colour,
			// while 1 or 3 gets the videos accent.
			if(contentType == 2){
				headerView.setBackgroundColor(AppConfig.appContext.getResources().getColor(R.color.accent_music));
			}else{
				headerView.setBackgroundColor(AppConfig.appContext.getResources().getColor(R.color.accent_videos));
			}
		}

		//load videos
		refreshItems(false, false);

		swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
		if(swipeRefresh != null){

			swipeRefresh.setColorSchemeColors(
					AppConfig.appContext.getResources().getColor(R.color.accent_games), 
					AppConfig.appContext.getResources().getColor(R.color.accent_photos), 
					AppConfig.appContext.getResources().getColor(R.color.accent_music), 
					AppConfig.appContext.getResources().getColor(R.color.accent_videos), 
					AppConfig.appContext.getResources().getColor(R.color.accent_news));

			swipeRefresh.setOnRefreshListener(this);
		}

		RecyclerView.LayoutManager layoutManager = new PreCachingLayoutManager(getActivity(), 
				LinearLayoutManager.VERTICAL, false);

		recyclerView.setLayoutManager(layoutManager);
		// Keeps child views of list rows from taking focus, so the RecyclerView itself keeps
		// focus.
		recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		// The adapter receives the current items list object. Later replacements of items reach it
		// only through updateItems in refreshAdapter.
		videoAdapter = new OutbrainAdapter(getLockActivity(), getSelf(), items);
		adapterWrapper = new ItemAnimationAdapter(videoAdapter);
		// Each position animates only the first time it is bound, over 700 ms, with a slight
		// overshoot.
		adapterWrapper.setFirstOnly(true);
		adapterWrapper.setDuration(700);
		adapterWrapper.setInterpolator(new OvershootInterpolator(.2f));

		recyclerView.setAdapter(adapterWrapper);

		attachScrollListener();

		return rootView;
	}
	/**
	 * When clearExisting is set or allItems is null or empty, it reloads allItems from the cache
	 * and forces a copy. items is then rebuilt as a new copy of allItems when forced or when items
	 * is null or empty. Returns true only when items was rebuilt; it returns false when nothing
	 * changed, allItems is null or an exception was swallowed. Example: clearExisting=false,
	 * forceRefresh=false, allItems holds 5 and a search left items at 2, so it returns false and
	 * items keeps 2.
	 */
	private boolean refreshItems(boolean clearExisting, boolean forceRefresh){
		try{
			// The pinned paths further down use the same call with a last argument of 1.
			if(clearExisting || allItems == null || allItems.size() == 0){
				allItems = AnalyticsLogger.getInstance().getCampaigns(3, 0, 0);//get all cached videos
				forceRefresh = true;
			}
			
			if(allItems != null){
				if(forceRefresh || this.items == null || this.items.size() == 0){
					items = new ArrayList<ContentItem>();
					items.addAll(allItems);
					
					return true;
				}
			}
			
		}catch(Exception e){}
		return false;
	}
	/**
	 * Shows a toast and stops when offline. Otherwise it copies the item's fields into the
	 * playback fields, marks the item watched and starts playback. With a null item, or if copying
	 * throws, startPlayback still runs with whatever the fields held before.
	 */
	public void playItem(View view, ContentItem item){

		try{
			if(!AnalyticsLogger.getInstance().isNetworkAvailable()){
				Toast.makeText(AppConfig.appContext, 
						AppConfig.appContext.getString(R.string.internetrequired), 
						Toast.LENGTH_LONG).show();

				return;
			}

			if(item != null){
				try{
					videoId = item.getId();
					itemKind = item.getKind();
					itemName = item.getName();
					itemCode = item.getTitle();
					subtitle = item.getSubtitle();

					String url = item.getUrl();
					// youtube.com links are reduced through extractVersionParam, and other values
					// are kept as they are. startPlayback then tells full URLs apart from short
					// id-like values.
					if(url.contains("www.youtube.com")){
						videoUrl = AnalyticsLogger.getInstance().extractVersionParam(url);
					}else{
						videoUrl = url;
					}
					// A non-negative campaign id from the item also locks the campaign through
					// markCampaignLocked.
					AppConfig.defaultFilter = item.getCampaignId();
					AnalyticsLogger.getInstance().logItemSelected(itemCode, channelName, item.getSource(), videoId, true);

					if(AppConfig.defaultFilter >= 0){
						AnalyticsLogger.getInstance().markCampaignLocked();
					}
					// allItems is updated only if the same index holds the same item id, since
					// items may be a filtered subset whose indexes no longer line up with
					// allItems.
					if(items != null && items.contains(item)){

						int ind = items.indexOf(item);
						if(ind >= 0){
							// setWatched changes the item object itself. The set at the same index
							// keeps items pointing at it.
							item.setWatched(1);
							items.set(ind, item);

							if(allItems != null && allItems.size() > ind){
								ContentItem it = allItems.get(ind);

								// Example: a search leaves items as [B, C], and tapping C gives
								// ind 1. allItems[1] is B, whose id differs, so allItems is left
								// unchanged.
								if(it != null && it.getId() == videoId){
									it.setWatched(1);
									allItems.set(ind, it);
								}
							}
						}
					}
				}catch(Exception e){}
			}

			// Looked up again because hidePlayer leaves the static videoBox null.
			videoBox = rootView.findViewById(R.id.video_box);
			
			startPlayback();
		}catch(Exception e){}
	}

	/**
	 * Picks how to play videoUrl. A value longer than 7 characters that passes either URL check
	 * opens in the YouTube app (youtube.com) or a custom tab, and only when notificationsEnabled
	 * is false. Any other value longer than 4 characters is treated as a video id and played in a
	 * child overlay while the keyguard is locked, or in the embedded player otherwise. Anything
	 * shorter shows a toast. A null videoUrl throws at the first length call and the catch ends
	 * the method.
	 */
	private void startPlayback(){
		try{
			AnalyticsLogger.getInstance().runSyncTasks("left", 3);

			if(videoUrl.length() > 7 && 
				(Patterns.WEB_URL.matcher(videoUrl).matches() || URLUtil.isValidUrl(videoUrl))){

				if(!AppConfig.notificationsEnabled){

					if(videoUrl.contains("www.youtube.com")){
						openInYouTube();
					}else{
						openInWebView();
					}
				}
			}else if(videoUrl != null && videoUrl.length() > 4){

				// While locked, the id is played in a YouTubeFragment added to the weblayout
				// container, with fullscreen off and the overlay made visible through
				// NewsFragment's shared fields.
				if(AnalyticsLogger.getInstance().isKeyguardLocked()){
					fullscreen = false;
					NewsFragment.webLayout = rootView.findViewById(R.id.weblayout);

					YouTubeFragment frag = YouTubeFragment.newInstance
							(getLockActivity(), itemCode, videoUrl, getSelf(), videoId);
					FragmentManager fragManager = getChildFragmentManager();
					FragmentTransaction fragmentTransaction = fragManager.beginTransaction();
					FragmentTransitionAnimator animator = new FragmentTransitionAnimator
							(getLockActivity(), fragmentTransaction, getSelf(), frag, R.id.weblayout);

					// The "YOU-TUBE" back stack tag is the same one showYouTubePlayer uses.
					// clearChildFragments pops every entry regardless of tag.
					animator.addFragment(5, "YOU-TUBE");
					animator.commitWithBackStack("YOU-TUBE");
					
					//show youtube overlay
					if(NewsFragment.webLayout != null){
						NewsFragment.webLayout.setVisibility(View.VISIBLE);
						NewsFragment.isWebVisible = true;
					}
				}else{
					fullscreen = true;
					showYouTubePlayer();
				}
			}else{
				Toast.makeText(AppConfig.appContext, 
						AppConfig.appContext.getString(R.string.unabletoplayvideo), 
						Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e){}
	}
	/**
	 * Equivalent to forceRefresh || isFirstItemCachedCheck(). When forced, or when the first
	 * item's cached thumbnail has expired, it refreshes from the network through refreshAndReload.
	 * Otherwise it loads from the cache.
	 */
	public void refreshOrLoad(boolean forceRefresh){
		try{
			if(forceRefresh ? forceRefresh : isFirstItemCachedCheck()){
				refreshAndReload(false, true);
			}else{
				loadItems();
			}
		}catch(Exception e){}
	}
	/**
	 * Tries the cache first. When items is still empty and the network is up, it starts the
	 * spinner and requests content from the server. When the cache rebuilt items (refreshItems
	 * returned true, held in noItems), it re-enables the full list and refreshes the adapter.
	 * Offline with no items does nothing.
	 */
	private void loadItems(){
		try{
			//initial refresh from cached storage information
			boolean noItems = refreshItems(false, false);
			
			if(items == null || items.size() == 0){

				//load from server
				if(AnalyticsLogger.getInstance().isNetworkAvailable()){

					if(swipeRefresh != null){
						// Posted to the view's message queue instead of being set directly, so the
						// spinner is switched on in a later pass.
						swipeRefresh.post(
								new Runnable() {

									@Override
									public void run() {

										setRefreshing(true);
									}
								});
					}

					// Cleared so that onItemsLoaded will either show the list or show the load
					// error for this request.
					refreshing = false;
					AnalyticsLogger.getInstance().loadContent(3, channelId, null, getSelf(), true);
				}
			}else if(noItems){

				listEnabled = true;
				refreshAdapter(false);
			}
		}catch(Exception e){}
	}

	/**
	 * Adds a YouTube player fragment and initializes it
	 */
	private void showYouTubePlayer(){

		// Resets hiding so onFullscreen may slide the box in again. Only a player that is
		// currently playing is released here.
		try{
			hiding = false;
			
			if(videoBox == null){
				videoBox = rootView.findViewById(R.id.video_box);
			}

			if(youTubePlayer != null && youTubePlayer.isPlaying()){
				releasePlayer();
			}
		}catch(Exception e){}
		try{
			// Pops any earlier player or overlay fragment before a new player fragment is added.
			clearChildFragments();//remove youtube fragment if any

			// Re-armed so an error from this player can open the external fallback once.
			fallbackShown = false;
			YouTubePlayerSupportFragment playerFragment = YouTubePlayerSupportFragment.newInstance();
			FragmentManager fragManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragManager.beginTransaction();
			fragmentTransaction.add(R.id.youtube_videolayout, playerFragment);
			fragmentTransaction.addToBackStack("YOU-TUBE");
			fragmentTransaction.commit();
			
			// The result arrives in onInitializationSuccess or onInitializationFailure on this
			// fragment.
			playerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
			
			// The slide-out with mode 1 runs hidePlayer when it ends, but the release and the pop
			// below happen at once, while the box is still animating.
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try{
						dismissVideoBox(1);
						releasePlayer();

						clearChildFragments();//remove youtube fragment if any
					}catch(Exception e){}
				}
			});
		}catch(Exception e){}
	}

	/**
	 * Marks the fragment active again, so onItemsLoaded, search and the reload methods stop
	 * returning early.
	 */
	@Override
	public void onResume(){
		super.onResume();
		active = true;

		AnalyticsLogger.getInstance().collectMemory();
		AnalyticsLogger.getInstance().configureWindow(getLockActivity());

		//hide player if external player was launched
		if(YouTubeFragment.externalPlayerLaunched && YouTubeFragment.playerActive){
			// Both flags true means the player was sent to an external app while this screen was
			// away, so the embedded player is cleared on return.
			hidePlayer();
		}
	}
	/**
	 * Hides the box, reports list state, releases the player and pops child fragments, in that
	 * order. updateVisibleState runs while youTubePlayer may still be set, in which case it skips
	 * the lock-screen update. The field and flag resets below sit outside the try, so they happen
	 * even if a step throws.
	 */
	public void hidePlayer(){
		try{
			if(videoBox != null){
				videoBox.setVisibility(View.INVISIBLE);
			}

			updateVisibleState();
			releasePlayer();
			clearChildFragments();//remove youtube fragment if any
		}catch(Exception e){}

		videoBox = null;
		YouTubeFragment.externalPlayerLaunched = false;
		YouTubeFragment.playerActive = false;
	}
	/**
	 * Pauses, detaches both listeners and releases the player once per initialization.
	 * playerReleasing stays true until an initialization callback or onFullscreen clears it.
	 */
	public void releasePlayer(){
		try{
			if(youTubePlayer != null &&	!playerReleasing){
				playerReleasing = true;

				youTubePlayer.pause();
				youTubePlayer.setPlaybackEventListener(null);
				youTubePlayer.setPlayerStateChangeListener(null);
				youTubePlayer.release();
			}
		}catch(Exception e){}finally{
			// The static handle is always nulled, including when the guard skipped the release or
			// a call threw.
			youTubePlayer = null;
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onStop(){
		super.onStop();
		active = false;
		AnalyticsLogger.getInstance().collectMemory();
	}
	/**
	 * Clears the shared YouTubeFragment flags before hidePlayer, then frees views and drops
	 * references through clearState.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();

		try{
			active = false;
			YouTubeFragment.playerActive = false;
			YouTubeFragment.externalPlayerLaunched = false;

			AnalyticsLogger.getInstance().releaseViews(rootView);
			hidePlayer();

		}catch(Exception e){}

		try{

			AnalyticsLogger.getInstance().collectMemory();
			clearState();
		}catch(Exception e){}
	}

	/**
	 * Set objects to null for releasing memory
	 */
	private void clearState(){

		// Releases the adapter and nulls views, lists and strings. After this, refreshAndReload
		// and setRefreshing do nothing because swipeRefresh is null, and getSelf and
		// getLockActivity build new weak references on their next call.
		try{

			if(videoAdapter != null){
				videoAdapter.release();
			}

			subtitle = null;
			itemCode = null;
			itemName = null;

			videoUrl = null;
			adapterWrapper = null;
			closeButton = null;
			items = null;
			recyclerView = null;
			headerView = null;
			videoAdapter = null;
			swipeRefresh = null;
			uri = null;

			//weak references
			if(fragmentRef != null){

				fragmentRef.clear();
			}

			if(activityRef != null){
				activityRef.clear();
			}

			fragmentRef = null;
			activityRef = null;
		}catch(Exception e){}
	}

	/**
	 * Clears the release guard and the player handle and hides the box. No external fallback is
	 * opened on this path.
	 */
	@Override
	public void onInitializationFailure(Provider provider, YouTubeInitializationResult result) {

		playerReleasing = false;
		youTubePlayer = null;

		if(videoBox != null){
			videoBox.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Stores the new player as the shared static, configures fullscreen behaviour and listeners,
	 * and loads videoUrl unless the player was restored.
	 */
	@Override
	public void onInitializationSuccess(Provider provider, 
			YouTubePlayer player, boolean wasRestored) {

		try{
			AnalyticsLogger.getInstance().updateLockscreenState(-1, -1, false);
			hiding = false;
			playerReleasing = false;
			youTubePlayer = player;

			if(videoBox == null){
				videoBox = rootView.findViewById(R.id.video_box);
			}
			
			if(AnalyticsLogger.getInstance().isKeyguardLocked()){
				youTubePlayer.setShowFullscreenButton(false);
				youTubePlayer.setFullscreen(false);
			}else{
				youTubePlayer.setShowFullscreenButton(true);
				youTubePlayer.setFullscreen(true);
			}
			
			YouTubeFragment.playerActive = true;
			YouTubeFragment.externalPlayerLaunched = false;

			// Overrides the keyguard-based choice just above: the unlocked path in startPlayback
			// set fullscreen to true, so the player ends fullscreen.
			player.setFullscreen(fullscreen);
			// In fullscreen the player controls screen orientation and the system UI.
			player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
			player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);

			player.setPlayerStateChangeListener(stateListener);
			player.setPlaybackEventListener(playbackListener);
			player.setOnFullscreenListener(this);

			//load video from youTube
			if (videoUrl != null && !wasRestored) {
				// A restored player is left on the video it already had.
				player.loadVideo(videoUrl);
			}

		}catch(Exception e){}
	}

	/**
	 * True while the box slides out, which stops onFullscreen from sliding it back in. Only
	 * showYouTubePlayer and onInitializationSuccess set it false again.
	 */
	private boolean hiding = false;
	/**
	 * Slides the box down by its own height over 300 ms and then makes it invisible. With mode 1
	 * it also runs hidePlayer at the end; other modes only hide the view. translationYBy adds to
	 * the current offset, so repeated calls move the box further down, and onFullscreen later
	 * animates it back to 0.
	 */
	public void dismissVideoBox(final int mode) {
		
		try{
			if(videoBox != null){
				hiding = true;
				
				animateWithEnd(
						videoBox.animate()
							.translationYBy(videoBox.getHeight())
							.setDuration(300), 

						new Runnable() {

					@Override
					public void run() {

						if(videoBox != null){
							videoBox.setVisibility(View.INVISIBLE);
						}
						try{
							if(mode == 1){
								hidePlayer();
							}
						}catch(Exception e){}
					}
				});
			}
		}catch(Exception e){}
		
		// The return value is unused. The call fills activityRef if it is still unset.
		getLockActivity();
	}
	
	/**
	 * Uses withEndAction on API 16 and above. Older versions get an AnimatorListenerAdapter whose
	 * onAnimationEnd runs the same Runnable, replacing any listener already set on the animator.
	 */
	@TargetApi(16)
	private void animateWithEnd(ViewPropertyAnimator animator, final Runnable endAction){

		if(android.os.Build.VERSION.SDK_INT >= 16){
			animator.withEndAction(endAction);
		}else{
			animator.setListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {

					endAction.run();
				}
			});
		}
	}

	/**
	 * Set when the external YouTube or web fallback has been opened for the current player, so
	 * onError opens it at most once per showYouTubePlayer.
	 */
	private boolean fallbackShown = false;
	/**
	 * Every callback is empty. The listener is only installed and later removed by releasePlayer.
	 */
	private PlaybackEventListener playbackListener = new PlaybackEventListener(){

		@Override
		public void onBuffering(boolean arg0) {
		}

		@Override
		public void onPaused() {
		}

		@Override
		public void onPlaying() {
		}

		@Override
		public void onSeekTo(int arg0) {
		}

		@Override
		public void onStopped() {
		}
	};

	/**
	 * Keeps YouTubeFragment's shared flags in step with the player, and logs completed views.
	 */
	private PlayerStateChangeListener stateListener = new PlayerStateChangeListener(){

		@Override
		public void onAdStarted() {
			YouTubeFragment.externalPlayerLaunched = false;
			YouTubeFragment.playerActive = true;
		}

		// Tears the embedded player down and hands the video to the YouTube app or a custom tab.
		// hidePlayer resets both shared flags to false, and the last line sets
		// externalPlayerLaunched back to true, so the handler ends with externalPlayerLaunched
		// true and playerActive false.
		@Override
		public void onError(ErrorReason arg0) {

			try{
				YouTubeFragment.externalPlayerLaunched = true;
				YouTubeFragment.playerActive = true;

				dismissVideoBox(1);
				clearChildFragments();//remove youtube fragment if any
			}catch(Exception e){}

			try{
				hidePlayer();
			}catch(Exception e){}
			
			if(!fallbackShown){
				openInYouTube();
				fallbackShown = true;
			}
			YouTubeFragment.externalPlayerLaunched = true;
		}

		@Override
		public void onLoaded(String arg0) {

			YouTubeFragment.playerActive = true;
		}

		@Override
		public void onLoading() {

			YouTubeFragment.externalPlayerLaunched = false;
			YouTubeFragment.playerActive = true;
		}

		// Logs a completed view with the fields copied in playItem.
		@Override
		public void onVideoEnded() {//log completed views

			AnalyticsLogger.getInstance().logVideoComplete
			(itemCode, channelName, videoUrl, videoId);
		}

		@Override
		public void onVideoStarted() {
			YouTubeFragment.externalPlayerLaunched = false;
			YouTubeFragment.playerActive = true;
		}
	};
	/**
	 * With the YouTube app installed, it opens videoUrl there through an intent limited to that
	 * package, then slides the box out with mode 1. If building or starting the intent throws, it
	 * falls back to a custom tab without dismissing. Without the app, it opens a custom tab and
	 * then dismisses.
	 */
	private void openInYouTube() {
		try{
			fallbackShown = true;

			if(AnalyticsLogger.getInstance().isPackageInstalled("com.google.android.youtube")){

				try{
					String vidUrl = videoUrl;
					// A value that is not a full youtube.com URL is taken as a video id and
					// prefixed with YouTubeLinks.watchUrlPrefix.
					if(videoUrl != null && (videoUrl.contains("http") && videoUrl.contains("www.youtube.com"))){
						//url is OK
					}else if(videoUrl != null){//fix for video id only
						vidUrl = YouTubeLinks.watchUrlPrefix + videoUrl;
					}
					
					// setPackage limits the intent to the YouTube app, so no other viewer is
					// offered.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vidUrl));
					intent.setPackage("com.google.android.youtube");
					startActivity(intent);
					dismissVideoBox(1);
				}catch(Exception e){

					openInWebView();
				}
			}else{
				openInWebView();
				dismissVideoBox(1);
			}
		}catch(Exception e){}
	}
	/**
	 * Clears child fragments, hides a visible box and snapshots the screen as the background. It
	 * then opens videoUrl in a custom tab with the videos accent colour and the item's subtitle.
	 */
	private void openInWebView(){

		clearChildFragments();//remove youtube fragment if any
		if(videoBox != null && videoBox.isShown()){
			videoBox.setVisibility(View.INVISIBLE);
		}
		try{			
			//launch web view
			captureBackground();

			// The watch prefix is added only when videoUrl fails either URL check and is shorter
			// than 15 characters. Example: an 11-character id gets the prefix, while a
			// 20-character non-URL string is passed through unchanged.
			String vidUrl = videoUrl;
			if(videoUrl != null && 
					(!Patterns.WEB_URL.matcher(videoUrl).matches() || !URLUtil.isValidUrl(videoUrl))
					 && vidUrl.length() < 15){//fix for video id only

				vidUrl = YouTubeLinks.watchUrlPrefix + videoUrl;
			}

			AnalyticsLogger.getInstance().openCustomTab((LockScreenActivity)
					getLockActivity(), getResources().getColor(R.color.accent_videos1), vidUrl, subtitle);
		}catch(Exception e){}
	}

	/**
	 * A pull-to-refresh keeps refreshing false, so results are shown or a load error appears, and
	 * it starts the spinner.
	 */
	@Override
	public void onRefresh() {

		refreshAndReload(false, true);
	}

	/**
	 * Does nothing when swipeRefresh is null, that is, before onCreateView or after clearState.
	 * The load is posted through swipeRefresh, and reloadItems decides whether the spinner is
	 * turned on first.
	 */
	private void refreshAndReload(final boolean clearAdapter, final boolean reloadItems){

		try{

			if(swipeRefresh != null){
				refreshing = clearAdapter;
				
				swipeRefresh.post(
						new Runnable() {

							@Override
							public void run() {
								//load data from server
								if(reloadItems){
									setRefreshing(true);
								}
								retryLoad();
							}
						});
			}
		}catch(Exception e){}
	}
	/**
	 * Records the current list size in itemCount and requests content from the server. Offline, it
	 * stops the spinner and shows a toast unless refreshing is set.
	 */
	private void retryLoad(){
		try{
			if(AnalyticsLogger.getInstance().isNetworkAvailable()){

				itemCount = items != null ? items.size() : 0;
				AnalyticsLogger.getInstance().loadContent(3, channelId, null, getSelf(), true);
			}else{
				
				setRefreshing(false);
				if(!refreshing){
					Toast.makeText(AppConfig.appContext, 
							AppConfig.appContext.getString(R.string.internetrequired), 
							Toast.LENGTH_SHORT).show();
				}
			}
		}catch(Exception e){}
	}

	/**
	 * Copies rootView's drawing cache into a bitmap, stores it as AppConfig.placeholderDrawable
	 * and asks the activity to apply it as the background, then turns the drawing cache off again.
	 */
	private void captureBackground(){
		try{
			if(rootView != null){

				rootView.setDrawingCacheEnabled(true);
				Bitmap snapshot = Bitmap.createBitmap(rootView.getDrawingCache());

				if(snapshot != null && !snapshot.isRecycled()){
					AppConfig.placeholderDrawable = new BitmapDrawable(getResources(), snapshot);

					if(AppConfig.placeholderDrawable != null){
						((LockScreenActivity)getActivity()).applyBackground();
					}
				}
				rootView.setDrawingCacheEnabled(false);
			}
		}catch(Exception e){}
	}

	/**
	 * Ignored while the fragment is not active, for example after onStop. The returned list is
	 * only checked for size; items is always rebuilt from the cache. Example: after
	 * refreshAndReload(true, …) set refreshing, an empty result leaves refreshing true, so neither
	 * the error nor the adapter update happens.
	 */
	public void onItemsLoaded(ArrayList<ContentItem> returnValues) {

		try{
			if(!active){
				return;
			}

			setRefreshing(false);

			if(returnValues != null && returnValues.size() > 0){
				refreshing = false;
			}
			refreshItems(true, true);

			if(items == null || items.size() <= 0){
				if(!refreshing){

					//no items found
					AnalyticsLogger.getInstance().showLoadError(getLockActivity(), false, false);
				}
			}else if(!refreshing){

				listEnabled = true;
				refreshAdapter(false);
				AnalyticsLogger.getInstance().showNewContentToast(getLockActivity(), 3);
			}
		}catch(Exception e){}finally{

			// Runs on every path that passes the active check, including after an exception: it
			// stops the spinner and unchecks the shared pin switch if it is checked.
			setRefreshing(false);

			if(DetailsFragment.pinSwitch != null && DetailsFragment.pinSwitch.isChecked()){
				DetailsFragment.pinSwitch.uncheck();
			}
		}
	}
	public void setRefreshing(final boolean refresh){

		try{
			if(swipeRefresh != null){
				swipeRefresh.setRefreshing(refresh);
			}
		}catch(Exception e){}
	}
	/**
	 * Nothing is written to outState and super is not called, so the fragment keeps no state of
	 * its own across recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Records the new mode and clears the release guard. Leaving fullscreen while not hiding
	 * slides the box in; entering fullscreen leaves the box alone.
	 */
	@Override
	public void onFullscreen(boolean isFullscreen) {

		fullscreen = isFullscreen;
		playerReleasing = false;

		if(getActivity() != null && isAdded()){

			//animate video box sliding up and down
			if(videoBox != null && !fullscreen && !hiding){

				// Example: a hidden box 400 px tall in portrait is first moved down 400 px, made
				// visible, then animated to 0 over 300 ms. In landscape it appears at its current
				// offset.
				if(videoBox.getVisibility() != View.VISIBLE){

					if(getResources().getConfiguration().orientation == 
							Configuration.ORIENTATION_PORTRAIT){

						videoBox.setTranslationY(videoBox.getHeight());
					}
					videoBox.setVisibility(View.VISIBLE);
				}

				if(videoBox.getTranslationY() > 0){
					videoBox.animate().translationY(0).setDuration(300);
				}
			}
		}
	}
	/**
	 * On every scroll it shows the go-to-top button once the first visible position is past 2,
	 * meaning the fourth row or later is at the top. While no player exists, it also reports the
	 * last visible position and the last index to the lock screen.
	 */
	private void attachScrollListener(){
		try{
			if(recyclerView != null){
				recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

					@Override
					public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
						try{
							LinearLayoutManager layoutManager =
									(LinearLayoutManager) recyclerView.getLayoutManager();

							if(layoutManager != null && DetailsFragment.gotoTopButton != null){
								
								if(layoutManager.findFirstVisibleItemPosition() > 2){
									DetailsFragment.gotoTopButton.setVisibility(View.VISIBLE);
								}else{
									DetailsFragment.gotoTopButton.setVisibility(View.GONE);
								}
								
								int startPos = layoutManager.findLastVisibleItemPosition();
								
								// Example: rows 3 to 7 visible in a list of 20 gives
								// updateLockscreenState(7, 19, false).
								if(youTubePlayer == null){
									AnalyticsLogger.getInstance().updateLockscreenState
										(startPos, layoutManager.getItemCount() - 1, false);
								}
							}
						}catch(Exception e){}
					}
				});
			}
		}catch(Exception e){}
	}
	/**
	 * Updates the go-to-top button and the visible range of the list
	 */
	public void updateVisibleState(){
		// Applies the scroll listener's logic once, without a scroll event. hidePlayer calls it to
		// sync the button and lock-screen state.
		try{
			if(recyclerView != null){
				LinearLayoutManager layoutManager =
						(LinearLayoutManager) recyclerView.getLayoutManager();

				if(layoutManager != null && DetailsFragment.gotoTopButton != null){
					
					if(layoutManager.findFirstVisibleItemPosition() > 2){
						DetailsFragment.gotoTopButton.setVisibility(View.VISIBLE);
					}else{
						DetailsFragment.gotoTopButton.setVisibility(View.GONE);
					}
					
					int startPos = layoutManager.findLastVisibleItemPosition();
					if(youTubePlayer == null){
						AnalyticsLogger.getInstance().updateLockscreenState
							(startPos, layoutManager.getItemCount() - 1, false);
					}
				}
			}
		}catch(Exception e){}
	}
	
	/**
	 * Scrolls with animation to the first row, and does nothing before the view exists or after
	 * clearState.
	 */
	public void scrollToTop(){
		
		try{
			if(recyclerView != null){
				recyclerView.smoothScrollToPosition(0);
			}
		}catch(Exception e){}
	}
	/**
	 * Pops the child back stack immediately and re-reads the count after each pop, until it is
	 * empty. This removes the embedded player and the overlay, along with any other child entries.
	 */
	private void clearChildFragments() {
		
		try{
			int numBackFragments = getChildFragmentManager().getBackStackEntryCount();
	
			while(numBackFragments > 0){
				getChildFragmentManager().popBackStackImmediate();
				numBackFragments = getChildFragmentManager().getBackStackEntryCount();
			}
		}catch(Exception e){}
	}
	/**
	 * Filters items by lower-cased title, or by description when the title does not match, without
	 * trimming the query. Inactive fragments and blank queries are ignored. Example: query "Cat"
	 * becomes "cat" and matches a title "Big Cats".
	 */
	public void search(String query){
		try{
			if(!active || query == null || query.trim().length() < 1){
				return;
			}
			query = query.toLowerCase();
			// When the last search left a filtered list, items is first rebuilt from the pinned
			// list or from allItems, so each query filters the full source rather than the
			// previous result.
			if(items == null || items.size() == 0 || searchActive || searchChanged){
				//reset list
				items = new ArrayList<ContentItem>();
				
				if(DetailsFragment.pinChecked){
					ArrayList<ContentItem> pinned = AnalyticsLogger.getInstance().getCampaigns(3, 0, 1);
					if(pinned == null){
						pinned = new ArrayList<ContentItem>();
					}
					listEnabled = false;
					DetailsFragment.needsRefresh = true;
					
					items.addAll(pinned);
				}else{
					DetailsFragment.needsRefresh = true;
					refreshItems(false, true);
				}
				
			}
			if(items != null && items.size() > 0){
				
				//filter here
				ArrayList<ContentItem> filtered = new ArrayList<ContentItem>();
				if(query != null && query.length() > 0){
					int size = items.size();
					listEnabled = false;
					for(int x = 0; x < size; x++){
						try{
							ContentItem item = items.get(x);
							
							if(item != null){
								//check name/description
								String title = item.getTitle();
								String description = item.getDescription();
								
								// Any item with a non-empty title or description sets
								// searchChanged and searchActive, so a query that matches nothing
								// still replaces the list with an empty one.
								if(title != null && title.length() > 0){
									
									DetailsFragment.needsRefresh = true;
									searchChanged = true;
									searchActive = true;
									
									if(title.toLowerCase().contains(query)){
										
										filtered.add(item);
									}else if(description != null && description.length() > 0){

										searchChanged = true;
										searchActive = true;
										
										if(description.toLowerCase().contains(query)){
											filtered.add(item);
										}
									}
								}else if(description != null && description.length() > 0){
									
									DetailsFragment.needsRefresh = true;
									searchChanged = true;
									searchActive = true;
									
									if(description.toLowerCase().contains(query)){
										filtered.add(item);
									}
								}
							}
						}catch(Exception e){}
					}
				}else{
		
					searchChanged = searchActive == true ? true : false;
					searchActive = false;
					
					listEnabled = true;
					
					//render all
					if(DetailsFragment.pinChecked){
						listEnabled = false;
						DetailsFragment.needsRefresh = true;
						filtered = AnalyticsLogger.getInstance().getCampaigns(3, 0, 1);
					}else{
						DetailsFragment.needsRefresh = false;
						refreshItems(false, true);
						filtered = allItems;
					}
				}
				// Copies the filtered result into a fresh items list, sets the shared pendingClear
				// flag and refreshes the adapter with hasPinnedLocked true.
				if(searchChanged){
		
					//set items to filtered list
					if(filtered == null){
						filtered = new ArrayList<ContentItem>();
					}
					items = new ArrayList<ContentItem>();
					items.addAll(filtered);
					DetailsFragment.pendingClear = true;
					
					refreshAdapter(true);
				}
				// searchActive stays true, which makes the next call rebuild items before
				// filtering.
				searchChanged = false;
			}
		}catch(Exception e){}
	}
	/**
	 * Finds the item in each list with contains and indexOf, which match on ContentItem.equals,
	 * and stores the given object at the first matching index in each list.
	 */
	public void updateItem(ContentItem item){
		try{
			if(allItems != null && allItems.contains(item)){
				int indexOf = allItems.indexOf(item);
				if(indexOf >= 0){
					allItems.set(indexOf, item);
				}
			}
			if(items != null && items.contains(item)){
				int indexOf = items.indexOf(item);
				if(indexOf >= 0){
					items.set(indexOf, item);
				}
			}
		}catch(Exception e){}
	}
	/**
	 * Reloads the list, with the pinned items only if requested
	 */
	public void reloadItems(boolean showPinned) {
		
		// Replaces items with the pinned list, or with a fresh copy of allItems, updates the
		// shared flags to match and refreshes the adapter. Does nothing while inactive.
		try{
			if(!active){
				return;
			}
			//reset list
			items = new ArrayList<ContentItem>();

			if(showPinned){
				listEnabled = false;
				
				ArrayList<ContentItem> pinnedLoaded = AnalyticsLogger.getInstance().getCampaigns(3, 0, 1);
				
				if(pinnedLoaded == null){
					pinnedLoaded = new ArrayList<ContentItem>();
				}
				items.addAll(pinnedLoaded);
				
				DetailsFragment.needsRefresh = true;
			}else{
				DetailsFragment.needsRefresh = false;
				listEnabled = true;
				
				refreshItems(false, true);
			}
			refreshAdapter(false);
		}catch(Exception e){}
	}
	/**
	 * Empties items, so refreshItems copies allItems back in, then shows the full list. Does
	 * nothing while inactive.
	 */
	public void resetItems(){
		
		try{
			if(!active){
				return;
			}
			
			listEnabled = true;
			//reset list
			items = new ArrayList<ContentItem>();
			refreshItems(false, true);

			refreshAdapter(false);
		}catch(Exception e){}
	}

	/**
	 * Passes items to the adapter and then notifies both the inner adapter and the animating
	 * wrapper. Does nothing after clearState has nulled them.
	 */
	private void refreshAdapter(boolean hasPinnedLocked){
		try{
			if(videoAdapter != null && adapterWrapper != null){

				videoAdapter.updateItems(items, hasPinnedLocked);

				//render state to adapter
				videoAdapter.notifyDataSetChanged();
				adapterWrapper.notifyDataSetChanged();
			}
		}catch(Exception e){}
	}
	/**
	 * Returns true only when the first item has a thumbnail longer than 4 characters and isExpired
	 * reports it expired. Every other case returns false, so refreshOrLoad uses the cache.
	 */
	private boolean isFirstItemCachedCheck(){
		
		try{
			if(items != null && items.size() > 0){

				ContentItem item = items.get(0);

				if(item != null){

					String thumb = item.getThumbnail();

					if(thumb != null && thumb.length() > 4){

						return AnalyticsLogger.getInstance().isExpired(3, thumb);
						
					}
				}
			}
		}catch(Exception e){}

		return false;
	}
	/**
	 * After 200 ms, on the calling thread's Looper, it notifies both adapters that an item was
	 * inserted at position and that numberOfPicks items from there changed.
	 */
	public void refreshPosition(final int position, final int numberOfPicks){
		try{
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if(videoAdapter != null){

						videoAdapter.notifyItemInserted(position);
						videoAdapter.notifyItemRangeChanged(position, numberOfPicks);
					}
					if(adapterWrapper != null){

						adapterWrapper.notifyItemInserted(position);
						adapterWrapper.notifyItemRangeChanged(position, numberOfPicks);
					}
				}
			}, 200);
		}catch(Exception e){}
	}
	/**
	 * After 200 ms it notifies both adapters of a removal at position. newPosition is passed to
	 * notifyItemRangeChanged as the item count.
	 */
	public void removePositionDelayed(final int position, final int newPosition){
		try{
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if(videoAdapter != null){

						videoAdapter.notifyItemRemoved(position);
						videoAdapter.notifyItemRangeChanged(position, newPosition);
					}
					if(adapterWrapper != null){

						adapterWrapper.notifyItemRemoved(position);
						adapterWrapper.notifyItemRangeChanged(position, newPosition);
					}
				}
			}, 200);
		}catch(Exception e){}
	}
}
