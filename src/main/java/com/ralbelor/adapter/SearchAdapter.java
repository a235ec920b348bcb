package com.ralbelor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.net.model.Patient;

import java.util.List;

/**
 * Results of the member search: one row per patient with the patient's id. The list is the
 * caller's and is changed in place by it, followed by notifyDataSetChanged.
 */
public class SearchAdapter extends BaseAdapter<Patient, SearchAdapter.ViewHolder> {

    public SearchAdapter(Context context, List<Patient> patients) {
        super(context, patients);
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected int getLayout() {
        return R.layout.list_item_search_patient;
    }

    @Override
    protected void onBindData(ViewHolder holder, Patient patient, int position) {
        holder.tvTitle.setText(patient.getId());
    }

    static class ViewHolder extends BaseViewHolder {
        TextView tvTitle;

        ViewHolder(View view) {
            tvTitle = view.findViewById(com.ralbelor.clickdermplus.R.id.tvTitle);
        }
    }
}
