/*
 * Feeds one row of channel tiles for a category, one tile per list entry with no header, and wires
 * that row's next and previous buttons. setCategory loads a different list, or reloads the same
 * one on page 1 when needsReset is true, then redraws; it attaches new button listeners on every
 * call. Binding and tapping match the category grid: the icon comes from a cached file, a
 * background download, Glide or the default drawable, and a tap toggles the channel in the
 * activity's subscribedIds and channelGroups, then calls updateButtonState. Unlike the grid
 * adapter, this one keeps its activity and fragment in instance fields.
 */
package app.seltera.channels.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tasks.ChannelIconTask;
import app.seltera.channels.ChannelItem;
import app.seltera.channels.NewChannelsActivity;
import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ChannelPagedAdapter extends RecyclerView.Adapter
{
    private ArrayList<ChannelItem> channels = null;
    private String  categoryTitle = null;
    /**
     * Set to this inside setCategory when the data is replaced.
     */
    private ChannelPagedAdapter instance = null;

    private WeakReference<Fragment> fragmentRef = null;
    private WeakReference<NewChannelsActivity> activityRef = null;
    /**
     * Strong copies of the weak references' targets; the rest of the class reads these, not the
     * references.
     */
    private NewChannelsActivity activity = null;
    private Fragment fragment;

    private View  currentView = null;
    private String  iconPath = null;
    private Bitmap  icon = null;
    private boolean autoDownload = true;
    private ChannelItem currentItem = null;
    private Uri    iconUri = null;
    /**
     * Starts false and is set false again after each reload; while false, the page-1 scroll in
     * setCategory is skipped.
     */
    private boolean needsReset = false;
    private int    channelId = 0;
    private int    parentId = 0;
    private String channelName = null;

    /**
     * Assigned in setCategory; the button listeners scroll this view.
     */
    private RecyclerView recyclerView;
    private ChannelGalleryAdapter   galleryAdapter;

    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        return inflateViewHolder(viewGroup, viewType);
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Constructor & Initializers
    //--------------------------------------------------------------------------------------------------------------------
    public ChannelPagedAdapter(NewChannelsActivity act, Fragment frag, ChannelGalleryAdapter galleryAdapter)
    {
        super();

        this.activityRef = new WeakReference<NewChannelsActivity>(act);
        this.fragmentRef = new WeakReference<Fragment>(frag);

        // The weak references were just created, so their targets are copied straight into the
        // strong fields; the fallbacks below assign the raw arguments if get() returns null.
        if (activityRef != null) activity = activityRef.get();
        if (fragmentRef != null) fragment = fragmentRef.get();

        if (activity == null) activity = act;
        if (fragment == null) fragment = frag;

        this.galleryAdapter = galleryAdapter;
        this.needsReset = false;
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Use this method to set the category title and content
    //--------------------------------------------------------------------------------------------------------------------
    public void setCategory(String categoryTitle, ArrayList<ChannelItem> channels, int pageNumber,
                            RecyclerView recycler, ImageView nextButton, ImageView prevButton)
    {
        try
        {
            // Compares object identity: passing the same list again skips the reload, so an
            // in-place change to that list is not redrawn here unless the page-1 reset applies.
            if (this.channels != channels || (pageNumber == 1 && this.needsReset))
            {
                instance = this;
                this.recyclerView = recycler;

                if (this.needsReset && pageNumber == 1)
                {
                    // Scrolls back to the first tile before the data changes.
                    this.recyclerView.smoothScrollToPosition(0);
                }
                this.categoryTitle = categoryTitle;
                this.channels = channels;

                notifyDataSetChanged();
                this.needsReset = false;
            }

            // With 3 or fewer channels both buttons are hidden; with more they keep their current
            // visibility, because nothing here makes them visible.
            if (channels != null && channels.size() <= 3)
            {
                nextButton.setVisibility(View.INVISIBLE);
                prevButton.setVisibility(View.INVISIBLE);
            }

            // Each call replaces the listener and captures nextButton and prevButton. The layout
            // manager is read from the clicked button's tag, so the caller must store the row's
            // LinearLayoutManager there; otherwise the cast or null throws and the click does
            // nothing.
            nextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        LinearLayoutManager recManager = (LinearLayoutManager) v.getTag();
                        // firstVisible receives the last completely visible position and
                        // lastVisible the first; the logic below uses them in that sense.
                        int firstVisible  = recManager.findLastCompletelyVisibleItemPosition();
                        int lastVisible   = recManager.findFirstCompletelyVisibleItemPosition();
                        int totalVisible  = recManager.getItemCount();

                        // Scrolls one past the last fully visible tile; for example, with tiles 0
                        // to 2 fully visible it scrolls to 3.
                        ChannelPagedAdapter.this.recyclerView.smoothScrollToPosition(firstVisible + 1);

                        // Visibility uses the positions read before the scroll: prev hides when
                        // tile 0 was fully visible, and next hides when the last fully visible
                        // position reached itemCount - 1. For example, 6 tiles with tile 5 fully
                        // visible hides next.
                        if (lastVisible == 0)
                        {
                            prevButton.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            prevButton.setVisibility(View.VISIBLE);
                        }

                        if (firstVisible >= (totalVisible - 1))
                        {
                            nextButton.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            nextButton.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception ex) {}
                }
            });

            prevButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        LinearLayoutManager recManager = (LinearLayoutManager) v.getTag();
                        int firstVisible  = recManager.findLastCompletelyVisibleItemPosition();
                        int lastVisible   = recManager.findFirstCompletelyVisibleItemPosition();
                        int totalVisible  = recManager.getItemCount();

                        // Scrolls one before the first fully visible tile; for example, with tile
                        // 4 first it scrolls to 3.
                        ChannelPagedAdapter.this.recyclerView.smoothScrollToPosition(lastVisible - 1);

                        // The same before-scroll positions and rules as the next button decide
                        // both buttons here.
                        if (lastVisible == 0)
                        {
                            prevButton.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            prevButton.setVisibility(View.VISIBLE);
                        }

                        if (firstVisible >= (totalVisible - 1))
                        {
                            nextButton.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            nextButton.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception ex) {}
                }
            });
        }
        catch (Exception ex) {}
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Use this method to inflate the view holder into the category list layout
    //--------------------------------------------------------------------------------------------------------------------
    public ItemHolder inflateViewHolder(ViewGroup viewGroup, int viewType)
    {
        try
        {
            // Drops focus from the focused view before inflating; a null activity throws, and the
            // empty catch lets inflation continue.
            View focusedView = activity.getCurrentFocus();
            if (focusedView != null)
            {
                focusedView.clearFocus();
            }
        }
        catch (Exception ex) {}

        // Every position uses the same tile layout, so viewType is not consulted.
        currentView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.channels_new_view, viewGroup, false);
        return new ItemHolder(currentView);
    }

    //--------------------------------------------------------------------------------------------------------------------
    // bindItem: Use this method to prepare the inner content of the category list
    //--------------------------------------------------------------------------------------------------------------------
    public void bindItem(ItemHolder holder, int position)
    {
        try
        {
            // With no header row, the position is the list index; a null list throws, and the
            // outer catch leaves the holder as it was.
            currentItem = channels.get(position);

            if (currentItem != null)
            {
                channelId = currentItem.getChannelId();
                channelName = currentItem.getChannelName();
                parentId = currentItem.getParentId();

                // The ids are kept as tags so the tile's click listener can read them back from
                // the tapped view.
                holder.itemImage.setTag(Integer.valueOf(channelId));
                holder.itemText.setTag(Integer.valueOf(parentId));
                holder.itemText.setText(channelName);

                // The fade layer is hidden for subscribed channels and shown for the rest, the
                // same state a tap produces.
                if (activity != null && activity.subscribedIds != null && activity.subscribedIds.contains(channelId))
                {
                    holder.fadeLayer.setVisibility(View.GONE);
                }
                else
                {
                    holder.fadeLayer.setVisibility(View.VISIBLE);
                }

                try
                {
                    iconPath = null;
                    if (AnalyticsLogger.getInstance().isStorageReady())
                    {
                        // For example, channel 42 gives channelsPath + "icon_42.png".
                        iconPath = AppConfig.channelsPath + "icon_" + channelId + ".png";

                        // A path of 10 characters or fewer, or one lacking channelsPath, skips
                        // decoding and shows the default image.
                        if (iconPath != null && iconPath.length() > 10 && iconPath.contains(AppConfig.channelsPath))
                        {
                            // A null result, for a missing or undecodable file, leads to the
                            // default image plus a download.
                            icon = BitmapFactory.decodeFile(iconPath);
                            if (icon != null)
                            {
                                holder.itemImage.setImageBitmap(icon);
                            }
                            else
                            {
                                holder.itemImage.setImageResource(R.drawable.defaultchannelimage);

                                if (autoDownload)
                                {
                                    // Runs on THREAD_POOL_EXECUTOR so several icon downloads can
                                    // proceed in parallel.
                                    new ChannelIconTask(activity, false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"" + channelId});
                                }
                            }
                        }
                        else
                        {
                            holder.itemImage.setImageResource(R.drawable.defaultchannelimage);
                        }
                    }
                    else if (AnalyticsLogger.getInstance().isNetworkAvailable())
                    {
                        // Used only when storage isn't ready and the network is up; the remote URL
                        // is built from the same id.
                        Glide.with(activity)
                                .load("https://cdn.example/images/channels/icon_" + channelId + ".png")
                                .into(holder.itemImage);
                    }
                    else
                    {
                        holder.itemImage.setImageResource(R.drawable.defaultchannelimage);
                    }
                }
                catch (Exception ex)
                {
                    // Any failure in icon handling still leaves the default image on the tile.
                    holder.itemImage.setImageResource(R.drawable.defaultchannelimage);
                }
            }
            else
            {
                // A null entry hides the tile; its slot in the row stays because the visibility is
                // INVISIBLE.
                holder.itemView.setVisibility(View.INVISIBLE);
            }

            // Cleared after each bind so the adapter keeps no reference to the last bound item.
            currentItem = null;
        }
        catch (Exception ex) {}
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Return the size of the category list (invoked by the layout manager)
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public int getItemCount()
    {
        // One tile per entry; a null list shows nothing.
        if (channels != null) return channels.size();
        return 0;
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Adds or removes a channel in the selection list of its parent category
    //--------------------------------------------------------------------------------------------------------------------
    private void setGroupMembership(int groupId, int channelId, boolean state)
    {
        if (activity != null && activity.channelGroups != null)
        {
            activity.channelGroups.size();

            ArrayList<Integer> channelList = activity.channelGroups.get(groupId, null);

            if (channelList == null)
            {
                channelList = new ArrayList<Integer>();
            }

            if (channelList != null)
            {
                if (state == true)
                {
                    if (!channelList.contains(channelId))
                    {
                        channelList.add(channelId);
                        activity.channelGroups.put(groupId, channelList);
                    }
                }
                else
                {
                    if (channelList.contains(channelId))
                    {
                        // Boxing makes remove take the value rather than treating channelId as an
                        // index.
                        channelList.remove(new Integer(channelId));
                        activity.channelGroups.put(groupId, channelList);
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Used to hold the category list view content in memory
    //--------------------------------------------------------------------------------------------------------------------
    public final class ItemHolder extends RecyclerView.ViewHolder
    {
        // Provide a reference to the views for each data item
        private RelativeLayout gridParent;
        private LinearLayout fadeLayer;
        private ImageView itemImage;
        private TextView itemText;

        public ItemHolder(View item)
        {
            super(item);

            gridParent = (RelativeLayout) item.findViewById(R.id.grid_parent);
            fadeLayer = (LinearLayout) item.findViewById(R.id.fade_layer);
            itemImage = (ImageView) item.findViewById(R.id.itemimg);
            itemText = (TextView) item.findViewById(R.id.item_text);
            AnalyticsLogger.getInstance().applyRobotoFont(itemText);

            gridParent.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The views and id tags are read from the tapped tile, so they reflect the
                        // channel it was last bound to.
                        LinearLayout fadeLayer = (LinearLayout) v.findViewById(R.id.fade_layer);
                        ImageView itemImage = (ImageView) v.findViewById(R.id.itemimg);
                        TextView itemText = (TextView) v.findViewById(R.id.item_text);

                        int channelId = ((Integer) itemImage.getTag()).intValue();
                        int parentId = ((Integer) itemText.getTag()).intValue();

                        // Toggle: a subscribed channel is removed and faded; otherwise it is added
                        // if missing and unfaded. For example, tapping unsubscribed channel 7 with
                        // parent 2 adds 7 to subscribedIds and to channelGroups entry 2.
                        if (activity != null && activity.subscribedIds != null && activity.subscribedIds.contains(channelId))
                        {
                            activity.subscribedIds.remove(new Integer(channelId));
                            setGroupMembership(parentId, channelId, false);
                            fadeLayer.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            if (activity != null && activity.subscribedIds != null && !activity.subscribedIds.contains(channelId))
                            {
                                activity.subscribedIds.add(channelId);
                                setGroupMembership(parentId, channelId, true);
                            }
                            fadeLayer.setVisibility(View.GONE);
                        }

                        if (activity != null)
                        {
                            // The activity's button state is refreshed after every tap.
                            activity.updateButtonState(true);
                        }
                    }
                    catch (Exception ex) {}
                }
            });
        }
    }

    //--------------------------------------------------------------------------------------------------------------------
}
