/*
 * Reacts to system Bluetooth broadcasts for the single device address saved in BluetoothStorage,
 * ignoring every broadcast while no address is saved. When the ACL link to that device comes up or
 * goes down, it stores the connection flag in AllSafeStorage and starts TransparentActivity with a
 * type extra. Adapter state changes only read the state extra.
 */
package com.midatro.bluetooth.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.midatro.bluetooth.storage.BluetoothStorage;
import com.galreria.allsafeF.activity.TransparentActivity;
import com.galreria.allsafeF.storage.AllSafeStorage;

public class BluetoothStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String address = BluetoothStorage.get().getAddress(context);
		String action = intent.getAction();
		
		if (!TextUtils.isEmpty(address)) {
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// The state is read and discarded, so turning the adapter on or off triggers no
				// action.
				intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Exact string match against the address written by BluetoothStorage.setAddress;
				// links to other devices are ignored.
				if (bluetoothDevice.getAddress().equals(address)) {
					AllSafeStorage.getInstance().setBluetoothConnect(context, true);
					
					Bundle bundle = new Bundle();
					// A connect sends TYPE_SOS_OFF and a disconnect sends TYPE_SOS_ON to the same activity.
					bundle.putInt(TransparentActivity.EXTRA_TYPE, TransparentActivity.TYPE_SOS_OFF);
					TransparentActivity.startPending(context.getApplicationContext(), bundle);
				}
			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Same matching as on connect, but it stores false before starting the activity.
				if (bluetoothDevice.getAddress().equals(address)) {
					AllSafeStorage.getInstance().setBluetoothConnect(context, false);
					
					Bundle bundle = new Bundle();
					bundle.putInt(TransparentActivity.EXTRA_TYPE, TransparentActivity.TYPE_SOS_ON);
					TransparentActivity.startPending(context.getApplicationContext(), bundle);
				}
			}
		}
	}
}
