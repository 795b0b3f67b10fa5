/*
 * Runs the Unity app's sequence of plug-in calls under Robolectric and prints each call's result.
 * After enabling the adapter, setting a battery level and making AsyncTasks run inline, it creates
 * the bridge and goes through filters, discovery, bonded and found devices, and connect, send and
 * disconnect on slot 1. It then calls Sharer for the battery level, the path and a text-file
 * share, and finally prints every message logged under tag "Unity".
 */
package se.brabevan.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;
import se.brabevan.plugin.share.Sharer;

/**
 * The start: does the Unity app's part under Robolectric, making the calls its C# makes, and prints
 * what came back and what reached Unity. Run it with: mvn -B test -Dtest=UnityStartExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStartExample {

  @Test public void runAsUnity() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;
    // The phone's side: Robolectric's adapter starts switched off and its battery unread; tasks run in line.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // With capacity set to 80, getBatteryLevel prints 80.
    shadowOf((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

    // The looper is idled after GetInstance so posted setup work runs before the calls that
    // follow.
    UnityBluetoothBridge.GetInstance("BluetoothManager");
    shadowOf(getMainLooper()).idle();
    UnityBluetoothBridge.A_SetupRxCallback("OnBluetoothMessage");
    UnityBluetoothBridge.A_ComDebugOn(true);
    UnityBluetoothBridge.A_SetUnitFilter("^HC-;BT[0-9]+");
    print("A_GetUnitFilter", Arrays.toString(UnityBluetoothBridge.A_GetUnitFilter()));
    print("A_startDiscovery", UnityBluetoothBridge.A_startDiscovery());
    print("A_cancelDiscovery", UnityBluetoothBridge.A_cancelDiscovery());
    print("A_getBondedDevices", UnityBluetoothBridge.A_getBondedDevices());
    print("A_getFoundDevices", Arrays.toString(UnityBluetoothBridge.A_getFoundDevices()));
    // The connect result comes back at once. Idling lets the connection outcome message arrive
    // before the check.
    print("A_connectDevice", UnityBluetoothBridge.A_connectDevice("00:11:22:33:44:55", 1));
    shadowOf(getMainLooper()).idle();
    print("A_checkIfConnected", UnityBluetoothBridge.A_checkIfConnected("00:11:22:33:44:55"));
    print("A_sendCommand", UnityBluetoothBridge.A_sendCommand("PING", 1));
    print("A_disconnectDevice", UnityBluetoothBridge.A_disconnectDevice("00:11:22:33:44:55", 1));
    // Slot 1 is sent to again after the disconnect, to show what a send returns then.
    print("A_sendCommand", UnityBluetoothBridge.A_sendCommand("PING", 1));

    Sharer sharer = new Sharer(activity, "se.brabevan.meaxcoax.fileprovider");
    print("getBatteryLevel", sharer.getBatteryLevel());
    print("getPath", sharer.getPath());
    // The share starts a chooser, and the printed value is the content URI of the intent wrapped
    // inside it.
    sharer.ShareTextFile(new File(activity.getFilesDir(), "log.txt").getPath());
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    print("ShareTextFile started", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getData());

    // Prints each message in the form "gameObject.method: message".
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      System.out.println("Unity received " + item.msg);
    }
  }

  private static void print(String call, Object result) {
    System.out.println(call + " -> " + result);
  }
}
