package app.utils;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that moves to the next page on its own, wrapping from the last page to the first.
 * startAutoScroll(delay) schedules the first move; the following ones come every interval.
 */
public class AutoScrollViewPager extends ViewPager {

    private long interval = 5000;
    private final Handler handler = new Handler();
    private final Runnable scroller = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                // The modulo wraps the last page back to the first: with 4 pages, page 3 goes to
                // 0.
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
            }
            // This reposts even with no adapter or a single page, so the loop keeps running until
            // stopAutoScroll. The interval is read on each run, so a new interval applies after
            // the next move.
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void startAutoScroll(int delayTimeInMills) {
        // Clearing first keeps one pending run, so repeated starts never speed up scrolling.
        handler.removeCallbacks(scroller);
        handler.postDelayed(scroller, delayTimeInMills);
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(scroller);
    }
}
