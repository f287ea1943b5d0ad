/*
 * Shows one category's channels as a three-column grid under a full-width title row, driven by
 * CategoryGalleryAdapter. newInstance puts the activity, title and list on the new fragment, and
 * onCreateView builds the adapter from them, so these must be set before the view is created. The
 * fragment calls setReloadVisible(false) on the activity when it resumes and
 * setReloadVisible(true) when it stops. onDestroy releases the views, then the adapter and the
 * fragment's own references.
 */
package app.seltera.channels.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.seltera.channels.ChannelItem;
import app.seltera.channels.NewChannelsActivity;
import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

//-----------------------------------------------------------------------------------------------------------
public class SubGalleryFragment extends Fragment
{
    /**
     * The last fragment made by newInstance.
     */
    public static SubGalleryFragment instance = null;
    private String categoryTitle;
    private CategoryGalleryAdapter adapter = null;
    /**
     * Starts as an empty list, so a fragment made without newInstance shows only the header: size
     * 0 plus 1 header gives 1 item.
     */
    private ArrayList<ChannelItem> channels = new ArrayList<ChannelItem>();
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private WeakReference<SubGalleryFragment> instanceRef = null;
    private WeakReference<NewChannelsActivity> activityRef = null;
    private View rootView;

    public static SubGalleryFragment newInstance(NewChannelsActivity act, String categoryTitle,
                                                    ArrayList<ChannelItem> channels)
    {
        // The static field keeps the newest fragment; its fields are filled before it is returned.
        SubGalleryFragment.instance = new SubGalleryFragment();
        SubGalleryFragment.instance.activityRef = new WeakReference<NewChannelsActivity>(act);
        SubGalleryFragment.instance.categoryTitle = categoryTitle;
        SubGalleryFragment.instance.channels = channels;

        return SubGalleryFragment.instance;
    }

    private NewChannelsActivity getChannelsActivity()
    {
        // newInstance has already set activityRef, so this returns that activity; getActivity() is
        // used only once releaseResources has cleared the reference.
        activityRef = (activityRef == null ? new WeakReference<NewChannelsActivity>((NewChannelsActivity) getActivity()) : activityRef);
        if (activityRef != null) return activityRef.get();

        return (NewChannelsActivity) getActivity();
     }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_subgallery, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerviewlayout);

        // Three columns; the lookup below lets the header take all of them.
        layoutManager = new GridLayoutManager(getChannelsActivity(), 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // The header row spans the whole width of the grid
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // The header spans 3 columns and each tile takes 1, so positions 1 to 3 form the
                // first row of tiles and 4 to 6 the next.
                if (position == 0)
                {
                    return 3;
                }
                return 1;
            }
        });

        // Passing this also replaces the fragment and activity stored in the adapter's static
        // fields.
        adapter = new CategoryGalleryAdapter(getChannelsActivity(), categoryTitle, channels, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AppConfig.notificationsEnabled = false;
        // Checked first because a cleared reference yields null.
        if (getChannelsActivity() != null) getChannelsActivity().setReloadVisible(false);
        AnalyticsLogger.getInstance().collectMemory();
    }

    /**
     * Empty and without a super call, so no state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {}

    @Override
    public void onStop()
    {
        super.onStop();

        AnalyticsLogger.getInstance().collectMemory();
        if (getChannelsActivity() != null) getChannelsActivity().setReloadVisible(true);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            // Views are released before releaseResources drops the adapter and lists.
            AnalyticsLogger.getInstance().releaseViews(rootView);
            AnalyticsLogger.getInstance().collectMemory();

            releaseResources();
        }
        catch (Exception ex) {}
    }

    private void releaseResources()
    {
        try
        {
            if (adapter != null) adapter.release();
            // Detaching the adapter stops the RecyclerView from binding again after release.
            if (recyclerView != null) recyclerView.setAdapter(null);

            layoutManager = null;
            categoryTitle = null;
            recyclerView = null;
            adapter = null;
            // After this the fragment no longer holds its channel list; a new view would need a
            // new fragment from newInstance.
            channels = null;

            if (instanceRef != null) instanceRef.clear();
            if (activityRef != null) activityRef.clear();
            instanceRef = null;
            activityRef = null;
        }
        catch (Exception ex) {}
    }
}
