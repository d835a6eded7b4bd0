/*
 * Binds an already inflated row view to its icon and text by id, inflating nothing; the row itself
 * must be a LinearLayout.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import galvano.open.with.specified.app.R;

/**
 * The views of list_resolve.xml, written by hand the way the view-binding generator writes them.
 */
public final class ListResolveBinding {

    private final LinearLayout rootView;
    public final LinearLayout background;
    public final ImageView icon;
    public final TextView text;

    private ListResolveBinding(LinearLayout rootView, ImageView icon, TextView text) {
        this.rootView = rootView;
        // background is the root itself, not a separate view, so changing its background changes
        // the whole row.
        this.background = rootView;
        this.icon = icon;
        this.text = text;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ListResolveBinding bind(View rootView) {
        return new ListResolveBinding((LinearLayout) rootView,
                rootView.<ImageView>findViewById(R.id.icon), rootView.<TextView>findViewById(R.id.text));
    }
}
