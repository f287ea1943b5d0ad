/*
 * Adapter feeding a RecyclerView grid of ContentItem entries: positions 0, 5, 10 and so on get a
 * wide card, the rest get narrow cards, and an empty list shows a single text row instead.
 * onCreateViewHolder inflates a layout by view type, and each holder's bindData picks an image
 * source in order: a scaled local file bitmap, a resource id, a remote URL, or a default drawable.
 * The adapter fields imageWidth, imageHeight, thumbnail and imageUri are shared by all holders.
 * Each initViews or bind overwrites them, and loadScaledBitmap reads them during the bind in
 * progress. Tapping a card goes to the ItemClickListener and marks the item read, while the
 * options popup shares the item or toggles its pin and reports the change to the fragment.
 */
package app.seltera.photo.list;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.seltera.com.R;
import app.seltera.com.lockscreen.DetailsFragment;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.category.ContentItem;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Photos list adapter to show items in a grid
 */
@SuppressWarnings("ConstantConditions")
public class PhotoListAdapter extends
        RecyclerView.Adapter<PhotoListAdapter.PhotoViewHolder> {
    // members
    private static Drawable fallbackImage;
    /**
     * Both drawables are static, so only the first adapter built fetches them from
     * AnalyticsLogger, and every later instance reuses them.
     */
    private static Drawable defaultImage;
    /**
     * Subtracted from both the width and the height of every card image in initViews.
     */
    private final int itemPadding = 16;
    /**
     * Used as the context for popup menus, the deep-link call and endAppIndexing.
     */
    private LockScreenActivity activity;
    /**
     * currentItem and currentView hold only the item bound or the view inflated last, and each
     * call overwrites them.
     */
    private ContentItem currentItem;
    private View currentView;
    /**
     * The adapter keeps its own list: the constructor and setItems create a new ArrayList and
     * addAll into it, so the caller's list object is never stored.
     */
    private ArrayList<ContentItem> items = new ArrayList<>();
    /**
     * Written by loadScaledBitmap and read by bindData right after, so it only holds the bitmap of
     * the bind in progress.
     */
    private Bitmap thumbnail;
    private ArrayList<Integer> positions = new ArrayList<>();
    /**
     * File or resource Uri that bindData uses when no usable thumbnail was decoded.
     */
    private Uri imageUri;
    private boolean currentItemSet;
    /**
     * Cached from items.size() by the constructor and setItems, and getItemCount reads this value
     * rather than the list.
     */
    private int itemCount;
    /**
     * imageWidth and imageHeight are set in initViews from the view type of the holder set up
     * last, and loadScaledBitmap crops to them.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Receives updateItem after a pin toggle.
     */
    private PhotoGridFragment pinListener;
    /**
     * Passed as the first argument of canDownloadNow; the shown code only ever sets it to false,
     * once a default drawable has been chosen.
     */
    private boolean useDefaultImage = true;

    // item clicked listener
    private ItemClickListener clickListener;
    /**
     * Only read in the constructor, to obtain pinListener.
     */
    private WeakReference<PhotoGridFragment> listenerRef = null;
    /**
     * Rebuilt each time the empty row is bound with the pinned message.
     */
    private SpannableString emptyText = null;
    /**
     * Set by setItems; when true, the empty row shows the generic message even if
     * DetailsFragment.pinChecked is set.
     */
    private boolean pinnedOnly = false;

    // constructor instantiates items
    public PhotoListAdapter(LockScreenActivity lockActivity,
                            PhotoGridFragment fragment,
                            ArrayList<ContentItem> contentItems) {
        // The weak reference was just made from lockActivity, so either way activity ends up as
        // lockActivity.
        activityRef = new WeakReference<>(lockActivity);
        if (activityRef != null) {
            activity = activityRef.get();
        }
        if (activity == null) {
            activity = lockActivity;
        }
        // Same pattern as the activity: pinListener ends up as the fragment that was passed in.
        listenerRef = new WeakReference<>(fragment);
        if (listenerRef != null) {
            pinListener = listenerRef.get();
        }
        if (pinListener == null) {
            pinListener = fragment;
        }
        // A null contentItems leaves the list empty, so itemCount is 0 and getItemCount reports
        // one placeholder row.
        items = new ArrayList<>();
        if (items == null) {
            items = new ArrayList<>();
        }
        if ((contentItems != null) && (items != null)) {
            items.addAll(contentItems);
        }
        if (items != null) {
            itemCount = items.size();
        }

        // Filled only when still null, so the lookup happens once per process rather than once per
        // adapter.
        if (defaultImage == null) {
            defaultImage =
                    AnalyticsLogger.getInstance().getLoadingDrawable();
        }
        if (fallbackImage == null) {
            fallbackImage =
                    AnalyticsLogger.getInstance().getSmallLoadingDrawable();
        }
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(final ViewGroup parent,
                                              int viewType) {
        // Clears focus from whatever view the activity has focused before inflating; any exception
        // here is ignored so inflation still runs.
        try {
            View v = activity.getCurrentFocus();
            if (v != null) {
                v.clearFocus();
            }
        } catch (Exception ex) {
        }

        currentView = null;
        // Type -1 is the empty text row, 0 the wide card, 2 an ad layout and any other value a
        // regular card; getItemViewType in this adapter returns only -1, 0 or 1.
        if (viewType == -1) {
            currentView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.noitem_text, parent, false);
        } else if (viewType == 0) {
            currentView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.photo_recyclerview, parent, false);
        } else if (viewType == 2) {
            currentView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.ad_layout, parent, false);
        } else {
            currentView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.photo_recycler_item, parent, false);
        }
        // The holder constructor uses the view type to decide whether to look up only the text
        // view or the full card views.
        return new PhotoViewHolder(currentView, viewType);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        // set item data
        if ((items != null) && (items.size() > 0)) {
            try {
                // Guards against a position past the list end, for example position 4 when the
                // list holds 3 items.
                if (position >= items.size()) {
                    return;
                }
                currentItem = null;
                currentItem = items.get(position);
                currentItemSet = false;

                // bindData runs for each non-null item at a valid position.
                if ((currentItem != null) && !currentItemSet) {
                    holder.bindData(position,
                            holder.cardLayout,
                            currentItem);
                }
            } catch (Exception ex) {
            }
        } else {
            // Empty branch: the placeholder holder has only nameView, so the text is set there.
            if (holder.nameView != null) {
                emptyText = null;
                // The pinned message applies only while DetailsFragment.pinChecked is true and the
                // list was not loaded with pinOnly set.
                if (DetailsFragment.pinChecked && (pinnedOnly == false)) {
                    emptyText =
                            new SpannableString(AppConfig.appContext.getString(R.string.nopinnedfound));
                    // The text before the first occurrence of the ind_span string is styled: if
                    // that string starts at index 12, characters 0 to 11 become bold and take the
                    // accent colour.
                    int ind =
                            AppConfig.appContext.getString(R.string.nopinnedfound).indexOf(AppConfig.appContext.getString(R.string.ind_span));
                    emptyText.setSpan(new StyleSpan(Typeface.BOLD), 0, ind, 0);
                    emptyText.setSpan(new ForegroundColorSpan(AppConfig.appContext.getResources().getColor(R.color.accent_photos1)), 0, ind, 0);
                    holder.nameView.setText(emptyText);
                } else {
                    holder.nameView.setText(AppConfig.appContext.getString(R.string.nocontentfound));
                }
            }
        }
    }

    /**
     * For example, 0 items gives 1 (the placeholder) and 7 items gives 7.
     */
    @Override
    public int getItemCount() {
        // one placeholder row when there are no items
        return itemCount == 0 ? 1 : itemCount;
    }

    /**
     * allows clicks events to be caught
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        // Must be set before any card is tapped, because onClick calls clickListener directly.
        this.clickListener = itemClickListener;
    }

    /**
     * set a new set of items
     */
    public void setItems(ArrayList<ContentItem> contentItems, boolean pinOnly) {
        // Any exception while replacing the list is ignored, leaving whatever state was reached.
        try {
            pinnedOnly = false;
            pinnedOnly = pinOnly;
            items = new ArrayList<>();
            if (items == null) {
                items = new ArrayList<>();
            }
            // A null argument is treated as an empty list, so itemCount becomes 0.
            if (contentItems == null) {
                contentItems = new ArrayList<>();
            }
            if (items != null) {
                items.addAll(contentItems);
            }
            // Kept in step with the new list so getItemCount matches it.
            itemCount = items.size();
        } catch (Exception ex) {
        }
    }

    /**
     * implement this method to respond to click events
     */
    public interface ItemClickListener {
        /**
         * Receives the tapped card layout, the view whose id is cardlist_item.
         */
        void onItemClick(View view);
    }

    /**
     * Holds the views of one row and handles clicks on both the card and its options text.
     */
    @SuppressWarnings("deprecation")
    public class PhotoViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        // item views
        protected SimpleDraweeView imageView;
        protected RelativeLayout cardLayout;
        private TextView optionsView;
        private TextView nameView;

        public PhotoViewHolder(View itemView, int currentViewType) {
            super(itemView);
            // With no items or type -1 only the message text view exists, so only it is looked up
            // and given the Roboto font.
            if ((items == null) || (items.size() == 0)
                    || (currentViewType == -1)) {
                nameView = (TextView) itemView
                        .findViewById(R.id.listitem_name);
                AnalyticsLogger.getInstance().applyRobotoFont(nameView);
                return;
            }
            initViews(itemView, currentViewType);
        }

        /**
         * initializes the views
         */
        private void initViews(View itemView, int currentViewType) {
            // The whole setup sits in one try block, so a layout missing one of these ids stops
            // setup at that point with later views left null.
            try {
                cardLayout = (RelativeLayout)
                        itemView.findViewById(R.id.cardlist_item);
                // The card is tagged with its view type as an Integer.
                cardLayout.setTag(currentViewType);
                imageView = (SimpleDraweeView) itemView.findViewById(R.id.img);
                nameView = (TextView) itemView
                        .findViewById(R.id.listitem_name);

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                AnalyticsLogger.getInstance().applyRobotoFont(nameView);
                optionsView = (TextView) itemView
                        .findViewById(R.id.textViewOptions);

                // imageWidth and imageHeight are adapter fields, so each holder set up here
                // changes the size that the next loadScaledBitmap crops to.
                if (currentViewType == 0) {
                    // Wide card: for example with screenWidth 1080 and padding 16 this gives 1064
                    // by 584, since 1080*15/27 is 600.
                    imageWidth = (AppConfig.screenWidth - itemPadding);
                    imageHeight = (AppConfig.screenWidth * 15 / 27
                            - itemPadding);

                    imageView.getLayoutParams().width = imageWidth;
                    imageView.getLayoutParams().height = imageHeight;
                } else {
                    // Narrow card at half width: with screenWidth 1080 this gives 524 by 304,
                    // since 1080*8/27 is 320. Integer division truncates both results.
                    imageWidth = (AppConfig.screenWidth / 2) - itemPadding;
                    imageHeight = (AppConfig.screenWidth * 8 / 27) - itemPadding;
                    imageView.getLayoutParams().width = imageWidth;
                    imageView.getLayoutParams().height = imageHeight;
                }
                // listen for item clicks
                cardLayout.setOnClickListener(this);
                // Both listeners go to this holder's onClick, which tells them apart by view id.
                optionsView.setOnClickListener(this);
            } catch (Exception ex) {
            }
        }

        /**
         * binds the content item to this holder's views
         */
        public void bindData(final int position,
                             final RelativeLayout cardLayout,
                             final ContentItem contentItem) {
            try {
                // Same rule as getItemViewType: position 10 gives 0 (wide) and position 7 gives 1.
                // It is used only when views must be set up again below.
                int currentViewType = position % 5 == 0 ? 0 : 1;
                // Views left null by a failed or placeholder setup are looked up again before
                // binding.
                if ((cardLayout == null) ||
                        (this.cardLayout == null) ||
                        (imageView == null) ||
                        (nameView == null)) {
                    initViews(itemView, currentViewType);
                }

                // The deep link is launched once per item; setIndexed(true) stops rebinds from
                // repeating it.
                if (!contentItem.isIndexed()) {
                    // deep link
                    AnalyticsLogger.getInstance().launchThemeDeepLink(activity,
                            contentItem.getTitle(),
                            contentItem.getLink(),
                            contentItem.getContentKey(), 1);
                    contentItem.setIndexed(true);
                }

                // Both are cleared so a bitmap or Uri left from the previous bind cannot be shown
                // for this item.
                thumbnail = null;
                imageUri = null;
                // A local file is tried first; if decoding yields no bitmap or a recycled one, the
                // view gets a file Uri to the same path instead.
                if (AnalyticsLogger.getInstance().hasLocalFile(contentItem.getFilePath())) {
                    loadScaledBitmap(contentItem.getFilePath());
                    if ((thumbnail == null) || (thumbnail.isRecycled())) {
                        imageUri =
                                Uri.fromFile(new File(contentItem.getFilePath()));
                    }
                } else if (contentItem.getResourceId() > 0) {
                    imageUri = new Uri.Builder()
                            .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                            .path(String.valueOf(contentItem.getResourceId()))
                            .build();
                } else if ((AnalyticsLogger
                        .getInstance().isFastNetwork())
                        ||
                        ((contentItem.getFetchMode() == 1) &&
                                (contentItem.getFetchState() == 0))) {
                    // The URL must be longer than 5 characters and canDownloadNow must agree;
                    // otherwise the default drawable is used.
                    if ((contentItem.getImageUrl() != null) && (contentItem.getImageUrl().length() > 5) &&
                            AnalyticsLogger.getInstance().canDownloadNow(useDefaultImage, false)) {
                        imageUri =
                                Uri.parse(contentItem.getImageUrl());
                        // The view loads the remote URL directly, and the same URL together with
                        // the item's file path is passed to cacheImage.
                        AnalyticsLogger.getInstance().cacheImage(contentItem.getImageUrl(),
                                contentItem.getFilePath(),
                                AppConfig.rssPath,
                                true, 0);
                    } else {
                        // Choosing the default drawable also sets useDefaultImage to false for
                        // every later bind in this adapter.
                        useDefaultImage = false;
                        imageUri = new Uri.Builder()
                                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                                .path(String.valueOf(R.drawable.photos2gdefault))
                                .build();
                    }
                } else {
                    useDefaultImage = false;
                    imageUri = new Uri.Builder()
                            .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                            .path(String.valueOf(R.drawable.photos2gdefault))
                            .build();
                }
                // A valid decoded bitmap takes priority over any Uri.
                if ((imageView != null) && (thumbnail != null)
                        && !(thumbnail.isRecycled())) {
                    imageView.setImageBitmap(thumbnail);
                } else if ((imageView != null) && (imageUri != null)) {
                    imageView.setImageURI(imageUri);
                }
                // Items with readState 1 show their title in the disabled colour, so marks made by
                // disableItemView appear on the next bind.
                if (contentItem.getReadState() == 1) {
                    nameView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_disable_text));
                } else {
                    nameView.setTextColor(Color.BLACK);
                }
                // Titles are parsed as HTML, so entities and simple tags render as formatting.
                nameView.setText(Html.fromHtml(contentItem.getTitle()));
                // disableItemView reads the item back from the image tag, and the options click
                // reads it from the options tag.
                nameView.setTag(contentItem.getContentKey());
                if (imageView != null) {
                    imageView.setTag(contentItem);
                }
                optionsView.setTag(contentItem);

                // app indexing
                try {
                    if (activity != null) {
                        // Called on every bind; failures are ignored.
                        activity.endAppIndexing();
                    }
                } catch (Exception ex) {
                }
                imageView.setMaxHeight(300);
            } catch (Exception ex) {
            }
        }

        @SuppressLint("RestrictedApi")
        @Override
        public void onClick(View view) {
            // The listener is called first; the title is greyed and the item marked read only when
            // a network is available.
            if (view.getId() == R.id.cardlist_item) {
                clickListener.onItemClick(view);
                if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
                    disableItemView(view);
                }
            } else if (view.getId() == R.id.textViewOptions) {
                try {
                    final ContentItem contentItem =
                            (ContentItem) view.getTag();

                    // The menu is anchored to this holder's options view, and contentItem comes
                    // from that view's tag set in bindData.
                    PopupMenu popupMenu = new PopupMenu(activity, optionsView);
                    popupMenu.inflate(R.menu.menu_content);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_share:
                                    shareItem(contentItem);
                                    break;
                                case R.id.action_save:
                                    togglePin(contentItem, item);
                                    break;
                                default:
                                    break;
                            }
                            // Returning false reports the click as not consumed by this listener.
                            return false;
                        }
                    });
                    // MenuPopupHelper is used so menu icons show; it is a restricted
                    // support-library class, hence the RestrictedApi suppression.
                    MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) popupMenu.getMenu(), optionsView);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();
                    //show the pin icon
                    if (contentItem != null) {
                        // Assumes the pin action is the second entry of menu_content; its icon and
                        // title are set to match the current pinned state.
                        MenuItem favItem = popupMenu.getMenu().getItem(1);
                        if (favItem != null) {
                            if (contentItem.getPinned() == 1) {
                                favItem.setIcon(R.drawable.tack_save_button_32_photo_top);
                                favItem.setTitle(AppConfig.appContext.getString(R.string.unpin_it));
                            } else {
                                favItem.setIcon(R.drawable.tack_save_button_32_unpinned);
                                favItem.setTitle(AppConfig.appContext.getString(R.string.pin_it));
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * disable item view
     */
    private void disableItemView(View item) {
        // Greys the tapped card's title at once, then records readState 1 on the list entry so
        // later binds keep it grey.
        if (item != null) {
            try {
                TextView nameView =
                        (TextView) item.findViewById(R.id.listitem_name);
                if (nameView != null) {
                    nameView.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_disable_text));
                }
                SimpleDraweeView img =
                        (SimpleDraweeView) item.findViewById(R.id.img);

                //get the data associated with this item
                if (img != null) {
                    ContentItem thisItem = (ContentItem) img.getTag();
                    if ((items != null) &&
                            (thisItem != null)) {
                        // indexOf matches by equals, so only the first matching entry in the list
                        // is marked.
                        int feedIndex =
                                items.indexOf(thisItem);
                        if (feedIndex >= 0) {
                            items.get(feedIndex).setReadState(1);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * share a feed item
     */
    private void shareItem(ContentItem item) {
        if (item != null) {
            try {
                Uri contentUri =
                        AnalyticsLogger.getInstance().getFileUri(item.getFilePath());

                //intent for email/messaging apps
                Intent shareIntent =
                        new Intent(android.content.Intent.ACTION_SEND);
                //set type
                shareIntent.setType("text/plain");
                if (contentUri != null) {
                    //add the URI
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.setType("image/*");
                } else {
                    shareIntent.setType("text/plain");
                }
                //add text
                String atThisLink =
                        AppConfig.appContext.getString(R.string.view_at);
                // The text joins the title, the view_at string, the link and the via_app string in
                // that order.
                String textMessage = item.getTitle() +
                        atThisLink + item.getLink() +
                        AppConfig.appContext.getString(R.string.via_app);
                shareIntent.putExtra(Intent.EXTRA_TEXT, textMessage);

                //start the app chooser
                Intent chooserIntent = Intent.createChooser(shareIntent,
                        AppConfig.appContext.getString(R.string.sharenewscontent));
                // NEW_TASK is required because the chooser is started from the application context
                // rather than from an activity.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppConfig.appContext.startActivity(chooserIntent);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * toggle pin item
     */
    private void togglePin(ContentItem item, MenuItem menuItem) {
        // Flips the pinned flag between 1 and 0, updates the menu item, then calls
        // updateCampaignOfflineFlag with the new value and notifies the fragment, in the same
        // order in both branches.
        if (item != null) {
            try {
                if (item.getPinned() == 1) {
                    item.setPinned(0);
                    menuItem.setIcon(R.drawable.tack_save_button_32_unpinned);
                    menuItem.setTitle(AppConfig.appContext.getString(R.string.pin_it));
                    AnalyticsLogger.getInstance().updateCampaignOfflineFlag(item.getId(), 0);
                    if (pinListener != null) {
                        pinListener.updateItem(item);
                    }
                } else {
                    item.setPinned(1);
                    menuItem.setIcon(R.drawable.tack_save_button_32_photo_top);
                    menuItem.setTitle(AppConfig.appContext.getString(R.string.unpin_it));
                    AnalyticsLogger.getInstance().updateCampaignOfflineFlag(item.getId(), 1);
                    if (pinListener != null) {
                        pinListener.updateItem(item);
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * For example, positions 0, 5 and 10 give 0 (wide) and positions 1 to 4 give 1; an empty list
     * gives -1 for its single row.
     */
    @Override
    public int getItemViewType(int position) {
        if ((items == null) || (items.size() == 0)) {
            return -1;
        } else {
            if ((position % 5) == 0) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * load a bitmap from existing file, scaled and cropped
     * to the current image size
     *
     * @param filePath the path of the file containing the bitmap
     */
    public void loadScaledBitmap(
            String filePath) {
        // Example with a 2000 by 1000 file and a 524 by 304 target: width 524 gives height 262,
        // which is under 304, so it scales to 608 by 304 and then crops the top-left 524 by 304.
        File newFile = new File(filePath);
        thumbnail = null;
        if (!newFile.exists()) {
            thumbnail = null;
            return;
        }
        try {
            // decodeFile returns null for an undecodable file; the getHeight call then throws, and
            // bindData falls back to a file Uri.
            thumbnail = BitmapFactory.decodeFile(filePath);
            int width = imageWidth;
            int height = (thumbnail.getHeight() * width /
                    (thumbnail.getWidth()));
            if (height < imageHeight) {
                height = imageHeight;
                width = (thumbnail.getWidth() * height / (thumbnail.getHeight()));
            }
            // Filtering is off (false) for this resize.
            thumbnail = Bitmap.createScaledBitmap(thumbnail, width, height, false);
            // The crop starts at the top-left corner (0, 0), so any excess on the right or bottom
            // is cut off.
            thumbnail = Bitmap.createBitmap(thumbnail,
                    0,
                    0,
                    imageWidth, imageHeight);
        } catch (Exception ex) {
        }
    }

    /**
     * Only used in the constructor to obtain activity.
     */
    private WeakReference<LockScreenActivity> activityRef = null;
}
