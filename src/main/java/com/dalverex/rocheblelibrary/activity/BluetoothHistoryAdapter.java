/*
 * Drives a RecyclerView of glucose readings mixed with group rows, and also supplies the sticky
 * header that KmStickyListener pins at the top. The list set through addAll is the only data
 * source. Each position is a group row (isGroup true), a reading row, or, when the list is empty,
 * a single no-data row. Group rows carry no time of their own, so both the in-list header and the
 * pinned header take their date from the record right after the group.
 */
package com.dalverex.rocheblelibrary.activity;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.rocheblelibrary.R;
import com.dalverex.rocheblelibrary.model.GlucoseRecord;
import com.dalverex.rocheblelibrary.utils.DateUtils;
import com.kodmap.library.kmrecyclerviewstickyheader.KmStickyListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BluetoothHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements KmStickyListener, View.OnClickListener {

    /**
     * View-type codes: getItemViewType returns them and both onCreateViewHolder and
     * onBindViewHolder switch on them, so the three must stay in step.
     */
    private static final int NO_DATA = 0;
    private static final int GROUP_TYPE = 1;
    private static final int RECORD_TYPE = 2;

    /**
     * Used to load string and color resources while binding rows.
     */
    private Activity activity;
    /**
     * Holds group and reading rows in display order; the row after a group row is read as the one
     * that dates that group.
     */
    private List<GlucoseRecord> recordArrayList = new ArrayList<>();



    public BluetoothHistoryAdapter(Activity context) {

        this.activity = context;
    }


    /**
     * Replaces the whole list with the given rows but does not notify the adapter, so the caller
     * must trigger a redraw after calling it.
     */
    public void addAll(ArrayList<GlucoseRecord> list) {
        this.recordArrayList.clear();
        this.recordArrayList.addAll(list);

    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        // Unknown view types fall back to the no-data layout rather than failing.
        switch (viewType) {
            case NO_DATA:
                View noDataView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_no_data, parent, false);
                return new NoDataViewHolder(noDataView);

            case GROUP_TYPE:
                View dateView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);
                return new BluetoothHistoryAdapter.HeaderItemHolder(dateView);

            case RECORD_TYPE:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_records, parent, false);
                return new AllRecordsHolder(itemView);

            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_no_data, parent, false);
                return new NoDataViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Switches on the holder's type, which getItemViewType set for this same position, so each
        // cast below matches the holder built for it.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case NO_DATA:
                NoDataViewHolder noDataViewHolder = (NoDataViewHolder) holder;
                noDataViewHolder.setMessage(activity.getResources().getString(R.string.no_data));
                break;

            case GROUP_TYPE:
                BluetoothHistoryAdapter.HeaderItemHolder dateHolder = (BluetoothHistoryAdapter.HeaderItemHolder) holder;
                // Header rows bind from the position alone because their text comes from the next
                // record, not their own.
                dateHolder.bind(position);
                break;

            case RECORD_TYPE:
                GlucoseRecord glucoseRecord = recordArrayList.get(position);
                AllRecordsHolder allRecordsHolder = (AllRecordsHolder) holder;
                allRecordsHolder.bind(glucoseRecord, position);
                break;
        }
    }


    public GlucoseRecord getItem(int position) {
        return recordArrayList.get(position);
    }

    @Override
    public int getItemViewType(int position) {

        // With an empty list, position 0 is the placeholder row counted by getItemCount, so
        // getItem must not be called.
        if (recordArrayList == null || recordArrayList.size() == 0) {
            return NO_DATA;
        } else if (getItem(position).isGroup()) {
            return GROUP_TYPE;
        } else {
            return RECORD_TYPE;
        }
    }

    @Override
    public int getItemCount() {

        // Reports one row for an empty list so the no-data placeholder shows instead of a blank
        // list.
        if (recordArrayList == null || recordArrayList.size() == 0) {
            return 1;
        } else {
            return recordArrayList.size();
        }

    }

    @Override
    public Integer getHeaderPositionForItem(Integer itemPosition) {

        // Walks back to the nearest header above position 0; falls back to 0
        int headerPosition = 0;
        // For rows [group, reading, reading, group, reading], item 4 checks 4 then 3 and returns
        // 3; item 2 checks 2 and 1, leaves the loop at 0 and returns 0 without testing it.
        int position = itemPosition;
        while (position > 0) {
            if (this.isHeader(position)) {
                headerPosition = position;
                break;
            }
            position -= 1;
        }
        return headerPosition;
    }

    @Override
    public Integer getHeaderLayout(Integer headerPosition) {

        // The pinned header reuses the in-list header layout, which is why bindHeaderData can look
        // up the same item_headtv view.
        return R.layout.item_header;
    }

    @Override
    public void bindHeaderData(View header, Integer headerPosition) {

        TextView textView = header.findViewById(R.id.item_headtv);
        // Needed because the only row of an empty list is the placeholder and getItem would fail
        // on it.
        if (recordArrayList.isEmpty()) {
            textView.setText("");
            return;
        }
        // A group row has no time, so the date comes from the record after it, in the same format
        // that HeaderItemHolder uses.
        GlucoseRecord record = getItem(headerPosition);
        // If the group is the last row there is no next record, and the group row's own time is
        // formatted instead.
        if (record.isGroup() && recordArrayList.size() > headerPosition + 1) {
            record = getItem(headerPosition + 1);
        }
        textView.setText(DateUtils.getSimpleDateFormatWithoutTime().format(record.getTime().getTime()));

    }

    @Override
    public Boolean isHeader(Integer itemPosition) {

        // Calls getItem directly, so it only holds for positions inside a non-empty list.
        return getItem(itemPosition).isGroup();
    }

    @Override
    public void onClick(View v) {

    }


    class HeaderItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView glucoseDate, daysDifference;
        private View view;

        public HeaderItemHolder(@NonNull View itemView) {

            super(itemView);

            this.view = itemView;
            initViews(itemView);
            initListener();
        }

        private void initListener() {

            view.setOnClickListener(this);
        }

        private void initViews(@NonNull View convertView) {

            glucoseDate = convertView.findViewById(R.id.item_headtv);
            daysDifference = convertView.findViewById(R.id.days_difference);
        }

        /**
         * Shows the date of the reading right after this group and how many days back that date
         * is.
         */
        public void bind(int position) {

            GlucoseRecord record = null;
            // With no following row, record stays null and the views keep whatever text they held
            // before.
            if (recordArrayList.size() > position + 1) {

                record = recordArrayList.get(position + 1);
            }


            Date date = new Date();

            if (record != null) {
                long time = record.getTime().getTimeInMillis();
                date.setTime(time);
                glucoseDate.setText(DateUtils.getSimpleDateFormatWithoutTime().format(date));
                // When daysBetween returns 3 the label reads "3 " followed by the days_ago string;
                // 0 or a negative count shows the today string instead.
                long days = DateUtils.daysBetween(date, new Date());

                if (days > 0) {

                    daysDifference.setText(days + " " + activity.getResources().getString(R.string.days_ago));
                } else {

                    daysDifference.setText(activity.getResources().getString(R.string.today));
                }

            }

        }


        @Override
        public void onClick(View view) {

        }
    }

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

    public class AllRecordsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView time;
        private TextView value;
        private TextView sequenceNumber;
        private View parent;

        public AllRecordsHolder(@NonNull View itemView) {
            super(itemView);
            initUI(itemView);
            initListener(itemView);
        }

        private void initUI(@NonNull View view) {
            time = view.findViewById(R.id.time);
            value = view.findViewById(R.id.value);
            sequenceNumber = view.findViewById(R.id.sequence_number);
            parent = view.findViewById(R.id.parentPanel);
        }

        private void initListener(View view) {
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // -1 is RecyclerView.NO_POSITION, which a holder reports while its row is being
            // removed or rebound.
            if (getAdapterPosition() == -1) {
                return;
            }

        }

        public void bind(GlucoseRecord record, int position) {

            // The shown time is the record's time shifted by its time offset through
            // DateUtils.addMinutesToDate, then formatted with both date and time.
            Date date = new Date();
            long timeInMillis = record.getTime().getTimeInMillis();
            date.setTime(timeInMillis);
            Date newDate = DateUtils.addMinutesToDate(record.getTimeOffset(), date);
            time.setText(DateUtils.getSimpleDateFormat().format(newDate));
            float glucoseConcentration = record.getGlucoseConcentration();
            // A negative concentration shows the lo_value text on light gray. Otherwise the number
            // and unit are shown, so 5.4 gives "5.4 " followed by the glucose_unit string. Both
            // branches set the background because holders are reused across rows.
            if (glucoseConcentration < 0) {
                parent.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_gray));

                value.setText(activity.getResources().getString(R.string.lo_value));
            } else {
                value.setText(String.valueOf(glucoseConcentration) + " " + activity.getResources().getString(R.string.glucose_unit));
                parent.setBackgroundColor(Color.WHITE);
            }

            sequenceNumber.setText(String.valueOf(record.getSequenceNumber()));
        }
    }
}
