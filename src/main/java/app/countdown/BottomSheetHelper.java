/*
 * Wraps a BottomSheetBehavior so callers can show the sheet, hide it, and be told when it hides or
 * when a programmatic show settles. Instances come only from FACTORY. The constructor starts the
 * sheet hidden and registers one state callback. That callback reads the mExpanded flag, which
 * expand(), collapse() and user drags update, to decide which listener to fire.
 */
package app.countdown;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import callbacks.Callback;

import java.util.List;

import results.VoidResult;

import java.util.Arrays;

/**
 * 管理弹出 BottomSheet
 */
final class BottomSheetHelper {

    /**
     * The private Factory constructor makes this the only Factory instance, so every helper is
     * created through FACTORY.create.
     */
    public static final Factory FACTORY = new Factory();

    private final BottomSheetBehavior<?> mBehavior;

    private Callback<VoidResult> mHiddenListener;

    /**
     * Fires at most once per expand() call, on the first settled visible state that follows it.
     */
    private Callback<VoidResult> mExpandedListener;
    /**
     * 主动展开时为 true
     */
    private boolean mExpanded;

    /**
     * 创建实例
     *
     * @param sheet BottomSheet
     */
    private BottomSheetHelper(View sheet) {
        mBehavior = BottomSheetBehavior.from(sheet);
        mBehavior.setHideable(true);
        mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Settled visible states that count as "expanded" for the listener; STATE_DRAGGING and
        // STATE_SETTLING are absent, so intermediate states never fire it.
        final List<Integer> states = Arrays.asList(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetBehavior.STATE_COLLAPSED);
        mBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

                // The hidden listener fires on every transition to hidden, whether from collapse()
                // or from the user swiping the sheet away.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (mHiddenListener != null) {
                        mHiddenListener.call();
                    }
                } else if (mExpanded && states.contains(newState)) {
                    if (mExpandedListener != null) {
                        mExpandedListener.call();
                    }
                    // Clearing the flag here keeps later moves between visible states, such as
                    // collapsed to expanded, from firing the listener again.
                    mExpanded = false;
                }

                // A user drag clears the flag, so a drag that follows expand() and ends in a
                // visible state does not fire the expanded listener.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    mExpanded = false;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
    }

    /**
     * 展开
     */
    public void expand() {
        // The flag must be set before setState, because the state callback reads it to decide
        // whether to notify.
        mExpanded = true;
        // "Expanding" shows the sheet at its collapsed peek height, not fully expanded.
        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * 收起
     */
    public void collapse() {
        // Clearing the flag first stops a pending expand() from firing the expanded listener.
        mExpanded = false;
        mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * 设置主动展开后的事件
     *
     * @param listener listener
     */
    public void setOnExpandedListener(Callback<VoidResult> listener) {
        mExpandedListener = listener;
    }

    /**
     * 设置隐藏时的事件
     *
     * @param listener listener
     */
    public void setOnHiddenListener(Callback<VoidResult> listener) {
        mHiddenListener = listener;
    }

    /**
     * BottomSheetHelper 工厂
     */
    public static final class Factory {

        private Factory() {
        }

        /**
         * 创建 BottomSheetHelper
         *
         * @param sheet BottomSheet
         * @return BottomSheetHelper
         */
        public BottomSheetHelper create(View sheet) {
            return new BottomSheetHelper(sheet);
        }
    }
}
