// Stand-in for aakira's expandable-layout ExpandableLayoutListenerAdapter (no registry serves it): onPreOpen() is
// called before the layout opens, onPreClose() before it closes.
package com.github.aakira.expandablelayout;

/**
 * The library's onOpened and onClosed callbacks are missing here.
 */
public abstract class ExpandableLayoutListenerAdapter {
    public void onPreOpen() {
    }

    public void onPreClose() {
    }
}
