package app.seltera.com.lockscreen;

/**
 * Implemented by lock-screen fragments that redraw when fresh data arrives: refresh() after new
 * cricket scores, updateTemperature() after a weather update.
 */
public interface LockScreenRefresher {
    /**
     * Implementers redraw from data they already hold; nothing is passed in.
     */
    void refresh();

    void updateTemperature();
}
