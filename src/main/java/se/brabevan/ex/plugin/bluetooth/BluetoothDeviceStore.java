package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Devices found during discovery, one entry per device, in the order they were found. Filled by the
 * DeviceFound receiver on the main thread and read by Unity's calls on its own thread.
 */
public final class BluetoothDeviceStore
{
    private static final List<BluetoothDevice> devices = new ArrayList<>();

    private BluetoothDeviceStore()
    {
    }

    /**
     * @return true if the device was not kept yet. Devices are equal when their addresses are.
     */
    public static synchronized boolean addDevice(BluetoothDevice device)
    {
        if (devices.contains(device))
        {
            return false;
        }
        return devices.add(device);
    }

    /**
     * Iterates over a copy, so later finds do not disturb the caller.
     */
    public static synchronized ListIterator<BluetoothDevice> getAllDevices()
    {
        return new ArrayList<>(devices).listIterator();
    }
}
