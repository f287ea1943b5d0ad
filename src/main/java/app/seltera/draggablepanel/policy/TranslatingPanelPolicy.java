/*
 * Scales the dragged view toward a pivot near its bottom-right corner; the edge tests read layout
 * bounds from getRight and getBottom, which property scaling does not change.
 */
package app.seltera.draggablepanel.policy;

import android.view.View;

/**
 * Leaves layout params unchanged. Progress and position go through com.nineoldandroids.view.ViewHelper calls
 * instead.
 */
class TranslatingPanelPolicy extends PanelPolicy
{
	TranslatingPanelPolicy(View draggedView, View parentView)
	{
		super(draggedView, parentView);
	}
	
	@Override
	public void applyProgress(final float progress)
	{
		com.nineoldandroids.view.ViewHelper.setScaleX(getDraggedView(), 1 - progress / getScaleX());
		com.nineoldandroids.view.ViewHelper.setScaleY(getDraggedView(), 1 - progress / getScaleY());
	}
	
	@Override
	public void applyPosition(float value)
	{
		// Only the pivot moves here, inset from the bottom-right corner by the offsets; the shrink
		// itself comes from applyProgress scaling around it.
		com.nineoldandroids.view.ViewHelper.setPivotX(getDraggedView(), getDraggedView().getWidth() - getHorizontalOffset());
		com.nineoldandroids.view.ViewHelper.setPivotY(getDraggedView(), getDraggedView().getHeight() - getVerticalOffset());
	}
	
	@Override
	public boolean isAtRightEdge()
	{
		return getDraggedView().getRight() == getParentView().getWidth();
	}
	
	@Override
	public boolean isAtBottomEdge()
	{
		return getDraggedView().getBottom() == getParentView().getHeight();
	}
	
	@Override
	public boolean isNearLeftEdge()
	{
		// E.g. parent width 1000, offset 20, right 600: 580 < 600, so the view counts as near the
		// left edge.
		return getDraggedView().getRight() - getHorizontalOffset() < getParentView().getWidth() * 0.6;
	}
	
	@Override
	public boolean isPastRightThreshold()
	{
		return getDraggedView().getRight() - getHorizontalOffset() > getParentView().getWidth() * 1.25;
	}
	
	@Override
	public int getTargetTop()
	{
		return getDraggedView().getHeight();
	}
	
	@Override
	public int getTargetLeft()
	{
		return getFullWidth();
	}
}
