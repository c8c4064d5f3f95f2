/*
 * Drives MainActivity and its MainFragment in Robolectric, with scan results injected through the
 * Bluetooth adapter shadow. Started services and activities are read from the application shadow
 * in start order, so LocationService is taken first, then N5BTService and DashboardActivity. The
 * tests cover a granted permission with a picked device, a refused permission, and an address
 * delivered by intent.
 */
package inc.n5sensors.n5opex;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import inc.n5sensors.n5opex.bluetooth.N5BTService;
import inc.n5sensors.n5opex.location.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The default adapter's shadow records the registered LE scan callbacks, so tests can call
     * them directly.
     */
    private ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    /**
     * Consumes the next started service and activity, so any LocationService start must already
     * have been taken.
     */
    private void assertConnectedTo(String address) {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(N5BTService.class.getName(), service.getComponent().getClassName());
        assertEquals(address, MainFragment.getIntentDataAddress(service));
        Intent dashboard = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(address, MainFragment.getIntentDataAddress(dashboard));
    }

    @Test
    public void grantedPermissionScansListsAndOpensThePickedDevice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof MainFragment);
        // Setup alone triggers the permission request; fine location is asked first.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // Request code 1 is REQUEST_LOCATION; the activity passes the result on to the fragment.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("N5 Shield");
        // The same device reported twice with different RSSI must give one row.
        adapter().getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        adapter().getSingleLeScanCallback().onLeScan(device, -41, new byte[0]);
        // Runs anything posted to the main looper before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        // Lays out the rows so getChildAt returns them.
        shadowOf(list).populateItems();
        assertEquals("N5 Shield", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(ADDRESS, ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

        shadowOf(list).performItemClick(0);
        assertConnectedTo(ADDRESS);
        // Picking a device stopped the scan, so no callback is left registered.
        assertTrue(adapter().getLeScanCallbacks().isEmpty());

        // Finishing the activity sends onDestroyAction as its last broadcast.
        activity.onBackPressed();
        assertEquals(MainActivity.onDestroyAction, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionStartsNeitherLocationNorScan() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Nothing is started at all, not even LocationService.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(adapter().getLeScanCallbacks().isEmpty());
    }

    @Test
    public void intentWithAddressGoesToThatDevice() {
        // Granted before setup, so location and scanning start without a request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = MainActivity.newIntent(app).putExtra(MainFragment.EXTRA_DEVICE_ADDRESS, ADDRESS);
        // The address in the launch intent leads, during setup, to LocationService first, then
        // N5BTService and the dashboard.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertConnectedTo(ADDRESS);

        // A later intent without an address must start neither a service nor an activity.
        controller.newIntent(MainActivity.newIntent(app));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
