package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import se.brabevan.ex.plugin.bluetooth.BluetoothDeviceStore;
import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Keeps each device found during discovery whose name passes the unit filters, and reports it the
 * first time it is found as "found name;address".
 */
public final class DeviceFound extends FilteredBroadcastReceiver
{
    public DeviceFound()
    {
        super(BluetoothDevice.ACTION_FOUND);
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String name = device.getName();

        // A device without a name is matched as an empty name.
        if (UnityBluetoothBridge.unitFilter(name == null ? "" : name) && BluetoothDeviceStore.addDevice(device))
        {
            UnityBluetoothBridge.RXCallback("found " + name + ";" + device.getAddress());
        }
    }
}
