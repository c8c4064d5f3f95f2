/*
 * Passes a sensor number from selectSensor to the one registered listener, and does nothing when
 * no listener is set.
 */
package inc.n5sensors.n5opex.dataHandling;

public class SensorSelectedEvent {
    private OnSensorSelectedListener listener;

    public void setOnSensorSelectedListener(OnSensorSelectedListener listener) {
        this.listener = listener;
    }

    public void selectSensor(int sensorNum) {
        if (listener != null) {
            listener.onSensorSelected(sensorNum);
        }
    }
}
