/*
 * A Spinner that reports every setSelection(int) call to its item listener, even when the position
 * is unchanged, and reports dropdown open and close through OnSpinnerEventsListener. A click sets
 * mOpenInitiated and fires onSpinnerOpened. When the window next regains focus while that flag is
 * set, performClosedEvent clears it and fires onSpinnerClosed.
 */
package com.ralbelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class ReselectSpinner extends Spinner {
    private OnSpinnerEventsListener mListener;
    private boolean mOpenInitiated = false;
    /**
     * Held here instead of being passed to the base Spinner, so it is called only from
     * setSelection(int), with a null view and id 0.
     */
    AdapterView.OnItemSelectedListener listener;

    public ReselectSpinner(Context context) {
        super(context);
    }

    public ReselectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        if (listener != null) {
            listener.onItemSelected(this, null, position, 0); // Perform selection even if position did not change
        }
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        setOnItemSelectedEvenIfUnchangedListener(listener);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        mOpenInitiated = true;
        if (mListener != null) {
            mListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus alone is not enough: the flag keeps a focus return that did not follow an opening
        // click from firing a close event.
        if (hasBeenOpened() && hasFocus) {
            performClosedEvent();
        }
    }

    public void setSpinnerEventsListener(
            OnSpinnerEventsListener onSpinnerEventsListener) {
        mListener = onSpinnerEventsListener;
    }

    public void performClosedEvent() {
        mOpenInitiated = false;
        if (mListener != null) {
            mListener.onSpinnerClosed(this);
        }
    }

    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

    public interface OnSpinnerEventsListener {

        void onSpinnerOpened(Spinner spinner);

        void onSpinnerClosed(Spinner spinner);

    }
}
