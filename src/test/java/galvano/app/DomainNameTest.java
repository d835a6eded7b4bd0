/*
 * Tests DomainNamePreferenceActivity, which lists apps and then the domain names stored for the
 * chosen app. The helpers open the screen with any intent, read row texts, tap rows, type into the
 * add field and press back, idling after each step. The screen has layered states: the app list,
 * one app's names, a selection action mode and an add or edit layout. Back leaves these one at a
 * time. Edits reach DomainRuleStore only when the screen pauses or the app is left, and the tests
 * check them there through resolveBrowser or queryRules.
 */
package galvano.app;

import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import galvano.app.ui.activities.DomainNamePreferenceActivity;
import galvano.open.with.specified.app.R;
import model.PreferApp;
import zalnonor.DomainRule;
import zalnonor.DomainRuleStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The domain names per app: DomainNamePreferenceActivity with DomainNameAdapter.
 */
public class DomainNameTest extends AppTestBase {

    private DomainNamePreferenceActivity activity;

    private void openScreen(Intent intent) {
        // setClass redirects whatever intent is passed to this activity and keeps its extras.
        activity = open(DomainNamePreferenceActivity.class, intent.setClass(app, DomainNamePreferenceActivity.class));
    }

    private ListView list() {
        return activity.findViewById(R.id.list_view);
    }

    /**
     * Each row's text is taken from its first TextView in depth-first order, because the rows have
     * no shared text id here.
     */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            texts.add(((TextView) find(list().getChildAt(i), TextView.class)).getText().toString());
        }
        return texts;
    }

    private void tap(String text) {
        int position = shown().indexOf(text);
        // The row is found by its shown text, so the tap works in both the app list and the name
        // list.
        list().performItemClick(list().getChildAt(position), position, position);
        idle(500);
    }

    private void type(String text) {
        EditText edit = activity.findViewById(R.id.et_domain_name);
        edit.setText(text);
        // The DONE editor action is what commits the typed name.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
    }

    private void back() {
        activity.onBackPressed();
        idle(500);
    }

    private boolean adding() {
        return activity.findViewById(R.id.add_domain_name_layout_bg).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theAppListHoldsTheAppsForTheLinkAndTheAppsWithRules() {
        openScreen(new Intent());
        // Without TARGET_URL every installed browser is listed. The order is not checked, so sets
        // are compared.
        assertEquals(new HashSet<>(Arrays.asList("Chrome", "Firefox", "Opera")), new HashSet<>(shown()));

        saveRules("com.opera.browser", "example.com", "example.org");
        // No browser handles the ftp link, so only the app that has stored rules appears.
        openScreen(new Intent().putExtra("TARGET_URL", "ftp://example.com/f"));
        assertEquals(Arrays.asList("Opera"), shown());
        tap("Opera");
        assertEquals(Arrays.asList("example.com", "example.org"), shown());
    }

    @Test
    public void namesAreAddedAndEditedTrimmedAndLowercasedAndSavedOnPause() {
        openScreen(new Intent());
        tap("Firefox");
        activity.findViewById(R.id.btn_add).performClick();
        assertTrue(adding());
        // The entry "  Example.COM " is stored as "example.com": it is trimmed and lowercased.
        type("  Example.COM ");
        activity.findViewById(R.id.btn_add).performClick();
        // Committing an empty entry shows a toast and adds nothing.
        type("");
        assertEquals(app.getString(R.string.can_not_input_empty_char), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_add).performClick();
        ((EditText) activity.findViewById(R.id.et_domain_name)).setText("other.org");
        // The finish menu item commits the text in the field, as the DONE action does.
        shadowOf(activity).clickMenuItem(R.id.menu_finish);
        idle(500);
        assertEquals(Arrays.asList("example.com", "other.org"), shown());

        tap("other.org");
        // Tapping an existing name opens it for editing, and the new text replaces it, normalised
        // in the same way.
        type("News.Other.ORG");
        assertEquals(Arrays.asList("example.com", "news.other.org"), shown());
        screen.pause();

        PreferApp preferred = DomainRuleStore.resolveBrowser(app, "https://www.example.com/a");
        assertEquals("org.mozilla.firefox", preferred.getPackageName());
        assertEquals(2, preferred.getType());
        assertEquals("org.mozilla.firefox", DomainRuleStore.resolveBrowser(app, "https://news.other.org/").getPackageName());
        assertEquals("", DomainRuleStore.resolveBrowser(app, "https://other.org/").getPackageName());
    }

    @Test
    public void aLongPressSelectsAndTheSelectionIsDeletedWhenTheAppIsLeft() {
        saveRules("com.opera.browser", "a.com", "b.com", "c.com");
        openScreen(new Intent());
        tap("Opera");
        // A long press starts an action mode whose title shows the selected count over the total,
        // here "1/3".
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        assertEquals("1/3", mode.getTitle().toString());
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(2), 2, 2);
        assertEquals("2/3", mode.getTitle().toString());
        // Inverting the selection {a.com, c.com} leaves only b.com. Selecting all then selects all
        // three.
        activity.onActionItemClicked(mode, new RoboMenuItem(R.id.menu_invert_select));
        assertEquals("1/3", mode.getTitle().toString());
        activity.onActionItemClicked(mode, new RoboMenuItem(R.id.menu_select_all));
        assertEquals("3/3", mode.getTitle().toString());
        // During the action mode a tap toggles a row, so b.com is deselected and the delete
        // removes a.com and c.com.
        tap("b.com");
        activity.onActionItemClicked(mode, new RoboMenuItem(R.id.menu_delete));
        idle(500);
        assertEquals(Arrays.asList("b.com"), shown());

        // Leaving the app writes the deletion to the store. Querying with all null arguments
        // returns every stored rule.
        back();
        DomainRuleStore store = new DomainRuleStore(app);
        List<DomainRule> saved = store.queryRules(null, null, null, null);
        store.close();
        assertEquals(1, saved.size());
        assertEquals("b.com", saved.get(0).getDomainName());
    }

    @Test
    public void openedFromTheChooserTheAppsListOpensWithTheLinksHost() {
        // With both extras, the screen goes straight to Opera's names, titles itself with the app
        // label and opens the add layout pre-filled with the link's host.
        openScreen(new Intent().putExtra("PACKAGE_NAME", "com.opera.browser")
                .putExtra("TARGET_URL", "https://m.example.com/a"));

        assertEquals("Opera", activity.getActionBar().getTitle().toString());
        assertTrue(adding());
        assertEquals("m.example.com", ((EditText) activity.findViewById(R.id.et_domain_name)).getText().toString());
    }

    @Test
    public void backLeavesTheAddLayoutThenTheSelectionThenTheAppThenCloses() {
        saveRules("com.opera.browser", "a.com");
        openScreen(new Intent());
        tap("Opera");
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
        activity.findViewById(R.id.btn_add).performClick();
        assertTrue(adding());

        // One back press closes both the add layout and the selection, and the stored name stays
        // listed.
        back();
        assertTrue(!adding() && ReflectionHelpers.getField(activity, "actionMode") == null);
        assertEquals(Arrays.asList("a.com"), shown());
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
        back();
        assertEquals(null, ReflectionHelpers.getField(activity, "actionMode"));
        assertEquals(Arrays.asList("a.com"), shown());
        // Back from an app's names returns to the app list of three browsers, and the next back
        // finishes the activity.
        back();
        assertEquals(3, shown().size());
        back();
        assertTrue(activity.isFinishing());
    }
}
