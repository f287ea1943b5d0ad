// Stand-in for the app's own copy of android-process-button's SubmitProcessButton (package funlock; no registry
// serves it): the progress drawable fills the button from the left in proportion to the progress.
package com.dd.processbutton.funlock;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class SubmitProcessButton extends ProcessButton {
    public SubmitProcessButton(Context context) {
        super(context);
    }

    public SubmitProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void drawProgress(Canvas canvas) {
        getProgressDrawable().setBounds(0, 0, getWidth() * getProgress() / 100, getHeight());
        getProgressDrawable().draw(canvas);
    }
}
