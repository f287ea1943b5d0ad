// Stand-in for the app's own copy of android-process-button's ProcessButton (package funlock; the copy's source is not
// in the first commit and no registry serves it): a Button whose background follows its progress, 0 = normal (pressed
// state shown), 1-99 = normal with the progress drawn by the subclass, 100 = complete, below 0 = error. Its
// drawables are the copy's *_fun ones, read through com.dd.processbutton.R, each button holding its own mutable copy.
package com.dd.processbutton.funlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.dd.processbutton.R;

public abstract class ProcessButton extends Button {
    private int progress;
    private final GradientDrawable progressDrawable;
    private final GradientDrawable completeDrawable;
    private final GradientDrawable errorDrawable;
    private final StateListDrawable normalDrawable = new StateListDrawable();

    public ProcessButton(Context context) {
        this(context, null);
    }

    public ProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressDrawable = gradient(R.drawable.rect_progress_fun);
        completeDrawable = gradient(R.drawable.rect_complete_fun);
        errorDrawable = gradient(R.drawable.rect_error_fun);
        normalDrawable.addState(new int[]{android.R.attr.state_pressed}, gradient(R.drawable.rect_pressed_fun));
        normalDrawable.addState(new int[0], gradient(R.drawable.rect_normal_fun));
        setBackground(normalDrawable);
    }

    private GradientDrawable gradient(int resId) {
        return (GradientDrawable) getResources().getDrawable(resId).mutate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progress >= 100) {
            setBackground(completeDrawable);
        } else if (progress < 0) {
            setBackground(errorDrawable);
        } else {
            setBackground(normalDrawable);
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public GradientDrawable getProgressDrawable() {
        return progressDrawable;
    }

    public GradientDrawable getCompleteDrawable() {
        return completeDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress > 0 && progress < 100) {
            drawProgress(canvas);
        }
        super.onDraw(canvas);
    }

    public abstract void drawProgress(Canvas canvas);
}
