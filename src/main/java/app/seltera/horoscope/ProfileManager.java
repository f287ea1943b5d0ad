package app.seltera.horoscope;

import android.support.v4.app.FragmentTransaction;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.fragment_anim.FragmentTransitionAnimator;

/**
 * Handles the blank row of the love-compatibility partner picker: it opens the signup form for a
 * new profile over the astrology hub, as the hub's add-profile button does.
 */
public class ProfileManager {
    private static ProfileManager instance;

    public static ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    private ProfileManager() {
    }

    public void onEmptyProfileSelected(LockScreenActivity activity) {
        // If the form is already showing under this tag, repeated taps return here and do not
        // stack a second form on the back stack.
        if (activity.getSupportFragmentManager().findFragmentByTag("Astro Login") instanceof HoroscopeSignupFragment)
            return;
        if (AstroMainFragment.instance != null)
            AstroMainFragment.instance.captureBackground();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        FragmentTransitionAnimator animator = new FragmentTransitionAnimator(activity, transaction,
                AstroMainFragment.instance, HoroscopeSignupFragment.newInstance(activity, false), R.id.myfragment);
        // This tag and the lookup above must stay the same string, or the duplicate check stops
        // matching.
        animator.replaceFragment(5, "Astro Login");
        animator.commitWithBackStack("Astro Login");
    }
}
