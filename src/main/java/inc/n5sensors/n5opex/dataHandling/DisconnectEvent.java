/*
 * Carries two independent disconnect signals. endService passes a MAC address string to the
 * service listener, and endActivity notifies the activity listener with no data. Each call is
 * dropped when its listener is unset.
 */
package inc.n5sensors.n5opex.dataHandling;

public class DisconnectEvent {
    private OnServiceDisconnectListener serviceListener;
    private OnActivityDisconnectListener activityListener;

    public void setOnServiceDisconnectListener(OnServiceDisconnectListener listener) {
        this.serviceListener = listener;
    }

    public void endService(String macAddr) {
        if (serviceListener != null) {
            serviceListener.onServiceDisconnect(macAddr);
        }
    }

    public void setOnActivityDisconnectListener(OnActivityDisconnectListener listener) {
        this.activityListener = listener;
    }

    public void endActivity() {
        if (activityListener != null) {
            activityListener.onActivityDisconnect();
        }
    }
}
