/*
 * Lets the user pick one installed web browser, or none, and stores its package name as a string
 * preference, with an empty string meaning none. The same browser list, excluding this app and
 * headed by a none entry with an empty package name, is built both to fill the dialog and to check
 * the stored value at initialisation. Tapping a row saves immediately and closes the dialog. An
 * empty selection makes shouldDisableDependents return true, so dependent preferences are
 * disabled.
 */
package galvano.app.ui.preferences;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.packages.PackageUtils;

import galvano.open.with.specified.app.R;

import java.util.List;

import model.AppInfo;

import adapters.PackageListAdapter;

public class WebBrowserSelectPreference extends DialogPreference implements AdapterView.OnItemClickListener {

    /**
     * Created anew each time the dialog is built; onItemClick reads the tapped row from it.
     */
    private PackageListAdapter adapter;

    /**
     * Package name of the chosen browser; the empty string is the none choice and is what
     * onSetInitialValue falls back to.
     */
    private String selectedPackage;

    @TargetApi(21)
    public WebBrowserSelectPreference(Context context) {
        super(context);
    }

    public WebBrowserSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebBrowserSelectPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public WebBrowserSelectPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private List<AppInfo> loadBrowsers() {
        List<AppInfo> browsers = PackageUtils.getBrowserAppInfos(getContext(), false);
        // this app itself is not offered as a browser
        for (AppInfo info : browsers) {
            // Only the first matching entry is removed, and the loop stops at once because
            // changing the list during a for-each loop would break the iteration.
            if (getContext().getPackageName().equals(info.getPackageName())) {
                browsers.remove(info);
                break;
            }
        }
        // Index 0 is the none entry with an empty package name, so picking it clears the
        // selection.
        browsers.add(0, new AppInfo("", getContext().getString(R.string.none), null));
        return browsers;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Summary, stored value, listeners and dependents are all updated from the tapped row;
        // there is no OK step, so the choice takes effect the moment it is tapped.
        setSummary(((AppInfo) adapter.getItem(position)).getLabel());
        selectedPackage = ((AppInfo) adapter.getItem(position)).getPackageName();
        persistString(selectedPackage);
        callChangeListener(selectedPackage);
        // Must come after selectedPackage is assigned, since shouldDisableDependents reads it.
        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
        getDialog().cancel();
    }

    @Override
    public boolean shouldDisableDependents() {
        // An empty selection disables dependents in addition to whatever the base class decides;
        // null also counts as empty.
        return TextUtils.isEmpty(selectedPackage) || super.shouldDisableDependents();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        List<AppInfo> browsers = loadBrowsers();

        adapter = new PackageListAdapter(browsers);

        ListView listView = new ListView(getContext());
        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        builder.setView(listView);
        // Only one button is shown: the positive slot carries the Cancel label and just dismisses,
        // since saving happens on tap.
        builder.setNegativeButton(null, null).setPositiveButton(R.string.cancel, null);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // The full browser list is built so the stored package can be checked against the browsers
        // installed now.
        List<AppInfo> browsers = loadBrowsers();
        if (restorePersistedValue) {
            selectedPackage = getPersistedString("");
        } else {
            // An XML default is stored right away; it is still replaced with an empty string below
            // if no listed browser has that package.
            selectedPackage = (String) defaultValue;
            persistString(selectedPackage);

        }
        // A non-empty package is kept only if a listed browser has it; a stored package that is no
        // longer installed, or this app's own package, falls through and is reset.
        if (!TextUtils.isEmpty(selectedPackage)) {
            boolean exists = false;
            for (AppInfo info : browsers) {
                if (selectedPackage.equals(info.getPackageName())) {
                    setSummary(info.getLabel());
                    exists = true;
                    break;
                }
            }
            if (exists) {
                return;
            }
        }
        // The reset is persisted so later reads see none instead of the stale value.
        selectedPackage = "";
        persistString("");
        setSummary(R.string.none);
    }
}
