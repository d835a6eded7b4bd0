/*
 * Drives the app in Robolectric from system properties and prints each screen as a user would see
 * it. run() installs the listed apps, turns the link, text or launcher choice into the first step,
 * then feeds each step to act() and lets settle() run the looper, open started screens, close
 * finished ones and print the top screen and any dialog. Screens live in a stack of activity
 * controllers, top first, and views() gives the depth-first list of views that press(), find() and
 * print() all scan.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;

import galvano.open.with.specified.app.R;

import model.TargetUrl;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not a test: it runs the app in Robolectric as Android would and prints what
 * each screen shows. Surefire runs it only when it is named: mvn -q test -Dtest=Start, with
 * -Dapps=package=Label,... (apps that open web links), -Dlink=URL (ACTION_VIEW) or -Dtext=TEXT
 * (ACTION_SEND) or neither (the launcher screen), and -Dsteps="tap X; hold X; type X; done;
 * pick X; swipe; back; wait S; view URL; send TEXT; launch", what a user then does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This app's screens opened so far, newest on top; another app's screen is never pushed, since
     * open() only reports it.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Toast count already printed, so settle() prints each toast only once.
     */
    private int toastsSeen;

    /**
     * Installs an app that opens http and https links and has a launcher entry.
     */
    public static void installApp(String packageName, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        pm.installPackage(info);
        // Each app gets one exported activity named package.Main that both filters below point at,
        // so it answers web links and also appears as a launcher entry.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(component).exported = true;
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        // Both schemes go in one filter, so the app matches http and https links alike.
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(component, view);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, main);
    }

    @Test
    public void run() throws Exception {
        // Example: -Dapps=com.a=Browser A,com.b installs com.a labelled Browser A and com.b
        // labelled com.b; empty entries, including an unset property, are skipped.
        for (String entry : System.getProperty("apps", "").split(",")) {
            String[] parts = entry.trim().split("=", 2);
            if (!parts[0].isEmpty()) {
                installApp(parts[0], parts.length > 1 ? parts[1] : parts[0]);
            }
        }
        String link = System.getProperty("link");
        String text = System.getProperty("text");
        List<String> steps = new ArrayList<>();
        // link wins over text; with neither, the first step opens the launcher screen.
        steps.add(link != null ? "view " + link : text != null ? "send " + text : "launch");
        // Steps are split on semicolons and trimmed below, so spaces around them and empty steps
        // do no harm.
        steps.addAll(Arrays.asList(System.getProperty("steps", "").split(";")));
        for (String step : steps) {
            step = step.trim();
            if (!step.isEmpty()) {
                System.out.println("\n> " + step);
                act(step);
                settle();
            }
        }
    }

    private void act(String step) throws Exception {
        // Example: "wait 1.5" gives the word wait and the arg 1.5; a bare "done" gives an empty
        // arg.
        String word = step.split(" ", 2)[0];
        String arg = step.length() > word.length() ? step.substring(word.length() + 1).trim() : "";
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (word.equals("view")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
        } else if (word.equals("send")) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg);
        }
        if (word.equals("launch") || word.equals("view") || word.equals("send")) {
            // The intent is pinned to this app's package so it resolves to one of this app's
            // screens rather than to an installed app.
            open(intent.setPackage(app.getPackageName()), false);
            return;
        }
        // Every other step needs a screen; with none open it does nothing.
        if (screens.isEmpty()) {
            return;
        }
        Activity top = screens.peek().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes the step, so taps, typing and back reach it rather than the
        // screen behind it.
        boolean inDialog = dialog != null && dialog.isShowing();
        View root = inDialog ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        switch (word) {
            case "tap":
            case "hold":
                if (!press(root, arg, word.equals("hold"))) {
                    System.out.println("  (nothing on screen reads \"" + arg + "\")");
                }
                break;
            case "type":
                EditText edit = find(root, EditText.class);
                edit.setText(arg);
                break;
            case "pick":
                NumberPicker picker = find(root, NumberPicker.class);
                // arg must be one of the picker's displayed values; its index is added to the
                // minimum value to get the picker value.
                int index = Arrays.asList(picker.getDisplayedValues()).indexOf(arg);
                // Calls the private setter with notify true, as a user scroll would, so the
                // picker's value change listener fires; setValue would not notify it.
                Method scrolled = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
                scrolled.setAccessible(true);
                scrolled.invoke(picker, picker.getMinValue() + index, true);
                break;
            case "done":
                // Acts as the keyboard's done key on the first visible text field, running its
                // editor action listener.
                find(root, EditText.class).onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "swipe":
                for (View v : views(root)) {
                    // Only views whose coordinator layout params carry a BottomSheetBehavior are
                    // sheets; each one found is hidden, as a swipe down would do.
                    if (v.getLayoutParams() instanceof CoordinatorLayout.LayoutParams
                            && ((CoordinatorLayout.LayoutParams) v.getLayoutParams()).getBehavior() instanceof BottomSheetBehavior) {
                        BottomSheetBehavior.from(v).setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }
                break;
            case "back":
                if (inDialog) {
                    dialog.onBackPressed();
                } else {
                    top.onBackPressed();
                }
                break;
            case "wait":
                // Seconds as a decimal, so 2.5 becomes 2500 ms of looper time.
                idle(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /**
     * Taps or holds what reads text: a row of a list, a clickable view, a link in a text, or an
     * item of the action bar's menu.
     */
    private boolean press(View root, String text, boolean hold) {
        for (View v : views(root)) {
            // Views off screen are skipped so that hidden copies of a text are not pressed.
            if (!shown(v)) {
                continue;
            }
            CharSequence shown = v instanceof TextView ? ((TextView) v).getText() : "";
            // For a tap, a link span whose own text equals the target is clicked directly, since
            // the link may be only part of its TextView's text.
            if (!hold && shown instanceof Spanned) {
                Spanned spanned = (Spanned) shown;
                for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                    if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                        span.onClick(v);
                        return true;
                    }
                }
            }
            // A view matches by its trimmed text or by its content description, so views without
            // text can be named by description.
            if (!shown.toString().trim().equals(text) && !text.contentEquals(String.valueOf(v.getContentDescription()))) {
                continue;
            }
            // Walks up from the matched view: a row inside an AdapterView goes through the list's
            // item click, otherwise the nearest clickable ancestor, the view itself included, gets
            // the click; the walk ends at the window root, whose parent is not a View.
            for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
                View parent = (View) child.getParent();
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(child);
                    if (hold) {
                        // A hold calls the list's long-click listener directly, passing the
                        // position as the id too.
                        list.getOnItemLongClickListener().onItemLongClick(list, child, position, position);
                    } else {
                        list.performItemClick(child, position, list.getItemIdAtPosition(position));
                    }
                    return true;
                }
                if (hold ? child.isLongClickable() : child.isClickable()) {
                    if (hold) {
                        child.performLongClick();
                    } else {
                        child.performClick();
                    }
                    return true;
                }
            }
        }
        // When no view matches, a tap falls back to the visible items of the action bar's options
        // menu, matched by title.
        Activity top = screens.peek().get();
        if (!hold && top.getActionBar() != null) {
            android.view.Menu menu = shadowOf(top).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                if (menu.getItem(i).isVisible() && text.contentEquals(menu.getItem(i).getTitle())) {
                    return top.onMenuItemSelected(0, menu.getItem(i));
                }
            }
        }
        return false;
    }

    /**
     * Lets the app run until it rests: screens it starts open, screens that finish close, and what
     * happened is printed, then what the screen shows.
     */
    private void settle() {
        // Half a second of looper time lets posted work run before the stack is checked.
        idle(Duration.ofMillis(500));
        while (!screens.isEmpty()) {
            Intent started = shadowOf(app).getNextStartedActivity();
            ActivityController<? extends Activity> finished = null;
            // The deque iterates from the top, so when several screens finish, the last one seen,
            // the lowest, is closed first; the rest are closed on later passes.
            for (ActivityController<? extends Activity> screen : screens) {
                if (screen.get().isFinishing()) {
                    finished = screen;
                }
            }
            // A started screen is handled before a finished one, so a screen that starts another
            // and then finishes has the new one opened first.
            if (started != null) {
                open(started, true);
            } else if (finished != null) {
                close(finished);
            } else {
                // Stops once nothing starts and nothing finishes.
                break;
            }
            idle(Duration.ofMillis(500));
        }
        // Only a rise in the toast count prints, so an old toast is not repeated after each step.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (screens.isEmpty()) {
            System.out.println("  (the app shows no screen)");
            return;
        }
        Activity top = screens.peek().get();
        System.out.println("  [" + top.getClass().getSimpleName() + "]");
        print(top.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Opens the intent's screen when it is one of this app's; another app's is only reported.
     */
    private void open(Intent intent, boolean byApp) {
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        // The package comes from an explicit component, else from the resolved activity, else from
        // the intent's own package.
        String packageName = intent.getComponent() != null ? intent.getComponent().getPackageName()
                : resolved != null ? resolved.activityInfo.packageName : intent.getPackage();
        // Example: a link intent that resolves to com.a is only printed; an intent for this app
        // that resolves to nothing and names no component is printed the same way.
        if (!app.getPackageName().equals(packageName) || resolved == null && intent.getComponent() == null) {
            System.out.println("  the app opened another app: " + describe(intent));
            return;
        }
        if (byApp) {
            System.out.println("  the app started " + describe(intent));
        }
        if (!screens.isEmpty()) {
            // The old top is paused and stopped before the new screen is created, as Android does
            // when one activity covers another.
            screens.peek().pause().stop();
        }
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : resolved.activityInfo.name;
        try {
            // setup() takes the new activity through creation to resumed and visible.
            screens.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(ActivityController<? extends Activity> screen) {
        boolean top = screen == screens.peek();
        // Only the top screen is running, so only it needs pausing and stopping before it is
        // destroyed.
        if (top) {
            screen.pause().stop();
        }
        screen.destroy();
        screens.remove(screen);
        System.out.println("  closed " + screen.get().getClass().getSimpleName());
        if (top && !screens.isEmpty()) {
            // The screen now uncovered is restarted and resumed, as after going back.
            screens.peek().restart().resume();
        }
    }

    private String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(intent.getComponent() != null
                ? intent.getComponent().getShortClassName() : String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            sb.append(" data=").append(intent.getData());
        }
        if (intent.getPackage() != null) {
            sb.append(" package=").append(intent.getPackage());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Keys are sorted so the printed line is the same on every run.
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                if (value instanceof List) {
                    List<Object> texts = new ArrayList<>();
                    for (Object item : (List<?>) value) {
                        // TargetUrl items are shown as their text, since TargetUrl has no toString
                        // of its own.
                        texts.add(item instanceof TargetUrl ? ((TargetUrl) item).getText() : item);
                    }
                    value = texts;
                }
                sb.append(' ').append(key).append('=').append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Prints the texts a user sees, in the order of the view tree. Buttons read [x], check boxes
     * [v] or [ ], text fields <x>, text in the accent colour (accent), checked rows (checked).
     */
    private void print(View root) {
        // Both colours are resolved once so text and backgrounds can be compared by value.
        int accent = ContextCompat.getColor(app, R.color.colorAccent);
        int checked = ContextCompat.getColor(app, R.color.listItemChecked);
        for (View v : views(root)) {
            if (!(v instanceof TextView) || !shown(v) || ((TextView) v).getText().length() == 0) {
                continue;
            }
            TextView tv = (TextView) v;
            String text = tv.getText().toString().replace("\n", "\n    ");
            if (tv.getParent() instanceof NumberPicker) {
                NumberPicker picker = (NumberPicker) tv.getParent();
                // The picker's inner text field is replaced by the displayed value for the
                // picker's current value, indexed from its minimum.
                text = "<" + picker.getDisplayedValues()[picker.getValue() - picker.getMinValue()] + ">";
            } else if (tv instanceof CheckBox) {
                text = (((CheckBox) tv).isChecked() ? "[v] " : "[ ] ") + text;
            } else if (tv instanceof EditText) {
                text = "<" + text + ">";
            } else if (tv instanceof Button) {
                text = "[" + text + "]";
            }
            if (tv.getCurrentTextColor() == accent) {
                text += " (accent)";
            }
            // A row reads as checked when it or any ancestor has the checked colour as a plain
            // colour background, as the domain list rows set.
            for (View p = tv; p instanceof View; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.getBackground() instanceof ColorDrawable && ((ColorDrawable) p.getBackground()).getColor() == checked) {
                    text += " (checked)";
                }
            }
            System.out.println("    " + text);
        }
    }

    private boolean shown(View v) {
        // isShown requires the view and all its ancestors to be visible; the global rect check
        // also drops views laid out outside the window or clipped away.
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    private <T extends View> T find(View root, Class<T> type) {
        for (View v : views(root)) {
            if (type.isInstance(v) && shown(v)) {
                return type.cast(v);
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " on screen");
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        // Children are inserted right after their parent, giving depth-first order: a root R with
        // children A and B, where A holds a1, yields R, A, a1, B.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    all.add(i + 1 + c, group.getChildAt(c));
                }
            }
        }
        return all;
    }

    private void idle(Duration duration) {
        // Moves the main looper's clock forward by the given time, running every task that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
