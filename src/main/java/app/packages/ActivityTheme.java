/*
 * Sets an activity's status bar to a colour resource chosen beforehand; setStatusBarColorRes must
 * come before apply(), as the field otherwise holds 0, which is no resource id.
 */
package app.packages;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Colours an activity's status bar: setStatusBarColorRes picks the colour and apply() sets it.
 */
public class ActivityTheme {

    private final Activity activity;
    private int statusBarColorRes;

    public ActivityTheme(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarColorRes(int colorRes) {
        statusBarColorRes = colorRes;
    }

    public void apply() {
        // Below Lollipop the window has no status bar colour, so apply() does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without this flag the window does not draw the system bar background, so the colour
            // set next would not show.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, statusBarColorRes));
        }
    }
}
