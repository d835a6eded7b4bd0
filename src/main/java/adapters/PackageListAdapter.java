/*
 * Shows a list of apps, one row per AppInfo with its label and icon; the list is used as given,
 * not copied, so changes the caller makes appear once the adapter is notified.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import galvano.open.with.specified.app.R;

import model.AppInfo;

/**
 * A list of apps, a row of icon and label each.
 */
public class PackageListAdapter extends BaseAdapter {

    private final List<AppInfo> apps;

    public PackageListAdapter(List<AppInfo> apps) {
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when there is none to reuse; both the label and the icon are
            // set on every call so a reused row shows the current app.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_app, parent, false);
        }
        AppInfo app = apps.get(position);
        ((TextView) convertView.findViewById(R.id.item_app_text)).setText(app.getLabel());
        ((ImageView) convertView.findViewById(R.id.item_app_icon)).setImageDrawable(app.getIcon());
        return convertView;
    }
}
