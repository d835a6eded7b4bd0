/*
 * Settings screen whose fragment loads preference_main and starts DomainNamePreferenceActivity or
 * BrowserHiddenActivity when their preferences are tapped. onCreate saves the TARGET_URL extra, if
 * any, on the activity. The fragment reads it through getHostActivity and passes it on to the
 * domain screen, so the fragment needs SettingsActivity as its host.
 */
package galvano.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import base.ThemedActivity;
import app.packages.ActivityTheme;

import galvano.open.with.specified.app.R;

public class SettingsActivity extends ThemedActivity {

    /**
     * Null unless the launching intent carried TARGET_URL.
     */
    private String targetUrl;

    private void loadTargetUrl() {
        Intent intent = getIntent();
        if (intent.hasExtra("TARGET_URL")) {
            targetUrl = intent.getStringExtra("TARGET_URL");
        }
    }

    String getTargetUrl() {
        return targetUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActivityTheme theme = new ActivityTheme(this);
        theme.setStatusBarColorRes(R.color.colorPrimary);
        theme.apply();

        loadTargetUrl();
    }

    public static class SettingsFragment extends PreferenceFragment {

        private SettingsActivity getHostActivity() {
            // The cast throws ClassCastException if the fragment is attached to any other
            // activity.
            return (SettingsActivity) getActivity();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_main);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            Intent intent;
            switch (preference.getKey()) {

                case "domain_name_preference":
                    intent = new Intent(getActivity(), DomainNamePreferenceActivity.class);
                    String targetUrl = getHostActivity().getTargetUrl();
                    // The extra is added only when a URL was given; without it the domain screen
                    // lists browsers.
                    if (targetUrl != null) {
                        intent.putExtra("TARGET_URL", targetUrl);
                    }
                    startActivity(intent);
                    break;

                case "browser_not_show_list":
                    intent = new Intent(getActivity(), BrowserHiddenActivity.class);
                    startActivity(intent);
                    break;

            }
            // Keys other than the two handled here just go to the superclass, and its result is
            // returned in every case.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }
}
