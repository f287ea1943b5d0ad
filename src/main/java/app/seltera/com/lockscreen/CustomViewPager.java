/*
 * ViewPager whose swiping can be switched off. While the flag is false, touches are neither
 * handled nor intercepted, so they reach the child views and the current page stays put.
 */
package app.seltera.com.lockscreen;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    /**
     * Static, so one flag is shared by every instance, and each newly inflated pager resets it to
     * true.
     */
    private static boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        pagingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Exceptions thrown by the superclass are swallowed and reported as an unhandled event.
        try {
            if (pagingEnabled)
                return super.onTouchEvent(event);

            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (pagingEnabled)
                return super.onInterceptTouchEvent(event);

            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
