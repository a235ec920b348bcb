/*
 * Feeds an autocomplete text field with place predictions. Each typed query goes through the
 * filter, which asks the places autocomplete helper for matches, using the API key from string
 * resources. The filter stores the returned list, and each entry's description is shown in a
 * one-line row. The places list is the state shared between the filter's publish step and
 * getCount, getItem and getView.
 */
package com.ralbelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralbelor.R;
import com.ralbelor.helper.GooglePlacesAutocompleteHelper;
import com.ralbelor.helper.GooglePlacesAutocompleteHelper.Place;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteLocationAdapter extends ArrayAdapter<Place> implements Filterable {
    /**
     * The whole list is replaced on each published filter result. It may become null, and getCount
     * then reports zero rows.
     */
    private List<Place> places = new ArrayList<>();
    private GooglePlacesAutocompleteHelper helper;

    public AutoCompleteLocationAdapter(Context ctx) {
        super(ctx, 0);

        String key = ctx.getString(R.string.google_places_key);
        helper = new GooglePlacesAutocompleteHelper(key);
    }

    @Override
    public int getCount() {
        return places != null ? places.size() : 0;
    }

    @Override
    public Place getItem(int i) {
        return places.get(i);
    }

    @NonNull
    @Override
    public View getView(int pos, @Nullable View cv, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (cv == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cv = inflater.inflate(R.layout.item_place, parent, false);

            holder = new ViewHolder();
            // A holder is created only for freshly inflated rows and stored as the view's tag, so
            // recycled rows skip findViewById.
            holder.tvTitle = cv.findViewById(com.ralbelor.clickdermplus.R.id.tvTitle);

            cv.setTag(holder);

        } else {
            holder = (ViewHolder) cv.getTag();
        }

        holder.tvTitle.setText(getItem(pos).getDescription());

        return cv;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // A null query yields empty results (null values, count 0), so publishResults
                // leaves places untouched and invalidates the list.
                if (charSequence != null) {
                    List<Place> found = places;
                    try {
                        // This runs on the Filter's worker thread, so the lookup does not block
                        // the UI. If it throws, the previous list is kept and those older
                        // results are published.
                        found = helper.getPredictions(charSequence.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Example: a query that returns three predictions gives values set to that
                    // list and a count of 3. A null return leaves the results empty.
                    if (found != null) {
                        filterResults.values = found;
                        filterResults.count = found.size();
                    }
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if (charSequence != null) {
                    // The list is swapped only for non-null queries, so a null query keeps the
                    // last places in memory.
                    places = filterResults != null ? (List<Place>) filterResults.values : null;
                }
                // A positive count refreshes the dropdown; a count of zero, including an empty
                // prediction list, invalidates it.
                if (filterResults != null && filterResults.count > 0) {
                    notifyDataSetChanged();

                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    static class ViewHolder {
        public TextView tvTitle;
    }

}
