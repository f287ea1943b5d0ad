// Stand-in for aakira's expandable-layout ExpandableLayoutListenerAdapter (no registry serves it): a() is called
// before the layout opens, b() before it closes.
package com.github.aakira.expandablelayout;

public abstract class ExpandableLayoutListenerAdapter {
    public void a() {
    }

    public void b() {
    }
}
