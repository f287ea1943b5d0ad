package app.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Lays out one extra screen of items beyond the visible ones, so rows are bound before they
 * scroll into view.
 */
public class PreCachingLayoutManager extends LinearLayoutManager {

    private final int extraSpace;

    public PreCachingLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        // In pixels along the scroll axis, taken from the screen size when the manager is built.
        extraSpace = orientation == HORIZONTAL ? context.getResources().getDisplayMetrics().widthPixels
                : context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // The same value on every layout pass, whether or not a scroll is under way.
        return extraSpace;
    }
}
