package base;

import android.app.Activity;

/**
 * The base of the settings screens: a framework Activity, with the framework action bar that
 * they use.
 */
public class ThemedActivity extends Activity {
}
