/*
 * Drives the hidden-browsers list in BrowserHiddenActivity under Robolectric through its
 * multi-select action mode. A row counts as selected by its background color, and the mode title
 * shows the selected count over the total. The stored hidden set is seeded before the activity
 * opens, so the list starts from it. The action mode is read by reflection, and null there means
 * selection mode has ended. Deletion is checked three ways: in the list, in the stored set, and in
 * the chooser shown for a link.
 */
package galvano.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import galvano.app.ui.activities.BrowserHiddenActivity;
import galvano.open.with.specified.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The hidden apps: BrowserHiddenActivity.
 */
public class HiddenAppsTest extends AppTestBase {

    /**
     * Assigned by each test through open(); every helper below dereferences it, so the helpers
     * must not run before the activity is opened.
     */
    private BrowserHiddenActivity activity;

    private ListView list() {
        return activity.findViewById(R.id.list_view);
    }

    /**
     * True only when the row's background is a ColorDrawable of exactly the listItemChecked color;
     * a missing or other drawable counts as unchecked. getChildAt indexes laid-out rows, which
     * matches list positions here because all three rows fit on screen.
     */
    private boolean checked(int position) {
        View row = list().getChildAt(position);
        return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor()
                == ContextCompat.getColor(app, R.color.listItemChecked);
    }

    /**
     * Reads the activity's private field by its name, so renaming that field breaks this only at
     * run time.
     */
    private ActionMode mode() {
        return ReflectionHelpers.getField(activity, "actionMode");
    }

    @Test
    public void checkedHiddenAppsAreDeletedFromTheHiddenList() {
        set("browser_not_show_list", new TreeSet<>(Arrays.asList("com.android.chrome", "com.opera.browser",
                "org.mozilla.firefox")));
        activity = open(BrowserHiddenActivity.class, new Intent(app, BrowserHiddenActivity.class));
        assertEquals(Arrays.asList("Chrome", "Opera", "Firefox"), rows(list(), R.id.item_app_text));

        // A long click on row 1 (Opera) starts selection mode with that row selected: 1 of 3.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(1), 1, 1);
        idle(500);
        assertTrue(checked(1));
        assertEquals("1/3", mode().getTitle().toString());
        // Once the mode is active, a plain click toggles a row: Opera and Firefox are now
        // selected, giving 2/3.
        list().performItemClick(list().getChildAt(2), 2, 2);
        assertEquals("2/3", mode().getTitle().toString());
        // Invert flips every row: {1,2} becomes {0}, so only Chrome stays selected and the title
        // reads 1/3.
        activity.onActionItemClicked(mode(), new RoboMenuItem(R.id.menu_invert_select));
        idle(500);
        assertTrue(checked(0) && !checked(1) && !checked(2));
        assertEquals("1/3", mode().getTitle().toString());
        // Select all gives 3/3, then clicking row 2 deselects Firefox, leaving Chrome and Opera at
        // 2/3.
        activity.onActionItemClicked(mode(), new RoboMenuItem(R.id.menu_select_all));
        list().performItemClick(list().getChildAt(2), 2, 2);
        assertEquals("2/3", mode().getTitle().toString());

        // Delete removes Chrome and Opera from the hidden set and ends the mode, so the remaining
        // Firefox row is shown unchecked.
        activity.onActionItemClicked(mode(), new RoboMenuItem(R.id.menu_delete));
        idle(500);
        assertNull(mode());
        assertEquals(Arrays.asList("Firefox"), rows(list(), R.id.item_app_text));
        assertFalse(checked(0));
        assertEquals(Collections.singleton("org.mozilla.firefox"), get("browser_not_show_list", new TreeSet<String>()));
        // Once unhidden, Chrome and Opera are offered for a link again, while Firefox, still
        // hidden, is not.
        assertEquals(Arrays.asList("Chrome", "Opera"), rows(view("https://example.com/").findViewById(R.id.recycler_view), R.id.text));
    }

    @Test
    public void backLeavesTheSelectionFirstThenCloses() {
        set("browser_not_show_list", new TreeSet<>(Collections.singleton("com.opera.browser")));
        activity = open(BrowserHiddenActivity.class, new Intent(app, BrowserHiddenActivity.class));
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);

        // The first back only ends the selection and clears the row highlight; the second back
        // finishes the activity.
        activity.onBackPressed();
        idle(500);
        assertNull(mode());
        assertFalse(checked(0));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
