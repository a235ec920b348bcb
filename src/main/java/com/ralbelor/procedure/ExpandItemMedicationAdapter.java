/*
 * Shows each ExpendItem as an item_medication_expand row and sets its title and value on
 * ExpandItemViewHolder. The adapter keeps the list it is given, and the size of that list sets the
 * row count.
 */
package com.ralbelor.procedure;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbelor.R;

import java.util.List;

class ExpandItemMedicationAdapter extends RecyclerView.Adapter<ExpandItemViewHolder> {
    private List<ExpendItem> items;

    ExpandItemMedicationAdapter(List<ExpendItem> items){
        this.items = items;
    }

    @Override
    public ExpandItemViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        return new ExpandItemViewHolder(inflater.inflate(R.layout.item_medication_expand, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ExpandItemViewHolder holder, final int position) {
        // Rows change only when bound, so edits to the list appear after the adapter is notified.
        ExpendItem item = items.get(position);
        holder.tvTitle.setText(item.title);
        holder.tvValue.setText(item.value);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
