// Stand-in for a Chartboost SDK internal under its obfuscated name d.aa (no registry serves it), as the bundled
// d/w.java (animation manager) uses it: a 3D rotation from one angle to another about a pivot, around the Y axis
// (yaw) when the last argument is true, else around the X axis.
package com.chartboost.sdk.d;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class aa extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final boolean yaw;
    private final Camera camera = new Camera();

    public aa(float fromDegrees, float toDegrees, float centerX, float centerY, boolean yaw) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.yaw = yaw;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        camera.save();
        if (yaw) {
            camera.rotateY(degrees);
        } else {
            camera.rotateX(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
