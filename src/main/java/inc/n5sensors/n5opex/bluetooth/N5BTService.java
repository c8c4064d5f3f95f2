/*
 * Keeps one GATT link, chosen by the address in the start intent, and relays its events as
 * broadcasts, each carrying any payload in DashboardActivity.EXTRA_DATA. On connect it broadcasts
 * the device name and starts service discovery. Discovery queues reads for each info
 * characteristic present, then the TX notification descriptor, and nextRequest issues them one at
 * a time as each callback returns. Info values read are cached in mInfoValues, so a dashboard
 * started later can have them broadcast again by sending ACTION_DASHBOARD_ACTIVITY_STARTED.
 * MainActivity.onDestroyAction closes the link and stops the service.
 */
package inc.n5sensors.n5opex.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import inc.n5sensors.n5opex.DashboardActivity;
import inc.n5sensors.n5opex.MainActivity;
import inc.n5sensors.n5opex.MainFragment;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Started service that keeps the GATT link to one N5 BLE Radio shield and broadcasts what it
 * sends: the device name, its info values and every notified sensor packet.
 */
public class N5BTService extends Service {
    /**
     * Same count as the dashboard's, re-exported from the service class.
     */
    public static final int NUMBER_OF_SENSORS = DashboardActivity.NUMBER_OF_SENSORS;

    // Info characteristics and their actions, in DashboardActivity's HW_NAME_SERVICE..SENSOR_CODE_SERVICE order
    private static final String[] INFO_CHARACTERISTICS = {RBLGattAttributes.BLE_SHIELD_HWNAME_CHAR,
            RBLGattAttributes.BLE_SHIELD_HWREV_CHAR, RBLGattAttributes.BLE_SHIELD_FWREV_CHAR,
            RBLGattAttributes.BLE_SHIELD_SENSORCODE_CHAR};
    /**
     * INFO_ACTIONS[i] is the action for INFO_CHARACTERISTICS[i]; both arrays must keep the same
     * length and order.
     */
    private static final String[] INFO_ACTIONS = {DashboardActivity.ACTION_HWNAME_AVAILABLE,
            DashboardActivity.ACTION_HWREV_AVAILABLE, DashboardActivity.ACTION_FWREV_AVAILABLE,
            DashboardActivity.ACTION_SENSORCODE_AVAILABLE};

    /**
     * Last value read for each info characteristic, null until read; cleared by each connect.
     */
    private final byte[][] mInfoValues = new byte[INFO_CHARACTERISTICS.length][];
    /**
     * Address of the open link; closeGatt nulls it, so a later start with the same address
     * connects again.
     */
    private String mDeviceAddress;
    private String mDeviceName;
    private BluetoothGatt mBluetoothGatt;
    // GATT runs one request at a time: characteristics to read, then the descriptor to write
    private final Queue<Object> mRequests = new LinkedList<>();

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DashboardActivity.ACTION_DASHBOARD_ACTIVITY_STARTED.equals(intent.getAction())) {
                // Replays only what is already known; values not yet read are skipped and are
                // broadcast anyway when their read completes.
                if (mDeviceName != null) {
                    broadcast(DashboardActivity.ACTION_NAME_AVAILABLE, mDeviceName.getBytes());
                }
                for (int i = 0; i < mInfoValues.length; i++) {
                    if (mInfoValues[i] != null) {
                        broadcast(INFO_ACTIONS[i], mInfoValues[i]);
                    }
                }
            } else if (MainActivity.onDestroyAction.equals(intent.getAction())) {
                // onDestroy calls closeGatt again, but by then mBluetoothGatt is null, so that
                // call only clears the address.
                closeGatt();
                stopSelf();
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(DashboardActivity.ACTION_GATT_CONNECTED, null);
                // Cached for replay by the receiver; a null name is neither broadcast nor
                // replayed.
                mDeviceName = gatt.getDevice().getName();
                if (mDeviceName != null) {
                    broadcast(DashboardActivity.ACTION_NAME_AVAILABLE, mDeviceName.getBytes());
                }
                // Its result arrives in onServicesDiscovered, which starts the request chain.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only connected and disconnected are reported; the GATT object stays open until
                // closeGatt.
                broadcast(DashboardActivity.ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            broadcast(DashboardActivity.ACTION_GATT_SERVICES_DISCOVERED, null);
            // Drops requests left over from an earlier discovery so the queue matches the services
            // just found.
            mRequests.clear();
            BluetoothGattService info = gatt.getService(UUID.fromString(RBLGattAttributes.BLE_SHIELD_INFO_SERVICE));
            // A missing service or characteristic is skipped; for example, a shield exposing only
            // the name and sensor code gets two reads queued.
            for (int i = 0; info != null && i < INFO_CHARACTERISTICS.length; i++) {
                BluetoothGattCharacteristic characteristic = info.getCharacteristic(UUID.fromString(INFO_CHARACTERISTICS[i]));
                if (characteristic != null) {
                    mRequests.add(characteristic);
                }
            }
            BluetoothGattService shield = gatt.getService(UUID.fromString(RBLGattAttributes.BLE_SHIELD_SERVICE));
            BluetoothGattCharacteristic tx = shield == null ? null : shield.getCharacteristic(UUID.fromString(RBLGattAttributes.BLE_SHIELD_TX));
            // Walks from the service to TX to its client config descriptor; a break anywhere
            // leaves notifications off and nothing is queued.
            BluetoothGattDescriptor config = tx == null ? null : tx.getDescriptor(UUID.fromString(RBLGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            if (config != null) {
                mRequests.add(config);
            }
            // Starts the first request; each later one is started from the callback of the one
            // before.
            nextRequest(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Maps the UUID back to its slot; UUID.toString() gives lower case, so the constants
            // must be lower case to match, otherwise i is -1.
            int i = Arrays.asList(INFO_CHARACTERISTICS).indexOf(characteristic.getUuid().toString());
            // A failed or unknown read is not cached or retried, but the chain still moves on.
            if (status == BluetoothGatt.GATT_SUCCESS && i >= 0) {
                mInfoValues[i] = characteristic.getValue();
                broadcast(INFO_ACTIONS[i], mInfoValues[i]);
            }
            nextRequest(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Status is not checked; the chain continues either way.
            nextRequest(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only TX packets are relayed, raw and unparsed, under ACTION_DATA_AVAILABLE.
            if (RBLGattAttributes.BLE_SHIELD_TX.equals(characteristic.getUuid().toString())) {
                broadcast(DashboardActivity.ACTION_DATA_AVAILABLE, characteristic.getValue());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(DashboardActivity.ACTION_DASHBOARD_ACTIVITY_STARTED);
        filter.addAction(MainActivity.onDestroyAction);
        // Registered once here rather than per start, so repeated starts do not register twice.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String address = MainFragment.getIntentDataAddress(intent);
        // A start for the current address does nothing, so the service can be started again
        // without dropping the link; a null intent gives a null address and is ignored.
        if (address != null && !address.equals(mDeviceAddress)) {
            connect(address);
        }
        // Not restarted by the system if killed.
        return START_NOT_STICKY;
    }

    private void connect(String address) {
        // One link at a time: the old link is closed and its cached name and info values are
        // cleared before the new one opens.
        closeGatt();
        Arrays.fill(mInfoValues, null);
        mDeviceName = null;
        mDeviceAddress = address;
        // autoConnect is false, so this is a direct connection attempt; callbacks go to
        // mGattCallback.
        mBluetoothGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .connectGatt(this, false, mGattCallback);
    }

    // Starts the next queued request; one the stack refuses gets no callback, so it is skipped
    private void nextRequest(BluetoothGatt gatt) {
        // Example: with [hwname, hwrev, descriptor] queued, if the hwname read returns false,
        // hwrev is tried at once; the first request that starts ends the loop.
        while (!mRequests.isEmpty()) {
            Object request = mRequests.poll();
            boolean started;
            if (request instanceof BluetoothGattCharacteristic) {
                started = gatt.readCharacteristic((BluetoothGattCharacteristic) request);
            } else {
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) request;
                // Enables local delivery and writes the enable value to the descriptor; only the
                // write's result decides whether to wait for a callback.
                gatt.setCharacteristicNotification(descriptor.getCharacteristic(), true);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                started = gatt.writeDescriptor(descriptor);
            }
            if (started) {
                return;
            }
        }
    }

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action);
        // Events without a payload carry no extra.
        if (data != null) {
            intent.putExtra(DashboardActivity.EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    private void closeGatt() {
        // Disconnects, then closes to release the client; nulling the field makes later calls do
        // nothing.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Cleared even when no link was open.
        mDeviceAddress = null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        closeGatt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
