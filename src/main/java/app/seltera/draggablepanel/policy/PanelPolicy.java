/*
 * Holds the shared geometry of a dragged view inside its parent: scale factors, pixel offsets and
 * a cached full width and height. Subclasses decide how drag progress and position are applied and
 * what the edge tests mean. The full size is read from the view's measurement the first time it is
 * needed, so callers should query it after layout or fix the height first with setFixedHeight.
 * Scale factors start at 0 and must be set to non-zero values before applyProgress or the target
 * getters run, since subclasses divide by them.
 */
package app.seltera.draggablepanel.policy;

import android.view.View;
import android.widget.RelativeLayout;

public abstract class PanelPolicy
{
	private float scaleX;
	private float scaleY;
	private int horizontalOffset;
	private int verticalOffset;
	
	private final View draggedView;
	private final View parentView;
	private int fixedHeight;
	private int fixedWidth;
	
	public PanelPolicy(View draggedView, View parentView)
	{
		this.draggedView = draggedView;
		this.parentView = parentView;
	}
	
	public float getScaleX()
	{
		return scaleX;
	}
	
	public void setScaleX(float scaleX)
	{
		this.scaleX = scaleX;
	}
	
	public float getScaleY()
	{
		return scaleY;
	}
	
	public void setScaleY(float scaleY)
	{
		this.scaleY = scaleY;
	}
	
	public int getHorizontalOffset()
	{
		return horizontalOffset;
	}
	
	public void setHorizontalOffset(final int offset)
	{
		horizontalOffset = Math.round(offset);
	}
	
	public int getVerticalOffset()
	{
		return verticalOffset;
	}
	
	public void setVerticalOffset(final int offset)
	{
		verticalOffset = Math.round(offset);
	}
	
	public void setFixedHeight(final int height)
	{
		// Non-positive heights are ignored; a valid one is cached and written into the view's
		// params, which must be RelativeLayout.LayoutParams or the cast throws.
		if (height > 0)
		{
			fixedHeight = height;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) draggedView.getLayoutParams();
			layoutParams.height = height;
			draggedView.setLayoutParams(layoutParams);
		}
	}
	
	protected View getDraggedView()
	{
		return draggedView;
	}
	
	protected View getParentView()
	{
		return parentView;
	}
	
	public int getFullHeight()
	{
		// Zero means not yet known; if the view is still unmeasured, 0 is returned and the next
		// call measures again.
		if (fixedHeight == 0)
		{
			fixedHeight = draggedView.getMeasuredHeight();
		}
		return fixedHeight;
	}
	
	public int getFullWidth()
	{
		if (fixedWidth == 0)
		{
			fixedWidth = draggedView.getMeasuredWidth();
		}
		return fixedWidth;
	}
	
	public boolean isAtTop()
	{
		return draggedView.getTop() == 0;
	}
	
	/**
	 * True when the com.nineoldandroids.view.ViewHelper.getY value plus half the view height is below half the
	 * parent height.
	 */
	public boolean isInUpperHalf()
	{
		final int parentHeight = parentView.getHeight();
		
		return com.nineoldandroids.view.ViewHelper.getY(draggedView) + draggedView.getHeight() * 0.5f < parentHeight * 0.5;
	}
	
	public abstract void applyProgress(float progress);
	
	public abstract void applyPosition(float value);
	
	public abstract boolean isAtRightEdge();
	
	public abstract boolean isAtBottomEdge();
	
	public abstract boolean isNearLeftEdge();
	
	public abstract boolean isPastRightThreshold();
	
	public abstract int getTargetTop();
	
	public abstract int getTargetLeft();
}
