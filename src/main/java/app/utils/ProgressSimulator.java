/*
 * Holds a ProcessButton at a placeholder progress until AnalyticsLogger flags a refreshed campaign
 * batch or a time limit passes, then shows 100 and calls FinishCallback. nextDelay picks the
 * random wait and, as a side effect, sets the value and finished flag that the next tick applies.
 */
package app.utils;

import android.os.Handler;

import com.dd.processbutton.ProcessButton;

import java.util.Random;

public class ProgressSimulator {
    private FinishCallback callback;
    private boolean finished = false;
    private Random random = new Random();
    private int progressValue;
    private boolean fastMode;
    private long startTime;

    public interface FinishCallback {
        void onFinished();
    }

    public ProgressSimulator(FinishCallback callback, boolean fastMode) {
        this.callback = callback;
        this.fastMode = fastMode;
    }

    public void startFakeProgress(final ProcessButton button) {
        // startTime must be set before the first nextDelay call, which reads it for the timeout.
        startTime = System.currentTimeMillis();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each tick shows the value that nextDelay chose when the tick was scheduled.
                // While waiting that value is 5, and the tick after the switch shows 100 and
                // finishes.
                button.setProgress(progressValue);
                if (!finished) {
                    handler.postDelayed(this, nextDelay());
                } else {
                    callback.onFinished();
                }
            }
        }, nextDelay());
    }

    private int nextDelay() {
        if (AnalyticsLogger.getInstance().getBoolean("isCampaignBatchRefreshed", false)) {
            if (fastMode) {
                progressValue = 100;
                finished = true;
                return random.nextInt(200);
            } else {
                progressValue = 100;
                finished = true;
                return random.nextInt(200);
            }
        } else {
            // Without the refresh flag, fast mode stops after 10 s and normal mode after 20 s.
            // Waits before then last up to 5 s, so the finish can come several seconds after the
            // limit.
            if (fastMode && System.currentTimeMillis() - startTime >= 10000) {
                progressValue = 100;
                finished = true;
                return random.nextInt(1000);
            } else if (!fastMode && System.currentTimeMillis() - startTime >= 20000) {
                progressValue = 100;
                finished = true;
                return random.nextInt(1000);
            } else {
                progressValue = 5;
                finished = false;
                return random.nextInt(5000);
            }
        }
    }
}
