/*
 * Queues an add or replace of toFragment on a caller-supplied FragmentTransaction, with animations
 * chosen by an integer state code, and later commits it. For codes other than 4,
 * commitWithBackStack commits at once. For 4 it runs handleBack, which registers this object as a
 * back-stack listener, tilts and shrinks the outgoing view, and commits only when that animation
 * ends. onBackStackChanged then uses pendingPop to skip the change caused by that commit and to
 * play the restoring exit animation on the next change, such as a pop. addFragment or
 * replaceFragment must run first, because they set the state that commitWithBackStack checks.
 */
package app.seltera.fragment_anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import app.seltera.com.R;

public class FragmentTransitionAnimator implements FragmentManager.OnBackStackChangedListener {

    /**
     * State code from the last addFragment or replaceFragment call: 1 is slide, 5 is fade, 4 is
     * animated back-stack handling, and anything else sets no custom animation. It stays 0 until
     * one of those calls is made.
     */
    private int transitionState;
    private Context context;
    private FragmentTransaction transaction;
    private Fragment fromFragment;
    private Fragment toFragment;
    private View anchorView;
    private int containerId;
    /**
     * True while the next back-stack change is the one this object caused and should only be
     * skipped. After the exit animation it is also true, meaning the next handleBack pops instead
     * of pushing.
     */
    private boolean pendingPop = false;
    /**
     * Stops handleBack from starting a second enter sequence; only the end of the exit animation
     * clears it.
     */
    private boolean animating = false;

    public FragmentTransitionAnimator(Context context, FragmentTransaction transaction,
                                      Fragment fromFragment, Fragment toFragment, int containerId) {
        this.transaction = transaction;
        this.context = context;
        this.fromFragment = fromFragment;
        this.toFragment = toFragment;
        this.containerId = containerId;
    }

    public void addFragment(int transitionState, String backStackName) {
        this.transitionState = transitionState;

        // 1 = slide transition, 5 = fade transition
        switch (transitionState) {
            case 1:
                setSlideAnimations();
                break;
            case 5:
                setFadeAnimations();
                break;
        }

        // Codes other than 1 and 5, including 4, set no animations here; code 4 gets its
        // animations inside handleBack's commit.
        transaction.add(this.containerId, this.toFragment, backStackName);
    }

    public void replaceFragment(int transitionState, String backStackName) {
        this.transitionState = transitionState;

        switch (transitionState) {
            case 1:
                setSlideAnimations();
                break;
            case 5:
                setFadeAnimations();
                break;
        }

        transaction.replace(this.containerId, this.toFragment, backStackName);
    }

    private void setFadeAnimations() {
        transaction.setCustomAnimations(android.R.anim.fade_in,
                android.R.anim.fade_out,
                android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    private void setSlideAnimations() {
        // The zeros mean the outgoing fragment on push and the revealed fragment on pop are not
        // animated; only the new fragment slides in, and later slides out.
        transaction.setCustomAnimations(R.anim.slide_fragment_vertical_right_in,
                0, 0,
                R.anim.slide_fragment_vertical_right_out);
    }

    /**
     * Alternates between two actions. The first call plays the enter animation and then commits.
     * Once the exit animation has set pendingPop back to true, the next call pops the back stack
     * instead.
     */
    private void handleBack() {
        if(null != this.context)
        {
            // Registration comes first so that the back-stack change from the commit below reaches
            // onBackStackChanged.
            if(this.context instanceof AppCompatActivity)
                ((AppCompatActivity)this.context).getSupportFragmentManager().addOnBackStackChangedListener(this);
            else if(this.context instanceof FragmentActivity)
                ((FragmentActivity)this.context).getSupportFragmentManager().addOnBackStackChangedListener(this);
        }
        if(this.animating) return;

        this.animating = true;
        if(this.pendingPop) {
            this.pendingPop = false;
            if(null != this.context)
            {
                if(this.context instanceof AppCompatActivity)
                    ((AppCompatActivity)this.context).getSupportFragmentManager().popBackStack();
                else if(this.context instanceof FragmentActivity)
                    ((FragmentActivity)this.context).getSupportFragmentManager().popBackStack();
            }
        }
        else
        {
            // Set before the commit so that onBackStackChanged treats the change this commit
            // causes as expected and only clears the flag.
            this.pendingPop = true;
            // commit the new fragment once the current view has been tilted back
            playEnterAnimation(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The commit waits for the tilt to finish, so the new fragment's own slide
                    // starts after the outgoing view has shrunk.
                    transaction.setCustomAnimations(R.animator.slide_fragment_in, 0, 0, R.animator.slide_fragment_out);
                    transaction.add(containerId, toFragment);
                    transaction.addToBackStack((String)null);
                    transaction.commit();
                }
            });
        }
    }

    /**
     * Requires fromFragment to have a view, or else anchorView to be set, because the pivot calls
     * below use the chosen view directly.
     */
    public void playEnterAnimation(Animator.AnimatorListener listener){
        View animatedView = null;

        if(null != this.fromFragment){
            animatedView = this.fromFragment.getView();
        } else if(null != this.anchorView){
            animatedView = this.anchorView;
        }

        // Places the pivot at the view's centre; for example, a 400 by 800 view tilts and shrinks
        // around (200, 400).
        animatedView.setPivotY(animatedView.getHeight()/2);
        animatedView.setPivotX(animatedView.getWidth()/2);

        PropertyValuesHolder rotateBack = PropertyValuesHolder.ofFloat("rotationX", 40f);
        PropertyValuesHolder scaleDownX = PropertyValuesHolder.ofFloat("scaleX", 0.8f);
        PropertyValuesHolder scaleDownY = PropertyValuesHolder.ofFloat("scaleY", 0.8f);
        PropertyValuesHolder fadeStatus = PropertyValuesHolder.ofFloat("alpha", 0.5f);

        ObjectAnimator animDown = ObjectAnimator.ofPropertyValuesHolder(animatedView, rotateBack,
                scaleDownX, scaleDownY, fadeStatus);

        // Both animators drive rotationX at the same time. The first tilts the view to 40 degrees
        // while shrinking it to 80% and dimming it to half alpha. The second is delayed by half
        // the slide duration and turns the view flat again, leaving it shrunk and dimmed.
        ObjectAnimator animBack = ObjectAnimator.ofFloat(animatedView,
                "rotationX",
                0.0f);
        animBack.setStartDelay(context.getResources().getInteger(R.integer.half_slide_up_down_duration));

        AnimatorSet enterSet = new AnimatorSet();
        enterSet.playTogether(animDown, animBack);
        enterSet.addListener(listener);
        enterSet.start();
    }

    /**
     * Reverses the shrink and dim from playEnterAnimation, using the same tilt-then-flatten on
     * rotationX, and takes the view from fromFragment or anchorView in the same way.
     */
    public void playExitAnimation(){
        View animatedView = null;

        if(null != this.fromFragment){
            animatedView = this.fromFragment.getView();
        } else if(null != this.anchorView){
            animatedView = this.anchorView;
        }

        PropertyValuesHolder rotateForward = PropertyValuesHolder.ofFloat("rotationX", 40f);
        PropertyValuesHolder scaleUpX = PropertyValuesHolder.ofFloat("scaleX", 1.0f);
        PropertyValuesHolder scaleUpY = PropertyValuesHolder.ofFloat("scaleY", 1.0f);
        PropertyValuesHolder fadeStatus = PropertyValuesHolder.ofFloat("alpha", 1.0f);

        ObjectAnimator animDown = ObjectAnimator.ofPropertyValuesHolder(animatedView, rotateForward,
                scaleUpX, scaleUpY, fadeStatus);

        ObjectAnimator animBack = ObjectAnimator.ofFloat(animatedView,
                "rotationX",
                0.0f);
        animBack.setStartDelay(context.getResources().getInteger(R.integer.half_slide_up_down_duration));

        AnimatorSet exitSet = new AnimatorSet();
        exitSet.playTogether(animDown, animBack);
        // This delay is added on top of the flattening animator's own half-duration delay, so
        // flattening starts one and a half slide durations after this call.
        exitSet.setStartDelay(this.context.getResources().getInteger(R.integer.slide_up_down_duration));
        exitSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // Re-arms the sequence: the next handleBack pops the back stack, and
                // onBackStackChanged skips the change that pop causes.
                pendingPop = true;
            }
        });
        exitSet.start();

        // The listener is removed as soon as the exit animation starts, not when it ends, so later
        // back-stack changes do not reach this object until handleBack registers it again.
        if(null != this.context)
        {
            if(this.context instanceof AppCompatActivity)
                ((AppCompatActivity)this.context).getSupportFragmentManager().removeOnBackStackChangedListener(this);
            else if(this.context instanceof FragmentActivity)
                ((FragmentActivity)this.context).getSupportFragmentManager().removeOnBackStackChangedListener(this);
        }
    }

    /**
     * backStack is used only on the direct path; the code-4 path commits with a null back-stack
     * name.
     */
    public void commitWithBackStack(String backStack) {
        // state 4 uses the animated back-stack handling
        if(this.transitionState != 4) {
            this.transaction.addToBackStack(backStack);
            this.transaction.commit();
        }
        else {
            handleBack();
        }
    }

    @Override
    public void onBackStackChanged() {
        if(this.transitionState == 4) {
            // With pendingPop false, the change came from elsewhere, such as the user going back,
            // so the view is restored. With it true, the change is the one this object expected,
            // and only the flag is cleared.
            if (!pendingPop) {
                playExitAnimation();
            } else {
                pendingPop = false;
            }
        }
    }
}
