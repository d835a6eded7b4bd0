/*
 * Holds the views of the chooser layout: a coordinator root with a gray background and a bottom
 * sheet, whose title, countdown text, settings button and list sit in nested binding objects.
 * inflate() builds the whole tree in one call and is the only way to get these objects, since
 * every constructor is private.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import galvano.open.with.specified.app.R;

/**
 * The views of chooser.xml, written by hand the way the view-binding generator writes them.
 */
public final class ChooserBinding {

    private final CoordinatorLayout rootView;
    public final View grayBackground;
    public final BottomSheetBinding bottomSheet;

    private ChooserBinding(CoordinatorLayout rootView, View grayBackground,
            BottomSheetBinding bottomSheet) {
        this.rootView = rootView;
        this.grayBackground = grayBackground;
        this.bottomSheet = bottomSheet;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static ChooserBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the caller attaches getRoot() itself; the layout's root must
        // be a CoordinatorLayout or the cast below fails.
        View root = inflater.inflate(R.layout.chooser, null, false);
        // The sheet's views are looked up inside the sheet, so matching ids elsewhere in the
        // layout are not picked; an id missing from the sheet leaves its field null.
        LinearLayout sheet = root.findViewById(R.id.bottom_sheet);
        return new ChooserBinding((CoordinatorLayout) root, root.findViewById(R.id.gray_background),
                new BottomSheetBinding(sheet, sheet.<TextView>findViewById(R.id.bottom_sheet_title),
                        sheet.<TextView>findViewById(R.id.count_down_text_view),
                        sheet.<Button>findViewById(R.id.settings_button),
                        new RecyclerViewBinding(sheet.<RecyclerView>findViewById(R.id.recycler_view))));
    }

    /**
     * The sheet: its title, countdown, settings button and list.
     */
    public static final class BottomSheetBinding {

        private final LinearLayout rootView;
        public final TextView bottomSheetTitle;
        public final TextView countDownTextView;
        public final Button settingsButton;
        /**
         * The list is wrapped in its own binding, so callers reach the RecyclerView through
         * recyclerView.getRoot().
         */
        public final RecyclerViewBinding recyclerView;

        private BottomSheetBinding(LinearLayout rootView, TextView bottomSheetTitle,
                TextView countDownTextView, Button settingsButton, RecyclerViewBinding recyclerView) {
            this.rootView = rootView;
            this.bottomSheetTitle = bottomSheetTitle;
            this.countDownTextView = countDownTextView;
            this.settingsButton = settingsButton;
            this.recyclerView = recyclerView;
        }

        public LinearLayout getRoot() {
            return rootView;
        }
    }

    /**
     * The sheet's list.
     */
    public static final class RecyclerViewBinding {

        private final RecyclerView rootView;

        private RecyclerViewBinding(RecyclerView rootView) {
            this.rootView = rootView;
        }

        public RecyclerView getRoot() {
            return rootView;
        }
    }
}
