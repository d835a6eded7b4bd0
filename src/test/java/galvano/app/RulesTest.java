/*
 * Checks how DomainRuleStore.resolveBrowser picks an app for a URL from three sources: saved
 * domain rules, the default-browser preference and the hidden-app set. The result's type tells
 * which source decided. It also checks that DomainNameAdapter writes only real edits to the store.
 * Rules are seeded through saveRules and read back through stored().
 */
package galvano.app;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import adapters.DomainNameAdapter;
import model.PreferApp;
import zalnonor.DomainRule;
import zalnonor.DomainRuleStore;

import static org.junit.Assert.assertEquals;

/**
 * Which app a link prefers: DomainRuleStore's rules, as DomainNameAdapter saves them.
 */
public class RulesTest extends AppTestBase {

    /**
     * Opens its own store for one query with no filter, ordered by the _id column, and closes it
     * before returning.
     */
    private List<DomainRule> stored() {
        DomainRuleStore store = new DomainRuleStore(app);
        List<DomainRule> rules = store.queryRules(null, null, null, "_id");
        store.close();
        return rules;
    }

    private PreferApp resolve(String url) {
        return DomainRuleStore.resolveBrowser(app, url);
    }

    @Test
    public void theLongerMatchingNameWinsInEitherOrder() {
        // Saved in an order that puts the shortest name between the longer ones, so the longer
        // match must win by length rather than by save order. Host matching ignores case, and a
        // domain name that appears only in the path does not count.
        saveRules("com.opera.browser", "m.example.com");
        saveRules("org.mozilla.firefox", "example.com");
        saveRules("com.android.chrome", "www.example.com");

        assertEquals("com.opera.browser", resolve("https://m.example.com/a").getPackageName());
        assertEquals("com.android.chrome", resolve("https://WWW.Example.com/a").getPackageName());
        assertEquals("org.mozilla.firefox", resolve("https://example.com/m.example.com").getPackageName());
    }

    @Test
    public void aRuleForAHiddenAppHasItsOwnTypeAndTheDefaultBrowserIsTheFallback() {
        saveRules("com.opera.browser", "example.com");
        set("default_web_browser", "org.mozilla.firefox");
        // A rule match for a visible app gives type 2. The same rule with its app hidden gives
        // type 1, and falling back to the default browser gives type 0.
        assertEquals(2, resolve("https://example.com/").getType());

        set("browser_not_show_list", new TreeSet<>(Collections.singleton("com.opera.browser")));
        PreferApp hidden = resolve("https://example.com/");
        assertEquals("com.opera.browser", hidden.getPackageName());
        assertEquals(1, hidden.getType());

        PreferApp fallback = resolve("https://example.org/");
        assertEquals("org.mozilla.firefox", fallback.getPackageName());
        assertEquals(0, fallback.getType());
    }

    @Test
    public void anAppThatCannotOpenTheLinkIsNoPreferredApp() {
        saveRules("com.opera.browser", "example.com");
        // The rule matches the host, but the app cannot open an ftp link, so no app is chosen and
        // the type is 0. A bare "example.com" also resolves to no app.
        PreferApp none = resolve("ftp://example.com/f");

        assertEquals(0, none.getType());
        assertEquals(true, none.hasNoApp());
        assertEquals(true, resolve("example.com").hasNoApp());
    }

    @Test
    public void savingWritesAddedChangedAndDeletedNamesOnly() {
        // Trace: [a.com, b.com] becomes [a.org, b.com] after the update, then [a.org, b.com,
        // c.com]. Deleting positions 1 and 2 leaves [a.org], and adding gives [a.org, d.com].
        // c.com is never stored, and the second save adds no rows.
        saveRules("com.opera.browser", "a.com", "b.com");
        DomainNameAdapter adapter = new DomainNameAdapter(app, "com.opera.browser");
        adapter.updateItem(0, "a.org");
        adapter.addItem("c.com");
        adapter.toggleSelection(1);
        adapter.toggleSelection(2);
        adapter.deleteSelected();
        adapter.addItem("d.com");
        adapter.saveChanges();
        adapter.saveChanges();

        List<DomainRule> rules = stored();
        assertEquals(2, rules.size());
        // a.org comes first in _id order, so the renamed name reused the first row rather than
        // being added as a new one.
        assertEquals("a.org", rules.get(0).getDomainName());
        assertEquals("d.com", rules.get(1).getDomainName());
        assertEquals("com.opera.browser", rules.get(1).getPackageName());
        // New adapters load from the store filtered by package, so only Opera's two names appear.
        assertEquals(2, new DomainNameAdapter(app, "com.opera.browser").getCount());
        assertEquals(0, new DomainNameAdapter(app, "org.mozilla.firefox").getCount());
    }
}
