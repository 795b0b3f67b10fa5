/*
 * Wraps the default Bluetooth adapter and keeps RFCOMM sockets in a SparseArray keyed by an
 * integer slot the caller picks. initBluetooth must run first, as it alone assigns the adapter
 * that every other method uses. Connecting is asynchronous: connectDevice starts a ConnectTask
 * whose result arrives later as a text message through UnityBluetoothBridge.RXCallback, and
 * sendCommand later finds the socket by the same slot.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.Set;

import se.brabevan.ex.plugin.bluetooth.tasks.ConnectTask;
import se.brabevan.ex.plugin.bluetooth.tasks.SendCommandTask;

final class BluetoothService implements IBluetoothService
{

    private final static String LOG_TAG = "BluetoothService";

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Slots are overwritten only by a successful connect and are never removed, so closed sockets
     * stay here.
     */
    private SparseArray<BluetoothSocket> sockets = new SparseArray<>();

    @Override public void initBluetooth()
    {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each outcome is reported only as text through RXCallback.
        if (bluetoothAdapter == null)
        {
            UnityBluetoothBridge.RXCallback("Error: Bluetooth adapter not available");
            return;
        }

        if (!bluetoothAdapter.isEnabled())
        {
            UnityBluetoothBridge.RXCallback("Error: Bluetooth not enabled");
            return;
        }
        UnityBluetoothBridge.RXCallback("Bluetooth enabled");
    }

    /**
     * Starts searching for bluetooth device and returns success.
     *
     * @return true if attempt to start discovery succeeded.
     */
    @Override public boolean startDiscovery()
    {
        // The cancel result is ignored, so the return value reflects only the new start request.
        cancelDiscovery();
        return bluetoothAdapter.startDiscovery();
    }

    /**
     * Stops an ongoing search and returns status of success.
     *
     * @return true if discovery was running and cancellation succeeded.
     */
    @Override public boolean cancelDiscovery()
    {
        // When nothing is being discovered, cancel is not called and false is returned.
        return isDiscovering() && bluetoothAdapter.cancelDiscovery();
    }

    @Override public boolean isDiscovering()
    {
        return bluetoothAdapter.isDiscovering();
    }

    @Override public boolean createBond(String address)
    {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        return device.createBond();
    }

    @Override public String returnBondedDevices()
    {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices.isEmpty())
        {
            return "BT NPR";
        }

        StringBuilder devicesStr = new StringBuilder();

        for (BluetoothDevice device : pairedDevices)
        {
            // Two devices give "addr1;name1;addr2;name2;", with a trailing separator.
            devicesStr.append(device.getAddress())
                    .append(";")
                    .append(device.getName())
                    .append(";");
        }

        return devicesStr.toString();
    }

    @Override public boolean checkIfConnected(String address)
    {
        // Any connected socket with a matching address counts. Closed sockets stay in the array,
        // so isConnected is what tells a live link apart.
        for (int i = 0; i < sockets.size(); i++)
        {
            BluetoothSocket socket = sockets.valueAt(i);
            if (socket.getRemoteDevice().getAddress().equals(address) && socket.isConnected())
            {
                return true;
            }
        }
        return false;
    }

    @Override public boolean connectDevice(String deviceId, final int socket)
    {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceId);

        Log.d(LOG_TAG, "Connecting to " + device.getName() + "@" + socket);

        // Closes any socket already in this slot; if the new connect fails, that closed socket
        // stays in the slot.
        disconnectDevice(deviceId, socket);

        new ConnectTask(device, new ConnectTask.OnConnectListener()
        {
            @Override public void onConnect(BluetoothSocket connectedSocket)
            {
                // Null when socket creation or the connect failed in the task.
                if (connectedSocket != null)
                {
                    sockets.put(socket, connectedSocket);
                    UnityBluetoothBridge.RXCallback("connected socket " + socket);
                }
                else
                {
                    UnityBluetoothBridge.RXCallback("connect socket failed " + socket);
                }
            }
        }).execute();

        // Always true; the real outcome only arrives through the callback messages.
        return true;
    }

    @Override public boolean disconnectDevice(String device, int socket)
    {
        BluetoothSocket bluetoothSocket = sockets.get(socket);

        // An empty slot gives false; a slot holding an already closed socket still gives true.
        if (bluetoothSocket == null)
        {
            return false;
        }

        BluetoothDevice bluetoothDevice = bluetoothSocket.getRemoteDevice();

        Log.d(LOG_TAG, "Disconnecting from " + bluetoothDevice.getName() + "@" + socket);

        try
        {
            // The closed socket is left in the array; isConnected is what later marks it as
            // unusable.
            if (bluetoothSocket.isConnected())
                bluetoothSocket.close();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Failed to disconnect device: " + bluetoothDevice.getName(), e);
        }

        return true;
    }

    @Override public boolean sendCommand(String command, int socket)
    {
        BluetoothSocket bluetoothSocket = sockets.get(socket);

        if ((bluetoothSocket == null) || !bluetoothSocket.isConnected())
        {
            return false;
        }

        // True only means the write task was started, not that the write succeeded.
        new SendCommandTask(bluetoothSocket, command).execute();

        return true;
    }
}
