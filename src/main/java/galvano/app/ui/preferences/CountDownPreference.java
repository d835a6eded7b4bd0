/*
 * Provides a dialog-backed setting for a countdown length, kept as an integer count of half steps
 * and shown with one decimal. The dialog pairs a number picker limited to 0–10 (shown as 0.0 to
 * 5.0) with four checkboxes that mirror boolean entries in the shared Preferences store. Pressing
 * OK sends the picker value through setCountDown, which updates the summary and persists the
 * integer, and then writes the four checkbox states in one editor. onSetInitialValue also goes
 * through setCountDown, so the summary is filled in before the dialog is ever opened.
 */
package galvano.app.ui.preferences;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import zalnonor.Preferences;

import galvano.open.with.specified.app.R;

import java.util.Locale;

public class CountDownPreference extends DialogPreference {

    // stored in steps of 0.5, so the displayed value is half of it
    private int countDown;

    @TargetApi(21)
    public CountDownPreference(Context context) {
        super(context);
    }

    public CountDownPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public CountDownPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reads a separate key from the Preferences store, not this preference's own persisted value,
     * and halves it: a stored 3 yields 1.5, and the fallback of 0 yields 0.0.
     */
    public static float getDefaultCountDown(Context context) {
        return ((float) Preferences.getInstance(context).get("default_browser_count_down", 0).intValue()) / 2;
    }

    private String formatCountDownTitle(NumberPicker numberPicker, int value) {
        // The label comes from the picker's displayed values, so value is an index into that array
        // rather than a number to format; value 3 shows the label for 1.5.
        return getContext().getString(R.string.dialog_title_count_down, numberPicker.getDisplayedValues()[value]);
    }

    /**
     * Builds one label per integer from min to max inclusive, each showing that integer halved
     * with one decimal; (0, 10) gives 11 labels from 0.0 through 5.0, using the default locale's
     * decimal separator.
     */
    private String[] buildDisplayedValues(int min, int max) {
        String[] values = new String[max - min + 1];
        for (int i = 0; i < values.length; ++i) {
            values[i] = String.format(Locale.getDefault(), "%01.01f", (float) min / 2);
            // min doubles as the running value, so the loop counter only bounds the array.
            ++min;
        }
        return values;
    }

    /**
     * Updates the field, summary and storage together; notifyChanged makes the preference list
     * redraw the new summary. A value of 7 persists 7 and shows 3.5.
     */
    public void setCountDown(int countDown) {
        this.countDown = countDown;
        setSummary(getContext().getString(R.string.dialog_title_count_down,
                String.format(Locale.getDefault(), "%01.01f", (double) countDown / 2)));
        persistInt(countDown);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is taken as a raw integer in half steps, so a default of 4 means 2.0.
        return a.getInt(index, 0);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        View viewPeriodDialog = LayoutInflater.from(getContext()).inflate(R.layout.dialog_count_down, null);

        final CheckBox defaultBrowserCheck = (CheckBox) viewPeriodDialog.findViewById(R.id.cb_count_down_for_default_browser);
        final CheckBox hiddenBrowserCheck = (CheckBox) viewPeriodDialog.findViewById(R.id.cb_count_down_for_hidden_browser);
        final CheckBox customBrowserCheck = (CheckBox) viewPeriodDialog.findViewById(R.id.cb_count_down_for_custom_browser);
        final CheckBox clickStopCheck = (CheckBox) viewPeriodDialog.findViewById(R.id.cb_click_list_item_stop_count_down);

        Preferences preferences = Preferences.getInstance(getContext());

        // Checkboxes start from the stored values each time the dialog is built, so changes left
        // in a cancelled dialog are dropped.
        defaultBrowserCheck.setChecked(preferences.get("count_down_for_default", false));
        hiddenBrowserCheck.setChecked(preferences.get("count_down_for_hidden", false));
        customBrowserCheck.setChecked(preferences.get("count_down_for_custom", false));
        clickStopCheck.setChecked(preferences.get("click_list_stop_count_down", false));

        final NumberPicker picker = (NumberPicker) viewPeriodDialog.findViewById(R.id.number_picker);
        picker.setMinValue(0);
        picker.setMaxValue(10);
        // Range and labels must match: picker value n shows the label at index n, which is n/2.
        picker.setDisplayedValues(buildDisplayedValues(0, 10));

        // Opens on the currently saved value rather than on the last unconfirmed pick.
        picker.setValue(countDown);

        builder
                .setTitle(formatCountDownTitle(picker, countDown))
                .setView(viewPeriodDialog)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The count is saved through setCountDown first so the summary and storage
                        // agree, then the checkbox states are stored; Cancel has a null listener
                        // and leaves both untouched.
                        setCountDown(picker.getValue());
                        Preferences.getInstance(getContext()).newEditor()
                                .put("count_down_for_default", defaultBrowserCheck.isChecked())
                                .put("count_down_for_hidden", hiddenBrowserCheck.isChecked())
                                .put("count_down_for_custom", customBrowserCheck.isChecked())
                                .put("click_list_stop_count_down", clickStopCheck.isChecked())
                                .apply();
                    }
                }).create();

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Retitles the open dialog as the user scrolls, using the same label lookup as the
                // initial title.
                getDialog().setTitle(formatCountDownTitle(picker, newVal));
            }
        });

    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Nothing stored restores as 0; otherwise the Integer from onGetDefaultValue is unboxed.
        // Both paths persist again through setCountDown.
        setCountDown(restorePersistedValue ? getPersistedInt(0) : (int) defaultValue);
    }
}
