/*
 * Callbacks reporting the panel's four end states: maximized, minimized, closed left or right.
 */
package app.seltera.draggablepanel;

public interface DraggablePanelListener {

    void onMaximized();
    
    void onMinimized();
    
    void onClosedToLeft();

    void onClosedToRight();

}
