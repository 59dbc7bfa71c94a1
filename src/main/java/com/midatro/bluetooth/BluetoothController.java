/*
 * Finds an audio/video Bluetooth device and opens an RFCOMM socket to it, reporting each stage to
 * an OnBluetoothListener on the main thread. start(address) first checks the adapter. If the
 * address matches a bonded device it connects directly; otherwise it clears the list, shows the
 * picker dialog, registers the broadcast receiver and begins discovery. Found devices fill the
 * list adapter, and a tap dismisses the dialog, sets isSelected, stops discovery and passes the
 * device to connect, which runs ConnectAsyncTask off the main thread. When discovery ends with
 * nothing picked, start() runs again, so scanning repeats until a tap or a cancel; cancel and
 * release stop discovery and unregister the receiver.
 */
package com.midatro.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.midatro.bluetooth.adapter.BluetoothFoundAdapter;
import com.galreria.allsafeF.R;
import com.galreria.allsafeF.util.DialogHelper;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * 1. How to use.
 * 1-a : start() 를 호출하면 페어링 된 디바이스 검색, 디바이스 검색, 없음 검색 중에서 수행
 * 1-b : 또는 start(address) 에 address 주소를 넣어 호출한다.
 */
public class BluetoothController {

    // headsetService
    private final static UUID DEFAULT_UUID_HEADSET = UUID.fromString("00001108-0000-1000-8000-00805F9B34FB");

    /**
     * Application context, used for receiver registration, view inflation and the list adapter;
     * the Activity itself is only handed to the dialog builder.
     */
    private Context xContext;

    private OnBluetoothListener xOnBluetoothListener;
    private AlertDialog xAlertDialog;

    private ConnectAsyncTask xConnectAsyncTask;

    /**
     * Reset by initialization at the start of each discovery round and set by a tap; the receiver
     * reads it when discovery finishes to decide whether to scan again.
     */
    private boolean isSelected = false;

    public BluetoothController(Activity target, OnBluetoothListener onBluetoothListener) {
        super();

        xContext = target.getApplicationContext();
        xOnBluetoothListener = onBluetoothListener;
        xAlertDialog = createDialog(target);
    }

    /**
     * The back key (here) and the dialog button (below) both end in cancel(), so the listener gets
     * onCancel and discovery and the receiver are torn down.
     */
    private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            dialogInterface.dismiss();
            cancel();
        }
    };

    private DialogInterface.OnClickListener mOnClickListener_Cancel = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            cancel();
        }
    };

    /**
     * Notifies before releasing; unlike the receiver, this path does not check the listener for
     * null.
     */
    private void cancel() {
        xOnBluetoothListener.onCancel();
        release();
    }

    private BluetoothFoundAdapter xBluetoothFoundAdapter;

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            BluetoothDevice bluetoothDevice = xBluetoothFoundAdapter.getItem(position);
            if (((Object) bluetoothDevice) instanceof String) {
                // 사용자에 의한 클릭 아님
            } else {
                // dismiss() does not fire the OnCancelListener, so picking a device never reports
                // onCancel and leaves the receiver registered.
                if (xAlertDialog != null && xAlertDialog.isShowing()) {
                    xAlertDialog.dismiss();
                }

                // 사용자 선택함
                isSelected = true;
                // isSelected is set before discovery is stopped, because cancelling discovery
                // still delivers DISCOVERY_FINISHED to the registered receiver, and with the flag
                // true the receiver does not restart start().
                cancelDiscovery();
                connect(xBluetoothFoundAdapter.getItem(position));
            }
        }
    };

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no listener, every broadcast is ignored.
            if (xOnBluetoothListener == null) return;

            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // Bluetooth Discovery End
                cancelDiscovery();
                // Example: start() calls start(""), getPairedDevice("") returns null, so
                // startDiscovery("") clears the list and scans again; the loop ends only on a tap
                // or a cancel.
                if (!isSelected) {
                    start();
                }
            } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // Bluetooth Discovery 전자장치 목록에 삽입
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices whose major class is AUDIO_VIDEO reach the list; all others are
                // dropped.
                if (bluetoothDevice.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                    xBluetoothFoundAdapter.addItem(bluetoothDevice);
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // MIN_VALUE as the default marks a missing extra; a present bond state is ignored,
                // and only a missing one reports onError.
                final int intentState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                if (intentState != Integer.MIN_VALUE) {
                    // Bluetooth Pairing State
                } else {
                    // Error, State is not Found!
                    xOnBluetoothListener.onError(new Exception());
                }
            }
        }
    };

    public void start() {
        start("");
    }

    /**
     * With Bluetooth present and enabled, an address matching a bonded device connects with no
     * dialog; an empty or unbonded address falls through to discovery and the picker.
     */
    public void start(String address) {
        if (getBluetoothAdapter() == null) {
            //디바이스 블루투스 없음
            xOnBluetoothListener.onNoService();
        } else if (!getBluetoothAdapter().isEnabled()) {
            //블루투스 비활성화 되있음
            xOnBluetoothListener.onDisable();
        } else {
            //블루투스 활성화 되있음
            BluetoothDevice fmbDevice = getPairedDevice(address);
            if (getPairedDevice(address) == null) {
                startDiscovery(address);
            } else {
                connect(fmbDevice);
            }
        }
    }

    /**
     * The user's answer arrives in the target's onActivityResult under requestCode; this class
     * does not call start again by itself.
     */
    public void enableBluetooth(Activity target, int requestCode) {
        target.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    private void startDiscovery(String address) {
        initialization();

        // Shown only when not already visible, so a repeated round reuses the open dialog.
        if (xAlertDialog != null && !xAlertDialog.isShowing()) {
            xAlertDialog.show();
        }

        //블루투스 탐색 리시버 등록 (앞 라운드의 등록은 먼저 해제)
        setDiscoveryReceiver(false);
        setDiscoveryReceiver(true);

        startDiscovery();
    }

    /**
     * Assumes an adapter exists; start checks for that before reaching here, but direct callers
     * must check themselves.
     */
    public void startDiscovery() {
        //블루투스 탐색 시작
        if (!getBluetoothAdapter().isDiscovering()) {
            getBluetoothAdapter().startDiscovery();
        }
    }

    public void cancelDiscovery() {
        //탐색 중지가 있으면 중지 시킴
        if (getBluetoothAdapter().isDiscovering()) {
            getBluetoothAdapter().cancelDiscovery();
        }
    }

    /**
     * Linear scan of bonded devices by exact, case-sensitive string match; returns null for an
     * empty address or when no device matches.
     */
    public BluetoothDevice getPairedDevice(String address) {
        BluetoothDevice discoveryDevice = null;

        Set<BluetoothDevice> pairedDevice = getBluetoothAdapter().getBondedDevices();
        //페어링 된 기기가 한 개 이상 있으면
        if (pairedDevice.size() > 0 && !TextUtils.isEmpty(address)) {
            for (BluetoothDevice device : pairedDevice) {
                if (device.getAddress().equals(address)) {
                    //해당 주소있음
                    discoveryDevice = device;
                    break;
                }
            }
        }

        return discoveryDevice;
    }

    /**
     * Called from the constructor; the listener fields are initializers, which run before the
     * constructor body, so they are already set when attached here. The list adapter is also
     * created here and exists from construction on.
     */
    @SuppressWarnings("deprecation")
    private AlertDialog createDialog(Activity target) {
        xBluetoothFoundAdapter = new BluetoothFoundAdapter(getApplicationContext());

        // 대기 다이얼로그 생성
        AlertDialog.Builder builder = new AlertDialog.Builder(target);
        DialogHelper.setCustomTitle(getApplicationContext(), builder, R.string.SettingMain_Dialog_Bluetooth_Title);

        // 다이얼로그 내용 뷰 등록
        View view = View.inflate(getApplicationContext(), R.layout.view_bluetooth_dialog, null);
        ListView listView = (ListView) view.findViewById(R.id.ListView);
        listView.setAdapter(xBluetoothFoundAdapter);
        listView.setOnItemClickListener(mOnItemClickListener);
        builder.setView(view);

        // 다이얼로그 취소 버튼
        builder.setPositiveButton(R.string.Common_Dialog_Negative, mOnClickListener_Cancel);

        // 다이얼로그 캔슬리스너
        builder.setOnCancelListener(mOnCancelListener);

        AlertDialog alertDialog = builder.create();
        // Touches outside the dialog are ignored, but the back key still cancels through
        // mOnCancelListener.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    private Context getApplicationContext() {
        return xContext.getApplicationContext();
    }

    /**
     * Fetched on every call; it is null on hardware without Bluetooth.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * HEADSET Socket connection.
     */
    private void connect(BluetoothDevice fmbDevice) {
        // onConnecting fires before any socket work. The previous task is cancelled with interrupt
        // and its socket closed; a cancelled AsyncTask skips onPostExecute, so the old attempt's
        // result never reaches the listener.
        xOnBluetoothListener.onConnecting();
        if (xConnectAsyncTask != null) {
            xConnectAsyncTask.cancel(true);
            xConnectAsyncTask.closeSocket();
        }
        xConnectAsyncTask = new ConnectAsyncTask();
        xConnectAsyncTask.execute(new BluetoothDevice[]{fmbDevice});
    }

    /**
     * The result is an Object: the device address String on success, or the caught Exception on
     * failure.
     */
    private class ConnectAsyncTask extends AsyncTask<BluetoothDevice, Object, Object> {
        // The Connect Result
        // String : Connect Address
        // Exception : Connect Exception
        private Object connectResult;
        // Kept so a newer connect can close it; the latest connected socket stays open.
        private volatile BluetoothSocket socket;

        @Override
        protected Object doInBackground(BluetoothDevice... params) {
            // Three socket builders are tried in order, each only if the one before left socket
            // null, and each one's failure is swallowed; if all three fail, socket.connect() below
            // throws and that exception becomes the result.
            BluetoothDevice device = params[0];
            try {
                // 1. Connect Reflection
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                // Uses RFCOMM channel 1 directly, with no service lookup.
                socket = (BluetoothSocket) m.invoke(device, 1);
            } catch (Exception e) {
            }

            if (socket == null) {
                try {
                    // 2. Connect Old
                    // createRfcommSocketToServiceRecord() 사용
                    socket = device.createRfcommSocketToServiceRecord(DEFAULT_UUID_HEADSET);
                } catch (Exception e) {
                }
            }

            if (socket == null) {
                try {
                    // 3. Connect New
                    // createInsecureRfcommSocketToServiceRecord() 사용
                    Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
                    socket = (BluetoothSocket) m.invoke(device, DEFAULT_UUID_HEADSET);
                } catch (Exception e) {
                }
            }

            try {
                // 4. Connect STREAM!!!
                socket.connect();
                // On success the socket stays open and is kept in the field, so a later connect()
                // can close it.
                connectResult = device.getAddress();
            } catch (Exception e) {
                connectResult = e;
                // On failure the socket is closed before the exception is returned.
                closeSocket();
            }
            return connectResult;
        }

        /**
         * Called from the main thread by connect() while doInBackground may still be running;
         * volatile lets it see the socket most recently assigned. Close errors are ignored.
         */
        void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Runs on the main thread and dispatches by result type: a String goes to onConnect,
            // an Exception to onError.
            if (result != null) {
                if (result instanceof String) {
                    xOnBluetoothListener.onConnect((String) result);
                } else if (result instanceof Exception) {
                    xOnBluetoothListener.onError((Exception) result);
                }
            }
        }
    }

    /**
     * 모든 Callback 메소드들은 Main Thread 상에서 이루어집니다.
     */
    public interface OnBluetoothListener {

        // 블루투스 서비스 없음
        void onNoService();

        // 블루투스 비활성화 상태
        void onDisable();

        // 예기치 않게 다이얼로그 종료될시
        void onCancel();

        // 블루투스 소켓 연결 중
        void onConnecting();

        // 블루투스 연결 성공
        // @param address : 연결 주소
        void onConnect(String address);

        // 블루투스 에러
        void onError(Exception e);
    }

    /**
     * Unregistering when not registered throws; the catch swallows it, so release() may be called
     * at any time. Registering twice does not throw but delivers each broadcast twice, so
     * startDiscovery unregisters first.
     */
    public void setDiscoveryReceiver(boolean isRegister) {
        try {
            if (isRegister) {
                // Bond-state changes are only used to detect a missing state extra.
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                getApplicationContext().registerReceiver(mBroadcastReceiver, filter);
            } else {
                getApplicationContext().unregisterReceiver(mBroadcastReceiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs at the start of each discovery round, so devices found in an earlier round are removed
     * from the list.
     */
    private void initialization() {
        isSelected = false;
        if (xBluetoothFoundAdapter != null) {
            xBluetoothFoundAdapter.clear();
        }
    }

    /**
     * Stops scanning and listening only; it does not dismiss the dialog or close a connected
     * socket, and a repeat call leaves the receiver unregistered.
     */
    public void release() {
        // 블루투스 탐색 중지
        cancelDiscovery();
        // 블루투스 리시버 종료
        setDiscoveryReceiver(false);
    }
}
