/*
 * Keeps discovered devices in the order they arrive and shows each one in the platform's two-line
 * list item. addItem and clear notify the list so it redraws. Positions also serve as item ids, so
 * the ids start again from zero after clear.
 */
package com.midatro.bluetooth.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Found Bluetooth devices of the discovery dialog, one row each with name and address.
 */
public class BluetoothFoundAdapter extends BaseAdapter {

    private final Context xContext;
    /**
     * addItem uses List.contains, which relies on BluetoothDevice.equals comparing addresses, so a
     * device reported twice in one round gets only one row.
     */
    private final List<BluetoothDevice> xDeviceList = new ArrayList<BluetoothDevice>();

    public BluetoothFoundAdapter(Context context) {
        xContext = context;
    }

    public void addItem(BluetoothDevice device) {
        if (!xDeviceList.contains(device)) {
            xDeviceList.add(device);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        xDeviceList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return xDeviceList.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return xDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Text colours are set only when a row is first inflated; recycled rows keep them, so only
        // the texts below change.
        if (convertView == null) {
            convertView = LayoutInflater.from(xContext).inflate(android.R.layout.simple_list_item_2, parent, false);
            ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(0xFF212121); // dark on the dialog's white list
            ((TextView) convertView.findViewById(android.R.id.text2)).setTextColor(0xFF212121);
        }
        // getName can be null for a device that reported no name, and the first line is then left
        // empty.
        BluetoothDevice device = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
