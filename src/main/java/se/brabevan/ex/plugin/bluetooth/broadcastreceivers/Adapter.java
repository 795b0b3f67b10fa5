/*
 * Turns Bluetooth adapter broadcasts into fixed text messages for Unity through
 * UnityBluetoothBridge.RXCallback. The constructor puts the actions into the inherited filter.
 * onReceive tells them apart by action: the two discovery actions send their own message, and any
 * other action is read as an adapter state change.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Reports the adapter's state changes and the start and end of discovery.
 */
public final class Adapter extends FilteredBroadcastReceiver
{
    public Adapter()
    {
        // These three actions make up the receiver's filter, so registering it with
        // getIntentFilter() delivers only them.
        super(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.ACTION_DISCOVERY_STARTED,
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
        {
            UnityBluetoothBridge.RXCallback("discovery started");
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
        {
            UnityBluetoothBridge.RXCallback("discovery finished");
        }
        else
        {
            // A missing EXTRA_STATE falls back to BluetoothAdapter.ERROR. That value, like any
            // state not listed here, matches no case, and no message is sent.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
            {
                case BluetoothAdapter.STATE_ON:
                    UnityBluetoothBridge.RXCallback("Bluetooth enabled");
                    break;
                case BluetoothAdapter.STATE_OFF:
                    UnityBluetoothBridge.RXCallback("Bluetooth disabled");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    UnityBluetoothBridge.RXCallback("Bluetooth turning on");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    UnityBluetoothBridge.RXCallback("Bluetooth turning off");
                    break;
            }
        }
    }
}
