/*
 * Names the seven columns shared by every sensor data table. getCommaSeparatedColumnNames joins
 * them in a fixed order. That order serves both as the column list when a table is created and as
 * the CSV header line, so it must stay in step with SensorData.commaSeparatedValues.
 */
package inc.n5sensors.n5opex.database;

public class N5SensorsDbSchema {

    public static final class SensorDataTable {
        public static final class Columns {
            public static final String TIME = "Time";
            public static final String SENSOR_NUM = "Sensor_Num";
            public static final String RES = "Res";
            public static final String TEMP = "Temp";
            public static final String HUM = "Hum";
            public static final String PM10 = "PM10";
            public static final String PM25 = "PM25";
        }
    }

    public static String getCommaSeparatedColumnNames(){
        return SensorDataTable.Columns.TIME + "," + SensorDataTable.Columns.SENSOR_NUM + "," +
                SensorDataTable.Columns.RES + "," + SensorDataTable.Columns.TEMP + "," +
                SensorDataTable.Columns.HUM + "," + SensorDataTable.Columns.PM10 + ","
                + SensorDataTable.Columns.PM25;
    }
}
