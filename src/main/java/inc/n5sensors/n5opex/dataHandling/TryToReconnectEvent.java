/*
 * Signals a reconnect attempt to the one registered listener; tryToReconnect does nothing until a
 * listener is set.
 */
package inc.n5sensors.n5opex.dataHandling;

public class TryToReconnectEvent {
    private OnTryToReconnectListener listener;

    public void setOnTryToReconnectListener(OnTryToReconnectListener listener) {
        this.listener = listener;
    }

    public void tryToReconnect() {
        if (listener != null) {
            listener.onTryToReconnect();
        }
    }
}
