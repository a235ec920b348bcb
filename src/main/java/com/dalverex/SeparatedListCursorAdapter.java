/*
 * Merges child adapters into one list in which every section takes count+1 positions, its header
 * first. Unlike SeparatedListAdapter it never skips a section, so an empty one still takes one
 * position. Positional methods subtract each section's size until position falls inside it: 0 is
 * the header, any other value is child item position-1. Child adapters are observed, and their
 * changes are passed to this adapter's observers.
 */
package com.dalverex;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Sectioned list adapter that shows a header before each section's items,
 * including sections that are empty.
 */
public class SeparatedListCursorAdapter extends BaseAdapter {

    /**
     * Header rows share view type 0, and child types are shifted above it.
     */
    public static final int TYPE_SECTION_HEADER = 0;

    /**
     * Every header row, including an empty section's, reports this id.
     */
    public static final long HEADER_ITEM_ID = -1;

    private final List<BaseAdapter> sections = new ArrayList<BaseAdapter>();

    /**
     * Header titles, index-aligned with sections.
     */
    private final ArrayAdapter<String> headers;

    private final SeparatedListChildObserver childObserver;

    public SeparatedListCursorAdapter(final Context context,
            final int headerResourceId) {
        this.childObserver = new SeparatedListChildObserver();
        this.headers = new ArrayAdapter<String>(context, headerResourceId);
    }

    /**
     * The header and adapter are appended together so one index addresses both for a section.
     */
    public void addSection(final String header, final BaseAdapter adapter) {
        this.headers.add(header);
        this.sections.add(adapter);

        adapter.registerDataSetObserver(this.childObserver);
    }

    /**
     * Example with A(2 items), B(0), C(3): position 3 minus A's 3 is 0, so B's adapter is returned
     * as its header. Position 5 gives C.getItem(0), and positions past the end give null.
     */
    @Override
    public Object getItem(int position) {
        for (final Adapter adapter : this.sections) {
            final int size = adapter.getCount() + 1;

            if (position == 0) {
                return adapter;
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }

            position -= size;
        }
        return null;
    }

    /**
     * Each section adds its items plus one header. In the example above that is 3 + 1 + 4 = 8.
     */
    @Override
    public int getCount() {
        int total = 0;
        for (final Adapter adapter : this.sections) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * One header type plus each child's type count, matching the offsets getItemViewType hands
     * out.
     */
    @Override
    public int getViewTypeCount() {
        int total = 1; // SECTION HEADER
        for (final Adapter adapter : this.sections) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * Each section's types start after the header type and all earlier sections' counts. If A has
     * 2 types and B has 1, C's type 0 becomes 1 + 2 + 1 = 4. A position past the end gives -1.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_SECTION_HEADER + 1;
        for (final Adapter adapter : this.sections) {
            final int size = adapter.getCount() + 1;

            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                return type + adapter.getItemViewType(position - 1);
            }

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    /**
     * Header rows are not enabled. An item defers to its child, where areAllItemsEnabled lets it
     * skip the per-item check.
     */
    @Override
    public boolean isEnabled(int position) {
        for (final BaseAdapter adapter : this.sections) {
            final int size = adapter.getCount() + 1;

            if (position == 0) {
                return false;
            }
            if (position < size) {
                return adapter.areAllItemsEnabled()
                        || adapter.isEnabled(position - 1);
            }

            position -= size;
        }
        return false;
    }

    /**
     * sectionnum advances once per section, so it always indexes the matching header title.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        int sectionnum = 0;
        for (final Adapter adapter : this.sections) {
            final int size = adapter.getCount() + 1;

            if (position == 0) {
                return this.headers.getView(sectionnum, convertView, parent);
            }
            if (position < size) {
                return adapter.getView(position - 1, convertView, parent);
            }

            position -= size;
            ++sectionnum;
        }
        return null;
    }

    /**
     * Header rows give HEADER_ITEM_ID and items keep their child's id, so ids are unique only if
     * the children's ids are.
     */
    @Override
    public long getItemId(int position) {
        for (Adapter adapter : this.sections) {
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return HEADER_ITEM_ID;
            }
            if (position < size) {
                return adapter.getItemId(position - 1);
            }

            position -= size;
        }
        return -1;
    }

    /**
     * Stable only when every child adapter reports stable ids.
     */
    @Override
    public boolean hasStableIds() {
        for (final Adapter adapter : this.sections) {
            if (!adapter.hasStableIds()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows are disabled, so this is always false.
        return false;
    }

    /**
     * Turns any child change into a change or invalidation of the whole merged list.
     */
    private class SeparatedListChildObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            SeparatedListCursorAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            SeparatedListCursorAdapter.this.notifyDataSetInvalidated();
        }

    }

}
