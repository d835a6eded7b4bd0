/*
 * Shows the packages stored under "browser_not_show_list" as a list of apps, lets the user pick
 * rows in an action mode, and removes the picked packages from that stored set. setupList reads
 * the set, turns each package into an AppInfo and hands the list to AppListAdapter, which keeps a
 * check flag per row and a running checkedCount. The actionMode field is non-null only from a long
 * press until onDestroyActionMode, and short clicks toggle rows only in that window. Every change
 * to the checks is followed by updateTitle, so the mode title stays in step with the adapter.
 */
package galvano.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import zalnonor.Preferences;

import galvano.open.with.specified.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import model.AppInfo;
import model.CheckedItem;

import app.packages.ActivityTheme;
import app.packages.PackageUtils;

public class BrowserHiddenActivity extends base.ThemedActivity
  implements ActionMode.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  private ActionMode actionMode;
  private BrowserHiddenActivity.AppListAdapter adapter;

  private void updateTitle() {
    // Shows checked over total, e.g. 2 of 5 rows checked gives "2/5"; it reads actionMode, so
    // callers use it only while the mode is open.
    actionMode.setTitle(adapter.getCheckedCount() + "/" + adapter.getCount());
  }

  private void setupList() {
    if (getActionBar() != null) {
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    Set<String> packageNames = new TreeSet<>();
    Preferences prefs = Preferences.getInstance(this);
    // Preferences.get returns a new TreeSet for a Set default, so the packages are walked in
    // sorted name order.
    packageNames = prefs.get("browser_not_show_list", packageNames);
    List<AppInfo> apps = new ArrayList<>(5);

    // Only the first AppInfo found for each package is shown; a package that resolves to nothing
    // gets no row but stays in the stored set.
    for (String pack : packageNames) {
      Intent browserIntent = new Intent();
      browserIntent.setPackage(pack);
      List<AppInfo> infos = PackageUtils.queryAppInfos(this, browserIntent, false);
      if (infos.size() > 0) {
        apps.add(infos.get(0));
      }
    }
    adapter = new AppListAdapter(apps);
    ListView list = findViewById(R.id.list_view);
    list.setAdapter(adapter);
    list.setOnItemClickListener(this);
    list.setOnItemLongClickListener(this);
  }

  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    switch (item.getItemId()){
      case R.id.menu_select_all:
        adapter.checkAll(true);
        updateTitle();
        return true;
      case R.id.menu_invert_select:
        adapter.invertSelection();
        updateTitle();
        return true;
      case R.id.menu_delete:
        adapter.deleteChecked();
        // Finishing the mode runs onDestroyActionMode, which clears actionMode and unchecks what
        // is left.
        actionMode.finish();
        return true;
    }
    return false;
  }

  public void onBackPressed() {
    if (actionMode != null) {
      // Unchecks before finishing so the rows redraw unchecked at once; onDestroyActionMode
      // repeats the uncheck.
      adapter.checkAll(false);
      actionMode.finish();
    } else {
      super.onBackPressed();
    }
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list_view);
    ActivityTheme theme = new ActivityTheme(this);
    theme.setStatusBarColorRes(R.color.colorPrimary);
    theme.apply();
    setupList();
  }

  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    MenuInflater inflater = mode.getMenuInflater();
    inflater.inflate(R.menu.menu_list_action, menu);
    // Returning true lets the action mode start with the inflated menu.
    return true;
  }

  public void onDestroyActionMode(ActionMode mode) {
    actionMode = null;
    // Clears the checks so the next action mode starts with none selected.
    adapter.checkAll(false);
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Outside the action mode a short click does nothing.
    if (actionMode != null) {
      adapter.toggleItem(position);
      updateTitle();
    }

  }

  /**
   * Starts the mode and toggles the pressed row. Returning true consumes the press, so no click
   * follows it.
   * A press while selecting keeps the mode and its checks.
   */
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    if (actionMode == null)
      actionMode = startActionMode(this);
    adapter.toggleItem(position);
    updateTitle();
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()){
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // The menu is never changed after creation, so false reports no update.
    return false;
  }

  /**
   * Rows pair each AppInfo with a Boolean check flag held in CheckedItem.second; checkedCount must
   * always equal the number of true flags, and each method that changes flags adjusts it.
   */
  private class AppListAdapter extends BaseAdapter {
    private int checkedCount;
    private List<CheckedItem<AppInfo, Boolean>> items = new ArrayList<>(5);

    AppListAdapter(List<AppInfo> apps) {
      for (AppInfo app : apps) {
        items.add(new CheckedItem<>(app, false));
      }
    }

    int getCheckedCount() {
      return checkedCount;
    }

    void deleteChecked() {
      List<CheckedItem<AppInfo, Boolean>> toRemove = new ArrayList<>();

      // Collects every checked item first, so the list is not changed while it is being scanned.
      for(int i = items.size() - 1; i >= 0; --i) {
        if (items.get(i).second) {
          toRemove.add(items.get(i));
        }
      }
      items.removeAll(toRemove);
      // All checked rows are gone, so the count drops to zero.
      checkedCount = 0;
      Set<String> packages = new TreeSet<>();
      Preferences prefs = Preferences.getInstance(BrowserHiddenActivity.this);
      // Re-reads the stored set and copies it into a fresh set, which is then written back as a
      // new object without the removed packages.
      packages = prefs.get("browser_not_show_list", packages);
      Set<String> newPackages = new TreeSet<>();
      newPackages.addAll(packages);

      for (CheckedItem<AppInfo, Boolean> item : toRemove) {
        newPackages.remove(item.first.getPackageName());
      }

      Preferences.PreferencesEditor e = prefs.newEditor().put("browser_not_show_list", newPackages);
      e.apply();
      // The list redraws without the deleted rows; the stored set is written by apply before this.
      notifyDataSetChanged();
    }

    void checkAll(boolean checkAll) {
      for (CheckedItem<AppInfo, Boolean> item : items) {
        item.second = checkAll;
      }

      // Every flag now matches checkAll, so the count is either the row count or zero.
      checkedCount = checkAll ? items.size() : 0;
      notifyDataSetChanged();
    }

    void invertSelection() {
      for (CheckedItem<AppInfo, Boolean> item : items) {
        // Each flip moves the count by one, e.g. 5 rows with 2 checked end with 3 checked.
        item.second = !item.second;
        if (item.second) {
          ++checkedCount;
        } else {
          --checkedCount;
        }
      }

      notifyDataSetChanged();
    }

    void toggleItem(int position) {
      CheckedItem<AppInfo, Boolean> item = items.get(position);
      item.second = !item.second;
      if (item.second) {
        ++checkedCount;
      } else {
        --checkedCount;
      }

      notifyDataSetChanged();
    }

    public int getCount() {
      return items.size();
    }

    public Object getItem(int position) {
      return items.get(position).first;
    }

    public long getItemId(int position) {
      // Row ids are just positions, so they shift when rows are deleted.
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A new row view is inflated only when none is recycled; the ViewHolder tag saves repeated
      // findViewById calls on reuse.
      if (convertView == null) {
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_app, parent, false);
        holder = new ViewHolder();
        holder.title = convertView.findViewById(R.id.item_app_text);
        holder.icon = convertView.findViewById(R.id.item_app_icon);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder)convertView.getTag();
      }

      CheckedItem<AppInfo, Boolean> item = items.get(position);
      holder.title.setText(item.first.getLabel());
      holder.icon.setImageDrawable(item.first.getIcon());
      // The checked state is shown by the background of the title's parent view, and it is reset
      // on every bind because row views are reused.
      if (item.second) {
        ((ViewGroup)holder.title.getParent()).setBackgroundResource(R.color.listItemChecked);
      } else {
        ((ViewGroup)holder.title.getParent()).setBackgroundResource(android.R.color.transparent);
      }

      return convertView;
    }

    private class ViewHolder {
      TextView title;
      ImageView icon;
    }
  }
}
