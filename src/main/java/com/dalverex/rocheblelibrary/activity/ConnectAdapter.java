/*
 * Lists Bluetooth devices found by a scan and reports taps on them by position. An empty list
 * shows one no-data row reading "No device"; otherwise each row shows a device's name and address.
 * Devices arrive one at a time through addModel, and the owner turns a tapped position back into a
 * device with getDevice.
 */
package com.dalverex.rocheblelibrary.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.rocheblelibrary.R;
import com.dalverex.rocheblelibrary.view.NoDataViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ConnectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private final int TYPE_NO_DATA = 0;
    private final int TYPE_DATA = 1;
    private OnClickListener onClickListener;
    private Activity activity;
    /**
     * Created in initValue during construction, so it is never null afterwards; rows appear in the
     * order devices were added.
     */
    private List<BluetoothDevice> mDeviceList;

    public ConnectAdapter(Activity context, OnClickListener listener) {

        this.activity = context;
        this.onClickListener = listener;
        initValue();
    }

    private void initValue() {

        if (mDeviceList == null)
            mDeviceList = new ArrayList<>();

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View convertView;
        LayoutInflater mLayoutInflater = LayoutInflater.from(parent.getContext());

        // The view types come from getItemViewType: TYPE_DATA when the list has devices,
        // TYPE_NO_DATA when it is empty.
        switch (viewType) {
            case TYPE_DATA:

                convertView = mLayoutInflater
                        .inflate(R.layout.item_connect, parent, false);
                return new DeviceHolder(convertView);

            case TYPE_NO_DATA:

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_no_data, parent, false);
                return new NoDataViewHolder(view);

        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int type = holder.getItemViewType();

        switch (type) {

            case TYPE_NO_DATA:
                NoDataViewHolder noDataViewHolder = (NoDataViewHolder) holder;
                noDataViewHolder.setMessage("No device");

                break;

            case TYPE_DATA:
                DeviceHolder deviceHolder = (DeviceHolder) holder;
                BluetoothDevice bluetoothDevice = mDeviceList.get(position);
                deviceHolder.bind(bluetoothDevice, position);
        }
    }

    @Override
    public int getItemCount() {

        // Counts one row for an empty list so the placeholder is shown.
        if (mDeviceList == null || mDeviceList.size() == 0) {

            return 1;
        } else
            return mDeviceList.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Any device present makes every position a device row, so the placeholder only exists
        // while the list is empty.
        if (mDeviceList.size() > 0) {
            return TYPE_DATA;
        }
        return TYPE_NO_DATA;
    }

    public class DeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView deviceName;
        private TextView deviceSequence;

        public DeviceHolder(View itemView) {
            super(itemView);
            initUI(itemView);
            initValue();
            initListener(itemView);

        }


        private void initValue() {
        }

        private void initListener(View itemView) {
            itemView.setOnClickListener(this);
        }

        private void initUI(View itemView) {
            deviceName = (TextView) itemView.findViewById(R.id.device_name);
            deviceSequence = (TextView) itemView.findViewById(R.id.device_seq);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION (-1) means the row is being removed or rebound, so the tap is dropped
            // rather than sent with a stale index.
            if (getAdapterPosition() == -1)
                return;
            onClickListener.onClick(getAdapterPosition());
        }

        public void bind(BluetoothDevice device, int position) {
            deviceName.setText(device.getName());
            deviceSequence.setText(device.getAddress());
        }
    }


    /**
     * Devices are deduplicated by name, not address, so a second device with the same name is
     * skipped. An added device is shown as a row at once.
     */
    public void addModel(BluetoothDevice device) {
        boolean canAdd = true;
        for (int i = 0; i < mDeviceList.size(); i++) {
            // TextUtils.equals treats two null names as equal, so at most one device without a
            // name is ever listed.
            if (TextUtils.equals(mDeviceList.get(i).getName(), device.getName())) {
                canAdd = false;
            }
        }
        if (canAdd) {
            mDeviceList.add(device);
            // A full refresh is needed because adding the first device also replaces the
            // placeholder row.
            notifyDataSetChanged();
        }
    }

    public BluetoothDevice getDevice(int position) {
        return mDeviceList.get(position);
    }

    // button click interface
    public interface OnClickListener {
        /**
         * Receives the adapter position of the tapped row, which the owner can pass to getDevice.
         */
        void onClick(int position);
    }

}
