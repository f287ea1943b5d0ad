package app.seltera.channels;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.seltera.channels.adapter.ChannelCache;
import app.seltera.channels.adapter.ChannelListFragment;
import app.seltera.com.BaseActivity;
import app.seltera.com.R;
import app.seltera.db.AppDatabase;
import app.tasks.UpdateChannelsTask;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.util.ArrayList;

/**
 * The channel picker. It fills ChannelCache from funlocker_channels (one row of tiles per parent
 * category), hosts ChannelListFragment in new_channel_fragment, keeps the user's selection while
 * tiles are toggled and sends it with UpdateChannelsTask, which closes the screen.
 */
public class NewChannelsActivity extends BaseActivity {

    /** The channels selected, as tiles are toggled. */
    public ArrayList<Integer> subscribedIds = new ArrayList<Integer>();
    /** The selected channels of each parent category. */
    public SparseArray<ArrayList<Integer>> channelGroups = new SparseArray<ArrayList<Integer>>();

    private static final int[] categoryTitles = {R.string.themes, R.string.photos, R.string.music, R.string.vid, R.string.news};

    private Button updateButton;
    private ImageView reloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_channels);
        AppConfig.appContext = getApplicationContext();

        // Each entry is trimmed before parsing, so " 5" gives 5. An entry that does not parse as a
        // number is skipped rather than aborting the screen.
        for (String id : AnalyticsLogger.getInstance().getSubscribedChannels(false)) {
            try {
                subscribedIds.add(Integer.parseInt(id.trim()));
            } catch (Exception e) {
            }
        }
        // This must run after subscribedIds is filled, because loadChannels builds channelGroups
        // from it.
        loadChannels();

        updateButton = (Button) findViewById(R.id.btn_update_channels);
        reloadButton = (ImageView) findViewById(R.id.img_reload);
        AnalyticsLogger.getInstance().applyBoldFont(updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                    AnalyticsLogger.getInstance().createErrorDialog(NewChannelsActivity.this, "General");
                } else {
                    // The selection is sent as comma-joined ids. For example, [3, 12] is sent as
                    // "3,12".
                    new UpdateChannelsTask(NewChannelsActivity.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TextUtils.join(",", subscribedIds));
                }
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChannelListFragment.instance != null)
                    ChannelListFragment.instance.refreshWithSpinner();
            }
        });
        // The button starts disabled until a tile toggle reports that the selection changed.
        updateButtonState(false);
        // The reload icon shows only when no category was loaded.
        setReloadVisible(ChannelCache.categoryOrder.isEmpty());

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.new_channel_fragment, ChannelListFragment.newInstance()).commit();
    }

    /**
     * Reads the displayed channels of funlocker_channels in the chosen language into ChannelCache,
     * grouped by parent category, and the selection into channelGroups.
     */
    private void loadChannels() {
        // The caches are cleared first so that a reload replaces the lists instead of appending
        // duplicate tiles.
        ChannelCache.channelsByCategory.clear();
        ChannelCache.categoryOrder.clear();
        channelGroups.clear();
        String lang = AnalyticsLogger.getInstance().getString("LangaugeKey", "en");
        Cursor cursor = null;
        try {
            // Only "hi" selects the Hindi name column; any other language reads channelName_en.
            // Rows are ordered by parentId, so each parent's channels arrive together.
            cursor = AppDatabase.getInstance().ensureReadable(null).rawQuery(
                    "SELECT channelId, parentId, channelName_" + ("hi".equals(lang) ? "hi" : "en")
                            + " FROM funlocker_channels WHERE displayflag = ? ORDER BY parentId, channelId", new String[]{"1"});
            // Maps a parentId to its category title. Each parent gets one list, created at its
            // first channel.
            SparseArray<String> categories = new SparseArray<String>();
            while (cursor.moveToNext()) {
                ChannelItem item = new ChannelItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
                String category = categories.get(item.getParentId());
                if (category == null) {
                    // Parents are the lock screen's categories (1 photos ... 4 news); others take their first channel's name.
                    category = item.getParentId() >= 0 && item.getParentId() < categoryTitles.length
                            ? getString(categoryTitles[item.getParentId()]) : item.getChannelName();
                    categories.put(item.getParentId(), category);
                    // Categories are added in first-seen order, which follows parentId because of
                    // the ORDER BY.
                    ChannelCache.categoryOrder.add(category);
                    ChannelCache.channelsByCategory.put(category, new ArrayList<ChannelItem>());
                }
                ChannelCache.channelsByCategory.get(category).add(item);
                // The int is boxed, so contains compares ids by value.
                if (subscribedIds.contains(item.getChannelId())) {
                    ArrayList<Integer> group = channelGroups.get(item.getParentId());
                    if (group == null) {
                        group = new ArrayList<Integer>();
                        channelGroups.put(item.getParentId(), group);
                    }
                    group.add(item.getChannelId());
                }
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed on every path, including a failed query.
            if (cursor != null)
                cursor.close();
        }
    }

    /** Redraws the list, e.g. once a channel icon has been downloaded. */
    public void refreshFragment() {
        if (ChannelListFragment.instance != null)
            ChannelListFragment.instance.refreshIfActive();
    }

    /** The channels were fetched again: reloads them and redraws the list. */
    public void refreshChannels(boolean reloadVisible) {
        loadChannels();
        // The reload icon stays visible when the caller asks for it, or when nothing was loaded.
        setReloadVisible(reloadVisible || ChannelCache.categoryOrder.isEmpty());
        refreshFragment();
    }

    /** The confirm button is enabled once the selection has changed. */
    public void updateButtonState(boolean changed) {
        if (updateButton != null) {
            updateButton.setEnabled(changed);
            // Half opacity marks the disabled state. For example, 0.5f when unchanged and 1f once
            // changed.
            updateButton.setAlpha(changed ? 1f : 0.5f);
        }
    }

    public void setReloadVisible(boolean visible) {
        if (reloadButton != null)
            reloadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Puts the snapshot of the list behind the fragment that opens over it. */
    public void applyBackground() {
        View container = findViewById(R.id.new_channel_fragment);
        if (container != null && AppConfig.placeholderDrawable != null)
            container.setBackgroundDrawable(AppConfig.placeholderDrawable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the shared snapshot so it is not held after this screen closes.
        AppConfig.placeholderDrawable = null;
        AnalyticsLogger.getInstance().collectMemory();
    }
}
