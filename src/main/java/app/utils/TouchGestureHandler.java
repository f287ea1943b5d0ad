/*
 * Turns touches on a View into tap, double tap, long press and swipe calls. It feeds each
 * MotionEvent to a GestureDetector, whose listener calls the empty hook methods, which subclasses
 * can override.
 */
package app.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class TouchGestureHandler implements View.OnTouchListener {

    private Context context;
    private final GestureDetector gestureDetector = new GestureDetector(context, new GestureCallbacks());

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector == null) {
            new GestureDetector(AppConfig.appContext, new GestureCallbacks());
        }
        // Because onDown returns true, the detector consumes the down event, so the view keeps
        // receiving the rest of each gesture.
        return gestureDetector.onTouchEvent(event);

    }

    public void onDoubleTapAction() {

    }

    public void onLongPressAction() {

    }

    public void onSingleTap(MotionEvent e) {

    }

    public void onSwipeUp(MotionEvent e) {

    }

    public void onSwipeDown() {

    }

    public void onSwipeLeft() {

    }

    public void onSwipeRight() {

    }

    private final class GestureCallbacks extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onSingleTap(e);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger axis of movement decides the direction. A horizontal fling counts at
                // any nonzero distance, while a vertical one needs more than 105 pixels. For
                // example, dx 30 with dy 80 calls nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 0) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    int SWIPE_THRESHOLD = 105;
                    if (Math.abs(diffY) > SWIPE_THRESHOLD) {
                        // Screen y grows downward, so a positive diffY is a downward swipe.
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp(e2);
                        }
                    }
                }
            } catch (Exception exception) {
            }
            // The fling is reported as not consumed, even when a swipe hook ran.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapAction();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onLongPressAction();
        }
    }

}
