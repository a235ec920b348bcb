package com.dalverex.rocheblelibrary.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.rocheblelibrary.R;

/**
 * The single row shown by a list with nothing to show, with its message (view_no_data).
 */
public class NoDataViewHolder extends RecyclerView.ViewHolder {

    private TextView mTextView;

    public NoDataViewHolder(@NonNull View itemView) {
        super(itemView);
        mTextView = itemView.findViewById(R.id.message_text_view);
    }

    public void setMessage(String message) {
        mTextView.setText(message);
    }
}
