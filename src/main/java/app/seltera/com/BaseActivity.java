package app.seltera.com;

import android.support.v7.app.AppCompatActivity;

/**
 * Common superclass of the app's screens (splash, tutorials, web pages, settings, channels, redeem).
 */
public class BaseActivity extends AppCompatActivity {
}
