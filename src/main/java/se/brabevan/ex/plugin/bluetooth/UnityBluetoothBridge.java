/*
 * Exposes static entry points that Unity calls to drive Bluetooth, and relays text results back to
 * a Unity object. GetInstance must run first: it records the Unity object name and adds a headless
 * fragment to the current Unity activity, so that onCreate registers the broadcast receivers. It
 * also creates the BluetoothService that the A_ methods delegate to. A_SetupRxCallback then builds
 * the callback that RXCallback and the logging helpers push messages through, and until it is set
 * those messages are dropped. Unit filters are regex patterns held in static state and checked by
 * unitFilter.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.Adapter;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceBond;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceConnect;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceFound;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DevicePairing;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.FilteredBroadcastReceiver;
import se.brabevan.ex.plugin.bluetooth.log.DefaultLogger;
import se.brabevan.ex.plugin.bluetooth.log.ILogger;
import se.brabevan.ex.plugin.bluetooth.utils.PluginCallback;
import se.brabevan.ex.plugin.bluetooth.utils.UnityCallback;

public class UnityBluetoothBridge extends Fragment {

  public static String unityObjectName;
  public static String unityMessageFunction;
  private static UnityBluetoothBridge _instance;

  /**
   * Shared across instances; each fragment registers them against its activity in onCreate and
   * unregisters them in onDestroy.
   */
  private static FilteredBroadcastReceiver[] receivers =
      { new Adapter(), new DeviceBond(), new DeviceConnect(), new DeviceFound(), new DevicePairing() };
  public static  IBluetoothService bluetoothService;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    for (FilteredBroadcastReceiver receiver : receivers)
    {
      getActivity().registerReceiver(receiver, receiver.getIntentFilter());
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();

    for (FilteredBroadcastReceiver receiver : receivers)
    {
      getActivity().unregisterReceiver(receiver);
    }
  }

  public static PluginCallback callback;

  // Logging
  public static String TAG = "UnityBluetoothBridge";

  // Unit filters
  private static List<Pattern> unitFilters = new ArrayList<Pattern>();

  public static ILogger logger = new DefaultLogger();

  public static boolean debugOn = true;

  /**
   * Splits on semicolons and compiles each part as a regex, so "AB;X\d+" gives two filters. An
   * invalid pattern throws, which stops the loop: earlier patterns are kept and later ones
   * dropped. An empty list string yields one empty pattern, which matches every name.
   */
  public static void A_SetUnitFilter(String unitFilterList) {
    unitFilters.clear();
    try {
      for (String unit : unitFilterList.split(";")) {
        unitFilters.add(Pattern.compile(unit));
        debugLog("Bluetooth Unit Filter " + unit);
      }
    } catch (Exception e) {
      warnLog(e.getMessage());
    }
  }

  public static String[] A_GetUnitFilter() {
    String[] filters = new String[unitFilters.size()];
    for (int i = 0; i < unitFilters.size(); i++) {
      filters[i] = unitFilters.get(i).pattern();
      debugLog("Bluetooth Unit Filter " + filters[i]);
    }
    return filters;
  }

  // Check that the string matches any of the filters; no filters accept everything
  public static boolean unitFilter(String deviceName) {
    if (unitFilters == null) {
      return true;
    }
    if (unitFilters.size() == 0) {
      return true;
    }
    boolean isMatch = false;
    for (Pattern unitFilter : unitFilters) {
      // find looks for the pattern anywhere in the name, so filter "AB" accepts "XAB12"; the loop
      // keeps going after a match, but the result is the same.
      if (unitFilter.matcher(deviceName).find()) {
        isMatch = true;
      }
    }
    return isMatch;
  }

  public static void debugLog(String message) {
    // The message goes to Unity whatever debugOn is; the flag only gates the local logger.
    if (debugOn)
      logger.debug(TAG, unityObjectName + " " + message);
    RXCallback("DEBUG:" + message);
  }

  public static void warnLog(String message) {
    if (debugOn)
      logger.warn(TAG, unityObjectName + " " + message);
    RXCallback("WARN:" + message);
  }

  public static void errorLog(String message) {
    if (debugOn)
      logger.error(TAG, unityObjectName + " " + message);
    RXCallback("ERROR:" + message);
  }

  public static UnityBluetoothBridge GetInstance(String unityObjectName) {
    logger.debug(TAG, "GetInstance:" + unityObjectName);

    // Updated on every call, even when the instance already exists, so later log lines and the
    // next A_SetupRxCallback use the latest name.
    UnityBluetoothBridge.unityObjectName = unityObjectName;

    if (_instance == null) {
      _instance = new UnityBluetoothBridge();
      logger.debug(TAG, UnityPlayer.currentActivity.getLocalClassName());
      UnityPlayer.UnitySendMessage("MessageReceiver", "HandleMessage","MADE ACMEUNITYBRIDGE");
      // Adding the fragment is what triggers onCreate and the receiver registration; the service
      // is created only once, with the first instance.
      UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(_instance, TAG).commit();
      bluetoothService = new BluetoothService();
    }
    return _instance;
  }

  public static void RXCallback(String result) {
    if (callback != null)
      callback.call(result);
  }

  public static void A_ComDebugOn(boolean onOff) {
    debugOn = onOff;
    if (debugOn)
      logger.debug(TAG, "Debug output is enabled");
  }

  public static void A_SetupRxCallback(String methodName)
  {
    // The callback is set before initBluetooth so that the adapter status message it sends reaches
    // Unity.
    callback = new UnityCallback(unityObjectName, methodName);

    bluetoothService.initBluetooth();
  }

  public static boolean A_startDiscovery() {
    return bluetoothService.startDiscovery();
  }

  public static boolean A_cancelDiscovery()
  {
    return bluetoothService.cancelDiscovery();
  }

  public static String A_getBondedDevices()
  {
    return bluetoothService.returnBondedDevices();
  }

  public static String[] A_getFoundDevices()
  {
    List<String> out = new LinkedList<>();
    ListIterator<BluetoothDevice> iterator = BluetoothDeviceStore.getAllDevices();
    while (iterator.hasNext()) {
      BluetoothDevice device = iterator.next();
      // Entries are name;address, the reverse of the address;name; order used by
      // A_getBondedDevices.
      out.add(device.getName() + ";" + device.getAddress());
    }
    return out.toArray(new String[0]);
  }

  public static boolean A_bondDevice(String pairableDevice) {
    return bluetoothService.createBond(pairableDevice);
  }

  public static boolean A_connectDevice(String pairedDevice, final int socket)
  {
    return bluetoothService.connectDevice(pairedDevice, socket);
  }

  public static boolean A_disconnectDevice(String pairedDevice, int socket)
  {
    return bluetoothService.disconnectDevice(pairedDevice, socket);
  }

  public static boolean A_checkIfConnected(String pairedDevice)
  {
    return bluetoothService.checkIfConnected(pairedDevice);
  }

  public static boolean A_unbondDevice(String pairedDevice) {
    return false;
  }

  public static String A_sendCommand(String command, int socket)
  {
    // Ack means the slot held a connected socket and a write task was started, not that the device
    // received the command.
    if (bluetoothService.sendCommand(command, socket))
    {
      return "Ack";
    }

    return "Nack";
  }

  private PackageInfo getPackageInfo() {
    PackageInfo packageInfo = null;
    try {
      packageInfo =
          getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      logger.error(TAG, e.getMessage());
    }

    return packageInfo;
  }

  public static String A_getInternalAddress() {
    return "NA";
  }

  public static String A_getInternalName() {
    return "NA";
  }
}
