/*
 * Supplies Fresco's image pipeline with bitmap memory-cache limits sized from the device's per-app
 * memory class. get builds new params on each call.
 */
package app.utils;

import android.app.ActivityManager;
import android.os.Build;

import com.facebook.common.internal.Supplier;
import com.facebook.common.util.ByteConstants;
import com.facebook.imagepipeline.cache.MemoryCacheParams;

public class MemoryCacheParamsSupplier implements Supplier {

    private ActivityManager activityManager;

    public MemoryCacheParamsSupplier(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    @Override
    public Object get() {
        return createMemoryCacheParams();
    }

    public MemoryCacheParams createMemoryCacheParams() {
        // Lollipop and newer: keep eviction queue and entry limits minimal
        if (Build.VERSION.SDK_INT >= 21) {
            // The arguments are, in order: total bytes, maximum entries, eviction queue bytes,
            // eviction queue entries and maximum bytes per entry.
            return new MemoryCacheParams(calculateMemoryCacheSize(),
                    1,
                    1,
                    1,
                    1);

        }

        // Older releases allow up to 256 entries and set no practical limit on the eviction queue
        // or on the size of one entry.
        return new MemoryCacheParams(calculateMemoryCacheSize(),
                256,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE);
    }

    private int calculateMemoryCacheSize() {

        int memClassBytes = Math.min(activityManager.getMemoryClass() * ByteConstants.MB
                , Integer.MAX_VALUE);

        int cacheMemSize = 0;

        // The memory class is given in megabytes. Below 32 MB the cache is 4 MB, below 64 MB it is
        // 6 MB, and otherwise it is a quarter of the class, so 128 MB gives 32 MB.
        if (memClassBytes < 32 * ByteConstants.MB) {
            cacheMemSize = 4 * ByteConstants.MB;
        } else if (memClassBytes < 64 * ByteConstants.MB) {
            cacheMemSize = 6 * ByteConstants.MB;
        } else {
            cacheMemSize = memClassBytes / 4;
        }

        return cacheMemSize;
    }

}
