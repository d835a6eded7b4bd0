/*
 * Checks CountDownViewModel under Robolectric in two ways: how long the countdown lasts for each
 * preferred-app type according to the stored switches, and what its LiveData reports while the
 * main looper is moved forward in fake time. Settings go through the Preferences singleton before
 * the model reads them. The timer tests observe the LiveData before calling start, so no posted
 * value is missed.
 */
package app.countdown;

import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import model.PreferApp;
import results.VoidResult;
import zalnonor.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The countdown: how long it is for each kind of preferred app, and how the timer reports.
 */
@RunWith(RobolectricTestRunner.class)
public class CountDownTest {

    private final CountDownViewModel model = new CountDownViewModel();
    private final Preferences prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Each call builds a PreferApp for package "a.b" with the given type and asks the model for
     * its countdown length.
     */
    private long millis(int type) {
        return model.computeCountDownMillis(RuntimeEnvironment.getApplication(), new PreferApp("a.b", type));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * observeForever registers an observer that needs no lifecycle owner, so each value posted
     * afterwards is appended to the returned list in order.
     */
    private static <T> List<T> record(androidx.lifecycle.LiveData<T> data) {
        List<T> values = new ArrayList<>();
        data.observeForever(values::add);
        return values;
    }

    @Test
    public void eachKindOfPreferredAppHasItsOwnSwitch() {
        // Five half-seconds gives 5 × 500 = 2500 ms. With only the hidden switch on, just type 1
        // gets the full length, and the other types get 0.
        prefs.newEditor().put("default_browser_count_down", 5).put("count_down_for_hidden", true).apply();

        assertEquals(0, millis(0));
        assertEquals(2500, millis(1));
        assertEquals(0, millis(2));
        assertEquals(0, millis(3));
        // Turning on the default and custom switches raises types 0 and 2 to 2500 as well.
        prefs.newEditor().put("count_down_for_default", true).put("count_down_for_custom", true).apply();
        assertEquals(2500, millis(0));
        assertEquals(2500, millis(2));
    }

    /**
     * Starts the default browser's countdown of that many half seconds.
     */
    private void start(int halfSeconds) {
        prefs.newEditor().put("default_browser_count_down", halfSeconds).put("count_down_for_default", true).apply();
        model.start(new PreferApp("a.b", 0), RuntimeEnvironment.getApplication());
    }

    @Test
    public void theTimerTicksDownAndFinishesOnce() {
        List<Long> ticks = record(model.getRemainingMillis());
        List<VoidResult> finished = record(model.getFinishedEvent());
        start(1);

        // After 250 ms the first tick carries the full 500 ms from start(1), and the latest has
        // dropped to at most 300.
        idle(250);
        assertTrue(model.isRunning());
        assertEquals(500L, (long) ticks.get(0));
        assertTrue(ticks.get(ticks.size() - 1) <= 300);
        assertTrue(finished.isEmpty());
        // The total is now 750 ms, past the 500 ms length, so the timer has stopped and posted its
        // finished event exactly once.
        idle(500);
        assertFalse(model.isRunning());
        assertEquals(1, finished.size());
    }

    @Test
    public void stoppingReportsTheElapsedTimeAndNeverFinishes() {
        List<Long> progress = record(model.getProgressMillis());
        List<VoidResult> finished = record(model.getFinishedEvent());
        // Four half-seconds is 2000 ms. Stopping at 700 ms posts one progress value equal to the
        // elapsed time, and the extra 3000 ms shows that no finish follows.
        start(4);
        idle(700);
        model.stop();
        idle(3000);

        assertFalse(model.isRunning());
        assertEquals(1, progress.size());
        assertEquals(700L, (long) progress.get(0));
        assertTrue(finished.isEmpty());
    }
}
