/*
 * Moves a ProcessButton's progress for theme downloads in two ways. updateDownloadProgress
 * forwards real progress to the shared static currentButton, and startFakeProgress steps a button
 * up by ten on the calling thread's Handler. Both end by passing the button to the
 * CompletionCallback.
 */
package app.utils;

import android.os.Handler;

import app.seltera.gallery.ThemeItem;

import com.dd.processbutton.funlock.ProcessButton;

import java.util.Random;

public class DownloadProgressHandler {
    public static ProcessButton currentButton;
    private CompletionCallback completionCallback;
    private ProgressCallback progressCallback;
    private int progress;
    private Random random = new Random();

    public interface CompletionCallback {
        void onComplete(ProcessButton button);
    }

    public interface ProgressCallback {
        void onProgressUpdated();
    }

    public DownloadProgressHandler(CompletionCallback completionCallback,
            ProgressCallback progressCallback) {
        this.completionCallback = completionCallback;
        this.progressCallback = progressCallback;
    }

    public void updateDownloadProgress(ProcessButton button, int progress, boolean isDone) {
        try {
            if (currentButton != null) {
                ThemeItem tag = (ThemeItem) currentButton.getTag();
                // Only a button whose ThemeItem tag matches the stored downloading theme id is
                // moved. The progress listener fires either way.
                if (tag != null && AnalyticsLogger.getInstance()
                        .getInt("downloadingthemeId", -1) == tag.getId()) {
                    currentButton.setProgress(progress);
                }
                progressCallback.onProgressUpdated();
                // Completion needs both isDone and a progress of at least 99. It clears the stored
                // download keys and reports the button passed in, which can differ from
                // currentButton.
                if (isDone && progress >= 99) {
                    AnalyticsLogger.getInstance().saveInt("downloadingthemeId", -1);
                    AnalyticsLogger.getInstance().saveBoolean("isthemeimagesdownloading", false);
                    AnalyticsLogger.getInstance().saveBoolean("resetdownloadvars", true);
                    AnalyticsLogger.getInstance().saveInt("progressValue", 0);
                    completionCallback.onComplete(button);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a ClassCastException from a tag that is not a ThemeItem, is
            // printed and that update is dropped.
            e.printStackTrace();
        }

    }

    public void startFakeProgress(final ProcessButton button) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // progress is never reset. From 0 it reaches 100 after ten ticks of 0–149 ms each.
                // A later call on the same instance starts at 110 and completes on its first tick.
                progress += 10;
                button.setProgress(progress);

                if (progress < 100) {
                    handler.postDelayed(this, nextDelay());
                } else {
                    completionCallback.onComplete(button);
                }
            }
        }, nextDelay());
    }

    private int nextDelay() {
        return random.nextInt(150);
    }

}
