/*
 * Extends LinearLayoutManager so that a smooth scroll to a position uses a scroller that snaps the
 * target item to the start of the list. The default snap follows the scroll direction instead.
 */
package app.seltera.gallery;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {

	public SmoothScrollLinearLayoutManager(Context context, int orientation,
			boolean reverseLayout) {
		super(context, orientation, reverseLayout);

	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                  int position) {
		// A new scroller is built on each call because a SmoothScroller runs once; the target
		// position is set on it before it is started.
		RecyclerView.SmoothScroller smoothScroller = new SnapToStartScroller(
				recyclerView.getContext());
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	private class SnapToStartScroller extends LinearSmoothScroller {
		public SnapToStartScroller(Context context) {
			super(context);
		}

		@Override
		public PointF computeScrollVectorForPosition(int targetPosition) {
			// Hands the direction lookup back to the enclosing layout manager, which knows the
			// orientation and reverse-layout settings.
			return SmoothScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
		}

		@Override
		protected int getVerticalSnapPreference() {
			// SNAP_TO_START aligns the target's top with the list's top. It does this whether the
			// scroll goes up or down.
			return SNAP_TO_START;
		}
	}

}
