// Stand-in for SegmentedControl (com.github.RobertApikyan:SegmentedControl), which no registry
// here serves. Written from the app's calls only (fragment/NewCalendarFragment.kt), which uses
// these classes without type arguments, so here they are not generic.
package segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column;

import android.view.View;

/** One segment of a SegmentedControl: its view and its position, counted from 0. */
public class SegmentViewHolder {
    private final View view;
    private final int sectionPosition;

    public SegmentViewHolder(View view, int sectionPosition) {
        this.view = view;
        this.sectionPosition = sectionPosition;
    }

    public View getView() {
        return view;
    }

    public int getSectionPosition() {
        return sectionPosition;
    }
}
