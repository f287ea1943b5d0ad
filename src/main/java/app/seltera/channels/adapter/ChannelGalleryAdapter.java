/*
 * Feeds a vertical RecyclerView in which every channel category from ChannelCache takes three
 * consecutive rows: a title, a horizontally scrolling list of its channels and a "view all"
 * footer. Integer division of a position gives the category and the remainder gives the row kind.
 * bindItem caches the resolved category, so updateCategory runs only when the category index
 * changes. Holders are built against the static instance set by createInstance, which supplies the
 * activity, the fragment and the adapter passed to each nested ChannelPagedAdapter. Tapping a
 * footer opens a SubGalleryFragment for that category through an animated fragment replacement.
 */
package app.seltera.channels.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.seltera.channels.ChannelItem;
import app.seltera.channels.NewChannelsActivity;
import app.seltera.com.R;
import app.seltera.fragment_anim.FragmentTransitionAnimator;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ChannelGalleryAdapter extends RecyclerView.Adapter {
    /**
     * -1 matches no category index, so the first bind always calls updateCategory.
     */
    private int currentRow = -1;
    /**
     * Name and channel list that updateCategory resolved for currentRow; the list is null when no
     * list could be found.
     */
    private ArrayList<ChannelItem> currentItems = null;
    private String currentCategory = null;

    private WeakReference<ChannelListFragment> fragmentRef = null;
    private WeakReference<NewChannelsActivity> activityRef = null;
    private NewChannelsActivity activity = null;
    private Fragment fragment = null;
    private View container = null;
    /**
     * Set by each createInstance call and read by ViewHolder and openCategory, so holders and
     * clicks act on the most recently created adapter; release sets it to null.
     */
    private static ChannelGalleryAdapter instance;
    private RecyclerView recyclerView;
    private View currentView = null;

    private int categoryIndex = 0;
    private int slotIndex = 0;
    /**
     * Category fragment created by the last openCategory call.
     */
    private SubGalleryFragment animFragment = null;

    /**
     * Overwritten by each list-row holder with its own horizontal manager, so it refers to the
     * most recently created one.
     */
    private LinearLayoutManager layoutManager = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder returns only this adapter's ViewHolder.
        bindItem((ViewHolder) holder,position);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent,viewType);
    }

    public static ChannelGalleryAdapter createInstance(final NewChannelsActivity activity,
                                                       final ChannelListFragment fragment,
                                                       RecyclerView recyclerView,View container)
    {
        // Replaces the static instance, so an earlier adapter stops being the one that holders and
        // clicks use.
        instance = new ChannelGalleryAdapter();
        instance.activityRef = new WeakReference<NewChannelsActivity>(activity);
        instance.fragmentRef = new WeakReference<ChannelListFragment>(fragment);

        if(instance.activityRef != null)
            instance.activity = instance.activityRef.get();

        if(instance.fragmentRef != null)
            instance.fragment = instance.fragmentRef.get();

        // The weak references were just built from the arguments, so get() still returns them;
        // with these fallbacks both fields hold the passed objects.
        if(instance.activity == null)
            instance.activity = activity;

        if(instance.fragment == null)
            instance.fragment = fragment;

        instance.recyclerView = recyclerView;
        instance.container = container;

        return instance;
    }

    public ViewHolder inflateViewHolder(ViewGroup parent,int viewType)
    {
        try
        {
            // Clears the view in the activity that holds focus before a row is inflated; any
            // failure here is ignored.
            View focusedChild = activity.getCurrentFocus();
            if(focusedChild != null)
            {
                focusedChild.clearFocus();
            }
        }catch(Exception e){}

        // An empty cache gives the no-result layout whatever the view type; otherwise type 0 is
        // the title, 1 the horizontal list and 2 the footer, matching getItemViewType.
        if (ChannelCache.channelsByCategory == null
                || ChannelCache.channelsByCategory.size() == 0 || viewType == -1) {
            currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.noitem_text, parent, false);
        } else if (viewType == 0) {
            currentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gallerycentertext, parent, false);
        } else if (viewType == 1) {
            currentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.horizontal_galleryviewadapter, parent, false);
        }
        else if (viewType == 2) {
            currentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gallerydivider, parent, false);
        }

        return new ViewHolder(currentView,viewType);
    }

    public void bindItem(ViewHolder holder,int position)
    {
        try {
            // With an empty cache only the single no-result row exists, so only its text is set.
            if (ChannelCache.channelsByCategory == null
                    || ChannelCache.channelsByCategory.size() == 0) {
                if (holder.nameText != null) {
                    holder.nameText.setText(AppConfig.appContext.getString(R.string.noresultfound));
                }
                return;
            }

            // Each category takes three rows: title, horizontal list and "view all" footer.
            categoryIndex = position / 3;
            // Example: position 7 gives category 2 and slot 1, which is the channel list of the
            // third name in categoryOrder.
            slotIndex = position % 3;
            // updateCategory is skipped while consecutive binds stay within one category, so its
            // three rows share one lookup.
            if (currentRow != categoryIndex) {
                currentRow = categoryIndex;
                updateCategory();
            }

            if (slotIndex == 0) {
                if (currentCategory != null) {
                    holder.nameText.setText(currentCategory + "");
                    holder.nameText.setVisibility(View.VISIBLE);
                } else {
                    holder.nameText.setVisibility(View.GONE);
                }
                holder.itemView.setVisibility(View.VISIBLE);
            } else if (slotIndex == 1) {
                // The row adapter is bound on every bind. An empty or missing list binds an empty
                // list, so a recycled holder does not keep its previous contents.
                holder.categoryAdapter.setCategory(currentCategory,
                        currentItems != null ? currentItems : new ArrayList<ChannelItem>(),position,
                        holder.horizontalList,holder.rightArrow,holder.leftArrow);

                if(holder.rightArrow != null && holder.leftArrow != null) {
                    // A category with at most three channels hides both arrows; with four or more,
                    // this method does not change them.
                    if(currentItems != null && currentItems.size() < 4) {
                        holder.rightArrow.setVisibility(View.INVISIBLE);
                        holder.leftArrow.setVisibility(View.INVISIBLE);
                    }
                }
            } else if (slotIndex == 2) {
                // Example: 3 channels hide the footer and 4 show "view all". The tag carries the
                // category name that the footer's click listener reads.
                if (currentItems != null && currentItems.size() > 3) {
                    holder.nameText.setText(AppConfig.appContext.getString(R.string.viewall));
                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.nameText.setTag(currentCategory);
                } else {
                    holder.nameText.setVisibility(View.GONE);
                }
                holder.itemView.setVisibility(View.VISIBLE);
            }
        }catch(Exception e){}
    }

    private void openCategory(String categoryName)
    {
        try {
            // The list is read by category name, the same key the footer tag carries.
            ArrayList<ChannelItem> channels = ChannelCache.channelsByCategory.get(categoryName);
            // Nothing opens for a missing or empty list, or while AppConfig.notificationsEnabled
            // is set.
            if (channels == null || channels.size() <= 0 || AppConfig.notificationsEnabled) {
                return;
            }

            try {
                // Snapshots the current container into AppConfig.placeholderDrawable and lets the
                // activity apply it as a background; a failure here only skips the snapshot, and
                // the fragment still opens.
                instance.container.setDrawingCacheEnabled(true);
                Bitmap b = Bitmap.createBitmap(instance.container.getDrawingCache());
                if (b != null && !b.isRecycled()) {
                    AppConfig.placeholderDrawable
                            = new BitmapDrawable(AppConfig.appContext.getResources(), b);
                    if(AppConfig.placeholderDrawable != null) {
                        instance.activity.applyBackground();
                    }
                }
            } catch (Exception e) {

            }

            // The animator gets the current and new fragments and the container id
            // R.id.new_channel_fragment, and the change is committed under the name
            // "ChannelCategory".
            animFragment = SubGalleryFragment.newInstance(instance.activity,categoryName,channels);
            FragmentTransaction transaction
                    = instance.activity.getSupportFragmentManager().beginTransaction();
            FragmentTransitionAnimator animator = new FragmentTransitionAnimator(instance.activity,transaction,instance.fragment,
                    animFragment,R.id.new_channel_fragment);
            animator.replaceFragment(5, "ChannelCategory");
            animator.commitWithBackStack("ChannelCategory");
        }catch (Exception e){}
    }

    @Override public int getItemCount()
    {
        // Example: 4 categories give 12 rows, and an empty or null map gives one row for the
        // no-result message. The count uses the map size, not categoryOrder.
        if(ChannelCache.channelsByCategory != null
                && ChannelCache.channelsByCategory.size() > 0) {
            return ChannelCache.channelsByCategory.size() * 3;
        }
        else {
            return 1;
        }
    }

    @Override public int getItemViewType(int position)
    {
        // -1 marks the no-result row; otherwise the remainder picks title (0), list (1) or footer
        // (2).
        if (ChannelCache.channelsByCategory == null
                || ChannelCache.channelsByCategory.size() == 0) {
            return -1;
        } else {
            return position % 3;
        }
    }

    /**
     * Resolves currentCategory from categoryOrder at index currentRow, then currentItems from the
     * map by that name.
     */
    private void updateCategory()
    {
        try{
            currentCategory = null;

            if(currentRow >= 0 && currentRow < ChannelCache.categoryOrder.size())
                currentCategory = ChannelCache.categoryOrder.get(currentRow);

            currentItems = null;
            if(currentCategory != null)
                currentItems = ChannelCache.channelsByCategory.get(currentCategory);

            // While the name has no list in the map, the name is removed from categoryOrder and
            // the name that moves into the same index is tried, which also shortens the order for
            // later rows. When the index runs past the end, get throws, and the catch leaves
            // currentItems null and currentCategory at the last name tried.
            while(currentItems == null){
                ChannelCache.categoryOrder.remove(currentCategory);
                currentCategory = ChannelCache.categoryOrder.get(currentRow);
                if(currentCategory != null)
                    currentItems = ChannelCache.channelsByCategory.get(currentCategory);
            }
        } catch (Exception e1) {

        }
    }

    /**
     * Drops the cached category, the static instance and the view references; a ViewHolder built
     * afterwards cannot reach an adapter through instance until createInstance runs again.
     */
    public void release()
    {
        try{

            currentItems = null;
            currentCategory = null;
            instance = null;
            recyclerView = null;
            container = null;
            animFragment  = null;
            layoutManager = null;
        }catch(Exception e){}
    }

    /**
     * Finds the views for one row kind. All lookups and listener setup share one try block, so a
     * failure leaves the remaining fields null.
     */
    protected final class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private RecyclerView horizontalList = null;
        private ChannelPagedAdapter categoryAdapter;
        private ImageView rightArrow;
        private ImageView leftArrow;

        public ViewHolder(View view, int viewType) {
            super(view);

            try {
                if (viewType == -1) {
                    nameText = (TextView) view
                            .findViewById(R.id.listitem_name);
                    AnalyticsLogger.getInstance().applyRobotoFont(nameText);
                } else if (viewType == 0) {
                    nameText = (TextView) view
                            .findViewById(R.id.listitem_name);
                    AnalyticsLogger.getInstance().applyRobotoBoldFont(nameText);
                } else if (viewType == 1) {
                    horizontalList = (RecyclerView)view.findViewById(R.id.horizontal_recyclerViewlayout);
                    rightArrow = (ImageView) view.findViewById(R.id.right_arrow);
                    leftArrow = (ImageView) view.findViewById(R.id.left_arrow);
                    // Each list row gets its own horizontal LinearLayoutManager. It is also stored
                    // in instance.layoutManager and set as the tag of both arrows and the list, so
                    // it can be read back from any of these views.
                    instance.layoutManager = new LinearLayoutManager(itemView.getContext(),
                            LinearLayoutManager.HORIZONTAL, false);
                    horizontalList.setLayoutManager(instance.layoutManager);
                    // The nested adapter receives the activity, the fragment and the outer adapter
                    // from the static instance.
                    categoryAdapter = new ChannelPagedAdapter(instance.activity,instance.fragment,instance);
                    horizontalList.setAdapter(categoryAdapter);
                    rightArrow.setTag(instance.layoutManager);
                    leftArrow.setTag(instance.layoutManager);
                    horizontalList.setTag(instance.layoutManager);
                    if(horizontalList != null){
                        horizontalList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                            {
                                try{
                                    LinearLayoutManager lm = (LinearLayoutManager)
                                            recyclerView.getLayoutManager();
                                    // Arrows follow completely visible items: the left one hides
                                    // when item 0 is fully shown, and the right one hides when the
                                    // last item is. Example: with 10 channels and item 9 fully
                                    // visible, the right arrow hides. When no item is fully
                                    // visible, both positions are RecyclerView.NO_POSITION (-1),
                                    // so the left arrow shows and the right one hides only when
                                    // itemCount is 0.
                                    int lastVisiblePosition = lm.findLastCompletelyVisibleItemPosition();
                                    int firstVisiblePosition = lm.findFirstCompletelyVisibleItemPosition();
                                    int itemCount = lm.getItemCount();

                                    instance.layoutManager.getItemCount();

                                    if(firstVisiblePosition == 0) {
                                        leftArrow.setVisibility(View.INVISIBLE);
                                    }
                                    else {
                                        leftArrow.setVisibility(View.VISIBLE);
                                    }

                                    if(lastVisiblePosition >= (itemCount-1)) {
                                        rightArrow.setVisibility(View.INVISIBLE);
                                    }
                                    else {
                                        rightArrow.setVisibility(View.VISIBLE);
                                    }
                                }catch(Exception e){}
                            }
                        });
                    }
                } else if (viewType == 2) {
                    nameText = (TextView) view
                            .findViewById(R.id.listitem_name);
                    AnalyticsLogger.getInstance().applyRobotoFont(nameText);

                    // The footer's tag, set by bindItem for slot 2, names the category to open; a
                    // null or empty tag does nothing.
                    nameText.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            try {
                                String category = (String) v.getTag();
                                if (category != null && category.length() > 0) {
                                    openCategory(category);
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            } catch (Exception e1) {

            }
        }
    }
}
