/*
 * Stores readings in one SQLite file, n5_sensors.db, where each recording is its own table of the
 * seven schema columns. The constructor opens the file writable and keeps the handle. The helper
 * creates no tables, so a table exists only after createTable. Inserts turn a SensorData into
 * ContentValues, and reads go through querySensorData and a cursor wrapper that rebuilds
 * SensorData. Table names are checked against sqlite_master before a drop or rename.
 */
package inc.n5sensors.n5opex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import inc.n5sensors.n5opex.dataHandling.SensorData;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class SQLiteDataService {

    private SQLiteDatabase database;

    public SQLiteDataService(Context context){
        N5SensorsDbHelper dbHelper = new N5SensorsDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    public void createTable(String table){
        // Columns are declared without types, so SQLite keeps each value with the type it was
        // inserted as. A name that already exists makes execSQL throw.
        database.execSQL("create table " + quoteIdentifier(table) + "(" + N5SensorsDbSchema.getCommaSeparatedColumnNames() + ")");
    }

    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any quote inside it, so run"1 becomes
        // "run""1" and is read as one identifier.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private List<SensorData> querySensorData(String table, String whereClause, String[] whereArgs, String orderBy){
        List<SensorData> sensorData = new ArrayList<>();

        Cursor cursor;
        // whereClause is a column expression with =? appended, for example CAST(Sensor_Num as
        // TEXT)=? with arguments {"3"}.
        if (whereClause != null) {
            cursor = database.query(
                    quoteIdentifier(table), // table name
                    null, // columns (null selects all columns)
                    whereClause + "=?", // where clause
                    whereArgs, // where args
                    null, // group by
                    null, // having
                    orderBy, // order by
                    null); // limit
        } else {
            cursor = database.query(quoteIdentifier(table), // table name
                    null, // columns (null selects all columns)
                    null, // where clause
                    whereArgs, // where args
                    null, // group by
                    null, // having
                    orderBy, // order by
                    null); // limit
        }

        SensorDataCursorWrapper cursorWrapper = new SensorDataCursorWrapper(cursor);
        try{
            // For an empty result moveToFirst fails and isAfterLast is true at once, so the list
            // stays empty. The wrapper and the raw cursor share one position.
            cursorWrapper.moveToFirst();
            while (!cursor.isAfterLast()){
                sensorData.add(cursorWrapper.getSensorData());
                cursorWrapper.moveToNext();
            }
        } finally {
            cursorWrapper.close();
        }

        cursor.close();

        return sensorData;
    }

    public List<String> getTableNames(){
        List<String> tableNames = new ArrayList<>();

        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        // The result lists every table in the file, not only those made by createTable.
        if (cursor.moveToFirst()){
            while (!cursor.isAfterLast()){
                tableNames.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }

        cursor.close();

        return tableNames;
    }

    public List<SensorData> getAllSensorData(String table){
        return querySensorData(table, null, null, null);
    }

    public List<SensorData> getSensorDataBySensorNum(String table, int sensorNum){
        // Casting the column to TEXT makes the comparison textual, to match the string argument:
        // sensorNum 3 matches rows whose Sensor_Num reads as "3".
        return querySensorData(table, "CAST(" + N5SensorsDbSchema.SensorDataTable.Columns.SENSOR_NUM + " as TEXT)",
                new String[] {String.valueOf(sensorNum)}, null);
    }

    /**
     * Queries sensors 1 to 8 in turn, one query each. The strict > gives ties to the lower number,
     * and 1 is returned when every count is zero. For example, five rows each for sensors 2 and 4
     * give 2.
     */
    public int getSensorNumWithMostData(String table){
        int max = 0;
        int maxSensor = 1;
        // Sensors are numbered 1 to 8
        for (int i = 1; i < 9; i++){
            int count = getSensorDataBySensorNum(table, i).size();
            if (count > max) {
                max = count;
                maxSensor = i;
            }
        }
        return maxSensor;
    }

    public void addSensorData(SensorData sensorData, String table){
        ContentValues values = getContentValues(sensorData);

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and that result is
        // ignored here.
        database.insert(quoteIdentifier(table), null, values);
    }

    public void deleteTable(String table){
        // Dropping a missing table would throw, so an unknown name is ignored.
        if (isValidTable(table)){
            database.execSQL("DROP TABLE " + quoteIdentifier(table));
        }
    }

    public void renameTable(String oldName, String newName) {
        // Only the old name is checked; if newName is already taken, ALTER TABLE throws.
        if (isValidTable(oldName)) {
            database.execSQL("ALTER TABLE " + quoteIdentifier(oldName) + " RENAME TO " + quoteIdentifier(newName));
        }
    }

    public boolean isValidTable(String table){
        List<String> tableNames = getTableNames();

        boolean containsTable = false;

        for (String tableName : tableNames){
            // Exact, case-sensitive match against the names from sqlite_master.
            if (tableName.equals(table))
                containsTable = true;
        }

        return containsTable;
    }

    public String getMostRecentTableName(){
        List<String> tableNames = getTableNames();
        // Takes the last name in the order sqlite_master returns them. With no tables, get(-1)
        // throws IndexOutOfBoundsException.
        return tableNames.get(tableNames.size() - 1);
    }

    public boolean exportTableAsCSV(String table){

        File exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!exportDir.exists())
        {
            exportDir.mkdirs();
        }

        // The file is named after the table, and FileWriter without append truncates any existing
        // file of that name.
        File file = new File(exportDir, table + ".csv");
        PrintWriter printWriter = null;
        try
        {
            file.createNewFile();
            printWriter = new PrintWriter(new FileWriter(file), true);

            // The header comes from the schema and each row from SensorData.commaSeparatedValues,
            // which writes the time as a time of day rather than as raw milliseconds.
            printWriter.println(N5SensorsDbSchema.getCommaSeparatedColumnNames());

            List<SensorData> sensorData = getAllSensorData(table);

            for(SensorData sd : sensorData){
                printWriter.println(sd.commaSeparatedValues());
            }

            return true;
        }
        catch(Exception exc)
        {
            // Any failure, such as an I/O error or a missing table, returns false, and rows
            // already written stay in the file.
            return false;
        }
        finally
        {
            if (printWriter != null) printWriter.close();
        }
    }

    private static ContentValues getContentValues(SensorData sensorData) {
        ContentValues values = new ContentValues();

        values.put(N5SensorsDbSchema.SensorDataTable.Columns.TIME, sensorData.getTime());
        values.put(N5SensorsDbSchema.SensorDataTable.Columns.SENSOR_NUM, sensorData.getSensorNum());
        values.put(N5SensorsDbSchema.SensorDataTable.Columns.RES, sensorData.getRes());
        values.put(N5SensorsDbSchema.SensorDataTable.Columns.TEMP, sensorData.getTemp());
        values.put(N5SensorsDbSchema.SensorDataTable.Columns.HUM, sensorData.getHum());
        values.put(N5SensorsDbSchema.SensorDataTable.Columns.PM10, sensorData.getPm10());
        values.put(N5SensorsDbSchema.SensorDataTable.Columns.PM25, sensorData.getPm25());

        return values;
    }

    /**
     * Both callbacks are empty, so raising VERSION changes no schema.
     */
    private class N5SensorsDbHelper extends SQLiteOpenHelper {

        public static final int VERSION = 1;
        public static final String DB_NAME = "n5_sensors.db";

        public N5SensorsDbHelper(Context context) {
            super(context, DB_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private class SensorDataCursorWrapper extends CursorWrapper {
        SensorDataCursorWrapper(Cursor cursor){
            super(cursor);
        }

        public SensorData getSensorData(){
            // Columns are found by name, so their order in the table does not matter. pm10 and
            // pm25 are read as int and widened to long. The MAC address is set empty because it is
            // never stored.
            long time = getLong(getColumnIndex(N5SensorsDbSchema.SensorDataTable.Columns.TIME));
            int sensorNum = getInt(getColumnIndex(N5SensorsDbSchema.SensorDataTable.Columns.SENSOR_NUM));
            float res = getFloat(getColumnIndex(N5SensorsDbSchema.SensorDataTable.Columns.RES));
            float temp = getFloat(getColumnIndex(N5SensorsDbSchema.SensorDataTable.Columns.TEMP));
            float hum = getFloat(getColumnIndex(N5SensorsDbSchema.SensorDataTable.Columns.HUM));
            int pm10 = getInt(getColumnIndex(N5SensorsDbSchema.SensorDataTable.Columns.PM10));
            int pm25 = getInt(getColumnIndex(N5SensorsDbSchema.SensorDataTable.Columns.PM25));

            return new SensorData(time, sensorNum, res, temp, hum, pm10, pm25, "");
        }
    }
}
