/*
 * Shows G6PD history in a RecyclerView. The list mixes record rows with group entries, which act
 * as day headers, and a single placeholder row stands in when the list is empty. Group entries
 * carry no time of their own, so each header row and the sticky header read the record that
 * follows them. As a KmStickyListener, the adapter finds the sticky header for a scrolled item by
 * walking back to the nearest group entry. addAll replaces the data without notifying, so callers
 * must call notifyDataSetChanged afterwards. The Activity is used to read string resources while
 * binding.
 */
package com.dalverex.g6pdlibrary;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.g6pdlibrary.model.G6PDModel;
import com.dalverex.g6pdlibrary.utils.DateUtils;
import com.kodmap.library.kmrecyclerviewstickyheader.KmStickyListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BluetoothHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements KmStickyListener, View.OnClickListener {
    /**
     * View type codes; NO_DATA is chosen only when the list is empty, and then getItemCount
     * reports the one placeholder row.
     */
    private static final int NO_DATA = 0;
    private static final int GROUP_TYPE = 1;
    private static final int RECORD_TYPE = 2;
    /**
     * Records and group entries in display order; the list is never reassigned, and addAll
     * replaces its contents.
     */
    private List<G6PDModel> recordArrayList = new ArrayList<>();


    @Override
    public void onClick(View view) {
    }

    /**
     * Holder for the placeholder row; onBindViewHolder sets the no_data message on it.
     */
    public class NoDataViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextView;

        public NoDataViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.message_text_view);
        }

        public void setMessage(String message) {
            mTextView.setText(message);
        }
    }

    /**
     * Inner class so bind can read the adapter's list and activity directly.
     */
    class HeaderItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView glucoseDate;
        private TextView daysDifference;
        private View view;

        public HeaderItemHolder(View itemView) {
            super(itemView);
            view = itemView;
            initViews(itemView);
            initListener();
        }

        private void initListener() {
            view.setOnClickListener(this);
        }

        private void initViews(View view) {
            glucoseDate = view.findViewById(R.id.item_headtv);
            daysDifference = view.findViewById(R.id.days_difference);
        }

        /**
         * Binds from the item at position + 1, the record under this header; when the header is
         * the last item, nothing is set and the views are left unchanged.
         */
        public void bind(int position) {
            Date previousItemDate = null;
            Date currentItemDate = null;
            G6PDModel nextItem = null;
            if(recordArrayList.size() > (position + 1)){
                nextItem =  recordArrayList.get(position + 1);
            }

            currentItemDate = new Date();
            if(nextItem != null){
                previousItemDate = new Date();
                previousItemDate.setTime(DateUtils.transferStringToCalendar(nextItem.getUpdatedTime()).getTimeInMillis());
                // The shown date is the text of updatedTime before its first space.
                int index = nextItem.getUpdatedTime().indexOf(" ");
                glucoseDate.setText(nextItem.getUpdatedTime().substring(0, index));
                // More than zero days gives e.g. "3 " plus the days_ago string; zero or less shows
                // the today string.
                long daysBetween = DateUtils.daysBetween(previousItemDate, currentItemDate);
                if(daysBetween > 0){
                    daysDifference.setText(daysBetween + " "+ activity.getResources().getString(R.string.days_ago));
                }else{
                    daysDifference.setText(activity.getResources().getString(R.string.today));
                }
            }
        }

        @Override
        public void onClick(View view) {
        }
    }


    public class AllRecordsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView time;
        private TextView temperature;
        private TextView valueUb;
        private TextView valueTb;
        private TextView unitUb;
        private TextView unitTb;
        private TextView sequenceNumber;
        private View parent;

        public AllRecordsHolder(View itemView) {
            super(itemView);
            initUI(itemView);
            initListener(itemView);
        }

        private void initUI(View view) {
            time = view.findViewById(R.id.time);
            temperature = view.findViewById(R.id.temperature);
            valueUb = view.findViewById(R.id.valueUb);
            valueTb = view.findViewById(R.id.valueTb);
            unitUb = view.findViewById(R.id.unitUb);
            unitTb = view.findViewById(R.id.unitTb);
            sequenceNumber = view.findViewById(R.id.sequence_number);
            parent = view.findViewById(R.id.parentPanel);
        }

        private void initListener(View view) {
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only checks that the holder is still bound to an adapter position; no further action
            // is taken.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
        }

        /**
         * Replaces out-of-range readings with labels before binding the text views.
         */
        public void bind(G6PDModel g6PDEntity) {
            boolean showMessage = false;
            String uBvalue = g6PDEntity.getG6pdUghbValue() + "";
            String tBvalue = g6PDEntity.getHemoglobinTHbgdlValue() + "";
            double hemoglobinTHbgdlValue = g6PDEntity.getHemoglobinTHbgdlValue();
            double g6pdUghbValue = g6PDEntity.getG6pdUghbValue();
            // Limits are exclusive: hemoglobin 25 or 4 is still shown as a number. Example:
            // hemoglobin 3 and G6PD 10 show lo and N/A; hemoglobin 3 and G6PD 22 show lo and hi.
            if (hemoglobinTHbgdlValue > 25) {
                tBvalue = activity.getResources().getString(R.string.hi_value);
                showMessage = true;
            } else if (hemoglobinTHbgdlValue < 4) {
                tBvalue = activity.getResources().getString(R.string.lo_value);
                showMessage = true;
            }

            // G6PD shows N/A when hemoglobin is out of range, unless G6PD itself is high
            if (g6pdUghbValue > 20) {
                uBvalue = activity.getResources().getString(R.string.hi_value);
                showMessage = true;
            } else if (showMessage) {
                uBvalue = activity.getResources().getString(R.string.na_value);
            }

            time.setText(g6PDEntity.getUpdatedTime());
            // The temperature is shown followed by a space and the temperature_unit string.
            temperature.setText(g6PDEntity.getTemperature() + " "+activity.getResources().getString(R.string.temperature_unit));
            valueUb.setText(uBvalue);
            unitUb.setText(activity.getResources().getString(R.string.unit));
            valueTb.setText(tBvalue);
            unitTb.setText(activity.getResources().getString(R.string.unit_tb));
            sequenceNumber.setText(String.valueOf(g6PDEntity.getSequenceNumber()));
        }
    }

    /**
     * Used only to reach getResources for the strings shown in rows.
     */
    private Activity activity;

    public BluetoothHistoryAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Clears and then copies the given elements into the adapter's own list; it does not notify
     * the RecyclerView, so the caller must.
     */
    public void addAll(ArrayList<G6PDModel> list) {
        recordArrayList.clear();
        this.recordArrayList.addAll(list);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case NO_DATA:
                View myView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_no_data, parent, false);
                viewHolder = new NoDataViewHolder(myView);
                break;
            case RECORD_TYPE:
                View cartItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_records, parent, false);
                viewHolder = new AllRecordsHolder(cartItemView);
                break;
            case GROUP_TYPE:
                View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);
                viewHolder = new HeaderItemHolder(inflatedView);
                break;
            default:
                // An unrecognised view type falls back to the placeholder layout.
                View defaultView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_no_data, parent, false);
                viewHolder = new NoDataViewHolder(defaultView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (holder.getItemViewType()) {
            case NO_DATA:
                NoDataViewHolder noDataViewHolder = (NoDataViewHolder) holder;
                noDataViewHolder.setMessage(activity.getResources().getString(R.string.no_data));

                break;
            case RECORD_TYPE:
                // Record rows bind the model at their own position.
                G6PDModel g6PDEntity = recordArrayList.get(position);
                AllRecordsHolder itemHolder = (AllRecordsHolder) holder;
                itemHolder.bind(g6PDEntity);

                break;
            case GROUP_TYPE:
                HeaderItemHolder headerItemHolder = (HeaderItemHolder) holder;
                // Header rows get the position, not a model, because their own entry holds no time
                // and they read the next item.
                headerItemHolder.bind(position);

        }
    }

    public G6PDModel getItem(int position) {
        return this.recordArrayList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The empty check pairs with getItemCount returning 1, so position 0 becomes the
        // placeholder instead of a list lookup.
        if (recordArrayList == null || recordArrayList.size() == 0) {
            return NO_DATA;
        }
        G6PDModel g6PDEntity = getItem(position);
        if (g6PDEntity.isGroup()) {
            return GROUP_TYPE;
        } else {
            return RECORD_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        if (null == recordArrayList || recordArrayList.size() == 0) {
            return 1;
        } else {
            return recordArrayList.size();
        }
    }

    @Override
    public Integer getHeaderPositionForItem(Integer itemPosition) {
        Integer headerPosition = 0;
        Integer position = itemPosition;
        // Position 0 is never checked; it is the fallback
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
        // The sticky header uses the same layout as in-list header rows, so item_headtv exists in
        // both.
        return R.layout.item_header;
    }

    @Override
    public void bindHeaderData(View header, Integer headerPosition) {
        TextView headText = header.findViewById(R.id.item_headtv);
        if (recordArrayList.isEmpty()) {
            return;
        }
        G6PDModel bleSymptom = getItem(headerPosition);
        // When the header position is a group entry and a next item exists, the following record
        // supplies the time, as in HeaderItemHolder.bind.
        if (bleSymptom.isGroup() && recordArrayList.size() > headerPosition + 1) {
            bleSymptom = getItem(headerPosition + 1);
        }
        // Only the date, the text before the first space, as HeaderItemHolder shows it.
        headText.setText((bleSymptom.getUpdatedTime() + "").split(" ")[0]);
    }

    @Override
    public Boolean isHeader(Integer itemPosition) {
        return this.getItem(itemPosition).isGroup();
    }
}
