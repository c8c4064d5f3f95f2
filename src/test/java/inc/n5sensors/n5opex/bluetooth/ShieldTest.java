/*
 * Tests N5BTService, and the DashboardActivity it feeds, against a shield faked with Robolectric's
 * BluetoothGatt shadow. Before each test, startService starts the service for ADDRESS and takes
 * the first GATT object opened on that device. It then gives that object an info service with four
 * readable string values and a shield service whose TX characteristic has a client config
 * descriptor. Tests trigger connection, notifications and disconnection through the shadow, then
 * check the broadcasts sent and the dashboard's views.
 */
package inc.n5sensors.n5opex.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import inc.n5sensors.n5opex.DashboardActivity;
import inc.n5sensors.n5opex.MainActivity;
import inc.n5sensors.n5opex.MainFragment;
import inc.n5sensors.n5opex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's Bluetooth shadows play the N5 shield for N5BTService and the dashboard it feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class ShieldTest {
    /**
     * Address of the fake shield; the service is started for it in startService.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so notifyPacket can set the value before raising the notification.
     */
    private BluetoothGattCharacteristic tx;
    private BluetoothGatt gatt;
    private ServiceController<N5BTService> service;

    /**
     * Builds a readable characteristic holding a string value and adds it to the given service.
     */
    private static BluetoothGattCharacteristic info(BluetoothGattService service, String uuid, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Starts N5BTService for the shield as the main screen does; the shield is not yet connected. */
    @Before
    public void startService() {
        // The name set on the shadow is what the service reads back in onConnectionStateChange.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("N5 Shield");
        service = Robolectric.buildService(N5BTService.class,
                new Intent(app, N5BTService.class).putExtra(MainFragment.EXTRA_DEVICE_ADDRESS, ADDRESS));
        // startCommand makes the service call connectGatt, so the device's first GATT object is
        // the service's link.
        service.create().startCommand(0, 1);
        gatt = shadowOf(device).getBluetoothGatts().get(0);

        BluetoothGattService infoService = new BluetoothGattService(UUID.fromString(RBLGattAttributes.BLE_SHIELD_INFO_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info(infoService, RBLGattAttributes.BLE_SHIELD_HWNAME_CHAR, "N5-BLE");
        info(infoService, RBLGattAttributes.BLE_SHIELD_HWREV_CHAR, "1.2");
        info(infoService, RBLGattAttributes.BLE_SHIELD_FWREV_CHAR, "3.4");
        info(infoService, RBLGattAttributes.BLE_SHIELD_SENSORCODE_CHAR, "FF00");
        BluetoothGattService shieldService = new BluetoothGattService(UUID.fromString(RBLGattAttributes.BLE_SHIELD_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(UUID.fromString(RBLGattAttributes.BLE_SHIELD_TX),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Without this descriptor the service queues no write, and the written-bytes check would
        // fail.
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(RBLGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        shieldService.addCharacteristic(tx);
        ShadowBluetoothGatt shield = shadowOf(gatt);
        shield.addDiscoverableService(infoService);
        shield.addDiscoverableService(shieldService);
        // Lets the service's setCharacteristicNotification call succeed on the shadow.
        shield.allowCharacteristicNotification(tx);
    }

    private void notifyPacket(byte[] packet) {
        tx.setValue(packet);
        // Calls the service's callback as if the shield had notified, then idles the main looper
        // so receivers handle the broadcast.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sensor number, code FF 00 (temperature), then value, raw, max and min as little-endian floats. */
    private static byte[] temperaturePacket(int sensor, float value) {
        // 19 bytes in all, 3 header bytes plus four 4-byte floats; for example
        // temperaturePacket(2, 21.5f) holds 2, 0xFF, 0x00, then 21.5, 0, 50 and -10.
        return ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).put((byte) sensor).put((byte) 0xFF).put((byte) 0)
                .putFloat(value).putFloat(0f).putFloat(50f).putFloat(-10f).array();
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Payload of the last broadcast with this action, or null if none was sent.
     */
    private byte[] lastData(String action) {
        byte[] data = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                data = intent.getByteArrayExtra(DashboardActivity.EXTRA_DATA);
            }
        }
        return data;
    }

    @Test
    public void serviceBroadcastsInfoAndNotifiedPacketsThenStopsOnDestroy() {
        // In the shadow, connecting runs the whole chain: the connected broadcast, discovery, four
        // reads and the descriptor write.
        shadowOf(gatt).notifyConnection(ADDRESS);
        List<String> actions = broadcastActions();
        assertTrue(actions.containsAll(Arrays.asList(DashboardActivity.ACTION_GATT_CONNECTED, DashboardActivity.ACTION_GATT_SERVICES_DISCOVERED)));
        assertEquals("N5 Shield", new String(lastData(DashboardActivity.ACTION_NAME_AVAILABLE)));
        assertEquals("N5-BLE", new String(lastData(DashboardActivity.ACTION_HWNAME_AVAILABLE)));
        assertEquals("1.2", new String(lastData(DashboardActivity.ACTION_HWREV_AVAILABLE)));
        assertEquals("3.4", new String(lastData(DashboardActivity.ACTION_FWREV_AVAILABLE)));
        assertEquals("FF00", new String(lastData(DashboardActivity.ACTION_SENSORCODE_AVAILABLE)));
        // The last write is the notification enable value, which shows the descriptor was written
        // after the reads.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        byte[] packet = temperaturePacket(0, 21.5f);
        notifyPacket(packet);
        assertArrayEquals(packet, lastData(DashboardActivity.ACTION_DATA_AVAILABLE));

        shadowOf(gatt).notifyDisconnection(ADDRESS);
        // Disconnection must be the last action broadcast.
        assertEquals(DashboardActivity.ACTION_GATT_DISCONNECTED, broadcastActions().get(broadcastActions().size() - 1));

        // Sent through the application so the service's receiver gets it once the looper is idled.
        app.sendBroadcast(new Intent(MainActivity.onDestroyAction));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void dashboardShowsDeviceInfoAndReadings() {
        Intent intent = DashboardActivity.newIntent(app).putExtra(MainFragment.EXTRA_DEVICE_ADDRESS, ADDRESS);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // Before connection the address view shows the address from the intent; after connection
        // it shows the device name.
        assertEquals(ADDRESS, ((TextView) dashboard.findViewById(R.id.textViewDiviceAddr)).getText().toString());

        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N5 Shield", ((TextView) dashboard.findViewById(R.id.textViewDiviceAddr)).getText().toString());
        assertEquals("HW_Name - N5-BLE", ((TextView) dashboard.findViewById(R.id.textView_deviceInfo_hw_name)).getText().toString());
        assertEquals("HW_Rev. - 1.2", ((TextView) dashboard.findViewById(R.id.textView_deviceInfo_hw_rev)).getText().toString());
        assertEquals("FW_Rev. - 3.4", ((TextView) dashboard.findViewById(R.id.textView_deviceInfo_fw_rev)).getText().toString());
        assertEquals("N5 Sensor Code - FF00", ((TextView) dashboard.findViewById(R.id.textView_deviceInfo_sensor_code)).getText().toString());

        TextView value = dashboard.findViewById(R.id.text_value3);
        ImageView tile = dashboard.findViewById(R.id.imageView3);
        // Sensor number 2 is shown on the views whose ids end in 3.
        notifyPacket(temperaturePacket(2, 21.5f));
        assertEquals("21.5", value.getText().toString());
        assertEquals("Temperature (Celsius)", ((TextView) dashboard.findViewById(R.id.text_sensorCode3)).getText().toString());
        assertEquals("°C", ((TextView) dashboard.findViewById(R.id.text_unit3)).getText().toString());
        assertNull(tile.getColorFilter());

        // With the value equal to the packet's max of 50, the tile gets a colour filter.
        notifyPacket(temperaturePacket(2, 50f));
        assertNotNull(tile.getColorFilter());

        // Cut to 14 bytes, which is short of a full packet; the shown value stays 50.0.
        notifyPacket(Arrays.copyOf(temperaturePacket(2, 30f), 14));
        assertEquals("50.0", value.getText().toString());
    }

    @Test
    public void dashboardOpenedLaterGetsTheHeldValues() {
        shadowOf(gatt).notifyConnection(ADDRESS);
        Intent intent = DashboardActivity.newIntent(app).putExtra(MainFragment.EXTRA_DEVICE_ADDRESS, ADDRESS);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N5 Shield", ((TextView) dashboard.findViewById(R.id.textViewDiviceAddr)).getText().toString());
        assertEquals("N5 Sensor Code - FF00", ((TextView) dashboard.findViewById(R.id.textView_deviceInfo_sensor_code)).getText().toString());
    }
}
