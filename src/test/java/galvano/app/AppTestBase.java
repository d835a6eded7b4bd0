/*
 * Shared setup for the screen tests. Before each test, three browser packages with fixed labels
 * are installed. Helpers write and read preferences and store domain rules. open launches an
 * activity through its full setup, runs the main looper for a second and keeps the controller in
 * screen so subclasses can drive later lifecycle steps. Static helpers read row texts and search
 * view trees.
 */
package galvano.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import galvano.app.ui.activities.BrowserSelectActivity;
import start.Start;
import zalnonor.DomainRule;
import zalnonor.DomainRuleStore;
import zalnonor.Preferences;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests share: three installed browsers, preferences, and a way to open a screen
 * and let it settle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public abstract class AppTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controller of the screen opened last, so a test can pause, stop, restart or resume
     * it after open returns.
     */
    protected ActivityController<? extends Activity> screen;

    /**
     * Each label here is the text the row assertions in the subclasses compare against.
     */
    @Before
    public void installBrowsers() {
        Start.installApp("com.android.chrome", "Chrome");
        Start.installApp("org.mozilla.firefox", "Firefox");
        Start.installApp("com.opera.browser", "Opera");
    }

    /**
     * Writes a single key through a new editor and applies it at once, so the next screen opened
     * reads the value.
     */
    protected void set(String key, Object value) {
        Preferences.getInstance(app).newEditor().put(key, value).apply();
    }

    protected <T> T get(String key, T defValue) {
        return Preferences.getInstance(app).get(key, defValue);
    }

    /**
     * Stores rules for the package, in the order given.
     */
    protected void saveRules(String packageName, String... domainNames) {
        // Rules are inserted one per domain in argument order, and the store is closed only after
        // the last insert.
        DomainRuleStore store = new DomainRuleStore(app);
        for (String domainName : domainNames) {
            DomainRule rule = new DomainRule();
            rule.setDomainName(domainName);
            rule.setPackageName(packageName);
            store.insertRule(rule);
        }
        store.close();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * setup drives the activity through create, start and resume. The one-second idle lets posted
     * work such as list loading run before the test looks at the views.
     */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller;
        idle(1000);
        return controller.get();
    }

    protected BrowserSelectActivity view(String url) {
        return open(BrowserSelectActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected BrowserSelectActivity send(String text) {
        return open(BrowserSelectActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    /**
     * Returns the next queued start intent and removes it from the queue, or null when nothing was
     * started; the tests use that null with assertNull.
     */
    protected Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The texts of a list's rows, in the order shown.
     */
    protected static List<String> rows(ViewGroup list, int textId) {
        // Each row must contain a TextView with textId, or the cast and getText fail.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * The first view of that type in the tree under root.
     */
    protected static <T extends View> T find(View root, Class<T> type) {
        // This is a depth-first, pre-order search: the root itself is tested before any child.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The instanceof check in the loop condition makes a leaf view skip the loop and fall
        // through to null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static View row(ViewGroup list, int textId, String text) {
        // If no row has that text, indexOf returns -1, and getChildAt returns null for an index
        // out of range.
        return list.getChildAt(rows(list, textId).indexOf(text));
    }
}
