/*
 * Exercises the SQLite-backed recording store under Robolectric, using a store obtained from
 * DependencyFactory with the test application. One test takes a single table through creation,
 * inserts, queries, rename, CSV export and deletion, and checks each step through the store's own
 * lookups. The other checks that a duplicate table name throws, while operations on a table that
 * was never created either report failure or do nothing.
 */
package inc.n5sensors.n5opex.database;

import android.app.Application;
import android.database.SQLException;
import android.os.Environment;

import inc.n5sensors.n5opex.DependencyFactory;
import inc.n5sensors.n5opex.dataHandling.SensorData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recordingIsStoredQueriedRenamedExportedAndDeleted() throws Exception {
        SQLiteDataService store = DependencyFactory.getSQLiteDataService(app);
        store.createTable("run 1");
        // The three readings belong to sensors 2, 3 and 3, so sensor 3 has two rows and should be
        // reported as the sensor with the most data.
        store.addSensorData(new SensorData(1000L, 2, 615.5f, 22.5f, 81.5f, 12, 8, "AA"), "run 1");
        store.addSensorData(new SensorData(2000L, 3, 600f, 23f, 80f, 14, 9, "AA"), "run 1");
        store.addSensorData(new SensorData(3000L, 3, 590f, 23.5f, 79f, 15, 10, "AA"), "run 1");
        assertTrue(store.getTableNames().contains("run 1"));

        List<SensorData> all = store.getAllSensorData("run 1");
        assertEquals(3, all.size());
        // Index 0 is expected to be the reading with time 1000, so this relies on getAllSensorData
        // returning rows in insertion or time order.
        SensorData first = all.get(0);
        assertEquals(1000L, first.getTime());
        assertEquals(2, first.getSensorNum());
        // A delta of 0 demands an exact round trip, which works here because 615.5, 22.5 and 81.5
        // are exactly representable as floats.
        assertEquals(615.5f, first.getRes(), 0f);
        assertEquals(22.5f, first.getTemp(), 0f);
        assertEquals(81.5f, first.getHum(), 0f);
        assertEquals(12, first.getPm10());
        assertEquals(8, first.getPm25());
        assertEquals(2, store.getSensorDataBySensorNum("run 1", 3).size());
        assertEquals(3, store.getSensorNumWithMostData("run 1"));

        // The rename is checked from both sides: the old name must stop resolving, and the new
        // name must be reported as the most recent table.
        store.renameTable("run 1", "run 2");
        assertFalse(store.isValidTable("run 1"));
        assertEquals("run 2", store.getMostRecentTableName());

        assertTrue(store.exportTableAsCSV("run 2"));
        // The export is looked for in the public Downloads directory, under the table name with a
        // .csv suffix.
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "run 2.csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        // Four lines are one header row plus the three inserted readings, and the header must
        // match the schema's comma-separated column list.
        assertEquals(4, lines.size());
        assertEquals(N5SensorsDbSchema.getCommaSeparatedColumnNames(), lines.get(0));
        String[] row = lines.get(1).split(",");
        // Each exported row has seven fields, with pm10 and pm25 last; 12 and 8 are the values of
        // the first reading.
        assertEquals(7, row.length);
        assertEquals("12", row[5]);
        assertEquals("8", row[6]);

        store.deleteTable("run 2");
        assertFalse(store.isValidTable("run 2"));
    }

    @Test
    public void missingOrExistingTablesAreErrorsOrNoOps() {
        SQLiteDataService store = DependencyFactory.getSQLiteDataService(app);
        store.createTable("kept");
        try {
            // Creating a table under a name that already exists must throw
            // android.database.SQLException rather than being ignored.
            store.createTable("kept");
            fail("a second table of the same name");
        } catch (SQLException expected) {
        }
        // For a table that was never created, export returns false, while delete and rename must
        // finish without throwing.
        assertFalse(store.exportTableAsCSV("missing"));
        store.deleteTable("missing");
        // Renaming a missing table must not create a table under the target name.
        store.renameTable("missing", "other");
        assertFalse(store.isValidTable("other"));
        assertTrue(store.isValidTable("kept"));
    }
}
