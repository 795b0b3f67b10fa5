package se.brabevan.ex.plugin.bluetooth;

/**
 * What the A_ methods of UnityBluetoothBridge call. Sockets are kept in caller-chosen integer slots.
 */
public interface IBluetoothService
{
    void initBluetooth();

    boolean startDiscovery();

    boolean cancelDiscovery();

    boolean isDiscovering();

    boolean createBond(String address);

    String returnBondedDevices();

    boolean checkIfConnected(String address);

    boolean connectDevice(String deviceId, int socket);

    boolean disconnectDevice(String device, int socket);

    boolean sendCommand(String command, int socket);
}
