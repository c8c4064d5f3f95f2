/*
 * Checks that DependencyFactory returns the same object on every call for each event and for the
 * current location. It also checks that the location starts non-null and that the sensor data
 * array has one slot per sensor. The event classes are then driven directly: a send with no
 * listener records nothing, and each send reaches its listener synchronously. The last test checks
 * that RBLGattAttributes.lookup matches UUID strings exactly, case included.
 */
package inc.n5sensors.n5opex;

import android.location.Location;

import inc.n5sensors.n5opex.bluetooth.N5BTService;
import inc.n5sensors.n5opex.bluetooth.RBLGattAttributes;
import inc.n5sensors.n5opex.dataHandling.DataEvent;
import inc.n5sensors.n5opex.dataHandling.DisconnectEvent;
import inc.n5sensors.n5opex.dataHandling.LocationChangeEvent;
import inc.n5sensors.n5opex.dataHandling.OnDataReceivedListener;
import inc.n5sensors.n5opex.dataHandling.OnLocationUpdateListener;
import inc.n5sensors.n5opex.dataHandling.OnServiceDisconnectListener;
import inc.n5sensors.n5opex.dataHandling.OnSensorSelectedListener;
import inc.n5sensors.n5opex.dataHandling.OnTryToReconnectListener;
import inc.n5sensors.n5opex.dataHandling.SensorData;
import inc.n5sensors.n5opex.dataHandling.SensorSelectedEvent;
import inc.n5sensors.n5opex.dataHandling.TryToReconnectEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

public class EventHubTest {

    @Test
    public void factoryHandsOutSingletonsAndEventsReachTheirListeners() {
        assertSame(DependencyFactory.getDataEvent(), DependencyFactory.getDataEvent());
        assertSame(DependencyFactory.getDisconnectEvent(), DependencyFactory.getDisconnectEvent());
        assertSame(DependencyFactory.getSensorSelectedEvent(), DependencyFactory.getSensorSelectedEvent());
        assertSame(DependencyFactory.getTryToReconnectEvent(), DependencyFactory.getTryToReconnectEvent());
        assertSame(DependencyFactory.getLocationChangeEvent(), DependencyFactory.getLocationChangeEvent());
        assertSame(DependencyFactory.getCurrentLocation(), DependencyFactory.getCurrentLocation());
        assertNotNull(DependencyFactory.getCurrentLocation().location);
        assertEquals(N5BTService.NUMBER_OF_SENSORS, DependencyFactory.getN5SensorData().length);

        final List<Object> got = new ArrayList<>();
        SensorData reading = new SensorData(1, 2, 3, 4, 5, 6, 7, "AA");
        DataEvent data = new DataEvent();
        // Sent before any listener is set, so it must record nothing.
        data.sendSensorData(reading);
        data.setOnDataReceivedListener2(new OnDataReceivedListener() {
            @Override
            public void onSensorDataReceived(SensorData sensorData) {
                got.add("second");
            }
        });
        // Only the second listener is set, so got becomes ["second"].
        data.sendSensorData(reading);
        data.setOnDataReceivedListener(new OnDataReceivedListener() {
            @Override
            public void onSensorDataReceived(SensorData sensorData) {
                got.add(sensorData);
            }
        });
        // Now both listeners are set; the first runs before the second, giving [reading, "second"]
        // appended.
        data.sendSensorData(reading);
        // Trace: nothing from the first send, one entry from the second, two from the third, three
        // in all.
        assertEquals(3, got.size());
        assertEquals("second", got.get(0));
        assertSame(reading, got.get(1));
        assertEquals("second", got.get(2));

        got.clear();
        // Fresh instances with no listener; these calls record nothing, so got is still empty for
        // the checks below.
        new DisconnectEvent().endService("none");
        new SensorSelectedEvent().selectSensor(1);
        new TryToReconnectEvent().tryToReconnect();
        new LocationChangeEvent().sendLocation(null);
        // Listeners go on the factory singletons; each send below appends one entry in send order.
        DependencyFactory.getDisconnectEvent().setOnServiceDisconnectListener(new OnServiceDisconnectListener() {
            @Override
            public void onServiceDisconnect(String macAddr) {
                got.add(macAddr);
            }
        });
        DependencyFactory.getDisconnectEvent().endService("AA:BB");
        DependencyFactory.getSensorSelectedEvent().setOnSensorSelectedListener(new OnSensorSelectedListener() {
            @Override
            public void onSensorSelected(int sensorNum) {
                got.add(sensorNum);
            }
        });
        DependencyFactory.getSensorSelectedEvent().selectSensor(4);
        DependencyFactory.getTryToReconnectEvent().setOnTryToReconnectListener(new OnTryToReconnectListener() {
            @Override
            public void onTryToReconnect() {
                got.add("reconnect");
            }
        });
        DependencyFactory.getTryToReconnectEvent().tryToReconnect();
        Location location = new Location("gps");
        DependencyFactory.getLocationChangeEvent().setOnLocationUpdateListener(new OnLocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location l) {
                got.add(l);
            }
        });
        DependencyFactory.getLocationChangeEvent().sendLocation(location);
        assertEquals(4, got.size());
        assertEquals("AA:BB", got.get(0));
        // The int passed to selectSensor comes back boxed as an Integer, which assertEquals
        // compares by value.
        assertEquals(4, got.get(1));
        assertEquals("reconnect", got.get(2));
        assertSame(location, got.get(3));
    }

    @Test
    public void lookupNamesKnownLowerCaseUuidsOnly() {
        assertEquals("N5_BLE_SHIELD_TX_CHARACTERISTIC", RBLGattAttributes.lookup(RBLGattAttributes.BLE_SHIELD_TX, "unknown"));
        // The upper-case form of a known UUID gives the default, so matching is case-sensitive.
        assertEquals("unknown", RBLGattAttributes.lookup(RBLGattAttributes.BLE_SHIELD_TX.toUpperCase(), "unknown"));
        assertEquals("unknown", RBLGattAttributes.lookup("00000000-0000-1000-8000-00805f9b34fb", "unknown"));
        // sensorServiceName maps a service name to its UUID string.
        assertEquals("8c86100b-b9f4-4a5e-a3d2-76034a04ea5d", RBLGattAttributes.sensorServiceName.get("SENSOR_12_Service"));
    }
}
