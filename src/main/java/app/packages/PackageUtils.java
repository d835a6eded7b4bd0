/*
 * Looks up installed apps through PackageManager and turns them into AppInfo records with package
 * name, label and icon. Lookups can target one package, every activity matching an intent, or apps
 * that open web links. canResolve only checks whether any activity can handle an intent.
 */
package app.packages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import model.AppInfo;

public class PackageUtils {

    public static AppInfo getAppInfo(Context context, String packageName) {

        PackageManager packageManager = context.getPackageManager();
        PackageInfo pInfo = null;

        try {
            // Flag 0 requests only the basic package info; the label and icon come from
            // applicationInfo.
            pInfo = packageManager.getPackageInfo(packageName, 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays null when the package is not installed, so callers must handle a null return.
        AppInfo appInfo = null;
        if (pInfo != null) {
            appInfo = new AppInfo(pInfo.packageName, pInfo.applicationInfo.loadLabel(packageManager).toString(),
                    pInfo.applicationInfo.loadIcon(packageManager));
        }
        return appInfo;
    }

    public static List<AppInfo> queryAppInfos(Context context, Intent intent, boolean inSelf){
        List<AppInfo> appInfos = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        // MATCH_ALL asks the system not to apply its default filtering, so more matches are
        // returned.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);

        for (ResolveInfo resolveInfo : resolveInfos) {
            // Keeps only exported activities. The app's own activities are excluded unless inSelf
            // is true.
            if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.exported &&
                    (inSelf || !resolveInfo.activityInfo.packageName.equals(context.getPackageName()))) {
                // Adds one entry per resolved activity, so a package with several matching
                // activities appears more than once.
                appInfos.add(new AppInfo(resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.applicationInfo.loadLabel(pm).toString(),
                        resolveInfo.activityInfo.applicationInfo.loadIcon(pm)));
            }
        }

        return appInfos;
    }

    public static List<AppInfo> getBrowserAppInfos(Context context, boolean inSelf) {
        // A VIEW intent on an http URI matches apps that register to open web links.
        Uri uri = Uri.parse("http://");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return queryAppInfos(context, intent, inSelf);
    }

    public static boolean canResolve(Context context, Intent intent){
        PackageManager pm = context.getPackageManager();
        int flags = 0;
        // MATCH_ALL is passed only on API 23 and above; older versions use flag 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PackageManager.MATCH_ALL;
        }
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, flags);
        // True when at least one activity can handle the intent.
        return resolveInfos.size() > 0;
    }
}
