// Stand-in for the app's copy of glomadrian's MaterialAnimatedSwitch (no registry serves it): a small switch View,
// a rounded track with a ball that slides to the right when checked. applyStyle() applies the colours and icons
// just set, uncheck() switches back off without telling the listener, redraw() redraws; the OnCheckedChangeListener
// is told onCheckedChanged(isChecked) when the user taps the switch. With setContValue(true) the ball shows the
// press icon when checked and the release icon otherwise.
package materialanimatedswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MaterialAnimatedSwitch extends View {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private OnCheckedChangeListener listener;
    private boolean checked;
    private boolean contValue;
    private int baseColorRelease = Color.LTGRAY;
    private int ballColorRelease = Color.WHITE;
    private int baseColorPress = 0x8042A5F5;
    private int ballColorPress = 0xFF42A5F5;
    private int pressIconRes;
    private int releaseIconRes;
    private Drawable pressIcon;
    private Drawable releaseIcon;

    public MaterialAnimatedSwitch(Context context) {
        super(context);
    }

    public MaterialAnimatedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setContValue(boolean contValue) {
        this.contValue = contValue;
    }

    public void setbaseColorRelease(int color) {
        baseColorRelease = color;
    }

    public void setballColorRelease(int color) {
        ballColorRelease = color;
    }

    public void setpressIcon(int resId) {
        pressIconRes = resId;
    }

    public void setreleaseIcon(int resId) {
        releaseIconRes = resId;
    }

    public void applyStyle() {
        pressIcon = pressIconRes != 0 ? getResources().getDrawable(pressIconRes) : null;
        releaseIcon = releaseIconRes != 0 ? getResources().getDrawable(releaseIconRes) : null;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void uncheck() {
        checked = false;
        invalidate();
    }

    public void redraw() {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            // Flips at once with no sliding motion, unlike the published MaterialAnimatedSwitch,
            // which animates the ball across the track.
            checked = !checked;
            invalidate();
            if (listener != null) listener.onCheckedChanged(checked);
        }
        return true;
    }

    /** A switch's own size (56 by 32 dp) where the layout leaves it free (wrap_content). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (56 * d), widthMeasureSpec), resolveSize((int) (32 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float radius = Math.min(h, w) / 2f;
        float cy = getPaddingTop() + h / 2f;
        track.set(getPaddingLeft(), cy - radius / 2f, getPaddingLeft() + w, cy + radius / 2f);
        paint.setColor(checked ? baseColorPress : baseColorRelease);
        canvas.drawRoundRect(track, radius / 2f, radius / 2f, paint);
        float cx = checked ? getPaddingLeft() + w - radius : getPaddingLeft() + radius;
        paint.setColor(checked ? ballColorPress : ballColorRelease);
        canvas.drawCircle(cx, cy, radius, paint);
        Drawable icon = checked ? pressIcon : releaseIcon;
        if (contValue && icon != null) {
            int r = (int) (radius * 0.7f);
            icon.setBounds((int) cx - r, (int) cy - r, (int) cx + r, (int) cy + r);
            icon.draw(canvas);
        }
    }
}
