/*
 * Picks the resizing policy when useResizingPanels is true, otherwise the translating one.
 */
package app.seltera.draggablepanel.policy;

import android.view.View;

public class PanelPolicyFactory
{
	public PanelPolicy createPolicy(boolean useResizingPanels, View draggedView, View parentView)
	{
		return useResizingPanels ? new ResizingPanelPolicy(draggedView, parentView) : new TranslatingPanelPolicy(draggedView, parentView);
	}
}
