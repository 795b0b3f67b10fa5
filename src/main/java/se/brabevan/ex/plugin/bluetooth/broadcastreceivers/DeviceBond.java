/*
 * Forwards each bond-state broadcast to Unity as a state word followed by the address of the
 * device taken from EXTRA_DEVICE, for example "bonded " plus the address.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Reports a device's bond-state changes with its address.
 */
public final class DeviceBond extends FilteredBroadcastReceiver
{
    public DeviceBond()
    {
        super(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // A missing EXTRA_BOND_STATE reads as BluetoothDevice.ERROR, and neither it nor any
        // unlisted state sends a message.
        switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR))
        {
            case BluetoothDevice.BOND_BONDING:
                UnityBluetoothBridge.RXCallback("bonding " + device.getAddress());
                break;
            case BluetoothDevice.BOND_BONDED:
                UnityBluetoothBridge.RXCallback("bonded " + device.getAddress());
                break;
            case BluetoothDevice.BOND_NONE:
                UnityBluetoothBridge.RXCallback("bond none " + device.getAddress());
                break;
        }
    }
}
