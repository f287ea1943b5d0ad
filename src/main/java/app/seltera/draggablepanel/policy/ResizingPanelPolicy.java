/*
 * Shrinks the dragged view by rewriting its layout params, and places it with an explicit layout
 * call.
 */
package app.seltera.draggablepanel.policy;

import android.view.View;
import android.widget.RelativeLayout;

class ResizingPanelPolicy extends PanelPolicy
{
	private final RelativeLayout.LayoutParams layoutParams;
	
	ResizingPanelPolicy(View draggedView, View parentView)
	{
		super(draggedView, parentView);
		
		// Cached once; later calls change this same params object and hand it back to the view.
		layoutParams = (RelativeLayout.LayoutParams) draggedView.getLayoutParams();
	}
	
	@Override
	public void applyProgress(float progress)
	{
		// Size scales linearly with progress; e.g. full width 1080, scaleX 2, progress 1 gives
		// 1080 * 0.5 = 540.
		layoutParams.width = (int) (getFullWidth() * (1 - progress / getScaleX()));
		layoutParams.height = (int) (getFullHeight() * (1 - progress / getScaleY()));
		getDraggedView().setLayoutParams(layoutParams);
	}
	
	@Override
	public void applyPosition(float value)
	{
		final int left = computeLeft(value);
		final int top = getDraggedView().getTop();
		final int right = left - layoutParams.width;
		final int bottom = top + layoutParams.height;
		
		// Arguments are (left, top, right, bottom): computeLeft gives the right edge and the view
		// extends width pixels left of it; e.g. full width 1080, offset 40, value 1, width 540
		// spans 500 to 1040.
		getDraggedView().layout(right, top, left, bottom);
	}
	
	@Override
	public boolean isAtRightEdge()
	{
		return getDraggedView().getRight() + getHorizontalOffset() == getParentView().getWidth();
	}
	
	@Override
	public boolean isAtBottomEdge()
	{
		return getDraggedView().getBottom() + getVerticalOffset() == getParentView().getHeight();
	}
	
	@Override
	public boolean isPastRightThreshold()
	{
		return getDraggedView().getLeft() - getHorizontalOffset() > getParentView().getWidth() * 0.75;
	}
	
	@Override
	public boolean isNearLeftEdge()
	{
		return getDraggedView().getLeft() - getHorizontalOffset() < getParentView().getWidth() * 0.05;
	}
	
	@Override
	public int getTargetTop()
	{
		// E.g. full height 600, scaleY 2, offset 30 gives 600 * 0.5 + 30 = 330.
		return (int) (getFullHeight() * (1 - 1 / getScaleY()) + getVerticalOffset());
	}
	
	@Override
	public int getTargetLeft()
	{
		return (int) (getFullWidth() * (1 - 1 / getScaleX()) + getHorizontalOffset());
	}
	
	private int computeLeft(float value)
	{
		return (int) (getFullWidth() - getHorizontalOffset() * value);
	}
}
