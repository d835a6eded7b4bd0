/*
 * Covers sharing a text with several links. BrowserSelectActivity finishes and hands the text to
 * BrowserSelectActivity2, which lists the numbered links and opens a bottom sheet of browsers for
 * the picked one. A link is picked by clicking its LinkSpan. Whether the sheet is showing is
 * judged by the gray backdrop's visibility. The tests cover the first link opening at once when a
 * default browser is set, and a link no app can open.
 */
package galvano.app;

import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import galvano.app.ui.activities.BrowserSelectActivity2;
import galvano.open.with.specified.app.R;
import links.LinkSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A text with several links: BrowserSelectActivity hands them to BrowserSelectActivity2.
 */
public class SeveralLinksTest extends AppTestBase {

    /**
     * Set by share() and replaced on each call.
     */
    private BrowserSelectActivity2 chooser;

    /**
     * The receiving activity must finish right after starting the second screen, which is then
     * opened with the exact intent that was handed over.
     */
    private void share(String text) {
        assertTrue(send(text).isFinishing());
        Intent handOver = started();
        assertEquals(BrowserSelectActivity2.class.getName(), handOver.getComponent().getClassName());
        chooser = open(BrowserSelectActivity2.class, handOver);
    }

    /**
     * Clicks every span whose covered text equals the given text; if no span matches, nothing
     * happens. The idle afterwards lets the click's effects settle before the caller checks the
     * sheet.
     */
    private void tapLink(String text) {
        TextView links = chooser.findViewById(R.id.tv_link);
        Spanned spanned = (Spanned) links.getText();
        for (LinkSpan span : spanned.getSpans(0, spanned.length(), LinkSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                span.onClick(links);
            }
        }
        idle(1000);
    }

    private String title() {
        return ((TextView) chooser.findViewById(R.id.bottom_sheet_title)).getText().toString();
    }

    /**
     * The sheet counts as shown exactly when its gray backdrop is visible.
     */
    private boolean sheetShown() {
        return chooser.findViewById(R.id.gray_background).getVisibility() == View.VISIBLE;
    }

    @Test
    public void linksAreNumberedWebFirstAndThePickedOneOpensInTheTappedApp() {
        share("a.com and https://b.org/x and ftp://c.net/f and ftp://d.net/g");

        TextView links = chooser.findViewById(R.id.tv_link);
        // Web links come first in text order. The other links follow with d.net before c.net, the
        // reverse of their order in the text.
        assertEquals("[1] a.com\n[2] https://b.org/x\n[3] ftp://d.net/g\n[4] ftp://c.net/f", links.getText().toString());
        Spanned spanned = (Spanned) links.getText();
        LinkSpan first = spanned.getSpans(0, spanned.length(), LinkSpan.class)[0];
        android.text.TextPaint paint = new android.text.TextPaint();
        // The first link, the one picked at start and shown as the sheet's title, is drawn in the
        // focus color.
        first.updateDrawState(paint);
        assertEquals(ContextCompat.getColor(app, R.color.colorLinkFocus), paint.getColor());
        Spanned shared = (Spanned) ((TextView) chooser.findViewById(R.id.tv_shared_text)).getText();
        assertEquals("a.com and https://b.org/x and ftp://c.net/f and ftp://d.net/g", shared.toString());
        // The shared text keeps its original wording, with one clickable span for each of the four
        // links.
        assertEquals(4, shared.getSpans(0, shared.length(), LinkSpan.class).length);
        assertEquals("a.com", title());
        assertTrue(sheetShown());

        // Back hides the sheet but leaves the screen open.
        chooser.onBackPressed();
        assertFalse(sheetShown());
        assertFalse(chooser.isFinishing());

        tapLink("https://b.org/x");
        assertEquals("https://b.org/x", title());
        assertTrue(sheetShown());
        RecyclerView list = chooser.findViewById(R.id.recycler_view);
        // The sheet lists the three browsers; tapping one starts an intent for that package with
        // the link exactly as written.
        assertEquals(Arrays.asList("Chrome", "Firefox", "Opera"), rows(list, R.id.text));
        row(list, R.id.text, "Opera").performClick();
        Intent opened = started();
        assertEquals("https://b.org/x", opened.getDataString());
        assertEquals("com.opera.browser", opened.getPackage());

        // The bar above the page shows a close button, and a tap on it closes the screen.
        share("a.com and b.org");
        ImageButton close = find(chooser.getWindow().getDecorView(), ImageButton.class);
        assertTrue(close.isShown());
        assertEquals(R.drawable.ic_close_white_24dp, shadowOf(close.getDrawable()).getCreatedFromResId());
        close.performClick();
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void thePreferredAppOpensTheFirstLinkAtOnce() {
        set("default_web_browser", "org.mozilla.firefox");
        share("a.com and b.org");

        Intent opened = started();
        assertEquals("http://a.com", opened.getDataString());
        assertEquals("org.mozilla.firefox", opened.getPackage());
    }

    @Test
    public void aLinkNoAppOpensKeepsTheListTheFirstTimeAndEndsTheNext() {
        share("ftp://c.net/f and https://b.org/x");
        // The backdrop is tapped before the link taps begin.
        chooser.findViewById(R.id.gray_background).performClick();

        // The first tap on a link no app can open only leaves the list, with no toast. The second
        // tap shows the no-app toast and finishes the screen.
        tapLink("ftp://c.net/f");
        assertFalse(chooser.isFinishing());
        assertFalse(sheetShown());
        assertNull(ShadowToast.getTextOfLatestToast());

        tapLink("ftp://c.net/f");
        assertTrue(chooser.isFinishing());
        assertEquals(app.getString(R.string.no_selectable_app), ShadowToast.getTextOfLatestToast());
    }
}
