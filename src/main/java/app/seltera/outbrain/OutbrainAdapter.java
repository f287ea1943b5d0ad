/*
 * Feeds a RecyclerView with content items, one row each, and when ads are enabled swaps every
 * fifth row for a native recommendation from the Outbrain SDK. getItemViewType and
 * bindAdViewHolder ask loadNativeAd for an ad at positions where (position+1)%5 is 0. When one
 * exists, a null placeholder is inserted into the adapter's own copy of the list and the listener
 * is told to refresh; a null slot that gets no ad is removed again. Normal rows inflate a video
 * layout and send play and options-menu taps to the VideoFragment listener, while ad rows inflate
 * a separate layout whose views the adapter keeps in fields and whose clicks open the tagged URL
 * in a custom tab. An empty list shows a single message row, and release drops every held
 * reference.
 */
package app.seltera.outbrain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.seltera.category.ContentItem;
import app.seltera.com.R;
import app.seltera.campaign.MessageDialog;
import app.seltera.com.lockscreen.DetailsFragment;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.recommend.RecommendationLoader;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.facebook.drawee.view.SimpleDraweeView;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Outbrain;
import com.outbrain.OBSDK.Viewability.OBTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The adapter is itself the click listener for the ad views only; normal rows use AdViewHolder's
 * own onClick.
 */
public class OutbrainAdapter extends RecyclerView.Adapter implements View.OnClickListener{

    /**
     * The adapter's own copy of the items. Ad placeholders are stored here as null entries, so a
     * null at a position marks an ad slot; release sets the list itself to null.
     */
    private ArrayList<ContentItem> items=new ArrayList<ContentItem>();;
    /**
     * Kept equal to items.size() after every insert, remove or replace. getItemCount reports 1
     * instead of 0 so the empty-state row can show.
     */
    private int itemCount=0;
    /**
     * Static, so it is fetched from AnalyticsLogger once and shared by every adapter instance.
     */
    private static Drawable placeholder;
    /**
     * Both the weak references and the strong fields below are set in the constructor and both are
     * cleared in release.
     */
    private WeakReference<VideoFragment> listenerRef = null;
    private WeakReference<LockScreenActivity> activityRef = (null);
    private VideoFragment listener;
    private LockScreenActivity activity=null;

    /**
     * Pixels subtracted from both thumbnail dimensions in bindViews.
     */
    private final int padding = 16;

    //for ad integration
    private boolean fallbackPending=true;
    /**
     * Error dialog from the last click made without a network, kept so release can dismiss it.
     */
    private MessageDialog dialog=null;
    /**
     * View of the most recently created holder; release hands it to AnalyticsLogger.releaseViews.
     */
    private View currentView=null;
    /**
     * Per-bind scratch state: currentItem, adTitle, description, imageUri and adLoaded are reset
     * at the start of each bindAdViewHolder, so they only describe the row being bound.
     */
    private ContentItem currentItem=null;
    /**
     * True once an ad was found for the row being bound; while it is set, removePlaceholder
     * returns without removing anything.
     */
    private boolean adLoaded=false;
    private String adTitle = null;
    private String sourceId = "VDqTcIywD40";
    private String description = null;
    private SpannableString noContentText = null;
    private Uri imageUri=null;
    /**
     * Set by updateItems; when true, the empty row shows the general no-content text even if the
     * pinned filter is on.
     */
    private boolean emptyStateMode=false;
    private boolean pendingRefresh=false;
    private String lastUrl=null;

    private boolean widgetShown=false;
    /**
     * Views of the most recently inflated ad layout. They are adapter fields, not holder members,
     * so each bindOutbrainAd call overwrites them with the row currently being bound.
     */
    private SimpleDraweeView adImage;
    private SimpleDraweeView disclosureImage;
    private TextView titleView;
    private TextView socialContextText;
    private OBTextView widgetTitle;
    private RelativeLayout mediaView;
    private LinearLayout contentLayout;
    private LinearLayout recommLayout;
    private String sdkName = "OutBrain";
    /**
     * Holds what the last ad inflate returned; inflating with a non-null root attaches the layout
     * and returns that root.
     */
    private View inflatedView=null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder inHolder, int inPosition) {
        // Every holder this adapter creates is an AdViewHolder, so the cast holds for both row
        // types.
        bindAdViewHolder((AdViewHolder) inHolder, inPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup inParent, int inType) {
        // inType is -1 for the empty list and 1 otherwise, as returned by getItemViewType.
        return createAdViewHolder(inParent, inType);
    }



    /**
     * Copies inItems into the adapter's own list, so the null ad placeholders inserted later never
     * touch the caller's list. A null inItems leaves the adapter empty.
     */
    public OutbrainAdapter(LockScreenActivity inActivity, VideoFragment inListener, ArrayList<ContentItem> inItems) {
        activityRef			= new WeakReference<>(inActivity);
        listenerRef		= new WeakReference<>(inListener);
        // The weak references were just created from the arguments, so get() returns them; the
        // fallbacks below assign the same arguments directly if it ever returns null.
        if(activityRef!=null)
            activity=activityRef.get();
        if(listenerRef!=null)
            listener=listenerRef.get();

        if(activity==null)//activity reference isn't working,trying direct reference
            activity=inActivity;

        if(listener==null)//listener reference isn't working,trying direct reference
            listener=inListener;

        // items is initialised at its declaration, so this normally takes the clear branch.
        if(items==null)
            items = new ArrayList<>();
        else
            items.clear();

        if(inItems!=null&&items!=null)
            items.addAll(inItems);

        if(items!=null)
            itemCount = items.size();
        if(placeholder==null)
        {
            placeholder = AnalyticsLogger.getInstance().getLoadingDrawable();
        }
        pendingRefresh=false;

    }

    /**
     * Before inflating, clears focus from whatever view has it in the activity. A null activity
     * throws inside the try and the exception is ignored.
     */
    public AdViewHolder createAdViewHolder(ViewGroup inParent, int inType) {
        try {
            View focus = activity.getCurrentFocus();
            if (focus != null) {
                focus.clearFocus();
            }
        }
        catch(Exception ex)
        {

        }

        currentView = null;
            // Type -1 gets the single message layout. Any other type gets the container layout
            // that bindItem or bindOutbrainAd fills later.
            if (inType == -1)//no items to show
                currentView = LayoutInflater.from(inParent.getContext()).inflate(R.layout.noitem_text, inParent, false);
            else
                currentView = LayoutInflater.from(inParent.getContext()).inflate(R.layout.ad_layout, inParent, false);
        return new AdViewHolder(currentView,inType);
    }

    /**
     * Fills a row either with a content item or, at ad slots, with a native ad. Any exception
     * during binding is swallowed and leaves the row as it was.
     */
    public void bindAdViewHolder(AdViewHolder inHolder, int inPosition) {
        if(items!=null&&items.size()>0)
        {
            try
            {
                currentItem=null;
                // A position at or past the end binds nothing.
                if(inPosition>=items.size())
                    return;
                currentItem = items.get(inPosition);
                // Resets the per-row fields so nothing from the previously bound row carries over.
                sourceId = "VDqTcIywD40";
                description = null;
                adTitle = null;
                imageUri=null;
                adLoaded=false;

                // Example: at position 4, (4+1)%5 is 0, so loadNativeAd may return an ad.
                // insertPlaceholder then puts null at index 4, which shifts the item that was
                // there to 5, and adLoaded makes this row show the ad. If index 4 already holds a
                // null from an earlier bind, nothing is inserted but adLoaded is still set.
                if(VideoFragment.listEnabled&& AppConfig.showAds) {
                    OBRecommendation outBrainAd = loadNativeAd(inPosition);
                    if (outBrainAd!=null)
                    {
                        insertPlaceholder(inPosition,153);
                        adLoaded=true;
                    }
                    else
                    {
                        //no ad for this position, drop a leftover placeholder
                        removePlaceholder(inPosition,159);

                    }
                    if(currentItem==null&&!adLoaded)
                    currentItem = items.get(inPosition);
                }

                // A null currentItem means the slot is a placeholder. Without an ad it falls to
                // the last branch, which removes the placeholder unless the position is a fifth
                // one.
                if(currentItem!=null&&!adLoaded)
                {
                    inHolder.bindItem(inPosition, inHolder.inflateContainer, currentItem);
                }
                else  if(adLoaded)
                {
                    bindOutbrainAd(inPosition,inHolder.inflateContainer);
                }
                else
                {
                    adLoaded=false;
                    removePlaceholder(inPosition,253);
                }
            }
            catch(Exception ex)
            {

            }
        }
        else
        {
            // With no items, the single row shows a message. When the pinned filter is on and
            // emptyStateMode is false, the pinned-specific text is used with its leading part
            // bolded and coloured.
            if(inHolder.titleText!=null)//show no items loaded
            {
                noContentText=null;
                if(DetailsFragment.pinChecked && !emptyStateMode)
                {
                    noContentText = new SpannableString(AppConfig.appContext.getString(R.string.nopinnedfound));
                    // textLength is the index where the ind_span string first occurs in the
                    // message, so both spans cover everything before that marker.
                    int textLength = AppConfig.appContext.getString(R.string.nopinnedfound).indexOf(AppConfig.appContext.getString(R.string.ind_span));
                    noContentText.setSpan(new StyleSpan(Typeface.BOLD), 0, textLength, 0);
                    noContentText.setSpan(new ForegroundColorSpan(AppConfig.appContext.getResources().getColor(R.color.accent_videos1)), 0, textLength, 0);
                    inHolder.titleText.setText(noContentText);
                }
                else
                    inHolder.titleText.setText(AppConfig.appContext.getString(R.string.nocontentfound));
            }
        }

    }

    @Override
    public int getItemCount() {
        // Example: an empty list reports 1, so the message row is bound; 12 items report 12.
        return (itemCount == 0)?1:itemCount;
    }

    /**
     * Replaces the list contents and the empty-state flag. It does not notify the RecyclerView
     * itself, and a null inItems empties the list.
     */
    public void updateItems(ArrayList<ContentItem> inItems,boolean inEmptyState) {
         try{
             pendingRefresh=false;
             emptyStateMode=inEmptyState;
            // Recreates the list if release set it to null.
            if(items==null)
                items = new ArrayList<ContentItem>();
            items.clear();
               if(inItems==null)
                inItems = new ArrayList<ContentItem>();
            items.addAll(inItems);
            itemCount = items.size();

         }
         catch(Exception ex)
         {

         }
    }

    /**
     * Marks the item visited in the list and greys the title in the tapped row straight away, so
     * the change shows before the next bind reads getVisited. Does nothing if the item is not in
     * the list.
     */
    private void dimTitle(View inSender, ContentItem inItem) {
        try
        {
            if(items!=null &&items.contains(inItem))
            {
                int pos=items.indexOf(inItem);
                if(pos>=0)
                {
                    items.get(pos).setVisited(1);
                }
                if(inSender!=null)
                {
                    // The title is found by searching under the parent of the tapped view, so it
                    // must sit in the same parent as the play button.
                    View relatView = (View)inSender.getParent();
                    if(relatView!=null)
                    {
                        TextView txtView = (TextView)relatView.findViewById(R.id.listitem_name);
                        if(txtView!=null)
                            txtView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_disable_text));
                    }
                }
            }
        }
        catch(Exception ex)
        {

        }
    }

    private void shareItem(ContentItem inItem)
    {
        if(inItem==null	)
            return;
        try
        {
            String path =inItem.getLocalPath();
            Uri uri=AnalyticsLogger.getInstance().getFileUri(path);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            if(uri!=null)
            {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/*");

            }
            else
                shareIntent.setType("text/plain");

            String viewAt =AppConfig.appContext.getString(R.string.view_at);
            // The text is the title, the view_at string, the URL and the via_app string joined
            // directly, with no separators added.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, inItem.getTitle() + viewAt + inItem.getUrl()+AppConfig.appContext.getString(R.string.via_app) );
            // Started from the application context, so the chooser is started in a new task.
            Intent chooserIntent = Intent.createChooser(shareIntent, AppConfig.appContext.getString(R.string.sharenewscontent));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppConfig.appContext.startActivity(chooserIntent);

        }
        catch(Exception ex)
        {

        }

    }

    /**
     * Flips the pinned flag between 1 and 0 and keeps three things in step: the menu item's icon
     * and title, the offline flag stored through AnalyticsLogger, and the listener through
     * updateItem. Any value other than 1 counts as unpinned and becomes 1.
     */
    private void togglePin(ContentItem inItem,MenuItem inSender)
    {
        if(inItem==null)
            return;
        try{
            if(inItem.getPinned()==1)
            {
                inItem.setPinned(0);

                inSender.setIcon(R.drawable.tack_save_button_32_unpinned);
                inSender.setTitle(AppConfig.appContext.getString(R.string.pin_it));
                AnalyticsLogger.getInstance().updateCampaignOfflineFlag(inItem.getId(),0);
                if(listener!=null)
                    listener.updateItem(inItem);
            }
            else
            {
                inItem.setPinned(1);

                inSender.setIcon(R.drawable.tack_save_button_32_videos_top);
                inSender.setTitle(AppConfig.appContext.getString(R.string.unpin_it));
                AnalyticsLogger.getInstance().updateCampaignOfflineFlag(inItem.getId(),1);
                if(listener!=null)
                    listener.updateItem(inItem);
            }
        }
        catch(Exception ex)
        {

        }


    }

    @Override
    public int getItemViewType(int inPosition) {
        if(items!=null&&items.size()!=0)
        {
            if(AnalyticsLogger.getInstance().isFastNetwork()&&VideoFragment.listEnabled&&AppConfig.showAds)
            {
                // Example: positions 4, 9 and 14 satisfy this test.
                if((inPosition+1)%5==0)
                    insertAdPlaceholder(inPosition);
                return 1;
            }
            return 1;
        }
        return -1;//no items loaded
    }

    /**
     * Holds either the message TextView of the empty row or the container that bindItem and
     * bindOutbrainAd fill. The inner views are looked up again on each bindItem call.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RelativeLayout inflateContainer;
        private TextView titleText;
        private TextView optionsButton;
        protected SimpleDraweeView thumbnail;
        protected  ImageView playButton;
        protected RelativeLayout thumbnailOverlay;

        public AdViewHolder(View inView,int inType) {
            super(inView);
            // Checks the list as well as the type, so a holder created while the list is empty is
            // always set up as a message row.
            if(inType == -1 || items ==null||items.size()==0)//for No items loaded condition
            {
                titleText = (TextView) inView.findViewById(R.id.listitem_name);
                AnalyticsLogger.getInstance().applyRobotoFont(titleText);
            }
            else {
                inflateContainer = (RelativeLayout) inView.findViewById(R.id.ad_layout_inflate);
                // The container keeps the view type it was created for as its tag.
                inflateContainer.setTag(inType);
            }
        }
        /**
         * Play and options taps go to this holder's onClick. An exception, such as a view that is
         * not found, leaves the later fields unset.
         */
        private void  bindViews(View inview) {
            try {
                playButton = (ImageView) inview.findViewById(R.id.btnYoutube_player);
                thumbnailOverlay= (RelativeLayout) inview.findViewById(R.id.relativeLayout_over_youtube_thumbnail);
                titleText = (TextView) inview.findViewById(R.id.listitem_name);
                optionsButton=(TextView) inview.findViewById(R.id.textViewOptions);
                thumbnail = (SimpleDraweeView) inview.findViewById(R.id.img_sample);
                // The thumbnail width is screenWidth minus the padding, and the height uses a
                // 27:15 ratio. For example, with screenWidth 1080 the size is 1064 x 584, since
                // 1080*15/27 = 600 and 600 - 16 = 584.
                thumbnail.getLayoutParams().width = AppConfig.screenWidth - padding;
                thumbnail.getLayoutParams().height = ((AppConfig.screenWidth * 15) / 27) - padding;
                AnalyticsLogger.getInstance().applyRobotoFont(titleText);
                playButton.setOnClickListener(this);
                optionsButton.setOnClickListener(this);
            }
            catch(Exception ex)
            {

            }

        }
        /**
         * Rebuilds the row from scratch: empties the container, inflates the video row layout into
         * it, and fills in the title and thumbnail. It then tags the thumbnail, options and play
         * views with the item so that onClick can recover it.
         */
        public void bindItem(int inIndex, RelativeLayout inContainer, ContentItem inItem)
        {
            if(inContainer!=null)
            {
                try
                {
                    inContainer.removeAllViews(); // clears the container on each call
                }
                catch(Exception ex)
                {

                }

            }

            try
            {
                LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View content=null;
                if(inContainer!=null)
                    content = (View) inflater.inflate(R.layout.youtubeplayer_recyclerview, inContainer);
                if(content != null)
                {
                    bindViews(content);

                    adTitle = inItem.getTitle();

                    if(adTitle!=null)
                    {
                        // The deep-link call runs on the first bind of an item only;
                        // setTracked(true) stops it on later binds of the same object.
                        if(!inItem.isTracked())
                        {
                            AnalyticsLogger.getInstance().launchThemeDeepLink(activity,adTitle,inItem.getUrl(),inItem.getSource(),3);
                            inItem.setTracked(true);

                        }
                        titleText.setText(Html.fromHtml(adTitle));
                    }

                    //change the color of text if visited
                    if(inItem.getVisited()==1)
                        titleText.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_disable_text));
                    else
                        titleText.setTextColor(Color.BLACK);

                    // Image source order: an existing local file, then a drawable id above 0, then
                    // the remote URL, then the default drawable. The remote URL needs a fast
                    // network or auto-download 1 with download state 0, a URL longer than 5
                    // characters, and approval from canDownloadNow; it is also cached to the local
                    // path.
                    if(AnalyticsLogger.getInstance().hasLocalFile(inItem.getLocalPath()))
                    {
                        imageUri=Uri.fromFile(new File(inItem.getLocalPath()));
                    }
                    else if(inItem.getImageResId()>0)
                        imageUri = new Uri.Builder().scheme("res").path(String.valueOf(inItem.getImageResId())).build();
                    else if((AnalyticsLogger.getInstance().isFastNetwork() || (inItem.getAutoDownload()==1 && inItem.getDownloadState()==0)) &&
                            inItem.getImageUrl()!=null &&
                            inItem.getImageUrl().length()>5 &&
                            AnalyticsLogger.getInstance().canDownloadNow(fallbackPending,false))
                    {
                        imageUri = Uri.parse(inItem.getImageUrl());

                        AnalyticsLogger.getInstance().cacheImage(inItem.getImageUrl(), inItem.getLocalPath(), AppConfig.rssPath, true, 0);
                    }
                    else
                    {
                        // Once any row falls back to the default image, fallbackPending stays
                        // false for this adapter, and later rows pass false to canDownloadNow.
                        fallbackPending=false;
                        imageUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.video2gdefault)).build();
                    }
                    if(thumbnail!=null&&imageUri!=null)
                        thumbnail.setImageURI(imageUri);

                    if(thumbnail!=null)
                    {
                        thumbnail.setTag(inItem);
                    }
                    optionsButton.setTag(inItem);

                    try{

                        // Runs on every item bind; a failure here does not stop the rest of the
                        // row setup.
                        if(activity!=null)
                            activity.endAppIndexing();
                    }
                    catch(Exception ex)
                    {

                    }
                    if(playButton!=null)
                    {
                        playButton.setTag(inItem);
                    }

                }
            }
            catch(Exception ex)
            {

            }

        }

        @SuppressLint("RestrictedApi")
        @Override
        public void onClick(final View v) {
            // Dispatches on the view id. Both cases read the ContentItem that bindItem stored in
            // the view's tag.
            switch (v.getId()){

                case R.id.btnYoutube_player:
                    // Without a network only a toast is shown. With one, the listener plays the
                    // item over the thumbnail overlay and the title is dimmed.
                    if(!AnalyticsLogger.getInstance().isNetworkAvailable())
                    {
                       Toast.makeText(AppConfig.appContext,AppConfig.appContext.getString(R.string.internetrequired),Toast.LENGTH_LONG).show();
                    }
                    else {
                        try {

                            final ContentItem content = (ContentItem) v.getTag();
                            if (listener != null) {
                                listener.playItem(thumbnailOverlay, content);
                                dimTitle(v,content);

                            }
                        } catch (Exception e) {

                        }

                    }
                   break;

                case R.id.textViewOptions:
                    try {
                        final ContentItem content = (ContentItem) v.getTag();
                        // The popup is anchored to this holder's options button and shown through
                        // MenuPopupHelper so that icons appear; that helper is restricted support
                        // API, hence the suppression above.
                        PopupMenu popup = new PopupMenu(activity, optionsButton);
                        popup.inflate(R.menu.menu_content);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId())
                                {
                                    case R.id.action_save:
                                        togglePin(content,item);

                                        return false;
                                    case R.id.action_share:
                                        shareItem(content);
                                        return  false;
                                }
                                return false;
                            }
                        });
                        MenuPopupHelper popupHelper = new MenuPopupHelper(activity,(MenuBuilder)popup.getMenu(),optionsButton);
                        popupHelper.setForceShowIcon(true);
                        popupHelper.show();

                        // After the popup is shown, the menu item at index 1 is relabelled as pin
                        // or unpin to match the item; togglePin flips the same icon and title when
                        // that item is tapped.
                        if(content!=null)
                        {
                            MenuItem saveItem=popup.getMenu().getItem(1);
                            if(saveItem!=null)
                            {
                                if(content.getPinned()==1)
                                {
                                    saveItem.setIcon(R.drawable.tack_save_button_32_videos_top);
                                    saveItem.setTitle(AppConfig.appContext.getString(R.string.unpin_it));
                                }
                                else
                                {
                                    saveItem.setIcon(R.drawable.tack_save_button_32_unpinned);
                                    saveItem.setTitle(AppConfig.appContext.getString(R.string.pin_it));
                                }


                            }
                        }
                    } catch (Exception e) {

                    }


                    break;
            }
        }

    }

    /**
     * Returns 1 when ads are off or no ad exists for the position, and 2 when an ad exists,
     * whether or not insertPlaceholder actually added a slot.
     */
    private int insertAdPlaceholder(int inPosition) {
        if(!VideoFragment.listEnabled||!AppConfig.showAds) //don't insert if not enabled in config or ads are off
            return 1;

        int viewId=1;
        OBRecommendation outbrainAds = loadNativeAd(inPosition);
        if(outbrainAds!=null)
        {
            insertPlaceholder(inPosition,614);
            viewId=2;
        }

        return viewId;
    }
    //load the next native ad into position inPosition
    private OBRecommendation loadNativeAd(int inPosition)
    {
        // Returns an ad only when showAds, isOfflineMode and listEnabled are all set and the
        // position is a fifth one. RecommendationLoader chooses by position, and any exception
        // yields null.
        OBRecommendation outBrainAd=null;
        try
        {
            if(AppConfig.showAds&&AppConfig.isOfflineMode&&VideoFragment.listEnabled)
            {
                if((inPosition+1)%5==0)
                {
                    outBrainAd=RecommendationLoader.getInstance().getRecommendation(inPosition);
                }
            }
        }
        catch(Exception ex)
        {

        }
        return outBrainAd;
    }
    //loads a placeholder entry into a position for ad item to replace later
    private boolean insertPlaceholder(int inPosition,int inLine)
    {

        // Inserts null only at a fifth position, with a listener present, and when the slot holds
        // a real item, so a second call for the same position adds nothing. Example: inserting at
        // 4 in a list of 10 makes it 11, item 4 moves to 5, and refreshPosition(4, 11) is called.
        boolean success=false;
        try {
            if(!VideoFragment.listEnabled)
                return false;
            if(items!=null){
                if(items.size()<inPosition||items.get(inPosition)==null)
                    return false;

                if(listener!=null&&(inPosition+1)%5==0 )//insert a placeholder value in the list at the nth position to allow inflating an ad in the holder
                {
                    items.add(inPosition,null);
                    itemCount = items.size();

                    listener.refreshPosition(inPosition,itemCount);
                    success=true;

                }
            }


        }
        catch(Exception ex)
        {

        }
        return success;
    }


    //removes a placeholder entry into a position if no ad item was found
    private void removePlaceholder(int inPosition,int inLine)
    {


        // Removes a null slot only when no ad was loaded for the current bind and the position is
        // not a fifth one. For example, a null at position 7 is removed and one at 9 is kept. The
        // listener is told through removePositionDelayed with the new count.
        try{
               if(adLoaded) //previous ad already loaded,no need to check others
                   return;
               if(VideoFragment.listEnabled&&(inPosition+1)%5==0)//don't remove if it replaces the nth index where an ad was inflated
                   return;

               if(listener!=null&&items!=null&&items.size()>inPosition&&items.get(inPosition)==null)
               {
                   items.remove(inPosition);
                   itemCount = items.size();

                   listener.removePositionDelayed(inPosition,itemCount);
               }


        }
        catch(Exception ex)
        {

        }
    }
    private void inflateOutbrainLayout(int inIndex, RelativeLayout inContainer)
    {
        try
        {
            // Does nothing unless isOfflineMode is set, the same flag loadNativeAd requires.
            if(!AppConfig.isOfflineMode)
                return;

            if(inContainer!=null)
            {
                try
                {
                    inContainer.removeAllViews(); // clears the container on each call
                }
                catch(Exception ex)
                {

                }

            }
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inContainer!=null)
                inflatedView = (View) inflater.inflate(R.layout.ob_layout_content_full, inContainer);
            if(inflatedView!=null)
            {
                // These lookups write adapter fields, so they point at the row being bound until
                // the next ad bind replaces them.
                contentLayout = (LinearLayout) inflatedView.findViewById(R.id.ad_content_view);
                mediaView=(RelativeLayout) inflatedView.findViewById(R.id.media_view);
                disclosureImage = (SimpleDraweeView) inflatedView.findViewById(R.id.outbrain_rec_disclosure_image_view);
                // The disclosure icon starts hidden; bindOutbrainAd shows it only for paid ads
                // that ask for it.
                disclosureImage.setVisibility(View.GONE);
                adImage = (SimpleDraweeView) inflatedView.findViewById(R.id.adContent_view);
                socialContextText = (TextView) inflatedView.findViewById(R.id.ad_social_context_text);
                recommLayout = (LinearLayout)inflatedView.findViewById(R.id.ob_recomm);
                widgetTitle = (OBTextView)inflatedView.findViewById(R.id.widget_title_view);

                titleView = (TextView)inflatedView.findViewById(R.id.ad_title);
                AnalyticsLogger.getInstance().applyBoldFont(socialContextText);
                AnalyticsLogger.getInstance().applyRobotoFont(titleView);

                // Clicks on these three views go to the adapter's onClick, which reads a URL
                // string from each view's tag.
                mediaView.setOnClickListener(this);
                disclosureImage.setOnClickListener(this);
                recommLayout.setOnClickListener(this);


            }
            else
            {
                // With no inflated layout the ad slot is given up, and its placeholder is handed
                // to removePlaceholder.
                adLoaded=false;
                removePlaceholder(inIndex,809);
            }
        }
        catch(Exception ex)
        {

        }
    }
    private void bindOutbrainAd(int inIndex, RelativeLayout inContainer)
    {
        try
        {
            // Fetches the ad again for this index rather than reusing the one bindAdViewHolder
            // found.
            OBRecommendation outBrainAd =loadNativeAd(inIndex);
            if(outBrainAd!=null && inContainer!=null)
            {
                inflateOutbrainLayout(inIndex,inContainer);
                if(inflatedView!=null && adImage!=null){
                    // Registers the widget title view with the SDK before the row content is
                    // filled.
                    Outbrain.registerOBTextView(widgetTitle, "SDK_3", AppConfig.appContext.getString(R.string.web_url));

                    adImage.setVisibility(View.VISIBLE);
                    recommLayout.setVisibility(View.VISIBLE);

                    Uri thumbnail = Uri.parse(outBrainAd.getThumbnail().getUrl());

                    if (adImage != null && thumbnail != null)
                        adImage.setImageURI(thumbnail);

                    socialContextText.setText(outBrainAd.getSourceName());
                    titleView.setText(Html.fromHtml(outBrainAd.getContent()));

                    widgetShown = true;

                    // Paid ads that request it show the disclosure icon, tagged with its click URL
                    // for onClick.
                    if (outBrainAd.isPaid() && outBrainAd.shouldDisplayDisclosureIcon()){
                        disclosureImage.setVisibility(View.VISIBLE);
                        disclosureImage.setTag(outBrainAd.getDisclosure().getClickUrl());
                        Uri disclosureImageUri = Uri.parse(outBrainAd.getDisclosure().getIconUrl());
                        if(disclosureImage!=null && disclosureImageUri!=null)
                            disclosureImage.setImageURI(disclosureImageUri);
                    }
                    else
                        disclosureImage.setVisibility(View.GONE);

                    // The tags carry the URLs that the adapter's onClick opens: the ad link on the
                    // media area and the SDK's about page on the recommendation strip.
                    mediaView.setTag(Outbrain.getUrl(outBrainAd));
                    recommLayout.setTag(Outbrain.getOutbrainAboutURL(AppConfig.appContext));


                }
            }
            else
            {
                // With no ad for this index or no container, the placeholder is dropped unless the
                // position is a fifth one.
                adLoaded=false;
                removePlaceholder(inIndex,853);
            }
        }
        catch(Exception ex)
        {

        }
    }



    @Override
    public void onClick(View v)
    {
        // Every view wired to this listener is tagged with a String URL; a null tag or one shorter
        // than 5 characters is ignored. Without a network an error dialog is created and kept for
        // release; otherwise the URL opens in a custom tab in the accent colour.
        String tag = (String) v.getTag();
        if (tag != null && tag.length()>=5)
        {
            switch (v.getId())
            {
                case R.id.outbrain_rec_disclosure_image_view:
                    try {
                        if(!AnalyticsLogger.getInstance().isNetworkAvailable())
                             dialog= AnalyticsLogger.getInstance().createErrorDialog(activity, "General");
                        else
                            AnalyticsLogger.getInstance().openCustomTab(activity, AppConfig.appContext.getResources().getColor(R.color.accent_videos1), tag, null);
                    } catch (Exception e) {

                    }
                    break;
                // Only the ad link passes the tag a second time as the last argument; the other
                // two cases pass null.
                case R.id.media_view:
                    try {
                        if(!AnalyticsLogger.getInstance().isNetworkAvailable())
                            dialog= AnalyticsLogger.getInstance().createErrorDialog(activity,"General");
                        else
                            AnalyticsLogger.getInstance().openCustomTab(activity,AppConfig.appContext.getResources().getColor(R.color.accent_videos1), tag,tag);
                    }
                    catch(Exception ex)
                    {

                    }
                    break;
                case R.id.ob_recomm:
                    try {
                        if(!AnalyticsLogger.getInstance().isNetworkAvailable())
                            dialog= AnalyticsLogger.getInstance().createErrorDialog(activity, "General");
                        else
                            AnalyticsLogger.getInstance().openCustomTab(activity, AppConfig.appContext.getResources().getColor(R.color.accent_videos1), tag, null);
                    } catch (Exception e) {

                    }
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Dismisses any open error dialog, releases the last created view through AnalyticsLogger, and
     * drops every held reference, including the list. Afterwards getItemViewType reports -1 and
     * bindAdViewHolder takes the empty branch until updateItems supplies a new list.
     */
    public void release()
    {
        try
        {
            if(dialog!=null)
            {
                dialog.dismiss();
                dialog=null;
            }

            if(currentView!=null)
                AnalyticsLogger.getInstance().releaseViews(currentView);
            currentView=null;
            currentItem=null;
            noContentText = null;
            description = null;
            sourceId = null;
            adTitle = null;
            imageUri=null;


            items=null;

            if (activityRef != null)
                activityRef.clear();
            if(listenerRef!=null)
                listenerRef.clear();
            listenerRef = null;
            activityRef =(null);
            listener=null;
            activity=null;

        }
        catch(Exception ex)
        {

        }
    }

}
