/*
 * Hands out one shared instance each of the event objects, the SQLite data service, the
 * current-location holder and the sensor data array. Each getter creates its object on first call,
 * stores it in a static field and returns that same object on every later call, so all callers in
 * the process share state through it.
 */
package inc.n5sensors.n5opex;

import android.content.Context;
import android.location.Location;

import inc.n5sensors.n5opex.bluetooth.N5BTService;
import inc.n5sensors.n5opex.dataHandling.CurrentLocationData;
import inc.n5sensors.n5opex.dataHandling.DataEvent;
import inc.n5sensors.n5opex.dataHandling.DisconnectEvent;
import inc.n5sensors.n5opex.dataHandling.LocationChangeEvent;
import inc.n5sensors.n5opex.dataHandling.SensorSelectedEvent;
import inc.n5sensors.n5opex.dataHandling.TryToReconnectEvent;
import inc.n5sensors.n5opex.database.SQLiteDataService;

public class DependencyFactory {
    private static DataEvent sDataEvent;
    private static DisconnectEvent sDisconnectEvent;
    private static SensorSelectedEvent sSensorSelectedEvent;
    private static SQLiteDataService sSQLiteDataService;
    private static TryToReconnectEvent sTryToReconnectEvent;
    private static LocationChangeEvent sLocationChangeEvent;
    private static N5SensorData[]n5SensorData;
    private static CurrentLocationData sCurrentLocation;
    /**
     * Every getter follows the same lazy pattern: create when the field is null, then return the
     * stored object.
     */
    public static DataEvent getDataEvent()
    {
        if (sDataEvent == null)
        {
            sDataEvent = new DataEvent();
        }
        return sDataEvent;
    }
    public static DisconnectEvent getDisconnectEvent()
    {
        if (sDisconnectEvent == null)
        {
            sDisconnectEvent = new DisconnectEvent();
        }
        return sDisconnectEvent;
    }

    public static SensorSelectedEvent getSensorSelectedEvent()
    {
        if (sSensorSelectedEvent == null)
        {
            sSensorSelectedEvent = new SensorSelectedEvent();
        }
        return sSensorSelectedEvent;
    }

    /**
     * The context is used only on the first call; later calls get the existing service whatever
     * context they pass.
     */
    public static SQLiteDataService getSQLiteDataService(Context context)
    {
        if (sSQLiteDataService == null)
        {
            sSQLiteDataService = new SQLiteDataService(context);
        }
        return  sSQLiteDataService;
    }

    public static TryToReconnectEvent getTryToReconnectEvent()
    {
        if (sTryToReconnectEvent == null)
        {
            sTryToReconnectEvent = new TryToReconnectEvent();
        }
        return sTryToReconnectEvent;
    }

    public static CurrentLocationData getCurrentLocation()
    {
        if (sCurrentLocation == null)
        {
            sCurrentLocation = new CurrentLocationData();
            // A new holder starts with a fresh Location object, so its location field is never
            // null when first read.
            sCurrentLocation.location = new Location("");
        }
        return sCurrentLocation;
    }

    public static LocationChangeEvent getLocationChangeEvent()
    {
        if (sLocationChangeEvent == null)
        {
            sLocationChangeEvent = new LocationChangeEvent();
        }
        return sLocationChangeEvent;
    }

    public static N5SensorData[] getN5SensorData()
    {
        if (n5SensorData == null)
        {
            // The array is sized from N5BTService's sensor count and its slots start null; callers
            // fill in the entries.
            n5SensorData = new N5SensorData[N5BTService.NUMBER_OF_SENSORS];
        }
        return n5SensorData;
    }

}
