/*
 * Writes a bitmap to a file on a background thread, then updates counters or refresh state for the
 * kind of image saved. doInBackground writes only when saveMode is 1 and the bitmap is not
 * recycled. It always calls updateSaveCounters afterwards. Its finally block recycles the bitmap,
 * so callers must not use it after execute.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.ImageType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageSaveTask extends AsyncTask<Bitmap, Void, Void> {
    private File outputFile;
    private String imageFormat;
    private int quality;
    private int themeImageType;
    private int themeImageId;
    private int contentType;
    private int saveMode;

    /**
     * The arguments map as follows: type becomes contentType, categoryId becomes themeImageId and
     * imageType becomes themeImageType.
     */
    public ImageSaveTask(int mode, File output, String imgFormat, int imgQuality, int type, int categoryId, int imageType) {
        this.saveMode = mode;
        this.outputFile = output;
        this.imageFormat = imgFormat;
        this.quality = imgQuality;
        this.contentType = type;
        this.themeImageId = categoryId;
        this.themeImageType = imageType;
    }

    @Override
    protected Void doInBackground(Bitmap... params) {
        Bitmap loadedImage = null;

        try {

            if (params != null)
                loadedImage = params[0];

            if (loadedImage != null && !loadedImage.isRecycled() && saveMode == 1) {
                if (outputFile != null) {
                    try {
                        OutputStream outStream = new FileOutputStream(outputFile);
                        // A format containing "png" or "PNG" is written as PNG at 100, ignoring
                        // quality. Any other value, including null or "Png", gives JPEG at the
                        // given quality.
                        if (imageFormat != null && (imageFormat.contains("png") || imageFormat.contains("PNG"))) {
                            loadedImage.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        } else {
                            loadedImage.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
                        }

                        if (outStream != null) {
                            outStream.flush();
                            outStream.close();
                        }

                    } catch (Exception e) {
                    }
                }
            }

            // Runs even when nothing was written, for example when saveMode is not 1 or the write
            // failed.
            updateSaveCounters();

        } catch (Exception ex) {
        } finally {
            if (loadedImage != null && !loadedImage.isRecycled()) {
                loadedImage.recycle();
            }

            outputFile = null;
            imageFormat = null;
        }

        return null;
    }

    private void updateSaveCounters() {

        try {
            // For content images, the counter rises only for a save in mode 1, but the campaign
            // refresh check always runs. For theme images, mode 1 schedules a category refresh;
            // other modes call updateDownloadStatus with 0, the id and false.
            if (contentType == ImageType.TYPE_CONTENT_IMAGE.getValue()) {

                if (saveMode == 1)
                    AppConfig.campaignImagesSaved++;

                AnalyticsLogger.getInstance().refreshCampaignsIfNeeded();
            } else if (contentType == ImageType.TYPE_THEME_IMAGE.getValue()) {

                if (saveMode == 1) {
                    AnalyticsLogger.getInstance().scheduleCategoryRefresh(themeImageId, themeImageType);
                } else {
                    AnalyticsLogger.getInstance().updateDownloadStatus(0, themeImageId, false);
                }
            }
        } catch (Exception ex) {}
    }
}
