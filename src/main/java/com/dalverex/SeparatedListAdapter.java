/*
 * Joins several adapters into one list. A header row goes before each section's items, and an
 * empty section is left out together with its header. Each positional method walks the sections in
 * order and subtracts a section's size (items plus header) until position falls inside one. There,
 * 0 is its header and any other value is child item position-1. Child adapters are observed, so a
 * change in any section notifies this adapter's own observers.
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

public class SeparatedListAdapter extends BaseAdapter {

    /**
     * Header rows share view type 0, and child types are shifted above it.
     */
    public static final int TYPE_SECTION_HEADER = 0;

    /**
     * Every header row reports this id, so headers are not told apart by id.
     */
    public static final long HEADER_ITEM_ID = -1;

    private final List<BaseAdapter> sections = new ArrayList<BaseAdapter>();

    /**
     * Header titles, kept index-aligned with sections and rendered by this ArrayAdapter with the
     * given row layout.
     */
    private final ArrayAdapter<String> headers;

    private final SeparatedListChildObserver childObserver;

    public SeparatedListAdapter(final Context context, final int headerResourceId) {
        this.childObserver = new SeparatedListChildObserver();
        this.headers = new ArrayAdapter<String>(context, headerResourceId);
    }

    /**
     * The header and adapter are appended together so both lists keep the same index for a
     * section.
     */
    public void addSection(final String header, final BaseAdapter adapter) {
        this.headers.add(header);
        this.sections.add(adapter);

        adapter.registerDataSetObserver(this.childObserver);
    }

    /**
     * Example with sections A(2 items), B(0), C(3): position 4 minus A's 3 leaves 1. B is skipped,
     * so C.getItem(0) is returned. A header row returns the child adapter itself, and a position
     * past the end returns null.
     */
    @Override
    public Object getItem(int position) {
        for (final Adapter adapter : this.sections) {
            final int size = adapter.getCount() + 1;

            if (size == 1) {
                continue;
            }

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
     * Only non-empty sections count, each as items plus one header. In the example above the count
     * is 3 + 4 = 7.
     */
    @Override
    public int getCount() {
        int total = 0;
        for (final Adapter adapter : this.sections) {
            final long size = (long) adapter.getCount() + 1;
            if (size > 1) {
                total += size;
            }
        }
        return total;
    }

    /**
     * One header type plus every child's type count, including empty sections, so the total covers
     * every offset getItemViewType can produce.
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
     * Child types are shifted past the header type and past the type counts of earlier non-empty
     * sections. An empty section is skipped before type advances, so if A has 2 types and B is
     * empty, C's type 0 becomes 3. A position past the end gives -1.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_SECTION_HEADER + 1;
        for (final Adapter adapter : this.sections) {
            final int size = adapter.getCount() + 1;

            if (size == 1) {
                continue;
            }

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
     * Headers are never enabled. An item is enabled when its child enables all items or that one
     * item.
     */
    @Override
    public boolean isEnabled(int position) {
        for (final BaseAdapter adapter : this.sections) {
            final int size = adapter.getCount() + 1;

            if (size == 1) {
                continue;
            }

            if (position == 0) {
                return false;
            }
            if (position < size) {
                return adapter.areAllItemsEnabled() || adapter.isEnabled(position - 1);
            }

            position -= size;
        }
        return false;
    }

    /**
     * sectionnum also advances for empty sections, so it indexes headers in step with sections.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        int sectionnum = 0;
        for (final Adapter adapter : this.sections) {
            final int size = adapter.getCount() + 1;

            if (size == 1) {
                ++sectionnum;
                continue;
            }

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
     * Header rows give HEADER_ITEM_ID. Item rows give the child's id unchanged, so ids from
     * different sections can collide.
     */
    @Override
    public long getItemId(int position) {
        for (Adapter adapter : this.sections) {
            int size = adapter.getCount() + 1;

            if (size == 1) {
                continue;
            }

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
     * Ids are stable only if every child, empty or not, reports stable ids.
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
        // Header rows are never enabled, so not all items are enabled.
        return false;
    }

    /**
     * Forwards each child's change and invalidation to this adapter's observers.
     */
    private class SeparatedListChildObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            SeparatedListAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            SeparatedListAdapter.this.notifyDataSetInvalidated();
        }

    }

}
