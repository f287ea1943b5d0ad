// Stand-in for recyclerview-animators' ScaleInAnimationAdapter (wasabeef; no registry serves a support-library
// build): items grow from half size to full size as they are bound.
package animators.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemAnimationAdapter extends AnimationAdapter {
    private static final float FROM = 0.5f;

    public ItemAnimationAdapter(RecyclerView.Adapter adapter) {
        super(adapter);
    }

    @Override
    protected Animator[] getAnimators(View view) {
        return new Animator[]{
                ObjectAnimator.ofFloat(view, "scaleX", FROM, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", FROM, 1f)
        };
    }
}
