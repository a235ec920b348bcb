// Stand-in for KM-Recyclerview-Sticky-Header (com.github.smhdk), which no registry here serves.
// Written from the app's calls only: the adapters implement this interface and nothing in the app
// draws the sticky header, so only the interface is here.
package com.kodmap.library.kmrecyclerviewstickyheader;

import android.view.View;

/** What an adapter tells a sticky-header decoration about its header rows. */
public interface KmStickyListener {

    /** The position of the header row that the item at itemPosition falls under. */
    Integer getHeaderPositionForItem(Integer itemPosition);

    /** The layout resource used to draw the header at headerPosition. */
    Integer getHeaderLayout(Integer headerPosition);

    /** Fills the header view with the data of the header at headerPosition. */
    void bindHeaderData(View header, Integer headerPosition);

    /** Whether the item at itemPosition is a header row. */
    Boolean isHeader(Integer itemPosition);
}
