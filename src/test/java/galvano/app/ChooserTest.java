/*
 * Drives BrowserSelectActivity, the chooser for a single link, through AppTestBase with the three
 * installed browsers. Each test writes preferences and then opens the chooser with a VIEW or SEND
 * intent. It then checks which rows appear in the RecyclerView, which intent gets started, and
 * whether the activity finishes. The tests cover the order given by sticky and preferred apps and
 * the countdown that opens the preferred app. They also cover the long-press row menu, toasts for
 * links that cannot be opened, and the ways to close the chooser.
 */
package galvano.app;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import galvano.app.ui.activities.BrowserSelectActivity;
import galvano.app.ui.activities.DomainNamePreferenceActivity;
import galvano.app.ui.activities.SettingsActivity;
import galvano.open.with.specified.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The one-link chooser: BrowserSelectActivity through OpenWithActivity and BaseChooserActivity.
 */
public class ChooserTest extends AppTestBase {

    private static RecyclerView list(BrowserSelectActivity chooser) {
        return chooser.findViewById(R.id.recycler_view);
    }

    private static View grayBackground(BrowserSelectActivity chooser) {
        return chooser.findViewById(R.id.gray_background);
    }

    /**
     * Four half-seconds is 2000 ms. The default switch is needed because the preferred default
     * browser has its own countdown switch.
     */
    private void preferFirefoxWithATwoSecondCountdown() {
        set("default_web_browser", "org.mozilla.firefox");
        set("count_down_for_default", true);
        set("default_browser_count_down", 4);
    }

    @Test
    public void oneLinkListsOtherAppsAndATapOpensIt() {
        set("browser_not_show_list", new TreeSet<>(Collections.singleton("com.opera.browser")));
        BrowserSelectActivity chooser = send("see example.com/a");

        assertEquals(View.VISIBLE, grayBackground(chooser).getVisibility());
        // Opera is on the hidden list, so only the other two browsers appear, in this order.
        assertEquals(Arrays.asList("Chrome", "Firefox"), rows(list(chooser), R.id.text));
        row(list(chooser), R.id.text, "Firefox").performClick();

        Intent opened = started();
        assertEquals("http://example.com/a", opened.getDataString());
        assertEquals("org.mozilla.firefox", opened.getPackage());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void stickyAppsComeFirstThenThePreferredAppInTheAccentColour() {
        set("stick_apps", new TreeSet<>(Collections.singleton("com.opera.browser")));
        preferFirefoxWithATwoSecondCountdown();
        BrowserSelectActivity chooser = view("https://example.com/a");

        // The sticky app comes first, then the preferred app, then the rest.
        assertEquals(Arrays.asList("Opera", "Firefox", "Chrome"), rows(list(chooser), R.id.text));
        TextView preferred = row(list(chooser), R.id.text, "Firefox").findViewById(R.id.text);
        // The preferred row is marked only by its text colour, which must equal the accent colour.
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent), preferred.getCurrentTextColor());
    }

    @Test
    public void preferredAppOpensAtOnceWhenItsCountdownIsOff() {
        set("default_web_browser", "org.mozilla.firefox");
        set("count_down_for_custom", true);
        set("default_browser_count_down", 4);
        BrowserSelectActivity chooser = view("https://example.com/a");

        assertEquals("org.mozilla.firefox", started().getPackage());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void countdownShowsInPlaceOfSettingsAndOpensThePreferredAppAtZero() {
        preferFirefoxWithATwoSecondCountdown();
        BrowserSelectActivity chooser = view("https://example.com/a");

        TextView countDown = chooser.findViewById(R.id.count_down_text_view);
        assertEquals(View.VISIBLE, countDown.getVisibility());
        assertEquals(View.INVISIBLE, chooser.findViewById(R.id.settings_button).getVisibility());
        // The text is read as seconds. open has already idled 1000 ms, so it must be below the
        // full 2 seconds, and nothing has been started yet.
        assertTrue(Float.parseFloat(countDown.getText().toString()) < 2f);
        assertNull(started());

        // Together with the second idled inside open, this passes the 2000 ms length.
        idle(2000);
        assertEquals("org.mozilla.firefox", started().getPackage());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void aTapOnTheTitleOnlyStopsTheCountdown() {
        preferFirefoxWithATwoSecondCountdown();
        BrowserSelectActivity chooser = view("https://example.com/a");

        // After the title tap, 3000 ms is well past the countdown's end, yet nothing opens. The
        // settings button replaces the countdown text again.
        chooser.findViewById(R.id.bottom_sheet_title).performClick();
        idle(3000);
        assertNull(started());
        assertFalse(chooser.isFinishing());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.settings_button).getVisibility());
        assertEquals(View.INVISIBLE, chooser.findViewById(R.id.count_down_text_view).getVisibility());
    }

    @Test
    public void aTapOnARowDuringTheCountdownOpensItUnlessSetToOnlyStop() {
        preferFirefoxWithATwoSecondCountdown();
        BrowserSelectActivity chooser = view("https://example.com/a");
        // With the default setting, a row tap during the countdown opens that row's app
        // immediately.
        row(list(chooser), R.id.text, "Chrome").performClick();
        assertEquals("com.android.chrome", started().getPackage());

        set("click_list_stop_count_down", true);
        // With click_list_stop_count_down set, the same tap only stops the countdown, so nothing
        // opens even after the full length has passed.
        chooser = view("https://example.com/a");
        row(list(chooser), R.id.text, "Chrome").performClick();
        idle(3000);
        assertNull(started());
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void aTextWithNoLinkToastsAndCloses() {
        BrowserSelectActivity chooser = send("nothing to open here");

        assertEquals(app.getString(R.string.text_has_no_url), ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void noAppForTheLinkToastsAndCloses() {
        // No installed browser handles an ftp link, so the chooser shows a toast and closes
        // without starting anything.
        BrowserSelectActivity chooser = view("ftp://example.com/f");

        assertEquals(app.getString(R.string.no_selectable_app), ShadowToast.getTextOfLatestToast());
        assertNull(started());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void noOtherAppOpensTheLinkInThePreferredApp() {
        set("browser_not_show_list", new TreeSet<>(Arrays.asList("com.android.chrome",
                "com.opera.browser", "org.mozilla.firefox")));
        set("default_web_browser", "org.mozilla.firefox");
        BrowserSelectActivity chooser = view("https://example.com/a");

        assertEquals(app.getString(R.string.no_selectable_app_auto_open), ShadowToast.getTextOfLatestToast());
        assertEquals("org.mozilla.firefox", started().getPackage());
        assertTrue(chooser.isFinishing());
    }

    /**
     * A long press on a row opens an AlertDialog menu, and the newest dialog is taken to be that
     * menu.
     */
    private AlertDialog longPress(BrowserSelectActivity chooser, String label) {
        row(list(chooser), R.id.text, label).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog menu, int position) {
        // The click passes no view and uses the position as the id. The idle lets the list rebuild
        // after the menu action.
        menu.getListView().performItemClick(null, position, position);
        idle(1000);
    }

    @Test
    public void theRowMenuSticksAndUnsticksAnApp() {
        BrowserSelectActivity chooser = view("https://example.com/a");
        AlertDialog menu = longPress(chooser, "Opera");
        // The label of the first menu item depends on the state: "stick" for a normal row and
        // "cancel stick" for a sticky one. Choosing it toggles the state.
        assertEquals(app.getString(R.string.select_stick), menu.getListView().getAdapter().getItem(0).toString());
        choose(menu, 0);
        assertEquals(Arrays.asList("Opera", "Chrome", "Firefox"), rows(list(chooser), R.id.text));

        menu = longPress(chooser, "Opera");
        assertEquals(app.getString(R.string.cancel_stick), menu.getListView().getAdapter().getItem(0).toString());
        choose(menu, 0);
        // After unsticking, Opera returns to its place after Chrome and Firefox.
        assertEquals(Arrays.asList("Chrome", "Firefox", "Opera"), rows(list(chooser), R.id.text));
    }

    @Test
    public void theRowMenuHidesAnApp() {
        BrowserSelectActivity chooser = view("https://example.com/a");
        // The second menu item hides the app. This removes its row and adds its package to the
        // stored hidden set.
        choose(longPress(chooser, "Chrome"), 1);

        assertEquals(Arrays.asList("Firefox", "Opera"), rows(list(chooser), R.id.text));
        assertEquals(Collections.singleton("com.android.chrome"), get("browser_not_show_list", new TreeSet<String>()));
    }

    @Test
    public void theRowMenuEditsDomainNamesAndComingBackRebuildsTheList() {
        BrowserSelectActivity chooser = view("https://example.com/a");
        // The third menu item starts the domain-name screen and passes the app's package and the
        // current link.
        choose(longPress(chooser, "Opera"), 2);

        Intent edit = started();
        assertEquals(DomainNamePreferenceActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("com.opera.browser", edit.getStringExtra("PACKAGE_NAME"));
        assertEquals("https://example.com/a", edit.getStringExtra("TARGET_URL"));

        // Stopping and restarting the screen acts like coming back from the editor. Because the
        // sticky set changes between these steps, the reordered rows prove that the list is
        // rebuilt on return and the chooser stays open.
        screen.pause().stop();
        set("stick_apps", new TreeSet<>(Collections.singleton("com.opera.browser")));
        screen.restart().resume();
        idle(1000);
        assertFalse(chooser.isFinishing());
        assertEquals(Arrays.asList("Opera", "Chrome", "Firefox"), rows(list(chooser), R.id.text));
    }

    @Test
    public void aLongPressOnTheTitleCopiesTheLink() {
        BrowserSelectActivity chooser = view("https://example.com/a");
        // A long press on the title copies the link exactly as received to the clipboard and
        // confirms it with a toast.
        chooser.findViewById(R.id.bottom_sheet_title).performLongClick();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.app_select_current_link_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSettingsButtonOpensSettingsWithTheLink() {
        BrowserSelectActivity chooser = view("https://example.com/a");
        // The settings screen receives the current link under the same TARGET_URL key that the
        // domain editor uses.
        chooser.findViewById(R.id.settings_button).performClick();

        Intent settings = started();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("https://example.com/a", settings.getStringExtra("TARGET_URL"));
    }

    @Test
    public void backTheGreyBackgroundAndASwipeDownCloseTheChooser() {
        BrowserSelectActivity chooser = view("https://example.com/a");
        // Back, a tap on the grey background, and hiding the bottom sheet each finish the chooser.
        // A fresh chooser is opened for each case.
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());

        chooser = view("https://example.com/a");
        grayBackground(chooser).performClick();
        assertTrue(chooser.isFinishing());

        chooser = view("https://example.com/a");
        // The state change is delivered through the sheet's callback, so the idle is needed before
        // checking that the chooser is finishing.
        BottomSheetBehavior.from(chooser.findViewById(R.id.bottom_sheet)).setState(BottomSheetBehavior.STATE_HIDDEN);
        idle(1000);
        assertTrue(chooser.isFinishing());
    }
}
