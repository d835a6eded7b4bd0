/*
 * Checks LinkExtractor and TargetUrl without any UI. It covers which parts of a text count as
 * links, how they split into web and non-web groups, how a link without a scheme gets one, and
 * that a TargetUrl comes back from a Parcel with the same text and URL.
 */
package galvano.app;

import android.os.Parcel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.links.LinkExtractor;
import model.TargetUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * How links are found in a text and how a found link is opened.
 */
public class LinksTest extends AppTestBase {

    /**
     * Maps links to their text, keeping the order, so whole lists can be compared in one
     * assertion.
     */
    private static List<String> texts(List<TargetUrl> links) {
        List<String> texts = new ArrayList<>();
        for (TargetUrl link : links) {
            texts.add(link.getText());
        }
        return texts;
    }

    @Test
    public void linksAreFoundInOrderAndSplitIntoWebAndOther() {
        // "1.4" contains a dot but is not a link. The found links keep their order in the text,
        // and the web group keeps a.com even though it has no scheme.
        LinkExtractor extractor = new LinkExtractor("a.com, ftp://c.net/f, 1.4 and https://b.org/x", false);

        assertEquals(Arrays.asList("a.com", "ftp://c.net/f", "https://b.org/x"), texts(extractor.getLinks()));
        assertEquals(Arrays.asList("a.com", "https://b.org/x"), texts(extractor.getWebLinks()));
        assertEquals(Arrays.asList("ftp://c.net/f"), texts(extractor.getOtherLinks()));
        assertFalse(new LinkExtractor("version 1.4, nothing else", false).hasLinks());
        // With true as the second argument, a text without links yields one entry holding the
        // whole text.
        assertEquals(Arrays.asList("no link at all"), texts(new LinkExtractor("no link at all", true).getLinks()));
    }

    @Test
    public void aLinkWithoutSchemeOpensAsHttp() {
        assertEquals("http://example.com/a", new TargetUrl("example.com/a").getUrl());
        assertEquals("http://example.com:8080/a", new TargetUrl("example.com:8080/a").getUrl());
        assertEquals("ftp://c.net/f", new TargetUrl("ftp://c.net/f").getUrl());
        // The scheme test ignores case, and scheme-less text counts as web, while ftp does not.
        assertTrue(new TargetUrl("HTTPS://b.org").isWebUrl());
        assertTrue(new TargetUrl("example.com/a").isWebUrl());
        assertFalse(new TargetUrl("ftp://c.net/f").isWebUrl());
    }

    @Test
    public void aLinkTravelsInAParcelAsItsText() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new TargetUrl("example.com/a"), 0);
        // Rewinding to 0 is required before reading back what was just written; the object is read
        // out before recycle() releases the parcel.
        parcel.setDataPosition(0);
        TargetUrl link = parcel.readParcelable(TargetUrl.class.getClassLoader());
        parcel.recycle();

        assertEquals("example.com/a", link.getText());
        assertEquals("http://example.com/a", link.getUrl());
    }
}
