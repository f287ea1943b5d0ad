/*
 * On a background thread, when storage is ready, makes sure two configured folders exist; then, if
 * the network is available, asks AnalyticsLogger to download one named file into a folder with the
 * given mode, retry count and overwrite flag. Each early exit and any exception ends the task
 * quietly with a null result.
 */
package app.tasks;

import android.os.AsyncTask;

import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.io.File;
import java.io.IOException;

public class SaveFileTask extends
        AsyncTask<Void, Void, Void> {

    private int retryCount;
    private int mode;
    private String folderPath, fileName;
    private boolean overwrite = false;

    public SaveFileTask(int retryCount, int mode, String fileName, String folderPath, boolean overwrite) {
        this.retryCount = retryCount;
        this.fileName = fileName;
        this.folderPath = folderPath;
        this.mode = mode;
        this.overwrite = overwrite;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (!AnalyticsLogger.getInstance().isStorageReady()) {
                return null;
            }
            // The folders are created before the network check, so they exist even when the
            // download is skipped offline.
            File file = new File(AppConfig.themeImagesPath);
            if (!file.exists()) {
                file.mkdirs();
            }

            file = new File(AppConfig.themePostersPath);
            if (!file.exists()) {
                file.mkdirs();
            }

            if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
                return null;
            }

            // A name of five characters or fewer, such as "a.png", is skipped.
            if (fileName != null && folderPath != null && fileName.length() > 5) {
                try {
                    AnalyticsLogger.getInstance().downloadImage(fileName, folderPath, mode, retryCount, overwrite);
                } catch (IOException e) {
                    // With a retryCount of zero, the I/O failure is simply dropped.
                    if (retryCount > 0) {
                        AnalyticsLogger.getInstance().deleteThemeImage(retryCount, folderPath);
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            // Runs on every path, so the finished task stops holding the file and folder names.
            fileName = null;
            folderPath = null;

        }

        return null;
    }
}
