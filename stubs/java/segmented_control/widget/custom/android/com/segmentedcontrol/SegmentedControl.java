// Stand-in for SegmentedControl (com.github.RobertApikyan:SegmentedControl), which no registry
// here serves. Written from the app's calls only (fragment/NewCalendarFragment.kt), which uses
// these classes without type arguments, so here they are not generic.
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of equal-width segment buttons, one for each text of the string array given in the
 * layout as {@code android:entries="@array/…"} (or as an attribute named {@code segments}).
 * Tapping a segment selects it; the selected one is filled with the theme's accent colour.
 */
public class SegmentedControl extends LinearLayout {

    private final List<SegmentViewHolder> segments = new ArrayList<>();
    private final List<OnSegmentSelectedListener> listeners = new ArrayList<>();
    private final int color;
    private int selected = -1;

    public SegmentedControl(Context context) {
        this(context, null);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedValue value = new TypedValue();
        color = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : 0xFF2196F3;
        if (attrs == null) {
            return;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            int id = attrs.getAttributeResourceValue(i, 0);
            if (("entries".equals(name) || "segments".equals(name)) && id != 0) {
                for (CharSequence text : getResources().getTextArray(id)) {
                    addSegment(text);
                }
                break;
            }
        }
    }

    private void addSegment(CharSequence text) {
        float density = getResources().getDisplayMetrics().density;
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        int pad = Math.round(8 * density);
        view.setPadding(pad, pad, pad, pad);
        SegmentViewHolder holder = new SegmentViewHolder(view, segments.size());
        segments.add(holder);
        view.setOnClickListener(v -> setSelectedSegment(holder.getSectionPosition()));
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        paint(holder, false);
    }

    /** Selects the segment at the position and tells the listeners; out of range does nothing. */
    public void setSelectedSegment(int position) {
        if (position < 0 || position >= segments.size()) {
            return;
        }
        SegmentViewHolder holder = segments.get(position);
        if (position == selected) {
            for (OnSegmentSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onSegmentSelected(holder, true, true);
            }
            return;
        }
        SegmentViewHolder old = selected >= 0 ? segments.get(selected) : null;
        selected = position;
        if (old != null) {
            paint(old, false);
        }
        paint(holder, true);
        for (OnSegmentSelectedListener listener : new ArrayList<>(listeners)) {
            if (old != null) {
                listener.onSegmentSelected(old, false, false);
            }
            listener.onSegmentSelected(holder, true, false);
        }
    }

    public void addOnSegmentSelectListener(OnSegmentSelectedListener listener) {
        listeners.add(listener);
    }

    private void paint(SegmentViewHolder holder, boolean isSelected) {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setStroke(Math.max(1, Math.round(density)), color);
        background.setColor(isSelected ? color : Color.TRANSPARENT);
        TextView view = (TextView) holder.getView();
        view.setBackground(background);
        view.setTextColor(isSelected ? Color.WHITE : color);
    }
}
