// Stand-in for aakira's expandable-layout ExpandableLayout interface (no registry serves it); a() = toggle.
package com.github.aakira.expandablelayout;

public interface ExpandableLayout {
    void a();
}
