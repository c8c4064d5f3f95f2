/*
 * Forwards each Location given to sendLocation to the single registered listener, or drops it when
 * none is set.
 */
package inc.n5sensors.n5opex.dataHandling;

import android.location.Location;

public class LocationChangeEvent {
    private OnLocationUpdateListener listener;

    public void setOnLocationUpdateListener(OnLocationUpdateListener listener) {
        this.listener = listener;
    }

    public void sendLocation(Location location) {
        if (listener != null) {
            listener.onLocationUpdate(location);
        }
    }
}
