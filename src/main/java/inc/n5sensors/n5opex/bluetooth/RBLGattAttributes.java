/*
 * Holds the sensor board's GATT UUID strings and builds four lookup maps once, when the class is
 * first loaded. The static block gives readable names to the fixed services and characteristics in
 * attributes. It then builds per-sensor service and characteristic UUIDs from a shared suffix.
 * Each of these is mapped both from a SENSOR_n name to its UUID and from the UUID back to a
 * zero-based index string. lookup reads only attributes, and every field and map is public, static
 * and mutable, so all callers share them.
 */
package inc.n5sensors.n5opex.bluetooth;

import inc.n5sensors.n5opex.DashboardActivity;

import java.util.HashMap;

/**
 * GATT service and characteristic UUIDs used by the N5 sensor board.
 */
public class RBLGattAttributes {
    public static HashMap<String, String> attributes = new HashMap<String, String>();
    public static HashMap<String, String> sensorServiceName = new HashMap<String, String>();
    public static HashMap<String, String> sensorServiceUUID = new HashMap<String, String>();
    public static HashMap<String, String> sensorCharacteristicsName = new HashMap<String, String>();
    public static HashMap<String, String> sensorCharacteristicsUUID = new HashMap<String, String>();


    /**
     * UUID of the standard Client Characteristic Configuration descriptor.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static String BLE_SHIELD_TX = "8c860003-b9f4-4a5e-a3d2-76034a04ea5d";
    public static String BLE_SHIELD_RX = "8c860002-b9f4-4a5e-a3d2-76034a04ea5d";
    public static String BLE_SHIELD_SERVICE = "8c860000-b9f4-4a5e-a3d2-76034a04ea5d";
    public static String BLE_SHIELD_INFO_SERVICE = "8c860001-b9f4-4a5e-a3d2-76034a04ea5d";
    public static String BLE_SHIELD_HWNAME_CHAR = "8c860015-b9f4-4a5e-a3d2-76034a04ea5d";
    public static String BLE_SHIELD_HWREV_CHAR = "8c860016-b9f4-4a5e-a3d2-76034a04ea5d";
    public static String BLE_SHIELD_FWREV_CHAR = "8c860017-b9f4-4a5e-a3d2-76034a04ea5d";
    public static String BLE_SHIELD_SENSORCODE_CHAR = "8c860018-b9f4-4a5e-a3d2-76034a04ea5d";


    static {
        // Services.
        attributes.put(BLE_SHIELD_SERVICE, "N5_BLE_SHIELD_SERVICE");
        attributes.put(BLE_SHIELD_INFO_SERVICE, "BLE_SHIELD_INFO_SERVICE");
        // Characteristics.
        attributes.put(BLE_SHIELD_TX, "N5_BLE_SHIELD_TX_CHARACTERISTIC");
        attributes.put(BLE_SHIELD_HWNAME_CHAR, "BLE_SHIELD_HWNAME_CHAR");
        attributes.put(BLE_SHIELD_HWREV_CHAR, "BLE_SHIELD_HWREV_CHAR");
        attributes.put(BLE_SHIELD_FWREV_CHAR, "BLE_SHIELD_FWREV_CHAR");
        attributes.put(BLE_SHIELD_SENSORCODE_CHAR, "BLE_SHIELD_SENSORCODE_CHAR");

        // DashboardActivity.NUMBER_OF_SENSORS is read during class loading. Example: sensorNum 0
        // maps SENSOR_1_Service to 8c861000-… and 8c861000-… back to "0", and sensorNum 10 gives
        // hex digit a, so 8c86100a-….
        for (int sensorNum = 0; sensorNum < DashboardActivity.NUMBER_OF_SENSORS; sensorNum++) {
            sensorServiceName.put("SENSOR_" + (sensorNum + 1) + "_Service", "8c86100" + Integer.toHexString(sensorNum) + "-b9f4-4a5e-a3d2-76034a04ea5d");
            sensorServiceUUID.put("8c86100" + Integer.toHexString(sensorNum) + "-b9f4-4a5e-a3d2-76034a04ea5d", String.valueOf(sensorNum));
        }
        // The info service shares the reverse map, so a lookup there returns either an index
        // string or the name BLE_SHIELD_INFO_SERVICE.
        sensorServiceUUID.put(BLE_SHIELD_INFO_SERVICE, "BLE_SHIELD_INFO_SERVICE");
        // Sensor 1 is written out because Integer.toHexString(0 + 15) is the single digit f. That
        // would leave the eight-character group short after "8c8600", so the loop starts at 1.
        sensorCharacteristicsName.put("SENSOR_1_Characteristic", "8c86000f-b9f4-4a5e-a3d2-76034a04ea5d");
        sensorCharacteristicsUUID.put("8c86000f-b9f4-4a5e-a3d2-76034a04ea5d", "0");
        // sensorNum 1 to 5 give hex 10 to 14, so SENSOR_2 to SENSOR_6 map to 8c860010-… through
        // 8c860014-…, with values "1" to "5".
        for (int sensorNum = 1; sensorNum < 6; sensorNum++) {
            sensorCharacteristicsName.put("SENSOR_" + (sensorNum + 1) + "_Characteristic", "8c8600" + Integer.toHexString(sensorNum + 15) + "-b9f4-4a5e-a3d2-76034a04ea5d");
            sensorCharacteristicsUUID.put("8c8600" + Integer.toHexString(sensorNum + 15) + "-b9f4-4a5e-a3d2-76034a04ea5d", String.valueOf(sensorNum));
        }
    }

    /**
     * Reads only attributes, not the per-sensor maps, and returns defaultName for any UUID not
     * listed there.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
