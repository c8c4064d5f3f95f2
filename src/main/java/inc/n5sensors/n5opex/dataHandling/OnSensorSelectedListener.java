/*
 * Callback that receives the sensor number passed to SensorSelectedEvent.selectSensor.
 */
package inc.n5sensors.n5opex.dataHandling;

public interface OnSensorSelectedListener {
    void onSensorSelected(int sensorNum);
}
