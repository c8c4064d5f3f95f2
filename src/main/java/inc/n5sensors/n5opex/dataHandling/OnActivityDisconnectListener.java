/*
 * Callback with no arguments, called by DisconnectEvent.endActivity when an activity listener is
 * set.
 */
package inc.n5sensors.n5opex.dataHandling;

public interface OnActivityDisconnectListener {
    void onActivityDisconnect();
}
