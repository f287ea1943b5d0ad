/*
 * Builds and runs show and hide transitions for an impression's container view, chosen by a type
 * number from 1 to 9. The show entry waits for a layout pass before it animates, while the hide
 * entry animates at once. The animating method picks a target view, sizes each step from its width
 * and height, and starts one AnimationSet. The completion callback is not tied to the animation:
 * it is posted on the constructor's handler 500 ms after start, or run at once for type 7 and, in
 * the animating method, when the container or its view is missing. A separate pair of methods
 * fades any view in or out.
 */
package com.chartboost.sdk.d;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.chartboost.sdk.a.a_2;
import com.chartboost.sdk.b.b_2;
import com.chartboost.sdk.b.d;
import com.chartboost.sdk.f;

public class w {

    /**
     * Handler used only to post the completion callback, so callbacks run on its thread.
     */
    private final Handler a;

    /**
     * Accepts only transition codes 1 through 9 and returns them boxed; anything else, such as 0
     * or 10, yields null.
     */
    public static Integer a(int transitionType) {
        if (transitionType >= 1 && transitionType <= 9) {
            return transitionType;
        }
        return null;
    }

    public w(Handler handler) {
        this.a = handler;
    }

    /**
     * Show path: sets show to true, so the transition starts only after the container's next
     * layout pass, and the f view is given the impression through d when the container has no
     * view.
     */
    public void a(final int type, final d impression, final Runnable callback, final f view) {
        a(type, impression, callback, true, view);
    }

    /**
     * Hide path: runs the animating method at once with show false, without waiting for layout.
     */
    public void a(int type, d impression, Runnable callback) {
        a(type, impression, callback, false);
    }

    // Waits for the container to be laid out before running the transition.
    private void a(final int type, final d impression, final Runnable callback, final boolean show, final f view) {
        // Transition 7 has no animation; finish immediately.
        if (type == 7) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        // A missing impression or container only passes a message to a_2.a; unlike the animating
        // method, this branch never runs the callback.
        if (impression == null || impression.s == null) {
            a_2.a("AnimationManager", "Transition of impression canceled due to lack of container");
        } else {
            final View container = impression.s.d();
            // With no view, the impression goes to view.d before returning, and the callback is
            // not run.
            if (container == null) {
                view.d(impression);
                a_2.a("AnimationManager", "Transition of impression canceled due to lack of view");
                return;
            }
            final ViewTreeObserver observer = container.getViewTreeObserver();
            // Adding a listener to a dead observer throws IllegalStateException; when the observer
            // is dead, no transition is scheduled.
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing itself first makes the listener fire once; otherwise every
                        // later layout pass would start the transition again.
                        container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Width and height are read after layout, not before it, when an
                        // unmeasured view reports zero.
                        w.this.a(type, impression, callback, show);
                    }
                });
            }
        }
    }

    /**
     * AnimationSet(true) makes every step share one interpolator; show true moves each step toward
     * scale 1 and zero offset, and show false moves away from them.
     */
    void a(int type, d impression, Runnable callback, boolean show) {
        AnimationSet animSet = new AnimationSet(true);
        // An opacity hold from 1 to 1; every case except 6 keeps it, and an unknown type leaves it
        // as the set's only member.
        animSet.addAnimation(new AlphaAnimation(1.0f, 1.0f));
        if (impression == null || impression.s == null) {
            a_2.a("AnimationManager", "Transition of impression canceled due to lack of container");
            // Unlike the layout-wait method, a missing container here still runs the callback at
            // once.
            if (callback != null) {
                callback.run();
                return;
            }
            return;
        }
        View container = impression.s.d();
        if (container == null) {
            if (callback != null) {
                callback.run();
            }
            a_2.a("AnimationManager", "Transition of impression canceled due to lack of view");
            return;
        }
        // For n of 1 or 2 the container s itself is animated instead of the view returned by its
        // d; the sizes below come from whichever view was chosen.
        if (impression.n == 2 || impression.n == 1) {
            container = impression.s;
        }
        float width = (float) container.getWidth();
        float height = (float) container.getHeight();
        int direction = impression.p.b;
        Animation networkAnimSet;
        int duration;
        Animation alphaAnimation;
        switch (type) {
            case 1:
                float rotate;
                if (show) {
                    rotate = -60.0f;
                } else {
                    rotate = 0.0f;
                }
                float yawFrom = rotate;
                if (show) {
                    rotate = 0.0f;
                } else {
                    rotate = 60.0f;
                }
                // Passes the two angles and the centre point (width/2, height/2) to aa with flag
                // true; case 3 passes the same angles with false.
                Animation anim = new aa(yawFrom, rotate, width / 2.0f, height / 2.0f, true);
                anim.setDuration(500);
                anim.setFillAfter(true);
                animSet.addAnimation(anim);
                if (show) {
                    anim = new ScaleAnimation(0.4f, 1.0f, 0.4f, 1.0f);
                } else {
                    anim = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.4f);
                }
                anim.setDuration(500);
                anim.setFillAfter(true);
                animSet.addAnimation(anim);
                if (show) {
                    // Example: width 1000 and height 2000 start the view at x -400, y 600 and end
                    // at 0, 0; hiding ends at x 1000, y 600.
                    anim = new TranslateAnimation((-width) * 0.4f, 0.0f, 0.3f * height, 0.0f);
                } else {
                    anim = new TranslateAnimation(0.0f, width, 0.0f, 0.3f * height);
                }
                anim.setDuration(500);
                anim.setFillAfter(true);
                animSet.addAnimation(anim);
                break;
            case 2:
                if (show) {
                    // Pivot type 1 is Animation.RELATIVE_TO_SELF, so 0.5 scales about the view's
                    // centre.
                    anim = new ScaleAnimation(0.6f, 1.1f, 0.6f, 1.1f, 1, 0.5f, 1, 0.5f);
                    duration = 500;
                    anim.setDuration((long) Math.round(((float) duration) * 0.6f));
                    anim.setStartOffset(0);
                    anim.setFillAfter(true);
                    animSet.addAnimation(anim);
                    // AnimationSet multiplies the scales: 1.1 after 300 ms, times 0.818 over the
                    // next 100 ms gives 0.9, then times 1.111 over 50 ms from 400 ms gives 1.0, so
                    // the view overshoots, dips and settles by 450 ms.
                    networkAnimSet = new ScaleAnimation(1.0f, 0.81818175f, 1.0f, 0.81818175f, 1, 0.5f, 1, 0.5f);
                    networkAnimSet.setDuration((long) Math.round(((float) duration) * 0.19999999f));
                    networkAnimSet.setStartOffset((long) Math.round(((float) duration) * 0.6f));
                    networkAnimSet.setFillAfter(true);
                    animSet.addAnimation(networkAnimSet);
                    networkAnimSet = new ScaleAnimation(1.0f, 1.1111112f, 1.0f, 1.1111112f, 1, 0.5f, 1, 0.5f);
                    networkAnimSet.setDuration((long) Math.round(((float) duration) * 0.099999964f));
                    networkAnimSet.setStartOffset((long) Math.round(((float) duration) * 0.8f));
                    networkAnimSet.setFillAfter(true);
                    animSet.addAnimation(networkAnimSet);
                    break;
                }
                // Hiding shrinks the view to zero about its centre over 500 ms.
                anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 1, 0.5f, 1, 0.5f);
                anim.setDuration(500);
                anim.setStartOffset(0);
                anim.setFillAfter(true);
                animSet.addAnimation(anim);
                break;
            case 3:
                if (show) {
                    anim = new aa(-60.0f, 0.0f, width / 2.0f, height / 2.0f, false);
                } else {
                    anim = new aa(0.0f, 60.0f, width / 2.0f, height / 2.0f, false);
                }
                anim.setDuration(500);
                anim.setFillAfter(true);
                animSet.addAnimation(anim);
                if (show) {
                    anim = new ScaleAnimation(0.4f, 1.0f, 0.4f, 1.0f);
                } else {
                    anim = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.4f);
                }
                anim.setDuration(500);
                anim.setFillAfter(true);
                animSet.addAnimation(anim);
                if (show) {
                    // Show starts 0.3 of the width to the right and 0.4 of the height up; hide
                    // ends 0.3 of the width to the right and a full height down.
                    anim = new TranslateAnimation(0.3f * width, 0.0f, (-height) * 0.4f, 0.0f);
                } else {
                    anim = new TranslateAnimation(0.0f, width * 0.3f, 0.0f, height);
                }
                anim.setDuration(500);
                anim.setFillAfter(true);
                animSet.addAnimation(anim);
                break;
            case 4:
                float sourceTop;
                if (show) {
                    sourceTop = -height;
                } else {
                    sourceTop = 0.0f;
                }
                // Vertical slide: show enters from one full height above, and hide leaves upward
                // by one height.
                float targetTop = -height;
                if (show) {
                    targetTop = 0.0f;
                }
                anim = new TranslateAnimation(0.0f, 0.0f, sourceTop, targetTop);
                anim.setDuration(500);
                anim.setFillAfter(true);
                animSet.addAnimation(anim);
                break;
            case 5:
                if (show) {
                    // Mirror of case 4 using plus height, so the view enters from below and leaves
                    // downward.
                    sourceTop = height;
                } else {
                    sourceTop = 0.0f;
                }
                if (show) {
                    targetTop = 0.0f;
                } else {
                    targetTop = height;
                }
                anim = new TranslateAnimation(0.0f, 0.0f, sourceTop, targetTop);
                anim.setDuration(500);
                anim.setFillAfter(true);
                animSet.addAnimation(anim);
                break;
            case 6:
                if (show) {
                    alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                } else {
                    alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                }
                alphaAnimation.setDuration(500);
                alphaAnimation.setFillAfter(true);
                // A new set replaces the shared one, dropping the 1-to-1 opacity step so that only
                // this fade runs.
                animSet = new AnimationSet(true);
                animSet.addAnimation(alphaAnimation);
                break;
            case 8:
                if (show) {
                    // Horizontal slide using plus width, so show enters from the right.
                    sourceTop = width;
                } else {
                    sourceTop = 0.0f;
                }
                if (show) {
                    targetTop = 0.0f;
                } else {
                    targetTop = width;
                }
                anim = new TranslateAnimation(sourceTop, targetTop, 0.0f, 0.0f);
                anim.setDuration(500);
                anim.setFillAfter(true);
                animSet.addAnimation(anim);
                break;
            case 9:
                if (show) {
                    // Same slide with minus width, entering from the left.
                    sourceTop = -width;
                } else {
                    sourceTop = 0.0f;
                }
                if (show) {
                    targetTop = 0.0f;
                } else {
                    targetTop = -width;
                }
                anim = new TranslateAnimation(sourceTop, targetTop, 0.0f, 0.0f);
                anim.setDuration(500);
                anim.setFillAfter(true);
                animSet.addAnimation(anim);
                break;
        }
        // A type 7 reaching this method directly has added no steps; the callback runs at once and
        // no animation starts.
        if (type == 7) {
            if (callback != null) {
                callback.run();
                return;
            }
            return;
        }
        if (callback != null) {
            // The callback is posted 500 ms ahead, before the animation starts, instead of waiting
            // for it to end; an unknown type such as 0 still posts it and starts the set with only
            // the opacity hold.
            this.a.postDelayed(callback, 500);
        }
        container.startAnimation(animSet);
    }

    public void a(boolean in, View view, b_2 ad) {
        int direction = ad.b;
        // Fades the view over a fixed 500 ms.
        a(in, view, 500);
    }

    public void a(boolean in, View view, long duration) {
        // Clearing first stops any running animation so that the new fade starts from its own
        // start value.
        view.clearAnimation();
        if (in) {
            // 0 is View.VISIBLE; a fade-in shows the view before animating, while a fade-out
            // leaves visibility unchanged.
            view.setVisibility(0);
        }
        AlphaAnimation currentAnim = new AlphaAnimation(in ? 0.0f : 1.0f, in ? 1.0f : 0.0f);
        currentAnim.setDuration(duration);
        // Applies the start alpha from the first frame, before the fade advances.
        currentAnim.setFillBefore(true);
        view.startAnimation(currentAnim);
    }
}
