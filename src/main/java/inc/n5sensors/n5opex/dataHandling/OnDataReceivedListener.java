/*
 * Callback that receives each SensorData sent through DataEvent.sendSensorData.
 */
package inc.n5sensors.n5opex.dataHandling;

public interface OnDataReceivedListener {
    void onSensorDataReceived(SensorData sensorData);
}
