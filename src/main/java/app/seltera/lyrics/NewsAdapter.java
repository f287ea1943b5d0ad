/*
 * Feeds a RecyclerView with content items, each shown as a thumbnail with a play button and an
 * options menu for pinning and sharing. When ads and offline mode are on and the cache is valid,
 * every fifth position can hold an Outbrain recommendation instead, backed by a null placeholder
 * inserted into the item list. An empty list still yields one row, which shows a "no content" or
 * "no pinned items" message. Binding state such as currentItem, recommBound and the recommendation
 * views lives on the adapter rather than on each holder, so each bind resets and then refills it.
 * release() dismisses any open dialog and drops every reference.
 */
package app.seltera.lyrics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Outbrain;
import com.outbrain.OBSDK.Viewability.OBTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The adapter is also the click listener for the recommendation views, whose tags hold the URLs to
 * open; holders handle clicks on normal rows themselves.
 */
public class NewsAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
    private final int maxPerPage = 16;
    private int itemCount = 0;
    /**
     * These weak references are read back at once into the strong fields activity and listener,
     * and it is those fields that the adapter uses.
     */
    private WeakReference<PlayerFragment> listenerRef = null;
    private WeakReference<LockScreenActivity> activityRef = null;
    private LockScreenActivity activity = null;
    private PlayerFragment listener;
    /**
     * May hold null entries, which are placeholders for recommendation slots added by
     * insertPlaceholder.
     */
    private ArrayList<ContentItem> items = new ArrayList<ContentItem>();
    /**
     * Starts true and is set to false the first time a thumbnail falls back to the default
     * drawable. It is passed to canDownloadNow for every later remote image, and nothing shown
     * here resets it.
     */
    private boolean downloadAllowed = true;
    private RelativeLayout mediaView;
    private LinearLayout adContentLayout;
    private SimpleDraweeView contentImage;
    private TextView socialContextText;
    private TextView adTitle;
    private View contentView = null;
    private SimpleDraweeView disclosureImage;
    private LinearLayout recommLayout;
    private OBTextView widgetTitle;
    private ContentItem currentItem = null;
    /**
     * Set by bindItemHolder when the current position shows a recommendation. While true,
     * removePlaceholder leaves that slot's null entry in place.
     */
    private boolean recommBound = false;
    /**
     * Holds the error dialog opened by a recommendation click without network, so that release()
     * can dismiss it.
     */
    private MessageDialog outbrainRequest = null;
    private String currentTitle = null;
    private String videoId = "VDqTcIywD40";
    private String currentDescription = null;
    private SpannableString currentSpannable = null;
    private Uri currentImageUri = null;
    private String currentSource = null;
    private String sourceName = "OutBrain";
    /**
     * Set by updateItems. While false, an empty list with pinChecked set shows the "no pinned"
     * message instead of the generic one.
     */
    private boolean loadingFinished = false;
    private boolean outbrainBound = false;
    private View outbrainView = null;


    /**
     * The given list is copied into the adapter's own list, so later changes to the caller's list
     * object do not reach the adapter, though the items themselves are shared. Any exception is
     * swallowed, which leaves the fields as far as they were set.
     */
    public NewsAdapter(LockScreenActivity activityRef,PlayerFragment listener, ArrayList<ContentItem> items)
    {
        try
        {
            this.activityRef=new WeakReference<>(activityRef);
            this.listenerRef=new WeakReference<>(listener);
            if(this.activityRef!=null) this.activity=this.activityRef.get();
            if(this.listenerRef!=null) this.listener=this.listenerRef.get();

            // A reference read back right after it is created still holds its object, so these
            // lines only take effect if get() returns null.
            if(this.activity==null) this.activity=activityRef;
            if(this.listener==null) this.listener=listener;
            if(this.items==null) this.items = new ArrayList<>();
            if(items!=null && this.items!=null)  this.items.addAll(items);
            // itemCount is cached here and in updateItems; getItemCount reads this value and not
            // items.size().
            if(this.items!=null) this.itemCount = this.items.size();
        }
        catch(Exception ex) {  }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createItemHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder item, int position)
    {
        bindItemHolder((NewsAdapter.ContentViewHolder) item, position);
    }

    /**
     * Builds a holder for either of the two view types that getItemViewType returns.
     */
    public ContentViewHolder createItemHolder(ViewGroup parent, int viewType)
    {
        try
        {
            // Clears focus from whatever view in the activity currently has it. A failure, such as
            // a null activity, is ignored.
            View frag = activity.getCurrentFocus();
            if(frag!=null) frag.clearFocus();
        }
        catch(Exception npe){}

        // contentView keeps only the most recently inflated row; release() hands it to
        // releaseViews.
        contentView = null;

        // -1 marks the single message row used for an empty list. Every other type gets the
        // ad_layout container, which is filled later at bind time.
        if (viewType == -1)
        {
            contentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.noitem_text, parent, false);
        }
        else
        {
            contentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ad_layout, parent, false);
        }

        return new ContentViewHolder(contentView,viewType);
    }


    /**
     * Fills a holder for a position. If the list is non-empty, the row becomes either a video item
     * or a recommendation; otherwise the message row is filled. Exceptions are caught so that a
     * failed bind leaves the row as it was.
     */
    public void bindItemHolder(ContentViewHolder item, int position)
    {

        if (items != null && items.size()>0)
        {
            try {

                // These fields are shared across binds, so they are reset before each one to keep
                // values from the previous position out.
                currentItem = null;

                // Positions at or past the end of the list, which the list can reach after a
                // placeholder is removed, are left unbound.
                if(position >= items.size()) return;

                currentItem = items.get(position);

                videoId = "VDqTcIywD40";
                currentDescription = null;
                currentTitle = null;
                currentImageUri = null;

                recommBound = false;

                // Throws, and so skips binding, when the holder has no ad layout
                ((Integer) item.adLayout.getTag()).intValue();

                if (PlayerFragment.cacheValid && AppConfig.showAds)
                {
                    // Example: at position 4 with a recommendation available, a null is inserted
                    // at index 4. The item that was there moves to 5, and this row shows the
                    // recommendation instead.
                    if (getOutbrainItem(position) != null)
                    {
                        insertPlaceholder(position, 153);
                        recommBound=true;
                    }
                    else
                    {
                        removePlaceholder(position,159);
                    }

                    // Only reached when the entry at this position is itself a null placeholder
                    // and no recommendation exists. The re-read may pick up an item that a removal
                    // shifted into this position.
                    if (currentItem == null && !recommBound)
                    {
                        currentItem = items.get(position);
                    }
                }


                // A real item wins unless a recommendation has claimed the slot. If the slot holds
                // a null with no recommendation, the placeholder is removed.
                if (currentItem != null && !recommBound)
                {
                    item.bindYoutubeItem(position, item.adLayout,currentItem);
                }
                else if (recommBound)
                {
                    bindOutbrainContent(position, item.adLayout);
                }
                else {
                    recommBound = false;
                    removePlaceholder(position,253);
                }
            }
            catch (Exception  npe) {
            }

        }
        else
        {

            if (item.titleView != null)
            {
                currentSpannable = null;
                // The bold accent span runs from the start of the message up to the first
                // occurrence of the ind_span text within it.
                if(DetailsFragment.pinChecked && !loadingFinished)
                {
                    currentSpannable=new SpannableString(AppConfig.appContext.getString(R.string.nopinnedfound));
                    int start=0,end=AppConfig.appContext.getString(R.string.nopinnedfound).indexOf(AppConfig.appContext.getString(R.string.ind_span));
                    currentSpannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                    currentSpannable.setSpan(new ForegroundColorSpan(AppConfig.appContext.getResources().getColor(R.color.accent_music1)), start, end, 0);
                    item.titleView.setText(currentSpannable);
                }
                else {
                    item.titleView.setText(AppConfig.appContext.getString(R.string.nocontentfound));
                }
            }

        }

    }

    @Override
    public int getItemCount()
    {
        // Reports 1 for an empty list so the message row can appear. For example, itemCount 0
        // gives 1, and itemCount 7 gives 7.
        return  (itemCount==0) ? 1 : itemCount ;
    }


    /**
     * Replaces the contents with a copy of updatedItems, treating null as an empty list.
     * lastUpdate sets loadingFinished, which the empty-list message depends on. This method does
     * not notify the RecyclerView of the change.
     */
    public void updateItems(ArrayList<ContentItem> updatedItems, boolean lastUpdate)
    {
        try
        {
            this.loadingFinished=lastUpdate;
            items=new ArrayList<ContentItem>();
            if(items==null) items=new ArrayList<ContentItem>();
            if(updatedItems==null) updatedItems=new ArrayList<ContentItem>();
            if (updatedItems != null) items.addAll(updatedItems);
            if (items != null) itemCount = items.size();
        }
        catch(Exception ex) {   }
    }

    /**
     * Holds the views of one row. Its fields are looked up lazily: the constructor finds only the
     * container, and bindViews finds the rest after each inflation.
     */
    protected final class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        protected ImageView playButton;
        protected RelativeLayout overlayLayout;
        private TextView titleView;
        protected SimpleDraweeView thumbnail;
        private TextView optionsButton;
        private RelativeLayout adLayout;

        public ContentViewHolder(View view, int _viewType)
        {
            super(view);

            // The choice also depends on whether items is empty when the holder is created, not
            // only on the view type.
            if (_viewType == -1 || items==null || items.size()==0)
            {
               titleView= (TextView) view.findViewById(R.id.listitem_name);
               AnalyticsLogger.getInstance().applyRobotoFont(titleView);
            }
            else
            {
                this.adLayout = (RelativeLayout) view.findViewById(R.id.ad_layout_inflate);
                // The view type is stored as the container's tag. bindItemHolder reads it back,
                // and a holder without this container fails there before any binding happens.
                this.adLayout.setTag(Integer.valueOf(_viewType));

            }
        }

        /**
         * Must run after each inflation into the container, because removeAllViews discards the
         * previous children and with them the views these fields pointed to.
         */
        private void bindViews(View view)
        {
            try
            {
                this.playButton = (ImageView) view.findViewById(R.id.btnYoutube_player);
                this.overlayLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_over_youtube_thumbnail);
                titleView = (TextView) view.findViewById(R.id.listitem_name);
                thumbnail = (SimpleDraweeView) view.findViewById(R.id.img_sample);
                // The thumbnail is sized from AppConfig.screenWidth with a 15:27 ratio, minus 16
                // on each side. For example, with 1080 the width is 1064 and the height is
                // 1080*15/27-16 = 584. The multiplication happens before the integer division.
                thumbnail.getLayoutParams().width=AppConfig.screenWidth-16;
                thumbnail.getLayoutParams().height=AppConfig.screenWidth*15/27-16;
                optionsButton = (TextView) view.findViewById(R.id.textViewOptions);

                AnalyticsLogger.getInstance().applyRobotoFont(titleView);

                // Both clicks go to this holder's onClick, which tells them apart by view id.
                this.playButton.setOnClickListener(this);
                optionsButton.setOnClickListener(this);
            }
            catch (Exception ex) {
            }
        }




        /**
         * Rebuilds the container as a video row for currentItem: title, read-state colour,
         * thumbnail source and the click tags.
         */
        public void bindYoutubeItem(int position, RelativeLayout _adLayout,ContentItem currentItem)
        {
            if(_adLayout!=null)
            {
                // A recycled holder may still hold a recommendation layout or an earlier video
                // row, so its children are removed before inflating.
                try {  _adLayout.removeAllViews(); }
                catch (Exception ex) {   }
            }

            try
            {
                LayoutInflater lyInflate =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View youtubePlayerView=null;

                // Inflating with the container as the root attaches the new views to it and
                // returns the container itself, which bindViews then searches.
                if(_adLayout!=null) youtubePlayerView= lyInflate.inflate(R.layout.youtubeplayer_recyclerview, _adLayout);

                if(youtubePlayerView!=null)
                {
                    bindViews(youtubePlayerView);

                    currentTitle=currentItem.getTitle();

                    if(currentTitle!=null)
                    {
                        // The deep-link call runs only once per item, because the tracked flag is
                        // set straight after it and persists on the item.
                        if(!currentItem.isTracked())
                        {
                            AnalyticsLogger.getInstance().launchThemeDeepLink(activity,currentTitle,currentItem.getLink(), currentItem.getSource(),2);
                            currentItem.setTracked(true);
                        }

                        titleView.setText(Html.fromHtml(currentTitle));
                    }

                    // Both colours are set explicitly because a recycled TextView keeps the colour
                    // from its previous row.
                    if (currentItem.getReadFlag() == 1) {
                        titleView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_disable_text));
                    }
                    else
                    {
                        titleView.setTextColor(Color.BLACK);
                    }


                    // The thumbnail source is picked in this order: an existing local file, then a
                    // bundled resource id, then the remote URL if a download is allowed, and
                    // finally the default drawable.
                    if (AnalyticsLogger.getInstance().hasLocalFile(currentItem.getImagePath()))
                    {
                        currentImageUri=Uri.fromFile(new File(currentItem.getImagePath()));
                    }
                    else if(currentItem.getImageResId()>0)
                    {
                        currentImageUri = new Uri.Builder().scheme(UriUtil.LOCAL_RESOURCE_SCHEME).path(String.valueOf(currentItem.getImageResId())).build();
                    }
                    else if ((AnalyticsLogger.getInstance().isFastNetwork() || (currentItem.getForceDownload()==1 && currentItem.getDownloadCount()==0)) && currentItem.getImageUrl() != null && currentItem.getImageUrl().length() > 5 && AnalyticsLogger.getInstance().canDownloadNow(downloadAllowed, false))
                    {
                        // The remote URL is shown directly, and cacheImage is also asked to store
                        // it at the item's image path, so a later bind can take the local-file
                        // branch.
                        currentImageUri = Uri.parse(currentItem.getImageUrl());
                        AnalyticsLogger.getInstance().cacheImage(currentItem.getImageUrl(), currentItem.getImagePath(), AppConfig.rssPath, true, 0);
                    }
                    else
                    {
                        currentImageUri = new Uri.Builder().scheme(UriUtil.LOCAL_RESOURCE_SCHEME).path(String.valueOf(R.drawable.music2gdefault)).build();
                        // From here on, canDownloadNow receives false for every later item bound
                        // by this adapter.
                        downloadAllowed=false;
                    }

                    if(thumbnail!=null && currentImageUri!=null) thumbnail.setImageURI(currentImageUri);

                    // The bound item is kept in the view tags so the click handlers can recover it
                    // without a position lookup.
                    if(thumbnail!=null)  thumbnail.setTag(currentItem);
                    optionsButton.setTag(currentItem);

                    try
                    {
                        if(activity!=null) activity.endAppIndexing();
                    }
                    catch (Exception ex) {
                    }

                    if(playButton!=null) playButton.setTag(currentItem);

                }
            }
            catch (Exception ex) {
            }

        }

        /**
         * Forcing menu icons relies on MenuPopupHelper, a restricted support-library API, hence
         * the lint suppression.
         */
        @SuppressLint("RestrictedApi")
        @Override
        public void onClick(View view)
        {

            int vid = view.getId();
            switch (vid)
            {
                case R.id.btnYoutube_player:
                    try {

                        // Without network only a toast is shown, and the item is neither played
                        // nor marked as read.
                        if (!AnalyticsLogger.getInstance().isNetworkAvailable())
                        {

                            Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_LONG).show();

                        }
                        else
                        {
                            ContentItem item = (ContentItem) view.getTag();
                            // The overlay passed in is this holder's own overlay, so playback is
                            // placed over the row that was tapped.
                            listener.playItem(overlayLayout, item);
                            dimTitle(view, item);
                        }
                    }
                    catch (Exception ex) {
                    }
                    break;
                case R.id.textViewOptions:
                    try {
                        final ContentItem contentItem=(ContentItem) view.getTag();

                        // The popup anchors on this holder's optionsButton, and the item comes
                        // from the tag that bindYoutubeItem set on it.
                        final PopupMenu popup = new PopupMenu(activity, optionsButton);
                        popup.inflate(R.menu.menu_content);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId())
                                {
                                    case R.id.action_save:
                                        togglePin(contentItem,item);
                                        break;
                                    case R.id.action_share:
                                        shareItem(contentItem);
                                        break;
                                    default:
                                        break;
                                }
                                // Returning false leaves the menu item's default handling in place
                                // after pin or share has run.
                                return false;
                            }
                        });

                        // The menu is shown through MenuPopupHelper rather than popup.show() so
                        // that setForceShowIcon can make the icons visible.
                        MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) popup.getMenu(), optionsButton);
                        menuHelper.setForceShowIcon(true);
                        menuHelper.show();

                        if(contentItem!=null)
                        {
                            // Takes the pin entry to be the second item in menu_content and sets
                            // its icon and title to match the item's current pinned state.
                            MenuItem miPin=popup.getMenu().getItem(1);
                            if(miPin!=null)
                            {
                                if(contentItem.getPinned()==1)
                                {
                                    miPin.setIcon(R.drawable.tack_save_button_32_music_top);
                                    miPin.setTitle(AppConfig.appContext.getString(R.string.unpin_it));
                                }
                                else
                                {
                                    miPin.setIcon(R.drawable.tack_save_button_32_unpinned);
                                    miPin.setTitle(AppConfig.appContext.getString(R.string.pin_it));
                                }
                            }
                        }


                    }
                    catch (Exception ex) {
                    }
                    break;
            }
        }
    }

    /**
     * Marks an item as read and greys its title at once, without rebinding the row.
     */
    private void dimTitle(View view,ContentItem item)
    {
        try
        {
            if(items!=null && items.contains(item))
            {
                int removedIndex = items.indexOf(item);
                // indexOf finds the first list entry equal to item, and the read flag is set on
                // that entry. The next bind then draws it in the disabled colour.
                if(removedIndex >=0)  items.get(removedIndex).setReadFlag(1);
                if(view!=null)
                {
                    // The title is looked up from the clicked button's parent, which assumes the
                    // title is a child of that same parent.
                    View containerView = (View) view.getParent();
                    if (containerView != null)
                    {
                        TextView titleView = (TextView) containerView.findViewById(R.id.listitem_name);
                        if (titleView != null)
                        {
                            titleView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_disable_text));
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }


    /**
     * Shares the title and link as text, attaching the cached image as a stream when a local file
     * URI is available.
     */
    private void shareItem(ContentItem contentItem)
    {
        if (contentItem != null)
        {
            try
            {
                Uri localFileUri = AnalyticsLogger.getInstance().getFileUri(contentItem.getImagePath());
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                if (localFileUri != null)
                {
                    intent.putExtra(Intent.EXTRA_STREAM, localFileUri);
                    intent.setType("image/*");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else
                {
                    intent.setType("text/plain");
                }

                String shareSub = AppConfig.appContext.getString(R.string.view_at);

                intent.putExtra(Intent.EXTRA_TEXT, contentItem.getTitle() + shareSub + contentItem.getLink() + AppConfig.appContext.getString(R.string.via_app));

                // Starting an activity from the application context rather than from an activity
                // needs FLAG_ACTIVITY_NEW_TASK.
                AppConfig.appContext.startActivity(Intent.createChooser(intent, AppConfig.appContext.getString(R.string.sharenewscontent)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            }
            catch (Exception ex) {
            }
        }

    }

    /**
     * Flips the pinned flag between 1 and 0, updates the open menu entry to match, stores the flag
     * with updateCampaignOfflineFlag and passes the item to the listener.
     */
    private void togglePin(ContentItem contentItem,MenuItem item)
    {
        if(contentItem!=null)
        {
            try
            {
                if(contentItem.getPinned()==1)
                {
                    contentItem.setPinned(0);
                    item.setIcon(R.drawable.tack_save_button_32_unpinned);
                    item.setTitle(AppConfig.appContext.getString(R.string.pin_it));
                    AnalyticsLogger.getInstance().updateCampaignOfflineFlag(contentItem.getId(),0);
                    if(listener!=null) listener.updateItem(contentItem);
                }
                else {
                    contentItem.setPinned(1);
                    item.setIcon(R.drawable.tack_save_button_32_music_top);
                    item.setTitle(AppConfig.appContext.getString(R.string.unpin_it));
                    AnalyticsLogger.getInstance().updateCampaignOfflineFlag(contentItem.getId(),1);
                    if(listener!=null) listener.updateItem(contentItem);
                }
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * The returned type is only ever 1 or -1. No placeholder is inserted here, because this runs
     * while the layout is being built.
     */
    @Override
    public int getItemViewType(int position)
    {
        int viewType = 1;

        // Only an empty or null list gives -1, which matches the single row that getItemCount
        // reports. Both other branches give 1.
        if(items!=null && items.size()!=0)
        {
            if (AnalyticsLogger.getInstance().isFastNetwork()  && PlayerFragment.cacheValid && AppConfig.showAds)
            {
                viewType = 1;
            }
            else
            {
                viewType = 1;
            }
        }
        else
        {
            viewType = -1;
        }
        return viewType;
    }

    // Every fifth position is reserved for an Outbrain recommendation
    private OBRecommendation getOutbrainItem(int position)
    {
        OBRecommendation ret = null;

        try
        {
            // Example: 0-based positions 4, 9 and 14 qualify, since (4+1)%5 equals 0. Any failure
            // in the loader is swallowed and counts as no recommendation.
            if (AppConfig.showAds && AppConfig.isOfflineMode && PlayerFragment.cacheValid && (position + 1) % 5 == 0)
            {
                ret = RecommendationLoader.getInstance().getRecommendation(position);
            }
        }
        catch (Exception ex) {
        }

        return ret;
    }
    /**
     * Reserves a recommendation slot by inserting null at index and telling the listener. Returns
     * whether an insertion took place.
     */
    private boolean insertPlaceholder(int index, int requestFrom)
    {
        boolean inserted = false;
        try
        {

            if (!PlayerFragment.cacheValid || items == null) return false;
            // An entry that is already null is an existing placeholder, so none is added again. An
            // index equal to the size makes get() throw, which is caught and returns false.
            if (items == null || items.size() < index || items.get(index) == null)
            {
                return false;
            }
            else
            {
                if (listener != null && (index + 1) % 5 == 0)
                {
                    // Example: in a list of 10, inserting at 4 moves the old item 4 to index 5,
                    // and itemCount becomes 11.
                    items.add(index, null);
                    itemCount = items.size();
                    listener.notifyItemRangeInserted(index, itemCount);
                    inserted = true;
                }
            }
        }
        catch (Exception ex) {
        }
        return inserted;
    }

    /**
     * Removes a null placeholder at index when that slot no longer carries a recommendation, and
     * tells the listener.
     */
    private void removePlaceholder(int index, int requestFrom)
    {
        try
        {
            // A slot that has just bound a recommendation keeps its null entry.
            if (recommBound)
            {
                return;
            }

            // While the cache is valid, fifth positions stay reserved even when no recommendation
            // is available right now.
            if (PlayerFragment.cacheValid && (index + 1) % 5 == 0) {
                return;
            }

            // Only null entries are removed, so a real item at this index is never dropped.
            // Example: removing the null at index 6 moves every later entry down by one.
            if (listener != null && items != null && items.size() > index && items.get(index) == null)
            {
                items.remove(index);
                itemCount = items.size();
                listener.notifyItemRangeRemoved(index, itemCount);
            }

        }
        catch (Exception ex) {
        }
    }

    /**
     * Ends the adapter's use. Afterwards items is null, so any later bind takes the empty-list
     * branch.
     */
    public void release()
    {
        try
        {
            // The dialog from a recommendation click is dismissed here so it does not outlive the
            // adapter.
            if (outbrainRequest != null)
            {
                outbrainRequest.dismiss();
                outbrainRequest = null;
            }

            if (contentView != null) AnalyticsLogger.getInstance().releaseViews(contentView);

            contentView = null;
            currentItem = null;
            currentSpannable = null;
            currentDescription = null;
            videoId = null;
            currentTitle = null;
            currentImageUri = null;
            items=null;

            if(activityRef!=null) activityRef.clear();
            if(listenerRef!=null) listenerRef.clear();

            listenerRef=null;
            activityRef=null;
            activity=null;
            listener=null;
        }
        catch (Exception ex) {
        }
    }

    /**
     * Handles clicks on the recommendation views. Each view's tag holds the URL that
     * bindOutbrainContent stored on it.
     */
    @Override
    public void onClick(View view)
    {
        String clickUrl = (String) view.getTag();

        // Tags shorter than 5 characters, or missing ones, are ignored.
        if (clickUrl != null && clickUrl.length() >= 5)
        {
            switch (view.getId())
            {
                case R.id.media_view:
                    try {

                        if (!AnalyticsLogger.getInstance().isNetworkAvailable())
                        {
                            // Without network an error dialog is created and kept in
                            // outbrainRequest, and no URL is opened.
                            outbrainRequest = AnalyticsLogger.getInstance().createErrorDialog(activity, "General");
                        }
                        else
                        {
                            AnalyticsLogger.getInstance().openCustomTab(activity, AppConfig.appContext.getResources().getColor(R.color.accent_music1), clickUrl,clickUrl);
                        }
                    }
                    catch (Exception ex) {
                    }

                    break;
                case R.id.ob_recomm:
                    try {

                        if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                            outbrainRequest = AnalyticsLogger.getInstance().createErrorDialog(activity, "General");
                        }
                        else {
                            AnalyticsLogger.getInstance().openCustomTab(activity, AppConfig.appContext.getResources().getColor(R.color.accent_music1), clickUrl,null);
                        }
                    }
                    catch (Exception ex) {
                    }

                    break;
                case R.id.outbrain_rec_disclosure_image_view:
                    try {

                        if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                            outbrainRequest = AnalyticsLogger.getInstance().createErrorDialog(activity, "General");
                        }
                        else {
                            AnalyticsLogger.getInstance().openCustomTab(activity, AppConfig.appContext.getResources().getColor(R.color.accent_music1), clickUrl, null);
                        }
                    }
                    catch (Exception ex) {
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the container's children with the recommendation layout and stores its child views
     * in adapter fields. bindOutbrainContent fills those fields right after this call.
     */
    private void inflateOutbrainLayout(int index,RelativeLayout adLayout)
    {
        try {

            // Outside offline mode nothing is inflated, so outbrainView and the view fields keep
            // whatever an earlier call left in them.
            if (!AppConfig.isOfflineMode) return;

            if(adLayout!=null)
            {
                try
                {
                    adLayout.removeAllViews();
                }
                catch (Exception ex) {   }
            }

            LayoutInflater lyInflate = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // As in bindYoutubeItem, passing the container as root attaches the layout and returns
            // the container.
            if(adLayout!=null) outbrainView = lyInflate.inflate(R.layout.ob_layout_content_full, adLayout);

            if (outbrainView != null)
            {
                // These views are kept on the adapter, not the holder, so they always point at the
                // most recently inflated recommendation.
                adContentLayout = (LinearLayout) outbrainView.findViewById(R.id.ad_content_view);
                mediaView = (RelativeLayout) outbrainView.findViewById(R.id.media_view);
                disclosureImage = (SimpleDraweeView) outbrainView.findViewById(R.id.outbrain_rec_disclosure_image_view);
                disclosureImage.setVisibility(View.GONE);
                contentImage = (SimpleDraweeView) outbrainView.findViewById(R.id.adContent_view);
                socialContextText = (TextView) outbrainView.findViewById(R.id.ad_social_context_text);
                recommLayout = (LinearLayout) outbrainView.findViewById(R.id.ob_recomm);
                widgetTitle = (OBTextView) outbrainView.findViewById(R.id.widget_title_view);
                adTitle = (TextView) outbrainView.findViewById(R.id.ad_title);

                AnalyticsLogger.getInstance().applyBoldFont(socialContextText);
                AnalyticsLogger.getInstance().applyRobotoFont(adTitle);

                // All three clicks go to the adapter's onClick, which opens the URL held in each
                // view's tag.
                mediaView.setOnClickListener(this);
                disclosureImage.setOnClickListener(this);
                recommLayout.setOnClickListener(this);
            }
            else
            {
                // With no layout to show, the slot is given up and its placeholder removed.
                recommBound = false;
                removePlaceholder(index,809);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Shows the recommendation for index in the container, or gives up the slot if there is none
     * or the container is null.
     */
    private void bindOutbrainContent(int index, RelativeLayout adLayout)
    {
        try
        {
            // The recommendation is looked up again here, so it is subject to the same offline,
            // ads and fifth-position checks as in bindItemHolder.
            OBRecommendation currentRecommendation = getOutbrainItem(index);
            if (currentRecommendation != null && adLayout != null)
            {
                inflateOutbrainLayout(index,adLayout);
                if (outbrainView != null && contentImage != null)
                {
                    // Registers the widget title view with the Outbrain SDK before the content is
                    // filled in.
                    Outbrain.registerOBTextView(widgetTitle, "SDK_3",AppConfig.appContext.getString(R.string.web_url));
                    contentImage.setVisibility(View.VISIBLE);
                    recommLayout.setVisibility(View.VISIBLE);

                    Uri imageUri = Uri.parse(currentRecommendation.getThumbnail().getUrl());

                    if (contentImage != null && imageUri != null) {
                        contentImage.setImageURI(imageUri);
                    }

                    socialContextText.setText(currentRecommendation.getSourceName());
                    adTitle.setText(Html.fromHtml(currentRecommendation.getContent()));

                    outbrainBound = true;

                    // The disclosure icon is shown only when both isPaid() and
                    // shouldDisplayDisclosureIcon() hold. Its tag holds the URL that onClick opens.
                    if (currentRecommendation.isPaid() && currentRecommendation.shouldDisplayDisclosureIcon()) {
                        disclosureImage.setVisibility(View.VISIBLE);
                        disclosureImage.setTag(currentRecommendation.getDisclosure().getClickUrl());
                        Uri disclosureUri = Uri.parse(currentRecommendation.getDisclosure().getIconUrl());
                        if (disclosureImage != null && disclosureUri != null) {
                            disclosureImage.setImageURI(disclosureUri);
                        }
                    }
                    else
                    {
                        disclosureImage.setVisibility(View.GONE);
                    }
                    // The media view opens the recommendation's own URL, and the recommendation
                    // layout opens the provider's about page.
                    mediaView.setTag(Outbrain.getUrl(currentRecommendation));
                    recommLayout.setTag(Outbrain.getOutbrainAboutURL(activity));
                }
            }
            else
            {
                recommBound = false;
                removePlaceholder(index, 853);
            }
        }
        catch (Exception ex)
        {
        }
    }

}
