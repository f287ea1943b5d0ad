/*
 * Eases an animation with 1 − e^(−t/decay)·cos(frequency·t): the result is 0 at t=0, then swings
 * around 1 with a size that shrinks as t grows, so it can pass 1.
 */
package app.utils;

import android.view.animation.Interpolator;

public class DampedCosineInterpolator implements Interpolator {

    double decay = 1.0;

    double frequency = 10;

    public DampedCosineInterpolator(double decay, double frequency) {
        this.decay = decay;
        this.frequency = frequency;
    }

    public float getInterpolation(float input) {
        return (float) ((-1.0f * (Math.pow(Math.E, -input / (decay)) * Math.cos(frequency * input))) + 1.0f);
    }

}
