/*
 * A GridLayoutManager that asks for extra layout space equal to one full screen length along its
 * scroll axis, measured once when it is built.
 */
package app.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Grid counterpart of PreCachingLayoutManager: one extra screen of rows is laid out ahead.
 */
public class PreCachingGridLayoutManager extends GridLayoutManager {

    private final int extraSpace;

    public PreCachingGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        // For example, a vertical grid on a 1920-pixel-tall screen gets 1920. The value is final,
        // so a later rotation keeps the old length.
        extraSpace = orientation == HORIZONTAL ? context.getResources().getDisplayMetrics().widthPixels
                : context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return extraSpace;
    }
}
