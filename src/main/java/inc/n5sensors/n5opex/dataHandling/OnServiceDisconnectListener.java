/*
 * Callback that receives the MAC address string passed to DisconnectEvent.endService.
 */
package inc.n5sensors.n5opex.dataHandling;

public interface OnServiceDisconnectListener {
    void onServiceDisconnect(String macAddr);
}
