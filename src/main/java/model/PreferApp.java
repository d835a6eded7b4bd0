package model;

import android.text.TextUtils;

/**
 * The app preferred for a link. The type tells where it comes from: 0 the default browser, 1 a
 * rule for a hidden app, 2 a rule.
 */
public class PreferApp {

    private final String packageName;
    private final int type;

    public PreferApp(String packageName, int type) {
        this.packageName = packageName;
        this.type = type;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getType() {
        return type;
    }

    public boolean hasNoApp() {
        return TextUtils.isEmpty(packageName);
    }

    public boolean isEnabled() {
        return !hasNoApp();
    }
}
