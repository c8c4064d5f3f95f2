/*
 * Mutable holder for one Android Location, which stays null until a caller assigns it.
 */
package inc.n5sensors.n5opex.dataHandling;

import android.location.Location;

public class CurrentLocationData {
    public Location location;

    public CurrentLocationData(){}
}
