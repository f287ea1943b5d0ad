// Stand-in for aakira's expandable-layout ExpandableLinearLayout (no registry serves it): a LinearLayout that shows
// its content at full height when expanded and at zero height when collapsed; toggle() toggles with a 300 ms height
// animation, telling the listener before it opens (onPreOpen()) or closes (onPreClose()).
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout implements ExpandableLayout {
    private TimeInterpolator interpolator = new LinearInterpolator();
    private ExpandableLayoutListenerAdapter listener;
    private boolean expanded;
    private boolean inRecyclerView;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    /**
     * Unlike the library, this stub ignores the XML attributes, so expanded state and interpolator
     * come only from the setters, and the duration is fixed.
     */
    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The flag is stored but never read here, unlike in the library.
     */
    public void setInRecyclerView(boolean inRecyclerView) {
        this.inRecyclerView = inRecyclerView;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setListener(ExpandableLayoutListenerAdapter listener) {
        this.listener = listener;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        setHeight(expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
    }

    @Override
    public void toggle() {
        if (expanded) {
            if (listener != null) listener.onPreClose();
            animateHeight(getHeight(), 0, false);
        } else {
            if (listener != null) listener.onPreOpen();
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            animateHeight(getHeight(), getMeasuredHeight(), true);
        }
    }

    private void animateHeight(int from, int to, final boolean expand) {
        expanded = expand;
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(300);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setHeight(expand ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
            }
        });
        animator.start();
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            requestLayout();
        }
    }
}
