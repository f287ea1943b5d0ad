/*
 * Adapter that shows lock-screen news cards from its own copy of a ContentItem list, with
 * recommendation ads placed in some slots. getItemCount and getItemViewType report a single row of
 * type -1 when the list is empty. onCreateViewHolder then inflates either an empty-message row or
 * an empty container. onBindViewHolder fills that container with a large first card, a compact
 * card or an ad layout. Ad slots are null entries inserted into the list at positions where
 * (position+1)%5==0, and each list change is reported to the NewsFragment through notifyInserted
 * or notifyRemoved. Card taps go to the OnItemClickListener, and the options popup offers share
 * and pin; release() drops all held views, dialogs and references.
 */
package app.seltera.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
 * Also acts as the click listener for the ad views built in inflateAdLayout; item cards use the
 * ViewHolder's own listener instead.
 */
public class NewsAdapter extends RecyclerView.Adapter
        implements View.OnClickListener{

    /**
     * Static, so one drawable is shared by every adapter instance: the constructor loads it only
     * when it is null, and release() clears it for all instances.
     */
    private static Drawable placeholderDrawable=null;

    /**
     * Scratch field that bindItemView resets and refills on each bind, so it only holds the last
     * card's image URI.
     */
    private Uri imageUri=null;
    private OnItemClickListener clickListener=null;
    /**
     * The adapter's own list, filled by copying in the constructor and in updateItems. A null
     * entry marks an ad slot, and release() sets the list itself to null.
     */
    private ArrayList<ContentItem> items=new ArrayList<>();
    private SpannableString emptyText=null;
    private ContentItem selectedItem=null;

    /**
     * currentView is the last view made by createHolder and adView the last ad layout. The ad
     * fields below are likewise overwritten by each inflateAdLayout call, so they refer to the
     * most recently bound ad.
     */
    private View currentView=null, adView = null;
    private CardView adCard = null;

    private LinearLayout adContentLayout;
    private SimpleDraweeView disclosureImage, adImage;
    private TextView socialText, adTitle;
    private LinearLayout recommLayout;
    private RelativeLayout mediaView;
    private OBTextView widgetTitle;

    /**
     * Mirrors items.size() after each list change; 0 makes getItemCount report one row for the
     * empty message.
     */
    private int itemCount=0;
    private int maxItems = 50;

    /**
     * Receives the tapped card layout (R.id.cardlist_item) before the adapter marks it read.
     */
    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    /**
     * Strong reference taken from activityRef in the constructor; used for inflation, popups and
     * starting activities until release().
     */
    private LockScreenActivity activity=null;

    /**
     * Holder whose itemView is either the empty-text row or a container into which bindItemView or
     * bindAdContent inflate content on each bind.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{

            CardView cardView;
            protected SimpleDraweeView imageView;
            private RelativeLayout itemLayout;
            private RelativeLayout adLayout;
            private TextView titleView,optionsView,descView;

        /**
         * The holder kind is decided from the outer list at creation time. With items present and
         * a type other than -1, only the ad_layout_inflate container is looked up and tagged with
         * the view type; otherwise this is the empty row and only its title is found. Lookup
         * failures are printed and the fields stay null.
         */
        public ViewHolder(View itemView,int viewType) {
            super(itemView);
            try{
                if ((items != null) && (items.size() != 0) && (viewType!=-1)) {
                    adLayout = (RelativeLayout) itemView.findViewById(R.id.ad_layout_inflate);
                    adLayout.setTag(viewType);
                }
                else{
                    titleView=(TextView)itemView.findViewById(R.id.listitem_name);
                    AnalyticsLogger.getInstance().applyRobotoFont(titleView);
                }
            }
            catch(final Exception e){
                e.printStackTrace();
            }
        }

            /**
             * Looks up the card's views after inflation, applies fonts and sizes the image, then
             * routes card and options taps to this holder's onClick. Any failure is swallowed, so
             * fields from an earlier bind may remain.
             */
            private void bindViews(View itemView, int position){
                try{
                    //Initialize Views and attach listener
                    itemLayout=itemView.findViewById(R.id.cardlist_item);
                    titleView=itemView.findViewById(R.id.listitem_name);
                    optionsView=itemView.findViewById(R.id.textViewOptions);
                    descView=itemView.findViewById(R.id.listitem_desc);
                    AnalyticsLogger.getInstance().applyRobotoBoldFont(titleView);
                    imageView = (SimpleDraweeView)itemView.findViewById(R.id.img);

                    //Apply image width and height
                    if(position==0) {
                        // Full-width banner for the top card: with screenWidth 1080 this gives
                        // 1064 wide and 1080*15/27-16 = 584 high.
                        imageView.getLayoutParams().width = AppConfig.screenWidth - 16;
                        imageView.getLayoutParams().height = AppConfig.screenWidth * 15 / 27 - 16;
                    }
                    else {
                        // Only non-first cards record their CardView; bindHolder reads this field
                        // before the holder is rebound.
                        cardView=(CardView)itemView.findViewById(R.id.cardlist_items);
                        //Fix image dimensions to maintain 4:3 aspect ratio
                        imageView.getLayoutParams().width = AppConfig.screenWidth/ 4;
                        // With screenWidth 1080 this is 270 by 202 (1080*3/16 = 202.5, truncated
                        // by integer division), close to 4:3.
                        imageView.getLayoutParams().height = AppConfig.screenWidth * 3 / 16;
                    }

                    // Both taps come back to onClick below, which tells them apart by view id.
                    itemLayout.setOnClickListener(this);
                    optionsView.setOnClickListener(this);

                } catch (final Exception e) {
                }
            }
        
            /**
             * Clears the container and inflates the first-card or compact layout into it.
             * inflate(resource, root) attaches the result and returns root, so itemView is the
             * container itself and the lookups search inside it. If adLayout or activity is null
             * nothing is inflated, and exceptions leave the card as it is.
             */
            public void bindItemView(int position, RelativeLayout adLayout, ContentItem contentItem){
                if(adLayout!=null)
                    try {adLayout.removeAllViews();} catch(Exception e){}
                try
                {
                    //Inflate XML to create view
                    View itemView = null;
                    // activity is nulled by release(); a bind after that throws here and the catch
                    // below leaves the container empty.
                    LayoutInflater inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if(adLayout!=null)
                        if(position == 0)
                            itemView = inflater.inflate(R.layout.news_recyclerview, adLayout);
                        else
                            itemView = inflater.inflate(R.layout.news_recyclerview2, adLayout);

                    //Initialize Views and attach listener
                    if (itemView != null) {
                        // Must run before the data is applied, since it sets titleView, descView,
                        // optionsView and imageView used below.
                        bindViews(itemView,position);

                        //App Indexing
                        if(!contentItem.isIndexed()){
                            // Runs once per item: the flag set next makes later rebinds of the
                            // same ContentItem skip the deep link call.
                            AnalyticsLogger.getInstance().launchThemeDeepLink(activity,contentItem.getTitle(), contentItem.getLink(), contentItem.getIndexId(), 4);
                            contentItem.setIndexed(true);
                        }

                        //Apply data
                        titleView.setText(Html.fromHtml(contentItem.getTitle()));
                        // The title carries the index id and the description the index, for code
                        // that reads them back from the views.
                        titleView.setTag(contentItem.getIndexId());
                        descView.setText(Html.fromHtml(contentItem.getDescription()));
                        descView.setTag(contentItem.getIndex());

                        //Grey out the title if already read, otherwise keep black
                        if(contentItem.getReadStatus()==1)
                            titleView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_disable_text));
                        else{
                            // Only unread items reset colours; a read item keeps its description
                            // colour from whatever card used the view before.
                            titleView.setTextColor(Color.BLACK);
                            descView.setTextColor(Color.BLACK);
                        }

                        //Show Image or Default Pattern...
                        imageUri=null;
                        // Image source is chosen in order: an existing local file, then a bundled
                        // resource id as a res: URI, then the remote URL, then the default
                        // drawable. The remote URL is used only when it is longer than 5
                        // characters and the network is fast or the item has image flag 1 with
                        // status 0.
                        if(position==0){
                            //1st card
                    if(AnalyticsLogger.getInstance().hasLocalFile(contentItem.getImagePath()))
                        imageUri= Uri.fromFile(new File(contentItem.getImagePath()));
                    else if(contentItem.getImageResId()>0)
                        imageUri=new Uri.Builder().scheme("res").path(String.valueOf(contentItem.getImageResId())).build();
                    else if(((AnalyticsLogger.getInstance().isFastNetwork())  || ((contentItem.getImageFlag()==1)&&(contentItem.getImageStatus()==0)))&&(contentItem.getImageUrl()!=null) && (contentItem.getImageUrl().length()>5)   ){
                        // Shows the remote image directly and asks cacheImage to store it at the
                        // item's image path under rssPath, so a later bind can take the local-file
                        // branch.
                        imageUri=Uri.parse(contentItem.getImageUrl());
                        AnalyticsLogger.getInstance().cacheImage(contentItem.getImageUrl(),contentItem.getImagePath(),AppConfig.rssPath,true,0);
                    }
                    else
                        imageUri=new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.news2gdefault1)).build();

                    // The first card has no canDownloadNow check, unlike the branch below.
                    if((imageView!=null) && (imageUri!=null))
                        imageView.setImageURI(imageUri);
                        } else {
                            //Other cards
                            if(AnalyticsLogger.getInstance().hasLocalFile(contentItem.getImagePath()))
                                imageUri= Uri.fromFile(new File(contentItem.getImagePath()));
                            else if(contentItem.getImageResId()>0)
                                imageUri=new Uri.Builder().scheme("res").path(String.valueOf(contentItem.getImageResId())).build();
                            else if(((AnalyticsLogger.getInstance().isFastNetwork())  || ((contentItem.getImageFlag()==1)&&(contentItem.getImageStatus()==0)))&&(contentItem.getImageUrl()!=null) && (contentItem.getImageUrl().length()>5) && AnalyticsLogger.getInstance().canDownloadNow(pendingImage,false) ){
                                // Same choice as the first card, plus canDownloadNow(pendingImage,
                                // false) as an extra gate before any remote load.
                                imageUri=Uri.parse(contentItem.getImageUrl());
                                AnalyticsLogger.getInstance().cacheImage(contentItem.getImageUrl(),contentItem.getImagePath(),AppConfig.rssPath,true,0);
                            }
                            else {
                                // pendingImage is an adapter field, so once any compact card falls
                                // back here every later canDownloadNow call in this adapter gets
                                // false.
                                pendingImage = false;
                                imageUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.news2gdefault1)).build();
                            }
                            // Applies whichever URI was chosen; the default drawable path means it
                            // is never null here.
                            if((imageView!=null) && (imageUri!=null))
                                imageView.setImageURI(imageUri);
                        }

                        //Keep the item on the views to update read status
                        if(imageView!=null) imageView.setTag(contentItem);
                        // markAsRead reads the ContentItem back from the image tag, and onClick
                        // reads it from the options tag.
                        optionsView.setTag(contentItem);

                        // Called after every bound card, whether or not this bind launched an
                        // indexing call.
                        if(activity!=null) activity.endAppIndexing();
                    } //EOF Item View

                }
                catch(final Exception e) {
                }
            }
            
            /**
             * RestrictedApi is suppressed for MenuPopupHelper and MenuBuilder, support-library
             * internals used to force menu icons.
             */
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(final View view) {
                //Handle clicks on the card and its options
                if (view.getId() == R.id.cardlist_item){
                    //Trigger onClick
                    clickListener.onItemClick(view);

                    //Update Readers Status
                    if(AnalyticsLogger.getInstance().isNetworkAvailable()){
                        // Offline taps still reach the listener, but the card is not greyed and
                        // its read status is not stored.
                        markAsRead(view);
                    }
                }
                else if(view.getId() == R.id.textViewOptions){
                    // The item comes from the tag set in bindItemView, so it is the item last
                    // bound to this holder.
                    final ContentItem contentItem =(ContentItem)view.getTag();
                    // Kept in adapter fields so release() can dismiss it; only the most recently
                    // opened popup is tracked.
                    optionsMenu = new PopupMenu(activity,optionsView);
                    optionsMenu.inflate(R.menu.menu_content);
                    //Registering PopupMenu Item Click listener
                    optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Share snapshots this holder's card layout; pin flips the item's
                            // state and updates this menu entry in place. Returning false leaves
                            // the event unconsumed.
                            switch(item.getItemId()){
                                case R.id.action_share:
                                    shareItem(contentItem, itemLayout);
                                    break;
                                case R.id.action_save:
                                    togglePin(contentItem,item);
                                    break;
                            }
                            return false;
                        }
                    });
                    // The popup is shown through MenuPopupHelper instead of optionsMenu.show() so
                    // setForceShowIcon can display the item icons.
                    menuHelper = new MenuPopupHelper(activity,(MenuBuilder)optionsMenu.getMenu(),optionsView);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();
                    if(contentItem!=null){
                        // Index 1 is taken to be the pin entry of menu_content; its icon and title
                        // are set after show() to match the item's current pinned value.
                        MenuItem item = optionsMenu.getMenu().getItem(1);
                        if(item!=null){
                            if(contentItem.getPinned()==1){
                                item.setIcon(R.drawable.tack_save_button_32_news_top);
                                item.setTitle(AppConfig.appContext.getString(R.string.unpin_it));
                            }
                            else{
                                item.setIcon(R.drawable.tack_save_button_32_unpinned);
                                item.setTitle(AppConfig.appContext.getString(R.string.pin_it));
                            }
                        }
                    }
                }
            }
    }//EOF ViewHolder

    /**
     * Weak wrappers around the activity and fragment; release() clears them.
     */
    private WeakReference<NewsFragment> adListenerRef=null;
    private WeakReference<LockScreenActivity>activityRef=null;

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter until
     * updateItems. A null list gives an empty adapter that shows the empty row. The strong fields
     * end up holding the same objects passed in, and any exception is swallowed.
     */
    public NewsAdapter(LockScreenActivity activity, NewsFragment adListener, ArrayList<ContentItem> items) {
        try{
            activityRef=new WeakReference<LockScreenActivity>(activity);
            adListenerRef=new WeakReference<>(adListener);
            if(activityRef!=null) this.activity=activityRef.get();
            if(adListenerRef!=null) this.adListener=adListenerRef.get();

            if(this.activity==null) this.activity=activity;
            if(this.adListener==null) this.adListener=adListener;

            this.items =new ArrayList<>();
            if(this.items==null)this.items=new ArrayList<>();

            if((items!=null)&&(this.items!=null)) this.items.addAll(items);
            // Keeps getItemCount in step with the copied list.
            if(this.items!=null) itemCount = this.items.size();

            // Loaded only once across instances, until release() clears the static field.
            if(placeholderDrawable==null) placeholderDrawable= AnalyticsLogger.getInstance().getLoadingDrawable();
        }
        catch(final Exception e){}
    }

    /**
     * Set per bind by bindHolder and read by removeAdSlot, which skips removal while it is true.
     */
    private boolean adInserted=false;

    /**
     * Holder creation is delegated so createHolder can also be called directly with the concrete
     * ViewHolder type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup,viewType);
    }

    /**
     * Clears focus from the activity's current view, ignoring any failure, then inflates the row.
     * attachToRoot is false because RecyclerView attaches holder views itself.
     */
    public ViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        //Clear Focus
        try{
            View v = activity.getCurrentFocus();
            if (v != null)
                v.clearFocus();
        }
        catch(Exception e){
        }

        //Inflate XML to create view
        currentView = null;
        // Type -1 comes from getItemViewType for an empty list; every other type gets the
        // ad_layout container, filled later in bindHolder.
        if(viewType==-1)
            currentView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.noitem_text, viewGroup, false);
        else
            currentView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ad_layout, viewGroup, false);
        return new ViewHolder(currentView,viewType);
    }

    /**
     * Strong reference to the fragment that receives insert and remove notices, share snapshots
     * and pin updates.
     */
    private NewsFragment adListener=null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int iPosition) {
        bindHolder((ViewHolder) viewHolder,iPosition);
    }

    /**
     * For a non-empty list this picks the item, may turn the position into an ad slot, then binds
     * either the card or the ad into the holder's container. With an empty list it writes the
     * empty message into a type -1 holder. All exceptions are swallowed, leaving the holder as it
     * was.
     */
    public void bindHolder(final ViewHolder viewHolder, int iPosition) {
        if ((items != null) && (items.size() > 0)) {
            try {
                // Positions past the end of the list leave the holder unchanged; this can happen
                // when getItemCount reports the single empty row.
                if(iPosition>=items.size())return;

                selectedItem = null;
                selectedItem = items.get(iPosition);

                // Uses the CardView saved by this holder's previous compact bind, if any.
                if(viewHolder.cardView!=null) viewHolder.cardView.setPreventCornerOverlap(false);

                adInserted=false;
                // Example with 10 items at position 4: (4+1)%5==0, so fetchAd may return a
                // recommendation. insertAdSlot then puts a null at index 4, shifts the old item to
                // index 5 and reports a count of 11. When no recommendation comes back,
                // removeAdSlot may drop a stale null placeholder.
                if((NewsFragment.shouldReload) && (AppConfig.showAds) ) {
                    if (fetchAd(iPosition)!=null) {
                        insertAdSlot(iPosition, 153);
                        adInserted = true;
                    }
                    else
                        removeAdSlot(iPosition,159);

                    // When the entry was a null placeholder that removeAdSlot just removed, this
                    // read takes the item that shifted into this position.
                    if((selectedItem == null)&&(!adInserted)) {
                        selectedItem = items.get(iPosition);
                    }
                }

                // A non-null item is bound as a card; an inserted ad is bound from the
                // recommendation. A remaining null entry is removed as an ad slot.
                if ((selectedItem != null)&&(!adInserted)) {
                    viewHolder.bindItemView(iPosition,viewHolder.adLayout,selectedItem);
                }
                else if(adInserted) {
                    bindAdContent(iPosition, viewHolder.adLayout);
                }
                else{
                    adInserted=false;
                    removeAdSlot(iPosition,253);
                }
            }
            catch (Exception e){
            }
        }
        else{
            // Only the type -1 holder has titleView set at creation, so content holders are
            // skipped here.
            if((viewHolder.titleView!=null)){
                emptyText = null;
                // In pinned mode, unless noContentMode is set, the text before the first
                // occurrence of the ind_span string is bold and in the accent colour; otherwise
                // the plain no-content message is shown.
                if(( DetailsFragment.pinChecked) && (!noContentMode)){
                    emptyText = new SpannableString(AppConfig.appContext.getString(R.string.nopinnedfound));
                    int indSpanIndex = AppConfig.appContext.getString(R.string.nopinnedfound).indexOf(AppConfig.appContext.getString(R.string.ind_span));
                    emptyText.setSpan(new StyleSpan(Typeface.BOLD), 0, indSpanIndex, 0);
                    emptyText.setSpan(new ForegroundColorSpan(AppConfig.appContext.getResources().getColor(R.color.accent_news1)), 0, indSpanIndex, 0);
                    viewHolder.titleView.setText(emptyText);
                }
                else
                    viewHolder.titleView.setText(AppConfig.appContext.getString(R.string.nocontentfound));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reports one row for an empty list so the empty message holder can be shown; it uses the
        // cached count, not items.size().
        return (itemCount == 0) ? 1 : itemCount;
    }

    /**
     * Without a listener set, a card tap reaches onItemClick on null and throws.
     */
    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        clickListener = onItemClickListener;
    }

    /**
     * Set by updateItems; when true the pinned-empty message is replaced by the general no-content
     * message.
     */
    private boolean noContentMode =false;

    /**
     * Replaces the adapter's copy with the new items and records the mode. No notify call is made
     * here, and a null list is treated as empty, so the adapter then shows the empty row.
     */
    public void updateItems(ArrayList<ContentItem> newItems,boolean mode) {
        try
        {
            noContentMode =mode;
            items=new ArrayList<>();
            if(items==null)items=new ArrayList<>();

            if(newItems==null)newItems=new ArrayList<>();

            items.addAll(newItems);

           itemCount = items.size();
        }catch(final Exception e) {
        }
    }

    private boolean pendingImage=true; //Cleared once a card falls back to the default image
    /**
     * Latest options popup and its helper, dismissed and cleared by release().
     */
    private PopupMenu optionsMenu=null;
    private MenuPopupHelper menuHelper=null;

    /**
     * view is the tapped card layout. The title is greyed at once, then the item is found through
     * the image tag and its read status set to 1 in the list, so later binds keep it greyed.
     * indexOf matches with equals, and items not in the list are only greyed on screen.
     */
    private void markAsRead(final View view){
        if(view!=null) {
            try {
                TextView titleView = (TextView)view.findViewById(R.id.listitem_name);
                if(titleView!=null) titleView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_disable_text));
                SimpleDraweeView imageView = (SimpleDraweeView)view.findViewById(R.id.img);
                if(imageView!=null){
                    ContentItem selectedContentItem=(ContentItem)imageView.getTag();
                    if((items!=null) && (selectedContentItem!=null)) {
                        int itemIndex = items.indexOf(selectedContentItem);
                        if (itemIndex >= 0) {
                            ContentItem item = items.get(itemIndex);
                            item.setReadStatus(1);
                        }
                    }
                }
            } catch (final Exception e) {
            }
        }
    }

    /** Shares the item's link with a snapshot of its card as the image. */
    private void shareItem(final ContentItem contentItem, final View card){
        if(contentItem!=null) {
            try {
                // The fragment turns the card into an image URI; without a fragment or URI only
                // text is shared.
                Uri uriShare = adListener != null ? adListener.shareView(card) : null;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                if(uriShare!=null){
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriShare);
                    shareIntent.setType("image/*");
                }
                else{
                    shareIntent.setType("text/plain");
                }

                String viewAt=AppConfig.appContext.getString(R.string.view_at);
                String viaApp=AppConfig.appContext.getString(R.string.via_app);
                // The text is the title, the view_at string, the link and the via_app string
                // joined with no separators added.
                shareIntent.putExtra(Intent.EXTRA_TEXT,contentItem.getTitle() + viewAt + contentItem.getLink()+viaApp);
                // Wrapped in a chooser so the user picks the target app each time.
                activity.startActivity(Intent.createChooser(shareIntent, AppConfig.appContext.getString(R.string.sharenewscontent)));
            }catch (final Exception e) {
            }
        }
    }

    /**
     * Flips the item's pinned value between 1 and 0, makes the menu entry offer the opposite
     * action and stores the new value by item id. It then passes the item to the fragment. The
     * ContentItem is changed in place, so the list entry changes too.
     */
    private void togglePin(final ContentItem contentItem, final MenuItem item ){
        if(contentItem!=null) {
            try {
                if(contentItem.getPinned()==1){
                    contentItem.setPinned(0);
                    item.setIcon(R.drawable.tack_save_button_32_unpinned);
                    item.setTitle(AppConfig.appContext.getString(R.string.pin_it));
                    AnalyticsLogger.getInstance().updatePinStatus(contentItem.getId(), 0);
                    if (adListener != null)
                        adListener.updateItem(contentItem);
                }
                else{
                    contentItem.setPinned(1);
                    item.setIcon(R.drawable.tack_save_button_32_news_top);
                    item.setTitle(AppConfig.appContext.getString(R.string.unpin_it));
                    AnalyticsLogger.getInstance().updatePinStatus(contentItem.getId(), 1);
                    if (adListener != null)
                        adListener.updateItem(contentItem);
                }
            } catch (final Exception e) {
            }
        }
    }

    //---------------------Ad Integration Start----------------------------
    @Override
    public int getItemViewType(int position){
        // Matches getItemCount returning 1 for an empty list, so createHolder inflates the
        // empty-message row.
        if((items==null)||(items.size()==0)) {
            return -1;
        }
            // Example: position 9 gives (9+1)%5==0, so resolveViewType may insert a null
            // placeholder there during layout. Its return value is dropped.
            if((AnalyticsLogger.getInstance().isFastNetwork()) && (NewsFragment.shouldReload) && (AppConfig.showAds)){
              //Every 5th position may get an ad slot; the view type stays 1
              if(((position+1) % 5)==0)
                  resolveViewType(position);
              return 1;
            }
            else
                return 1;
    }

    /**
     * Returns 2 when a recommendation exists and a slot insert was attempted, and 1 in every other
     * case.
     */
    private int resolveViewType(int position) {
        if( (NewsFragment.shouldReload) && (AppConfig.showAds)) {
            if(fetchAd(position)!=null) {
                insertAdSlot(position,614);
                return 2;
            }
            else
                return 1;
        }
        else
            return 1;
    }

    /**
     * Returns a recommendation only for fifth positions while ads, reload and isOfflineMode (the
     * gate of inflateAdLayout) are on, and null otherwise. The lookup is by position, so each slot
     * maps to its own recommendation.
     */
    private OBRecommendation fetchAd(int position){
        OBRecommendation rec=null;
        try{
            // Positions 4, 9 and 14 pass the modulo test, while 5 does not. An exception from
            // RecommendationLoader is swallowed and yields null.
            if( (AppConfig.showAds) && (AppConfig.isOfflineMode) && (NewsFragment.shouldReload) && (((position+1) % 5)==0)) {
                //Ads only occupy every 5th index
                rec = RecommendationLoader.getInstance().getRecommendation(position);
            }
        }
        catch(Exception e){
        }
        return rec;
    }

    /**
     * Inserts a null placeholder at the position, shifting the item there one place down, then
     * reports the new count to the fragment. Example: with 10 items and position 9, the old item
     * moves to index 10 and the count becomes 11. A position that already holds null is refused,
     * so a slot gets at most one placeholder, and any failure returns false.
     */
    private boolean insertAdSlot(int position, int l){
        boolean adInserted = false;
        try{
            if(!NewsFragment.shouldReload)return false;

            if(items==null)return false;

            if((      (items==null) || (items.size()<position) ||  (items.get(position)==null))) return false;

            if ((adListener != null)) {
                if (((position+1) % 5) == 0) {
                    //Add Ad Item
                    items.add(position, null);
                    itemCount = items.size();
                    adListener.notifyInserted(position,itemCount);
                    adInserted = true;
                }
            }
        }
        catch(Exception e){
        }
        return adInserted;
    }

    /**
     * Drops a null placeholder at the position and reports the new count. Nothing happens while
     * the current bind has inserted an ad, or while reload is on at a fifth position, which keeps
     * those slots for later ads.
     */
    private void removeAdSlot(int position, int l){
        try {
            if (adInserted) return;

            if ((NewsFragment.shouldReload) && (((position+1) % 5)== 0)) return;

            if((adListener!=null) && (items!=null) && (items.size()>position) && (items.get(position)==null)){
                    //Try removing Ad Item
                    items.remove(position);
                    itemCount=items.size();
                    adListener.notifyRemoved(position,itemCount);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Error dialog from the last ad tap made while offline; release() dismisses it.
     */
    private MessageDialog adRequest=null;

    @SuppressLint("RestrictedApi")
    public void release() {
        try {
            if(adRequest!=null){
                adRequest.dismiss();
                adRequest=null;
            }
            //Detach menu elements safely.
            if(optionsMenu!=null)optionsMenu.dismiss();
            if(menuHelper!=null)menuHelper.dismiss();
            //Release all children
            if(currentView!=null)
                AnalyticsLogger.getInstance().releaseViews(currentView);
            currentView = null;
            selectedItem=null;
            imageUri=null;
            optionsMenu=null;
            menuHelper=null;
            emptyText=null;
            items=null;
            clickListener=null;
            placeholderDrawable=null;
            if(adListenerRef!=null)adListenerRef.clear();
            if(activityRef!=null)activityRef.clear();
            adListenerRef=null;
            activityRef=null;
            activity=null;
            adListener=null;

        }
        catch(final Exception e){
        }
    }

    @Override
    public void onClick(View v) {
        // Each ad view carries its target URL as a String tag; a missing tag or one shorter than 5
        // characters ignores the tap.
        String url=(String)v.getTag();
        if((url==null)||(url.length()<5))return;
        switch(v.getId()){
            // Disclosure icon: opens the disclosure URL in a custom tab with the accent colour, or
            // shows a general error dialog when offline.
            case R.id.outbrain_rec_disclosure_image_view:
                try{
                    if(!AnalyticsLogger.getInstance().isNetworkAvailable())
                        adRequest=AnalyticsLogger.getInstance().createErrorDialog(activity,"General");
                    else
                        AnalyticsLogger.getInstance().openCustomTab(activity,AppConfig.appContext.getResources().getColor(R.color.accent_news1),url,null);
                }
                catch(Exception e){
                }
                break;
            // Recommendation area: opens the about URL set in bindAdContent, the same way.
            case R.id.ob_recomm:
                try{
                    if(!AnalyticsLogger.getInstance().isNetworkAvailable())
                        adRequest=AnalyticsLogger.getInstance().createErrorDialog(activity,"General");
                    else
                        AnalyticsLogger.getInstance().openCustomTab(activity,AppConfig.appContext.getResources().getColor(R.color.accent_news1),url,null);
                }
                catch(Exception e){
                }
                break;
            // Media view: opens the recommendation URL, passed as both URL arguments.
            case R.id.media_view:
                try{
                    if(!AnalyticsLogger.getInstance().isNetworkAvailable())
                        adRequest=AnalyticsLogger.getInstance().createErrorDialog(activity,"General");
                    else
                        AnalyticsLogger.getInstance().openCustomTab(activity,AppConfig.appContext.getResources().getColor(R.color.accent_news1),url,url);
                }
                catch(Exception e){
                }
                break;
            default:
                break;
        }
    }


    private boolean adBound=false;
    private String sourceName="OutBrain", sponsorName=null;

    /**
     * Only runs while isOfflineMode is set. It clears the container and inflates the ad layout
     * into it; since inflate(resource, root) returns root, adView becomes the container. It then
     * looks up the ad views, hides the disclosure icon until bindAdContent decides on it, sizes
     * the image like a compact card and routes taps to the adapter's onClick.
     */
    private void inflateAdLayout(int position, RelativeLayout adLayout){
        try {
            if(!AppConfig.isOfflineMode)return;
            if(adLayout!=null)
                try {adLayout.removeAllViews();} catch(Exception e){}

            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(adLayout!=null)
                adView = inflater.inflate(R.layout.ob_layout_content_news, adLayout);
            if (adView != null) {
                adContentLayout = (LinearLayout)adView.findViewById(R.id.ad_content_view);
                adCard = (CardView)adView.findViewById(R.id.cardlist_items);
                mediaView = (RelativeLayout)adView.findViewById(R.id.media_view);
                disclosureImage = (SimpleDraweeView)adView.findViewById(R.id.outbrain_rec_disclosure_image_view);
                disclosureImage.setVisibility(View.GONE);
                adImage = (SimpleDraweeView)adView.findViewById(R.id.adContent_view);
                socialText = (TextView)adView.findViewById(R.id.ad_social_context_text);
                recommLayout = (LinearLayout)adView.findViewById(R.id.ob_recomm);
                widgetTitle = (OBTextView) adView.findViewById(R.id.widget_title_view);
                adTitle = (TextView)adView.findViewById(R.id.ad_title);

                AnalyticsLogger.getInstance().applyBoldFont(socialText);
                AnalyticsLogger.getInstance().applyRobotoFont(adTitle);

                //Apply 4:3 ratio as for the other cards
                adImage.getLayoutParams().width = AppConfig.screenWidth/ 4;
                adImage.getLayoutParams().height = AppConfig.screenWidth * 3 / 16;

                mediaView.setOnClickListener(this);
                disclosureImage.setOnClickListener(this);
                recommLayout.setOnClickListener(this);
            }
            else {
                adInserted = false;
                // Reached only when adLayout is null and no ad view was kept from an earlier bind;
                // drops the slot's null placeholder.
                removeAdSlot(position, 809);
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Fetches the recommendation for this position again and fills the freshly inflated ad views.
     * The thumbnail, source name and HTML content are shown, and the disclosure icon appears only
     * for paid recommendations that ask for it. The click targets are stored as view tags. With no
     * recommendation or container, the slot's placeholder is removed instead.
     */
    private void bindAdContent(int position, RelativeLayout adLayout) {
        try {
            //Find the recommendation for this ad slot
            OBRecommendation rec = fetchAd(position);
            if (rec != null && adLayout != null) {
                inflateAdLayout(position, adLayout);

                if(adCard!=null)
                    adCard.setPreventCornerOverlap(false);

                if(adView!=null && adImage!=null) {
                    // Registers the widget title view with the Outbrain SDK for viewability
                    // tracking, together with the web_url string.
                    Outbrain.registerOBTextView(widgetTitle, "SDK_3", AppConfig.appContext.getString(R.string.web_url));
                    adImage.setVisibility(View.VISIBLE);
                    recommLayout.setVisibility(View.VISIBLE);

                    Uri adImageUri = Uri.parse(rec.getThumbnail().getUrl());
                    if(adImage!=null && adImageUri!=null)
                        adImage.setImageURI(adImageUri);
                    socialText.setText(rec.getSourceName());
                    adTitle.setText(Html.fromHtml(rec.getContent()));

                    adBound=true;

                    if ((rec.isPaid()) && (rec.shouldDisplayDisclosureIcon())) {
                        disclosureImage.setVisibility(View.VISIBLE);
                        disclosureImage.setTag(rec.getDisclosure().getClickUrl());
                        Uri disclosureImageUri = Uri.parse(rec.getDisclosure().getIconUrl());
                        if(disclosureImage!=null && disclosureImageUri!=null)
                            disclosureImage.setImageURI(disclosureImageUri);
                    }
                    else
                        disclosureImage.setVisibility(View.GONE);
                    // These tags are the URLs read back by onClick for the media and
                    // recommendation areas.
                    mediaView.setTag(Outbrain.getUrl(rec));
                    recommLayout.setTag(Outbrain.getOutbrainAboutURL(activity));
                }
            }
            else {
                adInserted = false;
                removeAdSlot(position, 853);
            }
        }
        catch(Exception e){
        }
    }
}//EOF NewsAdapter
