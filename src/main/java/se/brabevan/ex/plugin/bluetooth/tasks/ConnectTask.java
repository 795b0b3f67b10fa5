/*
 * Opens an insecure RFCOMM connection to one device as an AsyncTask and hands the connected
 * socket, or null on any failure, to a listener. onPreExecute runs on the main thread to stop
 * discovery and create the socket. doInBackground then performs the blocking connect, and
 * onPostExecute delivers the result back on the main thread.
 */
package se.brabevan.ex.plugin.bluetooth.tasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public final class ConnectTask extends AsyncTask<Void, Void, BluetoothSocket>
{
    private final static String LOG_TAG = "ConnectTask";
    private final BluetoothDevice bluetoothDevice;
    private BluetoothSocket socket;
    private OnConnectListener onConnectListener;
    /**
     * The service record UUID the socket is created for; the remote device must advertise it for
     * the connect to succeed.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public ConnectTask(BluetoothDevice bluetoothDevice, OnConnectListener onConnectListener)
    {
        this.bluetoothDevice = bluetoothDevice;
        this.onConnectListener = onConnectListener;
    }

    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();

        // An active discovery competes with the connection attempt, so it is stopped first.
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
        {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }

        Log.d(LOG_TAG, "Starting connect task for " + bluetoothDevice.getName());

        try
        {
            socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not create service record", e);
        }
    }

    @Override
    protected final BluetoothSocket doInBackground(Void... voids)
    {
        // Socket creation failed in onPreExecute; null is passed on to the listener.
        if (socket == null)
        {
            return null;
        }

        try
        {
            Log.d(LOG_TAG, "Connecting to " + bluetoothDevice.getName());
            socket.connect();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not connect to socket for device " + bluetoothDevice.getName(), e);
            try
            {
                socket.close();
            }
            catch (IOException closeException)
            {
                Log.e(LOG_TAG, "Could not close socket", closeException);
            }
            // Cleared so that the listener sees null instead of a closed socket.
            socket = null;
        }
        return socket;
    }

    @Override
    protected final void onPostExecute(BluetoothSocket bluetoothSocket)
    {
        super.onPostExecute(bluetoothSocket);
        if (onConnectListener != null)
        {
            onConnectListener.onConnect(bluetoothSocket);
        }
    }

    public interface OnConnectListener
    {
        void onConnect(BluetoothSocket bluetoothSocket);
    }
}
