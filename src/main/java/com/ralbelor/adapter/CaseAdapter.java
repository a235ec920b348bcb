/*
 * Binds cursor rows to case list items. Each row shows the title column and an info line built
 * from the updated_at column, which is read as milliseconds since the epoch and formatted as
 * year-month-day.
 */
package com.ralbelor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralbelor.R;
import com.ralbelor.util.DateUtil;

import java.util.Date;

public class CaseAdapter extends CursorAdapter {
    private String infoFormat = "Date uploaded: %s";

    public CaseAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(Context context,
                        @NonNull Cursor cursor,
                        ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.list_item_case, parent, false);
    }

    @Override
    public void bindView(View cv, Context context, Cursor cursor) {
        TextView tvInfo = cv.findViewById(R.id.tvInfo);
        TextView tvTitle = cv.findViewById(com.ralbelor.clickdermplus.R.id.tvTitle);

        // getColumnIndex gives -1 for a missing column, so the cursor must include both title and
        // updated_at.
        String title = cursor.getString(cursor.getColumnIndex("title"));
        long lastUpdateTime = cursor.getLong(cursor.getColumnIndex("updated_at"));

        String strLastUpdateTime = "";
        // A value of 0 or less counts as no date, giving the line "Date uploaded: " with nothing
        // after it.
        if (lastUpdateTime > 0) {
            strLastUpdateTime = DateUtil.dateToString(new Date(lastUpdateTime), "yyyy-MM-dd");
        }

        tvInfo.setText(String.format(infoFormat, strLastUpdateTime));
        tvTitle.setText(title);
    }

}
