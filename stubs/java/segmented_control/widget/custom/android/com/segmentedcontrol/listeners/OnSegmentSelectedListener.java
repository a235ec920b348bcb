// Stand-in for SegmentedControl (com.github.RobertApikyan:SegmentedControl), which no registry
// here serves. Written from the app's calls only (fragment/NewCalendarFragment.kt), which uses
// these classes without type arguments, so here they are not generic.
package segmented_control.widget.custom.android.com.segmentedcontrol.listeners;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;

/**
 * Told when the selection moves: first with isSelected false for the segment that was
 * selected, then with isSelected true for the new one. Selecting the selected segment again
 * tells it once more with isReselected true.
 */
public interface OnSegmentSelectedListener {
    void onSegmentSelected(SegmentViewHolder segmentViewHolder, boolean isSelected,
            boolean isReselected);
}
