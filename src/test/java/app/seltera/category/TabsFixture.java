package app.seltera.category;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import app.seltera.com.Screens;
import app.seltera.com.lockscreen.DetailsFragment;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.tasks.CampaignLoader;
import app.tasks.SubCategoryTask;
import app.utils.AppConfig;

/** What the tab tests share: the channel and campaign sync as the app runs it, and a category opened on the lock screen. */
public final class TabsFixture {

    private TabsFixture() {
    }

    /** Channels, then campaigns; CampaignLoader hands the content channels on to ContentLoader. */
    public static void sync() {
        new SubCategoryTask(AppConfig.appContext, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Screens.quiet(30000);
        new CampaignLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
        Screens.quiet(30000);
    }

    /** The lock screen opened from the app, with the category's DetailsFragment shown. */
    public static LockScreenActivity open(int category) {
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, new Intent().putExtra("isFromlock", 1)).setup().get();
        activity.showCategory(category);
        Screens.settle(1500);
        return activity;
    }

    /** The tab page now shown by the category's pager. */
    public static Fragment page(LockScreenActivity activity) {
        DetailsFragment details = (DetailsFragment) activity.getSupportFragmentManager().findFragmentById(app.seltera.com.R.id.myfragment);
        return details.getChildFragmentManager().getFragments().get(details.pager.getCurrentItem());
    }

    /** The first view under root whose id is given and whose text (when it has one) contains the text. */
    public static View find(View root, int id, String text) {
        if (root.getId() == id && (text == null || (root instanceof TextView && ((TextView) root).getText().toString().contains(text))))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) return found;
            }
        return null;
    }

    /** Row POSITION of the list built and bound as the RecyclerView does it. */
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }
}
