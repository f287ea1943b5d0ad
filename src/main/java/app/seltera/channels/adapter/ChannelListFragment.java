/*
 * Hosts the top-level channel list: a swipe-to-refresh layout around a RecyclerView whose adapter
 * comes from ChannelGalleryAdapter.createInstance. A pull-down or refreshWithSpinner starts a
 * SubCategoryTask when the network is available. Otherwise it stops the spinner, shows a toast and
 * reports a load error. refreshIfActive stops the spinner and redraws the list, but only while
 * active is true, which it is from onCreateView or onResume until onStop. The adapter and
 * RecyclerView are static and shared across instances, so onDestroy frees them only if they are
 * still this fragment's own.
 */
package app.seltera.channels.adapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.tasks.SubCategoryTask;
import app.seltera.channels.NewChannelsActivity;
import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.PreCachingLayoutManager;

import java.lang.ref.WeakReference;

//-----------------------------------------------------------------------------------------------------------
public class ChannelListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Set only by newInstance, so it refers to the last fragment created that way.
     */
    public static ChannelListFragment instance = null;

    /**
     * Static, so a later fragment's onCreateView replaces them; ownAdapter remembers the adapter
     * this instance created.
     */
    private static ChannelGalleryAdapter adapter;
    private static RecyclerView recyclerView;
    private ChannelGalleryAdapter ownAdapter;
    private SwipeRefreshLayout refreshLayout;

    private WeakReference<ChannelListFragment> instanceRef = null;
    private WeakReference<NewChannelsActivity> activityRef = null;
    private boolean active = false;
    private View rootView;

    //-------------------------------------------------------------------------------------------------------
    public static ChannelListFragment newInstance()
    {
        ChannelListFragment.instance = new ChannelListFragment();
        return ChannelListFragment.instance;
    }

    private ChannelListFragment getFragment()
    {
        // Creates the weak self-reference on first use and returns its referent; the plain this
        // fallback is reached only if the reference is null.
        instanceRef = (instanceRef == null ? new WeakReference<ChannelListFragment>(this) : instanceRef);
        if (instanceRef != null) return instanceRef.get();

        return this;
    }

    private NewChannelsActivity getChannelsActivity()
    {
        // Caches the activity on first use; releaseResources clears the cache, and a later call
        // builds it again from getActivity(). The cast requires the host to be a
        // NewChannelsActivity.
        activityRef = (activityRef == null ? new WeakReference<NewChannelsActivity>((NewChannelsActivity) getActivity()) : activityRef);
        if (activityRef != null) return activityRef.get();

        return (NewChannelsActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.getInstance().logPageView(getString(R.string.pageview_channel));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_channels_main, container, false);
        // Marks the fragment active so refreshIfActive responds while the view exists.
        active = true;

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerviewlayout);
        recyclerView.setHasFixedSize(true);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // Four colours alternate between the two accents for the refresh spinner.
        refreshLayout.setColorSchemeColors(
                AppConfig.appContext.getResources().getColor(R.color.accent_games1),
                AppConfig.appContext.getResources().getColor(R.color.accent_games2),
                AppConfig.appContext.getResources().getColor(R.color.accent_games1),
                AppConfig.appContext.getResources().getColor(R.color.accent_games2)
        );
        refreshLayout.setOnRefreshListener(this);

        PreCachingLayoutManager manager = new PreCachingLayoutManager(getChannelsActivity(), 1, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // The adapter is given this fragment, the RecyclerView and the root view, and is kept both
        // in the shared static field and in ownAdapter.
        adapter = ChannelGalleryAdapter.createInstance(getChannelsActivity(), getFragment(), recyclerView, rootView);
        ownAdapter = adapter;
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        active = true;

        AppConfig.notificationsEnabled = false;
        AnalyticsLogger.getInstance().collectMemory();
    }

    /**
     * Empty and without a super call, so nothing is written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {}

    @Override
    public void onStop()
    {
        super.onStop();
        // Once stopped, refreshIfActive returns early and leaves the spinner and list alone.
        active = false;

        AnalyticsLogger.getInstance().collectMemory();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        active = false;
        // Frees resources only when no other fragment has replaced the static adapter; if a newer
        // ChannelListFragment built its own in the meantime, that adapter is left alone.
        if (adapter == null || adapter == ownAdapter) releaseResources();
        ownAdapter = null;
        AnalyticsLogger.getInstance().collectMemory();
    }

    public void releaseResources()
    {
        try
        {
            if (adapter != null) adapter.release();
            if (recyclerView != null) recyclerView.setAdapter(null);

            recyclerView = null;
            adapter = null;
            // Also clears SubGalleryFragment's static instance.
            SubGalleryFragment.instance = null;

            if (instanceRef != null) instanceRef.clear();
            if (activityRef != null) activityRef.clear();
            instanceRef = null;
            activityRef = null;
        }
        catch (Exception ex) {}
    }
    
    @Override
    public void onRefresh()
    {
        // Posting defers the load to the layout's message queue, so it runs after the current
        // refresh callback returns.
        refreshLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                loadChannels(false);
            }
        });
    }

    /**
     * Both callers pass quiet as false, so on the offline path the spinner always stops and the
     * toast and error are always shown.
     */
    private void loadChannels(boolean quiet)
    {
        try
        {
            if (AnalyticsLogger.getInstance().isNetworkAvailable())
            {
                // The spinner keeps turning after the task starts; this class stops it only
                // through setRefreshing(false) or refreshIfActive.
                new SubCategoryTask(getChannelsActivity(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
            else
            {
                if (!quiet)
                {
                    setRefreshing(false);
                }

                if (!quiet)
                {
                    Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
                    AnalyticsLogger.getInstance().showLoadError(getChannelsActivity(), true, false);
                }
            }
        }
        catch (Exception ex) {}
    }

    public void refreshIfActive()
    {
        try
        {
            if (active == false)
            {
                return;
            }

            // Called from outside to mark a finished load: it stops the spinner before redrawing.
            setRefreshing(false);

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        catch (Exception ex) {}
    }

    public void setRefreshing(boolean state)
    {
        try
        {
            if (refreshLayout != null)
            {
                refreshLayout.setRefreshing(state);
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    public void refreshWithSpinner()
    {
        try
        {
            if (refreshLayout != null)
            {
                // Posted so the spinner is set on the layout's queue, then the same load as a
                // pull-down runs.
                refreshLayout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setRefreshing(true);
                        loadChannels(false);
                    }
                });
            }
        }
        catch (Exception ex) {}
    }
}
