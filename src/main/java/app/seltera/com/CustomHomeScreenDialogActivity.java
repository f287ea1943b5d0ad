/*
 * Hosts the display settings dialog in an activity with a transparent window. onCreate records the
 * activity in a static field and shows the DisplaySettings singleton, Back finishes it, and
 * stopping or destroying it calls collectMemory.
 */
package app.seltera.com;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;

import app.seltera.settings.DisplaySettings;
import app.utils.AnalyticsLogger;

public class CustomHomeScreenDialogActivity extends BaseActivity {

    /**
     * Public and static, so other classes can read the most recently created instance.
     */
    public static Activity currentActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The transparent background lets the screen beneath show around the dialog.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        try {
            currentActivity = this;
            DisplaySettings.getInstance(this).show();
        }catch(Exception e){
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // finish() is called before super.onKeyDown, which receives the Back key as well.
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        AnalyticsLogger.getInstance().collectMemory();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AnalyticsLogger.getInstance().collectMemory();
    }
}
