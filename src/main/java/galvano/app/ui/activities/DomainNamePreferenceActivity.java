/*
 * Lets the user tie domain names to apps. It first lists apps, either those that open TARGET_URL
 * or browsers, plus any app that already has stored rules. Tapping an app swaps the same ListView
 * over to that package's domain list. There a panel slides down to add or edit a name, and a long
 * press starts a selection action mode for select all, invert or delete. inListMode, editIndex,
 * actionMode and the panel background's visibility together decide what back, taps and the menu
 * do. Domain changes go through domainAdapter.saveChanges on pause and on leaving the domain list.
 * A PACKAGE_NAME extra makes the screen open that package at once and prefill the host of
 * TARGET_URL.
 */
package galvano.app.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import adapters.DomainNameAdapter;
import adapters.PackageListAdapter;
import base.ThemedActivity;
import zalnonor.DomainRule;
import zalnonor.DomainRuleStore;
import model.AppInfo;
import app.packages.ActivityTheme;
import app.packages.PackageUtils;

import galvano.open.with.specified.app.R;

import java.util.List;

public class DomainNamePreferenceActivity extends ThemedActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        TextView.OnEditorActionListener, ActionMode.Callback {

    /**
     * Adapter for the app list shown when inListMode is false.
     */
    private PackageListAdapter listAdapter;
    /**
     * Replaced by showPackage for each package opened, and null until the first one.
     */
    private DomainNameAdapter domainAdapter;
    private View addLayout;
    /**
     * Its visibility tells whether the add panel is open: VISIBLE while shown, INVISIBLE
     * otherwise.
     */
    private View addLayoutBg;
    private EditText domainEdit;
    private ImageButton addButton;
    private ActionMode actionMode;
    private String pageTitle;
    private String targetUrl;
    private ListView listView;

    /**
     * Position of the domain being edited, or -1 when the panel adds a new one.
     */
    private int editIndex = -1;
    private boolean inListMode;

    // Opens the domain list of the given package and shows the add layout
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String filterString = (String) msg.obj;
            AppInfo info = PackageUtils.getAppInfo(DomainNamePreferenceActivity.this, filterString);

            if (info != null) {
                showPackage(info);
                domainEdit.setText(targetUrl.split("/")[2]);
                onClick(addButton);
            }

            Intent intent = new Intent();
            intent.setPackage(filterString);
            // A second lookup asks for components of the package itself; if it also finds the app,
            // the list is rebuilt again and the second onClick leaves the already visible panel as
            // it is.
            List<AppInfo> infos = PackageUtils.queryAppInfos(DomainNamePreferenceActivity.this, intent,
                    false);
            if (infos.size() > 0) {
                showPackage(infos.get(0));
                domainEdit.setText(targetUrl.split("/")[2]);
                onClick(addButton);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain_name);

        ActivityTheme theme = new ActivityTheme(this);
        theme.setStatusBarColorRes(R.color.colorPrimary);
        theme.apply();

        setupViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                // Ends any selection first, so selecting and editing are never active together.
                if (actionMode != null)
                    actionMode.finish();
                showAddLayout();
                invalidateOptionsMenu();
                break;

            case R.id.add_domain_name_layout_bg:
                // Tapping the dimmed area outside the panel acts as back, which closes the panel.
                onBackPressed();
                break;
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                domainAdapter.deleteSelected();
                // Finishing the mode runs onDestroyActionMode, which clears the selection and
                // nulls actionMode.
                actionMode.finish();
                return true;
            case R.id.menu_select_all:
                domainAdapter.setAllSelected(true);
                // Refreshes the "selected/total" title, for example "5/5" after selecting all of
                // five domains.
                updateActionTitle();
                return true;
            case R.id.menu_invert_select:
                domainAdapter.invertSelection();
                updateActionTitle();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back undoes the innermost state first: the open panel, then a selection, then the domain
        // list, and only then leaves the activity.
        if (addLayoutBg.getVisibility() == View.VISIBLE) {
            hideAddLayout();
        } else if (actionMode != null) {
            actionMode.finish();
        } else if (inListMode) {
            restoreListView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // domainAdapter is null until a package has been opened, so there is nothing to save
        // before that.
        if (domainAdapter != null)
            domainAdapter.saveChanges();
        super.onPause();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false cancels the new mode, so at most one selection mode exists.
        if (actionMode == null) {
            mode.getMenuInflater().inflate(R.menu.menu_list_action, menu);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_list_item, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        // Runs however the mode ends, so no selection carries over to the next one.
        domainAdapter.setAllSelected(false);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveDomainName();
        }
        // Returning false leaves the event unconsumed after saving.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (inListMode) {
            if (actionMode == null) {
                // A plain tap on a domain opens the panel prefilled with it; editIndex makes the
                // save replace that entry instead of adding one.
                String name = ((DomainRule) domainAdapter.getItem(position)).getDomainName();
                domainEdit.setText(name);
                editIndex = position;
                showAddLayout();
            } else {
                domainAdapter.toggleSelection(position);
                updateActionTitle();
            }
        } else {
            AppInfo info = (AppInfo) listAdapter.getItem(position);
            showPackage(info);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The long-click listener is only set while a package's domain list is shown, so
        // domainAdapter is set here.
        // A press while selecting keeps the mode and its selection.
        if (actionMode == null)
            actionMode = startActionMode(this);
        domainAdapter.toggleSelection(position);
        updateActionTitle();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_finish:
                // No break is needed since this is the last case; the item still reaches the
                // superclass.
                saveDomainName();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (addLayoutBg.getVisibility() != View.VISIBLE) {
            // The finish item is only shown while the add panel is open; invalidateOptionsMenu
            // calls when the panel opens or closes make this run again.
            menu.findItem(R.id.menu_finish).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean hideAddLayout() {
        if (addLayoutBg.getVisibility() == View.VISIBLE) {
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -addLayout.getHeight());
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(300);
            AlphaAnimation bgAnim = new AlphaAnimation(1, 0);
            bgAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            bgAnim.setDuration(300);
            addLayoutBg.startAnimation(bgAnim);
            addLayout.startAnimation(anim);
            // Visibility changes at once while the slide and fade still play.
            addLayoutBg.setVisibility(View.INVISIBLE);
            addLayoutBg.setClickable(false);
            addLayout.setVisibility(View.INVISIBLE);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(addLayoutBg.getWindowToken(), 0);
            // The field is cleared only when the slide ends, so the typed text stays visible while
            // the panel moves away.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    domainEdit.setText("");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Resets edit mode so the next time the panel opens it adds a new domain.
            editIndex = -1;
            invalidateOptionsMenu();
            return true;
        }
        return false;
    }

    /**
     * Returns to the app list: removes long-press selection and the add button, and saves the
     * package's domain changes before leaving its list.
     */
    private void restoreListView() {
        if (getActionBar() != null)
            getActionBar().setTitle(pageTitle);
        listView.setAdapter(listAdapter);
        listView.startLayoutAnimation();
        listView.setOnItemLongClickListener(null);
        addButton.setVisibility(View.GONE);
        addButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_exit));
        domainAdapter.saveChanges();
        inListMode = false;
    }

    private void saveDomainName() {
        // Normalises the input: " Example.COM " becomes "example.com".
        String domain = domainEdit.getText().toString().trim().toLowerCase();
        if (!"".equals(domain)) {
            if (editIndex != -1)
                domainAdapter.updateItem(editIndex, domain);
            else
                domainAdapter.addItem(domain);
        } else {
            // Empty input is not stored; only a toast is shown.
            Toast.makeText(DomainNamePreferenceActivity.this,
                    R.string.can_not_input_empty_char, Toast.LENGTH_SHORT).show();
        }
        // The panel closes whether or not anything was saved.
        hideAddLayout();
    }

    private boolean showAddLayout() {
        // Only an INVISIBLE background counts as closed, so a second call while the panel is open
        // does nothing and returns false.
        if (addLayoutBg.getVisibility() == View.INVISIBLE) {
            TranslateAnimation anim = new TranslateAnimation(0, 0, -addLayout.getHeight(), 0);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(300);
            AlphaAnimation bgAnim = new AlphaAnimation(0, 1);
            bgAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            bgAnim.setDuration(300);
            addLayoutBg.startAnimation(bgAnim);
            addLayout.startAnimation(anim);
            addLayoutBg.setVisibility(View.VISIBLE);
            addLayoutBg.setClickable(true);
            addLayout.setVisibility(View.VISIBLE);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Focus, cursor at the end and keyboard are applied after the slide finishes,
                    // when the field is in its final place.
                    domainEdit.requestFocus();
                    domainEdit.setSelection(domainEdit.getText().length());
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(domainEdit, InputMethodManager.SHOW_IMPLICIT);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            invalidateOptionsMenu();
            return true;
        }
        return false;
    }

    private void showPackage(AppInfo info) {
        if (getActionBar() != null)
            getActionBar().setTitle(info.getLabel());

        // Builds a fresh adapter for the package, so each opened app gets its own domain list.
        domainAdapter = new DomainNameAdapter(this, info.getPackageName());
        listView.setAdapter(domainAdapter);
        listView.startLayoutAnimation();
        // Long press is enabled only in the domain list, which is why onItemLongClick can rely on
        // domainAdapter.
        listView.setOnItemLongClickListener(this);
        addButton.setVisibility(View.VISIBLE);
        addButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_enter));
        inListMode = true;
    }

    private void updateActionTitle() {
        // Shows selected over total, for example "2/7".
        actionMode.setTitle(domainAdapter.getSelectedCount() + "/" + domainAdapter.getCount());
    }

    private void setupViews() {
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        pageTitle = getTitle().toString();
        Intent intent = getIntent();
        if (intent.hasExtra("PACKAGE_NAME")) {
            Message msg = handler.obtainMessage();
            msg.obj = intent.getStringExtra("PACKAGE_NAME");
            // handleMessage opens the package on the main looper after about 100 ms.
            handler.sendMessageDelayed(msg, 100);
        }

        List<AppInfo> appInfos;
        if (intent.hasExtra("TARGET_URL")) {
            targetUrl = intent.getStringExtra("TARGET_URL");
            Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            appInfos = PackageUtils.queryAppInfos(this, action, false);
        } else {
            appInfos = PackageUtils.getBrowserAppInfos(this, false);
        }

        final DomainRuleStore store = new DomainRuleStore(this);
        // Add item into list if its package is not already in the list
        List<DomainRule> ruleInfo = store.queryRules(null, null, "PackageName", null);
        // Adds apps that have stored rules but are missing from the list. When a package has
        // several rules, the first adds it to appInfos and the inner loop then finds it for the
        // rest, so it is added once. Packages for which getAppInfo returns null are left out.
        for (DomainRule rule : ruleInfo) {
            String packageName = rule.getPackageName();
            AppInfo info;
            boolean exists = false;
            for (AppInfo appInfo : appInfos) {
                if (packageName.equals(appInfo.getPackageName())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                info = PackageUtils.getAppInfo(this, packageName);
                if (info != null)
                    appInfos.add(info);
            }
        }

        listAdapter = new PackageListAdapter(appInfos);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        addButton = (ImageButton) findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);
        addLayoutBg = findViewById(R.id.add_domain_name_layout_bg);
        addLayoutBg.setOnClickListener(this);
        addLayout = findViewById(R.id.add_domain_name_layout);
        domainEdit = (EditText) findViewById(R.id.et_domain_name);
        domainEdit.setOnEditorActionListener(this);
    }
}
