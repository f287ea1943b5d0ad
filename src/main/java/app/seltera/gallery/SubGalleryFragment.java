/*
 * A fragment that shows one category's themes in a three-column grid whose first item fills a
 * whole row. newInstance hands over the activity, title and theme list, and also copies the title
 * and list into the arguments. onCreate reads them back from there, and onCreateView builds the
 * grid around a GalleryAdapter that is given this fragment. The lifecycle callbacks switch
 * app-wide notification and theme state through AppConfig and AnalyticsLogger, and onDestroy
 * releases the adapter and drops every reference. The static current holds the instance most
 * recently built by newInstance.
 */
package app.seltera.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.DownloadProgressHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SubGalleryFragment extends Fragment {

    private RecyclerView recyclerView = null;
    private GridLayoutManager gridLayoutManager;
    private View rootView;
    private String categoryTitle;
    /**
     * Set by each newInstance call and never cleared in this class;
     * ThemeGalleryFragment2.clearReferences sets it to null.
     */
    public static SubGalleryFragment current = null;
    private GalleryAdapter adapter = null;
    private ArrayList<ThemeItem> themes = new ArrayList<ThemeItem>();
    private WeakReference<SubGalleryFragment> selfRef = null;
    private WeakReference<LockScreenActivity> activityRef = null;

    /**
     * Creates the subgallery fragment.
     *
     * @param applicationContext owning activity
     * @param title        name of subgallery
     * @param templateItems list of themes
     * @return new subgallery fragment
     */
    public static SubGalleryFragment newInstance(LockScreenActivity applicationContext, String title, ArrayList<ThemeItem> templateItems) {
        // The title and themes also go in the arguments, so a fragment recreated by the system
        // reads them back in onCreate.
        current = new SubGalleryFragment();
        // A weak reference, so this fragment does not keep the activity from being collected.
        current.activityRef = new WeakReference<LockScreenActivity>(applicationContext);
        current.categoryTitle = title;
        current.themes = templateItems;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("themes", templateItems);
        current.setArguments(args);
        return current;
    }


    private LockScreenActivity getLockScreenActivity() {
        // A fragment recreated by the system through its no-argument constructor has no reference,
        // so one is built here from getActivity().
        activityRef = activityRef == null ? new WeakReference<LockScreenActivity>((LockScreenActivity) getActivity()) : activityRef;
        if (activityRef != null) {
            return activityRef.get();
        }
        return (LockScreenActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryTitle = getArguments().getString("title");
            // Unchecked cast of the Serializable stored by newInstance; it replaces the list that
            // newInstance set directly.
            themes = (ArrayList<ThemeItem>) getArguments().getSerializable("themes");
        }
        DownloadProgressHandler.currentButton = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_subgallery, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerviewlayout);
        // Three spans per row. With the lookup below, position 0 takes all three, and every later
        // item takes one, so items 1–3 form the second row and items 4–6 the third.
        gridLayoutManager = new GridLayoutManager(getLockScreenActivity(), 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Child views cannot take focus, while the RecyclerView itself still can.
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // the first item spans the full row
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? 3 : 1;
            }
        });
        // This fragment is passed to the adapter, so the adapter is bound to the instance hosting it.
        adapter = new GalleryAdapter(getLockScreenActivity(), this.categoryTitle, this.themes, this);
        recyclerView.setAdapter(adapter);
        // Items are loaded only after the adapter is attached to the list.
        adapter.loadItems();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConfig.notificationsEnabled = false;
        AnalyticsLogger.getInstance().collectMemory();
        AnalyticsLogger.getInstance().configureWindow(getLockScreenActivity());
        // While a theme is being applied, the shared theme cache is loaded again each time the
        // fragment resumes.
        if (GalleryState.themeApplying) {
            AnalyticsLogger.getInstance().loadThemes(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (GalleryState.themeApplying) {
            AnalyticsLogger.getInstance().loadThemes(false);
        }
        AnalyticsLogger.getInstance().collectMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from cleanup is swallowed, so destruction always finishes.
        try {
            AnalyticsLogger.getInstance().setNotificationEnabled(rootView);
            AnalyticsLogger.getInstance().collectMemory();
            clearReferences();
        } catch (Exception e) {
        }
    }

    /**
     * The adapter is released before it is detached from the list; afterwards every field and weak
     * reference is null, and later calls must not expect a view or data.
     */
    private void clearReferences() {
        try {
            if (adapter != null) {
                adapter.release();
            }
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
            if (gridLayoutManager != null) {
                gridLayoutManager = null;
            }
            categoryTitle = null;
            recyclerView = null;
            adapter = null;
            themes = null;
            if (selfRef != null) {
                selfRef.clear();
            }
            if (activityRef != null) {
                activityRef.clear();
            }
            selfRef = null;
            activityRef = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
