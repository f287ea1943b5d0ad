/*
 * Feeds a three-column channel grid for one category. Position 0 is a header row showing the
 * category title, and each later position p shows channels.get(p - 1). Binding picks the icon
 * source in this order: a cached PNG on storage, then a background ChannelIconTask when that file
 * won't decode, then a Glide load when storage isn't ready, and otherwise the default drawable.
 * Tapping a tile toggles the channel in the activity's subscribedIds and in the channelGroups list
 * for its parent id, flips the fade layer and calls updateButtonState. The activity and fragment
 * sit in static fields shared by every instance, so each new adapter replaces them.
 */
package app.seltera.channels.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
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

public class CategoryGalleryAdapter extends RecyclerView.Adapter
{
    private ArrayList<ChannelItem> channels = null;
    private String categoryTitle;
    private WeakReference<SubGalleryFragment> fragmentRef = null;
    private WeakReference<NewChannelsActivity> activityRef = null;
    /**
     * Holds only the most recently inflated row view; release() hands this one view to
     * releaseViews.
     */
    private View currentView = null;
    private String iconPath = null;
    private Bitmap icon = null;
    /**
     * Never reassigned, so a cached icon that fails to decode always starts a download task.
     */
    private boolean autoDownload = true;
    /**
     * Scratch values overwritten on every bind; they carry nothing from one row to the next.
     */
    private ChannelItem currentItem = null;
    private int channelId = 0;
    private int parentId = 0;
    private String channelName = null;

    /**
     * Static fields, so they are shared by all adapters and overwritten by each constructor call;
     * the static holder class reads activity from here.
     */
    private static CategoryGalleryAdapter instance;
    private static NewChannelsActivity activity;
    private static Fragment fragment;

    // Constructor for the adapter class
    public CategoryGalleryAdapter(NewChannelsActivity act, String categoryTitle,
                          ArrayList<ChannelItem> channels, SubGalleryFragment frag)
    {
        super();

        // Although written through this, fragment is static, so this and the class-qualified
        // assignments below set the same shared field.
        this.fragment = frag;
        this.activityRef = new WeakReference<>(act);
        this.fragmentRef = new WeakReference<>(frag);
        // The weak references were just created, so these checks always pass and the static fields
        // get the referents; the null fallbacks below then assign the raw arguments directly.
        if (activityRef != null) CategoryGalleryAdapter.activity = activityRef.get();
        if (fragmentRef != null) CategoryGalleryAdapter.fragment = fragmentRef.get();

        if (activity == null) CategoryGalleryAdapter.activity = act;
        if (fragment == null) CategoryGalleryAdapter.fragment = frag;

        this.categoryTitle = categoryTitle;
        this.channels = channels;
        // instance is static as well, so it points at the most recently constructed adapter until
        // release() sets it to null.
        this.instance = this;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header with type 0; every other position returns 3, and
        // inflateViewHolder and the holder treat any type other than 0 as a channel tile.
        if (position == 0) {
            return 0;
        }

        return 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        return inflateViewHolder(viewGroup, viewType);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only creates CategoryViewHolder objects.
        bindItem((CategoryViewHolder) holder, position);
    }

    public CategoryViewHolder inflateViewHolder(ViewGroup parent, int viewType)
    {
        try
        {
            // Drops focus from whatever view has it before a row is inflated; a null activity
            // throws here and the empty catch lets inflation go on.
            View focusedView = activity.getCurrentFocus();
            if (focusedView != null)
            {
                focusedView.clearFocus();
            }
        }
        catch (Exception ex) {}

        if (viewType == 0)
        {
            currentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gallerycentertext, parent, false);
        }
        else
        {
            currentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.channels_category_view, parent, false);
        }
        // currentView is overwritten on each call, so only the last inflated row stays referenced.
        return new CategoryViewHolder(currentView, viewType);
    }

    public void bindItem(CategoryViewHolder holder, int position)
    {
        try
        {
            if (position == 0)
            {
                // Header row: a type-0 holder has only nameText, so the image and fade layer are
                // not touched here.
                holder.nameText.setText(categoryTitle);
                holder.itemView.setVisibility(View.VISIBLE);
                holder.nameText.setPadding(0, 0, 0, 16);
            }
            else if (channels != null && channels.size() >= position)
            {
                // The header takes position 0, so position p maps to index p - 1, and the size
                // check above keeps that index in range; for example, 5 channels allow positions 1
                // to 5.
                currentItem = channels.get(position - 1);

                if (currentItem != null)
                {
                    channelId = currentItem.getChannelId();
                    channelName = currentItem.getChannelName();
                    parentId = currentItem.getParentId();

                    // The ids are stored as view tags so the click listener can read them from the
                    // tapped tile, whichever channel the holder was last bound to.
                    holder.itemImage.setTag(Integer.valueOf(channelId));
                    holder.nameText.setTag(Integer.valueOf(parentId));
                    holder.nameText.setText(channelName);

                    // The fade layer is hidden for subscribed channels and shown for the rest,
                    // matching the state the click listener sets.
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
                            // The cache file is named icon_<id>.png under channelsPath; for
                            // example, channel 42 gives channelsPath + "icon_42.png".
                            iconPath = AppConfig.channelsPath + "icon_" + channelId + ".png";

                            // A path of 10 characters or fewer, or one that does not contain
                            // channelsPath, is not decoded and gets the default image.
                            if (iconPath != null && iconPath.length() > 10 && iconPath.contains(AppConfig.channelsPath))
                            {
                                // decodeFile returns null when the file is missing or can't be
                                // decoded, which leads to the download branch.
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
                                        // Shows the default image now and queues a ChannelIconTask
                                        // for this id; THREAD_POOL_EXECUTOR lets several downloads
                                        // run in parallel instead of one after another.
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
                            // When storage isn't ready but the network is, Glide loads the icon
                            // from a remote URL built from the same id, with the load tied to the
                            // activity.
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
                        // Any exception while choosing or loading the icon still leaves the
                        // default image instead of an empty tile.
                        holder.itemImage.setImageResource(R.drawable.defaultchannelimage);
                    }
                }
                else
                {
                    // A null entry hides the tile but keeps its grid slot, since INVISIBLE still
                    // takes up space.
                    holder.itemView.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                // Positions beyond the list size are hidden the same way.
                holder.itemView.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception ex) {}
    }

    // Return the size of the category list (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        // Adds one slot for the header; a null list gives 0, so not even the header row is drawn.
        return channels != null ? channels.size() + 1 : 0;
    }

    /**
     * Adds the channel (state true) to, or removes it (state false) from, the list that
     * channelGroups holds for groupId. A missing list is replaced by a new one, and the list is
     * stored back only when it changes. Duplicates are never added. The method is static because
     * the static holder's listener calls it.
     */
    private static void setGroupMembership(int groupId, int channelId, boolean state)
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
                        // Boxing into an Integer makes remove take the value, not the element at
                        // index channelId.
                        channelList.remove(new Integer(channelId));
                        activity.channelGroups.put(groupId, channelList);
                    }
                }
            }
        }
    }

    // Class is used to hold on to a category and subcategory views in memory
    public static final class CategoryViewHolder extends RecyclerView.ViewHolder
    {
        private RelativeLayout gridParent;
        private LinearLayout fadeLayer;
        private ImageView itemImage;
        private TextView nameText;

        public CategoryViewHolder(View item, int viewType)
        {
            super(item);

            // A header holder fills only nameText; gridParent, fadeLayer and itemImage stay null.
            if (viewType == 0)
            {
                nameText = (TextView) item.findViewById(R.id.listitem_name);
                AnalyticsLogger.getInstance().applyRobotoBoldFont(nameText);
            }
            else
            {
                gridParent = (RelativeLayout) item.findViewById(R.id.grid_parent);
                fadeLayer = (LinearLayout) item.findViewById(R.id.fade_layer);
                itemImage = (ImageView) item.findViewById(R.id.itemimg);
                nameText = (TextView) item.findViewById(R.id.item_text);
                AnalyticsLogger.getInstance().applyRobotoFont(nameText);

                gridParent.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // Views and tags are read from the clicked tile itself rather than
                            // from holder fields, because the listener is an anonymous class
                            // inside the static holder.
                            LinearLayout fadeLayer = (LinearLayout) v.findViewById(R.id.fade_layer);
                            ImageView itemImage = (ImageView) v.findViewById(R.id.itemimg);
                            TextView nameText = (TextView) v.findViewById(R.id.item_text);

                            int channelId = ((Integer) itemImage.getTag()).intValue();
                            int parentId = ((Integer) nameText.getTag()).intValue();

                            // Toggle: a subscribed channel is removed and faded; otherwise it is
                            // added if missing and shown unfaded. For example, tapping
                            // unsubscribed channel 7 with parent 2 adds 7 to subscribedIds and to
                            // channelGroups entry 2.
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
                                // Runs after every tap, whichever way the toggle went, as long as
                                // the activity is set.
                                activity.updateButtonState(true);
                            }
                        }
                        catch (Exception ex) {}
                    }
                });
            }
        }
    }

    /**
     * Releases the last inflated view and drops the title, list and static instance; afterwards
     * getItemCount returns 0. The static activity and fragment fields stay set.
     */
    public void release()
    {
        try
        {
            if (currentView != null)
            {
                AnalyticsLogger.getInstance().releaseViews(currentView);
            }

            currentView = null;
            categoryTitle = null;
            CategoryGalleryAdapter.instance = null;
            channels = null;
        }
        catch (Exception ex) {}
    }
}
