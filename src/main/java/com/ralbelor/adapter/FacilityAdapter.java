/*
 * Lists facilities in a spinner, showing each facility's name in the text1 view of
 * spinner_item_facility. The drop-down list uses the same view and binding as the closed spinner.
 */
package com.ralbelor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.db.model.Facility;

import java.util.List;

/**
 * Spinner of facilities, showing each facility's name in the closed spinner and in its drop-down.
 */
public class FacilityAdapter extends BaseAdapter<Facility, FacilityAdapter.ViewHolder> {

    public FacilityAdapter(Context context, List<Facility> facilities) {
        super(context, facilities);
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected int getLayout() {
        return R.layout.spinner_item_facility;
    }

    @Override
    protected void onBindData(ViewHolder holder, Facility facility, int position) {
        holder.tvName.setText(facility.getName());
    }

    /**
     * The drop-down rows are built by getView, so they look the same as the selected item.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    static class ViewHolder extends BaseViewHolder {
        TextView tvName;

        /**
         * android.R.id.text1 is the framework id the layout uses for its text.
         */
        ViewHolder(View view) {
            tvName = view.findViewById(android.R.id.text1);
        }
    }
}
