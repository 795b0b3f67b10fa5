package se.brabevan.ex.plugin.bluetooth.tasks;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Writes a command's bytes to a connected socket. The write runs on a worker thread, and a failure
 * is reported to Unity from onPostExecute on the main thread.
 */
public final class SendCommandTask extends AsyncTask<Void, Void, Boolean>
{
    private final static String LOG_TAG = "SendCommandTask";
    private final BluetoothSocket socket;
    private final String command;

    public SendCommandTask(BluetoothSocket socket, String command)
    {
        this.socket = socket;
        this.command = command;
    }

    @Override
    protected final Boolean doInBackground(Void... voids)
    {
        try
        {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(command.getBytes());
            outputStream.flush();
            return true;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not send command " + command + " to " + socket.getRemoteDevice().getAddress(), e);
            return false;
        }
    }

    @Override
    protected final void onPostExecute(Boolean sent)
    {
        super.onPostExecute(sent);
        if (!sent)
        {
            UnityBluetoothBridge.RXCallback("send command failed " + command);
        }
    }
}
