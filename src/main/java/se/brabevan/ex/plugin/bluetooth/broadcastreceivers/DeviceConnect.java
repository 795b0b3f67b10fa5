/*
 * Sends Unity "device connected " or "device disconnected " followed by the address of the device
 * carried in the intent.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Reports ACL links coming up and going down, with the device's address.
 */
public final class DeviceConnect extends FilteredBroadcastReceiver
{
    public DeviceConnect()
    {
        super(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // The filter holds only the two ACL actions, so every action other than CONNECTED is
        // reported as a disconnect.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()))
        {
            UnityBluetoothBridge.RXCallback("device connected " + device.getAddress());
        }
        else
        {
            UnityBluetoothBridge.RXCallback("device disconnected " + device.getAddress());
        }
    }
}
