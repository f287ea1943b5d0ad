// Stand-in for Android-Image-Cropper's CropImage (no registry serves it): only the image pick, as a plain
// ACTION_GET_CONTENT image intent started for a result with PICK_IMAGE_CHOOSER_REQUEST_CODE; a(Activity) is the
// obfuscated name of the same call. No crop screen is rebuilt.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;

public class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;

    public static void startPickImageActivity(Activity activity) {
        // Only the gallery is offered; the library's chooser also offers the camera.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static void a(Activity activity) {
        startPickImageActivity(activity);
    }
}
