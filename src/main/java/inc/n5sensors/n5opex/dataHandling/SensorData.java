/*
 * Immutable record of one reading: a time, a sensor number, res, temp and hum as floats, pm10 and
 * pm25 as longs, and the source MAC address. SQLiteDataService stores every field except the MAC
 * address and rebuilds records with an empty one. commaSeparatedValues produces the CSV rows whose
 * header comes from N5SensorsDbSchema.
 */
package inc.n5sensors.n5opex.dataHandling;

import java.text.SimpleDateFormat;

public class SensorData {
    private long time;
    private int sensorNum;
    private float res;
    private float temp;
    private float hum;
    private long pm10;
    private long pm25;
    private String macAddr;

    public SensorData(long time, int sensorNum, float res, float temp, float hum, long pm10, long pm25, String macAddr){
        this.time = time;
        this.sensorNum = sensorNum;
        this.res = res;
        this.temp = temp;
        this.hum = hum;
        this.pm10 = pm10;
        this.pm25 = pm25;
        this.macAddr = macAddr;
    }

    public long getTime(){
        return time;
    }

    public int getSensorNum(){
        return sensorNum;
    }

    public float getRes(){
        return res;
    }

    public float getTemp(){
        return temp;
    }

    public float getHum(){
        return hum;
    }

    public long getPm10(){
        return pm10;
    }

    public long getPm25(){
        return pm25;
    }

    public String getMacAddr(){
        return macAddr;
    }

    /**
     * SimpleDateFormat treats time as epoch milliseconds in the default time zone and keeps only
     * the time of day, e.g. "14:03:07.250,2,..." followed by res, temp, hum, pm10 and pm25.
     */
    public String commaSeparatedValues(){
        // Fields follow the order of N5SensorsDbSchema.getCommaSeparatedColumnNames, which the CSV
        // export relies on. The MAC address is left out because it has no column.
        return new SimpleDateFormat("HH:mm:ss.SSS").format(time) + "," + sensorNum +
                "," + res + "," + temp + "," + hum + "," + pm10 + "," + pm25;
    }
}
