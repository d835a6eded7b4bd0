/*
 * Adapts the shared chooser activity to opening one URL. Subclasses set link, and the hooks here
 * build an ACTION_VIEW intent for it. They also read the hidden and pinned package sets from
 * Preferences and ask DomainRuleStore which browser rule applies to the URL. When the chooser
 * finds nothing to show, onNoAppsFound falls back to that rule's package, if one exists, before
 * closing.
 */
package app.openurl;

import app.countdown.BaseChooserActivity;
import galvano.open.with.specified.app.R;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import zalnonor.DomainRuleStore;
import zalnonor.Preferences;
import model.PreferApp;
import model.TargetUrl;

public abstract class OpenWithActivity extends BaseChooserActivity {

    protected TargetUrl link; // open with this link

    @Override
    protected Intent createTargetIntent(){
        // A null link gives a view intent with no data instead of failing here, but the other
        // hooks dereference link and need it set.
        Uri uri = link != null ? Uri.parse(link.getUrl()) : null;
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    @Override
    protected void onNoAppsFound(){
        PreferApp targetInfo = getTargetInfo();
        int resId;
        if(targetInfo.hasNoApp()){
            resId= R.string.no_selectable_app;
        } else {
            // Restricting the intent to the rule's package opens the URL directly in that app.
            targetIntent.setPackage(targetInfo.getPackageName());
            startActivity(targetIntent);
            resId= R.string.no_selectable_app_auto_open;
        }
        Toast.makeText(this,  resId, Toast.LENGTH_SHORT).show();
        // Runs in both branches, after the toast is queued, so the empty chooser is not left open.
        finishWithoutAnimation();
    }

    @Override
    protected void configureSettingsIntent(Intent intent){
        // The URL is passed to the settings screen under the TARGET_URL key.
        intent.putExtra("TARGET_URL", link.getUrl());
    }

    @Override
    protected Collection<String> getExcludedPackages() {
        // Default that is returned when no hidden-browser list has been stored.
        TreeSet<String> emptySet = new TreeSet<String>();
        Preferences prefs = Preferences.getInstance(this);
        return prefs.get("browser_not_show_list", emptySet);
    }

    @Override
    protected PreferApp getTargetInfo(){
        return DomainRuleStore.resolveBrowser(this, link.getUrl());
    }

    @Override
    protected Set<String> getStickApps(){
        Preferences stickAppPref = Preferences.getInstance(this);
        return stickAppPref.get("stick_apps", new TreeSet<String>());
    }
    @Override
    protected TargetUrl getTargetUrlWrapper() { return link; }
}
