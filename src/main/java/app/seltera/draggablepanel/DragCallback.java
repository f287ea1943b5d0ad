/*
 * Turns ViewDragHelper callbacks into calls on the DraggableView panel, with only the view given
 * at construction allowed to be dragged. While that view moves, the panel recomputes its
 * transforms. The clamp methods decide how far each drag step may go. On release, the panel
 * settles to a maximized, minimized or closed state.
 */
package app.seltera.draggablepanel;

import android.support.v4.widget.ViewDragHelper;
import android.view.View;

class DragCallback extends ViewDragHelper.Callback {

    private DraggableView panel;
    private View  draggedView;

    public DragCallback(DraggableView panel, View  draggedView) {
        this.panel = panel;
        this.draggedView = draggedView;
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        // At the bottom only the dragged view's alpha changes, which fades it during a sideways
        // swipe; anywhere else alpha is restored and every scale, position and alpha effect is
        // recomputed from the new position.
        if (panel.isDragViewAtBottom()) {
            panel.changeDragViewAlpha();
        } else {
            panel.restoreAlpha();
            panel.changeDragViewScale();
            panel.changeDragViewPosition();
            panel.changeSecondViewAlpha();
            panel.changeSecondViewPosition();
            panel.changeBackgroundAlpha();
        }
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
        super.onViewReleased(releasedChild, xvel, yvel);

        // Horizontal settling applies only while the view sits at the bottom and not at the right;
        // every other release settles vertically.
        if (panel.isDragViewAtBottom() && !panel.isDragViewAtRight()) {
            settleHorizontally(xvel);
        } else {
            settleVertically(yvel);
        }
    }

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
        return child.equals(draggedView);
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
        // Returning the current left keeps the view still horizontally for this step.
        int onTouchLeft = draggedView.getLeft();

        // Example: when minimized, dx 3 returns onTouchLeft so small jitter is ignored, while dx 8
        // follows the finger.
        if ((panel.isMinimized() && Math.abs(dx) > 5) || (panel.isDragViewAtBottom() && !panel.isDragViewAtRight())) {
            return left;
        } else {
            return onTouchLeft;
        }

    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
        // By default the top is pinned to the bottom resting spot: panel height minus the dragged
        // view's height plus top margin.
        int topDragged = panel.getHeight() - panel.getDraggedViewHeightPlusMarginTop();

        if ((panel.isMinimized() && Math.abs(dy) >= 15) || (!panel.isMinimized() && !panel.isDragViewAtBottom())) {
            int topBound = panel.getPaddingTop();
            int bottomBound = panel.getHeight() - panel.getDraggedViewHeightPlusMarginTop() - draggedView.getPaddingBottom();
            // Example: height 1000, height plus margin 300, padding bottom 0 and top padding 0
            // give bounds 0..700, so top 800 becomes 700 and top -20 becomes 0.
            topDragged = Math.min(Math.max(top, topBound), bottomBound);
        }


        return topDragged;
    }



    // A fast fling decides the direction; otherwise the current position does.
    private void settleVertically(float yvel) {
        // Velocities are in pixels per second, so a fling of -1200 maximizes while -500 falls
        // through to the position check.
        if (yvel < 0 && yvel <= -1000) {
            panel.maximize();
        } else if (yvel > 0 && yvel >= 1000) {
            panel.minimize();
        } else {
            if (panel.isDragViewAboveTheMiddle()) {
                panel.maximize();
            } else {
                panel.minimize();
            }
        }
    }

    private void settleHorizontally(float xvel) {
        // Sideways flings need 1500; a slower release closes toward a nearby bound, or else
        // returns to minimized.
        if (xvel < 0 && xvel <= -1500) {
            panel.closeToLeft();
        } else if (xvel > 0 && xvel >= 1500) {
            panel.closeToRight();
        }else {
            if(panel.isNextToLeftBound()){
                panel.closeToLeft();
            } else if(panel.isNextToRightBound()){
                panel.closeToRight();
            } else {
                panel.minimize();
            }
        }
    }
}
