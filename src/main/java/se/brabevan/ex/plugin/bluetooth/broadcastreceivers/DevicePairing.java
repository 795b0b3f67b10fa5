/*
 * For each pairing-request broadcast, sends Unity "pairing request " followed by the device's
 * address. It does not answer the request itself.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Reports a pairing request with the device's address.
 */
public final class DevicePairing extends FilteredBroadcastReceiver
{
    public DevicePairing()
    {
        super(BluetoothDevice.ACTION_PAIRING_REQUEST);
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        // The device comes from the broadcast's EXTRA_DEVICE extra.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        UnityBluetoothBridge.RXCallback("pairing request " + device.getAddress());
    }
}
