/*
 * Tests LocationService under Robolectric. The first test grants location permissions, registers a
 * listener on DependencyFactory's shared location-change event, and starts the service. It then
 * feeds a simulated GPS fix through the shadow LocationManager and checks that the fix becomes the
 * current location and reaches the listener. Finally it broadcasts MainActivity's destroy action
 * and checks that the service stops itself and, once destroyed, leaves no location listeners
 * registered. The second test calls isBetterLocation directly, comparing fixes of different ages,
 * accuracies and providers against one reference fix.
 */
package inc.n5sensors.n5opex.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import inc.n5sensors.n5opex.DependencyFactory;
import inc.n5sensors.n5opex.MainActivity;
import inc.n5sensors.n5opex.dataHandling.OnLocationUpdateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * A fixed timestamp keeps fix times deterministic; only offsets from it matter to the
     * comparisons.
     */
    private static final long NOW = 1_700_000_000_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every fix has the same coordinates, so tests vary only the provider, time and accuracy.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(51.05);
        location.setLongitude(-114.07);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void gpsFixBecomesCurrentLocationAndDestroyStopsTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        final List<Location> sent = new ArrayList<>();
        DependencyFactory.getLocationChangeEvent().setOnLocationUpdateListener(new OnLocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location location) {
                sent.add(location);
            }
        });
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, LocationService.newIntent(app));
        // create followed by startCommand (flags 0, startId 1) runs the service through its normal
        // start sequence.
        controller.create().startCommand(0, 1);

        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, NOW, 5f));
        // Idling the main looper delivers the simulated fix to listeners queued on the main thread
        // before the current location is read.
        shadowOf(Looper.getMainLooper()).idle();
        Location current = DependencyFactory.getCurrentLocation().location;
        assertEquals(LocationManager.GPS_PROVIDER, current.getProvider());
        assertEquals(51.05, current.getLatitude(), 1e-9);
        assertEquals(1, sent.size());
        // assertSame requires the object stored as the current location to be the very object
        // passed to the listener.
        assertSame(current, sent.get(0));

        // The destroy action goes out as an app-wide broadcast; the looper must be idled so the
        // service's receiver runs before isStoppedBySelf is checked.
        app.sendBroadcast(new Intent(MainActivity.onDestroyAction));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // destroy runs onDestroy, after which the shadow manager must hold no update listeners.
        controller.destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void isBetterLocationRules() {
        LocationService service = new LocationService();
        Location best = fix(LocationManager.GPS_PROVIDER, NOW, 20f);
        // 3 × 60 × 1000 = 180000 ms.
        long threeMinutes = 3 * 60 * 1000;
        // A fix three minutes newer must win even at 900 m accuracy, and one three minutes older
        // must lose even at 1 m, so a large enough age gap outweighs accuracy.
        assertTrue(service.isBetterLocation(fix(LocationManager.GPS_PROVIDER, NOW + threeMinutes, 900f), best));
        assertFalse(service.isBetterLocation(fix(LocationManager.GPS_PROVIDER, NOW - threeMinutes, 1f), best));
        // Within one second of the reference: a more accurate network fix wins even though it is
        // older, and a newer one with equal accuracy wins. A newer network fix at 50 m loses, yet
        // a GPS fix at 50 m wins, so a less accurate newer fix is accepted only from the
        // reference's own provider.
        assertTrue(service.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, NOW - 1000, 10f), best));
        assertTrue(service.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, NOW + 1000, 20f), best));
        assertFalse(service.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, NOW + 1000, 50f), best));
        assertTrue(service.isBetterLocation(fix(LocationManager.GPS_PROVIDER, NOW + 1000, 50f), best));
    }
}
