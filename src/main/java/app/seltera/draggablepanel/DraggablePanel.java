/*
 * Wraps a DraggableView in a plain frame and fills it with the caller's two fragments. Setters
 * only store references; initializeView builds two id-tagged containers inside a new
 * DraggableView, hands them to it, and commits one transaction that places the top fragment in the
 * upper container and the bottom fragment in the lower one. Before initializeView runs,
 * isMaximized reports false and the four movement methods do nothing, because each checks that the
 * DraggableView exists first.
 */
package app.seltera.draggablepanel;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Shows a top fragment (16:9, draggable) over a bottom fragment in a DraggableView. Set the
 * fragment manager, both fragments and the listener, then call initializeView.
 */
public class DraggablePanel extends FrameLayout {

    private FragmentManager fragmentManager;
    private Fragment topFragment;
    private Fragment bottomFragment;
    private DraggablePanelListener listener;
    private DraggableView draggableView;

    public DraggablePanel(Context context) {
        super(context);
    }

    public DraggablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setTopFragment(Fragment topFragment) {
        this.topFragment = topFragment;
    }

    public void setBottomFragment(Fragment bottomFragment) {
        this.bottomFragment = bottomFragment;
    }

    /**
     * The listener is kept even before the view exists, and initializeView passes it on then; a
     * later call also reaches the view that is already built.
     */
    public void setDraggableListener(DraggablePanelListener listener) {
        this.listener = listener;
        if (draggableView != null) draggableView.setListener(listener);
    }

    public void initializeView() {
        // Height of a 16:9 box as wide as the screen, using integer division: on a 1080 pixel wide
        // display, 1080 * 9 / 16 = 9720 / 16 = 607, with the half pixel dropped.
        int topHeight = getResources().getDisplayMetrics().widthPixels * 9 / 16;
        draggableView = new DraggableView(getContext());
        FrameLayout topView = new FrameLayout(getContext());
        // Generated ids let the fragment transaction below find each container; without an id,
        // replace() would have no container to target.
        topView.setId(View.generateViewId());
        FrameLayout bottomView = new FrameLayout(getContext());
        bottomView.setId(View.generateViewId());

        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The bottom container starts where the top area ends, so the two don't overlap at rest.
        bottomParams.topMargin = topHeight;
        draggableView.addView(bottomView, bottomParams);
        // Added after the bottom container, so the RelativeLayout draws it on top of the bottom
        // one while it is dragged over it.
        draggableView.addView(topView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topHeight));
        draggableView.setViews(topView, bottomView);
        draggableView.setListener(listener);
        addView(draggableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Needs the fragment manager and both fragments to be set beforehand; commit() only
        // schedules the transaction, so the fragments attach after this method returns.
        fragmentManager.beginTransaction()
                .replace(topView.getId(), topFragment)
                .replace(bottomView.getId(), bottomFragment)
                .commit();
    }

    public boolean isMaximized() {
        return draggableView != null && draggableView.isMaximized();
    }

    public void maximize() {
        if (draggableView != null) draggableView.maximize();
    }

    public void minimize() {
        if (draggableView != null) draggableView.minimize();
    }

    public void closeToLeft() {
        if (draggableView != null) draggableView.closeToLeft();
    }

    public void closeToRight() {
        if (draggableView != null) draggableView.closeToRight();
    }
}
