// Stand-in for aakira's expandable-layout ExpandableLayout interface (no registry serves it).
package com.github.aakira.expandablelayout;

public interface ExpandableLayout {
    /**
     * Only toggle() of the library's interface exists here.
     */
    void toggle();
}
