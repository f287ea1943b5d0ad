/*
 * Keeps a dragged view and a second view in step while a ViewDragHelper moves the dragged one.
 * Each position becomes a 0 to 1 vertical offset, from which the policy's scale and position, the
 * second view's placement and alpha, and the background alpha are derived; the edge and half tests
 * also come from the policy. setViews must run before any drag, offset or edge query, because it
 * creates the policy and the helper. Every programmatic move goes through slideTo, and
 * computeScroll advances that animation frame by frame.
 */
package app.seltera.draggablepanel;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.seltera.draggablepanel.policy.PanelPolicy;
import app.seltera.draggablepanel.policy.PanelPolicyFactory;

/**
 * Holds a dragged view over a second view. Dragging the dragged view down shrinks it towards the
 * bottom right corner (minimized) while the second view fades out; from there it can be slid off
 * either side (closed). DragCallback drives the drag; the PanelPolicy does the shrinking.
 */
public class DraggableView extends RelativeLayout {

    /**
     * Fixed settings that setViews hands to the policy: one value for both scale axes and two
     * offsets.
     */
    private static final float scaleFactor = 2f;
    private static final int marginRight = 30;
    private static final int marginBottom = 30;

    private View dragView;
    private View secondView;
    private ViewDragHelper dragHelper;
    private PanelPolicy policy;
    private DraggablePanelListener listener;
    /**
     * Becomes true after the first layout that has a dragged view; only layouts after that restore
     * the drag position.
     */
    private boolean laidOut = false;

    public DraggableView(Context context) {
        super(context);
    }

    void setViews(View dragView, View secondView) {
        this.dragView = dragView;
        this.secondView = secondView;
        // The policy is created here and nowhere else, and the offset and edge methods call it
        // without a null check, so they need setViews to have run first.
        policy = new PanelPolicyFactory().createPolicy(false, dragView, this);
        policy.setScaleX(scaleFactor);
        policy.setScaleY(scaleFactor);
        policy.setHorizontalOffset(marginRight);
        policy.setVerticalOffset(marginBottom);
        // A sensitivity of 1f keeps ViewDragHelper's normal touch slop.
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback(this, dragView));
    }

    void setListener(DraggablePanelListener listener) {
        this.listener = listener;
    }

    /**
     * 0 with the dragged view at the top, 1 when it is minimized.
     */
    private float getVerticalDragOffset() {
        // Example: a height of 1920 and a target top of 600 give a range of 1320, so a top of 660
        // yields 0.5; a top beyond the range is clamped to 1, and a zero or negative range before
        // layout gives 0.
        int range = getHeight() - getDraggedViewHeightPlusMarginTop();
        return range <= 0 ? 0f : Math.min(1f, Math.max(0f, dragView.getTop() / (float) range));
    }

    int getDraggedViewHeightPlusMarginTop() {
        return policy.getTargetTop();
    }

    void changeDragViewScale() {
        policy.applyProgress(getVerticalDragOffset());
    }

    void changeDragViewPosition() {
        policy.applyPosition(getVerticalDragOffset());
    }

    void changeSecondViewPosition() {
        // The second view stays directly under the dragged view's bottom edge wherever that edge
        // moves.
        secondView.setY(dragView.getTop() + dragView.getHeight());
    }

    void changeSecondViewAlpha() {
        secondView.setAlpha(1 - getVerticalDragOffset());
    }

    void changeBackgroundAlpha() {
        Drawable background = getBackground();
        // mutate() stops the alpha change from reaching other users of the same drawable; at an
        // offset of 0.25 the alpha is (int) (255 * 0.75) = 191.
        if (background != null) background.mutate().setAlpha((int) (255 * (1 - getVerticalDragOffset())));
    }

    /**
     * At the bottom the dragged view fades as it slides sideways.
     */
    void changeDragViewAlpha() {
        // Example: a width of 1080 and a left of -540 give 1 - 0.5 = 0.5; Math.max(1, ...) avoids
        // dividing by zero before layout.
        dragView.setAlpha(1 - Math.min(1f, Math.abs(dragView.getLeft()) / (float) Math.max(1, getWidth())));
    }

    void restoreAlpha() {
        if (dragView.getAlpha() < 1f) dragView.setAlpha(1f);
    }

    boolean isDragViewAtBottom() {
        return policy.isAtBottomEdge();
    }

    boolean isDragViewAtRight() {
        return policy.isAtRightEdge();
    }

    boolean isDragViewAboveTheMiddle() {
        return policy.isInUpperHalf();
    }

    boolean isNextToLeftBound() {
        return policy.isNearLeftEdge();
    }

    boolean isNextToRightBound() {
        return policy.isPastRightThreshold();
    }

    public boolean isMinimized() {
        return isDragViewAtBottom() && isDragViewAtRight();
    }

    public boolean isMaximized() {
        return policy.isAtTop();
    }

    public void maximize() {
        // The listener is told as soon as the slide starts, not when the animation ends; this
        // holds for all four moves.
        slideTo(0, getPaddingTop());
        if (listener != null) listener.onMaximized();
    }

    public void minimize() {
        slideTo(0, getHeight() - getDraggedViewHeightPlusMarginTop());
        if (listener != null) listener.onMinimized();
    }

    public void closeToLeft() {
        // Closing keeps the minimized top and slides to the policy's target left with its sign
        // flipped; closeToRight uses the same distance unflipped.
        slideTo(-policy.getTargetLeft(), getHeight() - getDraggedViewHeightPlusMarginTop());
        if (listener != null) listener.onClosedToLeft();
    }

    public void closeToRight() {
        slideTo(policy.getTargetLeft(), getHeight() - getDraggedViewHeightPlusMarginTop());
        if (listener != null) listener.onClosedToRight();
    }

    private void slideTo(int left, int top) {
        // smoothSlideViewTo returns true when the view still has to move; the invalidation then
        // makes computeScroll run on the next frame.
        if (dragHelper.smoothSlideViewTo(dragView, left, top)) ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void computeScroll() {
        // Keeps the settle animation going one frame at a time until continueSettling reports that
        // it has finished.
        if (dragHelper != null && dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * A new layout keeps the dragged view where the drag left it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions are read before super.onLayout, because that call puts children back at their
        // layout-param positions.
        int left = dragView != null ? dragView.getLeft() : 0;
        int top = dragView != null ? dragView.getTop() : 0;
        super.onLayout(changed, l, t, r, b);
        if (dragView != null && laidOut) {
            dragView.offsetLeftAndRight(left - dragView.getLeft());
            dragView.offsetTopAndBottom(top - dragView.getTop());
            changeSecondViewPosition();
        }
        laidOut = dragView != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragHelper == null) return super.onInterceptTouchEvent(ev);
        // An up or cancel ends any drag in progress and leaves the event to the children.
        if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL || ev.getActionMasked() == MotionEvent.ACTION_UP) {
            dragHelper.cancel();
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragHelper == null) return super.onTouchEvent(ev);
        dragHelper.processTouchEvent(ev);
        // The event counts as handled only when it falls inside the hit rectangle of either view.
        return isHit(dragView, ev) || isHit(secondView, ev);
    }

    private boolean isHit(View view, MotionEvent ev) {
        Rect rect = new Rect();
        view.getHitRect(rect);
        return rect.contains((int) ev.getX(), (int) ev.getY());
    }
}
