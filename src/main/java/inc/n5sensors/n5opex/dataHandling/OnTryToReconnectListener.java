/*
 * Callback with no arguments, called by TryToReconnectEvent.tryToReconnect when a listener is set.
 */
package inc.n5sensors.n5opex.dataHandling;

public interface OnTryToReconnectListener {
    void onTryToReconnect();
}
