/*
 * Finds the title and value TextViews once, when the row view is created, so the adapter that
 * binds rows can set their text directly through these package-visible fields.
 */
package com.ralbelor.procedure;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbelor.R;

/**
 * One "title: value" line of an expanded medication row (item_medication_expand).
 */
public class ExpandItemViewHolder extends RecyclerView.ViewHolder {
    TextView tvTitle;
    TextView tvValue;

    public ExpandItemViewHolder(View itemView) {
        super(itemView);
        tvTitle = itemView.findViewById(R.id.tvTitle);
        tvValue = itemView.findViewById(R.id.tvValue);
    }
}
