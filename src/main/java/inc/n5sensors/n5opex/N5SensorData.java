package inc.n5sensors.n5opex;

/**
 * Per-sensor state slot of the dashboard; DependencyFactory keeps one array of them.
 */
public class N5SensorData {

    public N5SensorData() {
    }

    /**
     * Told when a sensor's data stops updating.
     */
    public interface DataNotUpdatingListener {
    }
}
