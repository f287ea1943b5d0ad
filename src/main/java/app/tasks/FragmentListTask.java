/*
 * Runs a content load for one category, sort order and optional query on a background thread,
 * passing the fragment along to the loader call. The task's result is always null, so
 * onPostExecute receives nothing, and any exception is dropped.
 */
package app.tasks;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import app.seltera.category.ContentItem;
import app.seltera.category.ContentLoader;
import app.utils.AnalyticsLogger;

import java.util.ArrayList;

public class FragmentListTask extends
        AsyncTask<String, Void, ArrayList<ContentItem>> {

    private int categoryId = 0, sortOrder = 0;
    private String query = null;
    private Fragment fragment;

    public FragmentListTask(int categoryId, int sortOrder, String query, Fragment fragment) {
        this.categoryId = categoryId;
        this.sortOrder = sortOrder;
        this.query = query;
        this.fragment = fragment;
    }

    @Override
    protected ArrayList<ContentItem> doInBackground(String... params) {
        try {
            // With no network reported, the loader is never called.
            if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                return null;
            }
            ContentLoader.getInstance().load(categoryId, sortOrder, query, fragment);
        } catch (Exception e) {

        } finally {
            // Runs whether the load succeeded or failed, so the finished task stops holding the
            // query and fragment.
            query = null;
            fragment = null;
        }
        return null;
    }
}
