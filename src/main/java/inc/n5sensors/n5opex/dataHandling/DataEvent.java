/*
 * Relays each SensorData to up to two listeners, set through separate setters. sendSensorData
 * calls the first and then the second, skipping any that is null. Setting a listener again
 * replaces the earlier one.
 */
package inc.n5sensors.n5opex.dataHandling;

public class DataEvent {
    private OnDataReceivedListener listener;
    private OnDataReceivedListener listener2;

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        this.listener = listener;
    }
    public void setOnDataReceivedListener2(OnDataReceivedListener listener2) {
        this.listener2 = listener2;
    }

    public void sendSensorData(SensorData sensorData) {
        if (listener != null) {
            listener.onSensorDataReceived(sensorData);
        }
        if (listener2 != null) {
            listener2.onSensorDataReceived(sensorData);
        }
    }
}
