/*
 * Callback that receives each Location forwarded by LocationChangeEvent.sendLocation.
 */
package inc.n5sensors.n5opex.dataHandling;

import android.location.Location;

public interface OnLocationUpdateListener {
    void onLocationUpdate(Location location);
}
