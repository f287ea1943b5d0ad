/*
 * TabLayout subclass that forces each tab to a fixed width of AppConfig.screenWidth divided by
 * dividerFactor. It writes that width into a private superclass field by reflection, once from
 * every constructor and again whenever the factor changes.
 */
package app.seltera.com.lockscreen;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import app.utils.AppConfig;

import java.lang.reflect.Field;

public class CustomTabLayout extends TabLayout {
    /**
     * Tab width is AppConfig.screenWidth divided by this; kept at least 2.
     */
    private int dividerFactor = 4;

    public CustomTabLayout(Context context) {
        super(context);

        updateTabWidth();
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        updateTabWidth();
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        updateTabWidth();
    }

    /**
     * Values below 2 are raised to 2; e.g. a factor of 1 on a 1080-pixel screen gives 540-pixel
     * tabs, not 1080.
     */
    public void setDividerFactor(int factor) {
        dividerFactor = factor;
        if (dividerFactor < 2)
            dividerFactor = 2;

        updateTabWidth();
    }

    // Writes a private TabLayout field through reflection
    private void updateTabWidth() {
        try {
            // Integer division drops the remainder: 1080 / 4 gives 270, 1000 / 3 gives 333. A
            // screenWidth of 0 gives width 0.
            int tabWidth = AppConfig.screenWidth / dividerFactor;
            // Depends on the superclass field being named "t"; if the lookup or the write fails,
            // the exception is swallowed and the tabs keep their default width.
            Field field = TabLayout.class.getDeclaredField("t");
            field.setAccessible(true);
            field.set(this, tabWidth);
        } catch (Exception ex) {

        }
    }
}
