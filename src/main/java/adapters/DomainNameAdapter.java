/*
 * Loads one package's domain rules into a list adapter and tracks edits in sets until
 * saveChanges() writes them in one pass. addItem, updateItem and deleteSelected move each rule
 * between added, changed and deleted, so a rule is queued for at most one kind of write. The
 * selected set drives deleteSelected and the highlighted rows in getView. Every edit calls
 * notifyDataSetChanged so the list redraws at once.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import galvano.open.with.specified.app.R;

import zalnonor.DomainRule;
import zalnonor.DomainRuleStore;

/**
 * The domain names stored for one package. Edits stay in memory until saveChanges() writes them
 * to the database.
 */
public class DomainNameAdapter extends BaseAdapter {

    private final Context context;
    private final String packageName;
    /**
     * Loaded once in the constructor and then edited in place; the positions passed to updateItem,
     * toggleSelection and getView index this list.
     */
    private final List<DomainRule> rules;
    private final Set<DomainRule> selected = new HashSet<>();
    /**
     * Rules created since the last save; saveChanges inserts them and stores the id each insert
     * returns.
     */
    private final Set<DomainRule> added = new HashSet<>();
    /**
     * Saved rules whose domain name was edited; a rule still in added is left out because its
     * insert already writes the new name.
     */
    private final Set<DomainRule> changed = new HashSet<>();
    /**
     * Saved rules removed from the list, kept until saveChanges deletes them from the store in one
     * batch.
     */
    private final List<DomainRule> deleted = new ArrayList<>();

    public DomainNameAdapter(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        DomainRuleStore store = new DomainRuleStore(context);
        // The store is opened only for this query and closed at once; later writes open a new one
        // in saveChanges.
        rules = store.queryRules("PackageName = ?", new String[]{packageName}, null, null);
        store.close();
    }

    public void addItem(String domainName) {
        DomainRule rule = new DomainRule();
        rule.setDomainName(domainName);
        rule.setPackageName(packageName);
        rules.add(rule);
        added.add(rule);
        notifyDataSetChanged();
    }

    public void updateItem(int position, String domainName) {
        DomainRule rule = rules.get(position);
        rule.setDomainName(domainName);
        // Example: a rule added and then renamed stays only in added, so saveChanges inserts it
        // once with its latest name and issues no update for it.
        if (!added.contains(rule)) {
            changed.add(rule);
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        DomainRule rule = rules.get(position);
        // remove returns false when the rule was not selected, so one call flips the state either
        // way.
        if (!selected.remove(rule)) {
            selected.add(rule);
        }
        notifyDataSetChanged();
    }

    public void setAllSelected(boolean allSelected) {
        selected.clear();
        if (allSelected) {
            selected.addAll(rules);
        }
        notifyDataSetChanged();
    }

    public void invertSelection() {
        for (DomainRule rule : rules) {
            if (!selected.remove(rule)) {
                selected.add(rule);
            }
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * A deleted rule that was never saved is only dropped; a saved one is deleted on saveChanges().
     */
    public void deleteSelected() {
        // Example: with a saved rule a and an unsaved rule b both selected, a goes to deleted and
        // b is simply dropped; a pending rename of a is discarded as well.
        for (DomainRule rule : selected) {
            rules.remove(rule);
            changed.remove(rule);
            if (!added.remove(rule)) {
                deleted.add(rule);
            }
        }
        // Cleared after the loop, not inside it, because removing from selected while iterating
        // over it would fail.
        selected.clear();
        notifyDataSetChanged();
    }

    public void saveChanges() {
        // Writes inserts, then updates by _id, then one batch delete, and clears the pending sets
        // only afterwards, so the next save starts from what was just written.
        DomainRuleStore store = new DomainRuleStore(context);
        for (DomainRule rule : added) {
            rule.setId(store.insertRule(rule));
        }
        for (DomainRule rule : changed) {
            store.updateRule(rule, "_id = ?", new String[]{String.valueOf(rule.getId())});
        }
        if (!deleted.isEmpty()) {
            store.deleteRules(deleted.toArray(new DomainRule[0]));
        }
        store.close();
        added.clear();
        changed.clear();
        deleted.clear();
    }

    @Override
    public int getCount() {
        return rules.size();
    }

    @Override
    public Object getItem(int position) {
        return rules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts when rules above a row are deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        DomainRule rule = rules.get(position);
        ((TextView) convertView).setText(rule.getDomainName());
        // Rows are reused, so the background is set in both cases; otherwise a reused row would
        // keep the highlight of the rule it showed before.
        convertView.setBackgroundResource(selected.contains(rule) ? R.color.listItemChecked
                : android.R.color.transparent);
        return convertView;
    }
}
