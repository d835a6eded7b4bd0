/*
 * Holds an app's package name, label and icon for display and compares instances by all three, so
 * two entries for one package with different labels are distinct.
 */
package model;

import android.graphics.drawable.Drawable;

import java.util.Objects;

/**
 * An app that can be chosen: its package name, label and icon, compared by value.
 */
public class AppInfo {

    private final String packageName;
    private final String label;
    private final Drawable icon;

    public AppInfo(String packageName, String label, Drawable icon) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppInfo)) {
            return false;
        }
        AppInfo other = (AppInfo) o;
        // Objects.equals lets any field be null; the icon is compared with the Drawable's own
        // equals.
        return Objects.equals(packageName, other.packageName) && Objects.equals(label, other.label)
                && Objects.equals(icon, other.icon);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal instances always give equal hash codes.
        return Objects.hash(packageName, label, icon);
    }
}
