/*
 * Opens SettingsActivity under Robolectric and works its PreferenceFragment by tapping rows in the
 * fragment's list. Tapping a row yields the dialog it opens, or it starts another activity. Stored
 * preference values are checked after each step: the default-browser picker, the countdown dialog
 * with its OK and Cancel paths, and the two entries that open the domain-name and hidden-apps
 * screens. Each openSettings call replaces the fragment that the helpers read.
 */
package galvano.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import galvano.app.ui.activities.BrowserHiddenActivity;
import galvano.app.ui.activities.DomainNamePreferenceActivity;
import galvano.app.ui.activities.SettingsActivity;
import galvano.open.with.specified.app.R;
import model.AppInfo;
import zalnonor.DomainRuleStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The settings screen: default browser, countdown, and the entries to the other screens.
 */
public class SettingsTest extends AppTestBase {

    private PreferenceFragment settings;

    private void openSettings(Intent intent) {
        // setClass changes the caller's intent and returns it, so extras put on it reach the
        // activity.
        SettingsActivity activity = open(SettingsActivity.class, intent.setClass(app, SettingsActivity.class));
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    /**
     * Taps the setting's row, and gives the dialog it shows.
     */
    private AlertDialog tap(String key) {
        // Matches rows by identity against the Preference object for the key and clicks each
        // match. With an unknown key nothing is clicked, and the dialog returned is whichever one
        // was shown last.
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle(500);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into the text "null" instead of throwing.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Every item in the picker list is an AppInfo; any other item type would fail this
            // cast.
            labels.add(((AppInfo) list.getItemAtPosition(i)).getLabel());
        }
        return labels;
    }

    @Test
    public void theLauncherScreenShowsTheFourSettings() {
        openSettings(new Intent());

        // A fresh install has four top-level settings, no default browser (summary "None") and a
        // countdown of 0, shown as "0.0".
        assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
        assertEquals(app.getString(R.string.none), summary("default_web_browser"));
        assertEquals(app.getString(R.string.dialog_title_count_down, "0.0"), summary("default_browser_count_down"));
    }

    @Test
    public void theDefaultBrowserIsPickedFromTheAppsThatOpenLinks() {
        openSettings(new Intent());
        ListView list = find(tap("default_web_browser").getWindow().getDecorView(), ListView.class);
        List<String> labels = labels(list);
        // "None" must come first; the browsers after it are compared as a set, since their order
        // is not fixed.
        assertEquals("None", labels.get(0));
        assertEquals(new HashSet<>(Arrays.asList("None", "Chrome", "Firefox", "Opera")), new HashSet<>(labels));

        // The row is chosen by its label's index, so the test does not depend on the order the
        // browsers are listed in.
        list.performItemClick(null, labels.indexOf("Firefox"), 0);
        idle(500);
        assertEquals("Firefox", summary("default_web_browser"));
        // The preference stores the package name, and resolveBrowser then uses it as the fallback
        // for a URL that no rule covers.
        assertEquals("org.mozilla.firefox", get("default_web_browser", ""));
        assertEquals("org.mozilla.firefox", DomainRuleStore.resolveBrowser(app, "https://example.com/").getPackageName());

        list = find(tap("default_web_browser").getWindow().getDecorView(), ListView.class);
        // Row 0, "None", stores an empty string; the "-" default tells a stored empty value apart
        // from a missing key.
        list.performItemClick(null, 0, 0);
        assertEquals("None", summary("default_web_browser"));
        assertEquals("", get("default_web_browser", "-"));
    }

    @Test
    public void aDefaultBrowserNoLongerInstalledReadsAsNone() {
        set("default_web_browser", "com.uninstalled.browser");
        openSettings(new Intent());

        assertEquals("None", summary("default_web_browser"));
        assertEquals("", get("default_web_browser", "-"));
    }

    @Test
    public void theCountdownIsStoredOnOkAndNotOnCancel() {
        openSettings(new Intent());
        AlertDialog dialog = tap("default_browser_count_down");
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        // The picker runs from 0 to 10, and index 10 shows "5.0", so the shown value is half the
        // stored one: picking 5 shows "2.5" but stores 5.
        assertEquals(0, picker.getMinValue());
        assertEquals(10, picker.getMaxValue());
        assertEquals("5.0", picker.getDisplayedValues()[10]);
        picker.setValue(5);
        // Each click toggles a checkbox: "count down for default" and "click list stops countdown"
        // become true, while the hidden-app option is left false.
        dialog.findViewById(R.id.cb_count_down_for_default_browser).performClick();
        dialog.findViewById(R.id.cb_click_list_item_stop_count_down).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);

        assertEquals(app.getString(R.string.dialog_title_count_down, "2.5"), summary("default_browser_count_down"));
        assertEquals(5, (int) get("default_browser_count_down", 0));
        assertEquals(true, get("count_down_for_default", false));
        assertEquals(false, get("count_down_for_hidden", false));
        assertEquals(true, get("click_list_stop_count_down", false));

        // Cancel discards both the new picker value and the checked custom-browser box, so the
        // values saved by OK remain.
        dialog = tap("default_browser_count_down");
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(1);
        ((CheckBox) dialog.findViewById(R.id.cb_count_down_for_custom_browser)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(500);
        assertEquals(5, (int) get("default_browser_count_down", 0));
        assertEquals(false, get("count_down_for_custom", false));
    }

    @Test
    public void theEntriesOpenDomainNamesWithTheLinkAndHiddenApps() {
        // The link passed to the settings screen is forwarded as TARGET_URL to the domain-name
        // screen.
        openSettings(new Intent().putExtra("TARGET_URL", "https://example.com/a"));
        tap("domain_name_preference");
        Intent domains = started();
        assertEquals(DomainNamePreferenceActivity.class.getName(), domains.getComponent().getClassName());
        assertEquals("https://example.com/a", domains.getStringExtra("TARGET_URL"));

        tap("browser_not_show_list");
        assertEquals(BrowserHiddenActivity.class.getName(), started().getComponent().getClassName());

        // Without a link, no TARGET_URL is forwarded. The final null check confirms that the tap
        // started only that one activity.
        openSettings(new Intent());
        tap("domain_name_preference");
        assertFalse(started().hasExtra("TARGET_URL"));
        assertNull(started());
    }
}
