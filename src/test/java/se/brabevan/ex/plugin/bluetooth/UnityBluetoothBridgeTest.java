/*
 * Tests call UnityBluetoothBridge's static A_ methods in the order Unity would, on a Robolectric
 * activity set as UnityPlayer.currentActivity. UnitySendMessage writes each message to the log
 * under tag "Unity" as "gameObject.method: message", so unityMessages and assertUnityGot read what
 * Unity would have been sent. Receiver tests send a broadcast on the activity and idle the main
 * looper so onReceive runs before the asserts. Reflection clears the bridge's and the store's
 * static state before each test and reads the service's socket slots.
 */
package se.brabevan.ex.plugin.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the bridge through its static calls as Unity does, and reads what reached Unity from the
 * UnityPlayer stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBluetoothBridgeTest {

  /**
   * Address given to every device these tests build, apart from the second bonded device and the
   * filtered-out found device, so messages can be matched by it.
   */
  private static final String ADDRESS = "00:11:22:33:44:55";

  private ActivityController<Activity> controller;
  private Activity activity;
  private BluetoothAdapter adapter;

  /**
   * The order matters: statics are cleared before GetInstance, so the call makes a new instance
   * with empty filters and an empty device store.
   */
  @Before public void startAsUnity() throws Exception {
    // The bridge keeps its state in statics, which outlive a test in Robolectric's sandbox.
    setStatic(UnityBluetoothBridge.class, "_instance", null);
    ((List<?>) getStatic(UnityBluetoothBridge.class, "unitFilters")).clear();
    ((List<?>) getStatic(BluetoothDeviceStore.class, "devices")).clear();
    // A test may switch debugging off, and the static keeps that value into the next test, so it
    // is set back here.
    UnityBluetoothBridge.debugOn = true;
    // AsyncTasks then run on the calling thread as soon as they are executed, so a command's bytes
    // are already in the socket's output when A_sendCommand returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

    // UnityPlayer.currentActivity has to be set before GetInstance, because the bridge's fragment
    // is later found in this activity's fragment manager.
    controller = Robolectric.buildActivity(Activity.class).setup();
    activity = controller.get();
    UnityPlayer.currentActivity = activity;
    adapter = BluetoothAdapter.getDefaultAdapter();
    // With the adapter on, A_SetupRxCallback reports "Bluetooth enabled", which
    // setupRxCallbackReportsAdapterStatus checks.
    shadowOf(adapter).setEnabled(true);

    UnityBluetoothBridge.GetInstance("BluetoothManager");
    // Idling runs the work posted to the main looper, which the fragment and receiver checks in
    // the first test depend on.
    shadowOf(getMainLooper()).idle();
    // Sets the method name, so messages to Unity read "BluetoothManager.OnMessage: ...".
    UnityBluetoothBridge.A_SetupRxCallback("OnMessage");
  }

  /**
   * Five receivers are expected while the activity lives and none after it is destroyed, so their
   * registration follows the activity's lifecycle.
   */
  @Test public void getInstanceAttachesFragmentThatRegistersReceivers() {
    assertNotNull(activity.getFragmentManager().findFragmentByTag(UnityBluetoothBridge.TAG));
    assertTrue(UnityBluetoothBridge.bluetoothService instanceof BluetoothService);
    assertEquals(5, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
    // This message goes to a different object and method than the "BluetoothManager.OnMessage"
    // ones.
    assertTrue(unityMessages().contains("MessageReceiver.HandleMessage: MADE ACMEUNITYBRIDGE"));

    controller.pause().stop().destroy();
    assertEquals(0, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
  }

  /**
   * Each call to A_SetupRxCallback reports the adapter's current status again: enabled, disabled,
   * or no adapter at all.
   */
  @Test public void setupRxCallbackReportsAdapterStatus() {
    assertUnityGot("Bluetooth enabled");

    shadowOf(adapter).setEnabled(false);
    UnityBluetoothBridge.A_SetupRxCallback("OnMessage");
    assertUnityGot("Error: Bluetooth not enabled");

    // Bluetooth is reported as unsupported, so the bridge has no adapter to read.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    UnityBluetoothBridge.A_SetupRxCallback("OnMessage");
    assertUnityGot("Error: Bluetooth adapter not available");
  }

  /**
   * Filters are split on ';' and each part is a regex that may match anywhere in a name. "Module
   * BT12" passes through "BT[0-9]+" even though the pattern is not anchored to the start of the
   * name.
   */
  @Test public void unitFiltersMatchAnyPatternAndStopAtAnInvalidOne() {
    UnityBluetoothBridge.A_SetUnitFilter("^HC-;BT[0-9]+");
    assertArrayEquals(new String[] { "^HC-", "BT[0-9]+" }, UnityBluetoothBridge.A_GetUnitFilter());
    assertTrue(UnityBluetoothBridge.unitFilter("HC-05"));
    assertTrue(UnityBluetoothBridge.unitFilter("Module BT12"));
    assertFalse(UnityBluetoothBridge.unitFilter("Phone"));

    // A new call replaces the old list. In "^HC-;[bad;BT", "[bad" does not compile, so only
    // "^HC-", read before it, is kept and "BT" is dropped. The compile error text reaches Unity as
    // a WARN message.
    UnityBluetoothBridge.A_SetUnitFilter("^HC-;[bad;BT");
    assertArrayEquals(new String[] { "^HC-" }, UnityBluetoothBridge.A_GetUnitFilter());
    assertTrue(unityMessages().stream().anyMatch(m -> m.startsWith("BluetoothManager.OnMessage: WARN:Unclosed character class")));
  }

  /**
   * A_ComDebugOn changes only what goes to the local log under the bridge's TAG, where lines carry
   * the "BluetoothManager " prefix. Unity receives "DEBUG:quiet" even while local debugging is
   * off.
   */
  @Test public void comDebugOnSwitchesLocalLoggingOnly() {
    UnityBluetoothBridge.A_ComDebugOn(false);
    UnityBluetoothBridge.debugLog("quiet");
    UnityBluetoothBridge.A_ComDebugOn(true);
    UnityBluetoothBridge.errorLog("loud");

    List<String> local = logMessages(UnityBluetoothBridge.TAG);
    assertFalse(local.contains("BluetoothManager quiet"));
    assertTrue(local.contains("BluetoothManager loud"));
    assertUnityGot("DEBUG:quiet");
    assertUnityGot("ERROR:loud");
  }

  /**
   * Cancel returns false when no discovery is running. After a start it returns true, and the
   * shadow adapter stops discovering.
   */
  @Test public void discoveryStartsAndCancelsOnlyWhenRunning() {
    assertFalse(UnityBluetoothBridge.A_cancelDiscovery());
    assertTrue(UnityBluetoothBridge.A_startDiscovery());
    assertTrue(adapter.isDiscovering());
    assertTrue(UnityBluetoothBridge.A_cancelDiscovery());
    assertFalse(adapter.isDiscovering());
  }

  /**
   * With no bonded devices the result is "BT NPR". Otherwise each device adds "address;name;",
   * trailing ';' included. The LinkedHashSet keeps the insertion order, so the expected string is
   * fixed.
   */
  @Test public void bondedDevicesAreListedOrMarkedNone() {
    assertEquals("BT NPR", UnityBluetoothBridge.A_getBondedDevices());

    shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(device(ADDRESS, "HC-05"), device("66:77:88:99:AA:BB", "HC-06"))));
    assertEquals(ADDRESS + ";HC-05;66:77:88:99:AA:BB;HC-06;", UnityBluetoothBridge.A_getBondedDevices());
  }

  /**
   * A send to an empty slot returns "Nack". A_connectDevice returns true at once, and the outcome
   * arrives later as "connected socket 1" once the main looper is idled.
   */
  @Test public void connectCheckSendAndDisconnectUseTheSlot() throws Exception {
    assertEquals("Nack", UnityBluetoothBridge.A_sendCommand("PING", 1));

    assertTrue(UnityBluetoothBridge.A_connectDevice(ADDRESS, 1));
    shadowOf(getMainLooper()).idle();
    assertUnityGot("connected socket 1");
    assertTrue(UnityBluetoothBridge.A_checkIfConnected(ADDRESS));

    assertEquals("Ack", UnityBluetoothBridge.A_sendCommand("PING", 1));
    // Reads back the bytes written to the socket in slot 1. They equal "PING" exactly, so nothing
    // such as a line ending is appended.
    BluetoothSocket socket = socketInSlot(1);
    PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
    byte[] received = new byte[sink.available()];
    sink.read(received);
    assertEquals("PING", new String(received));

    // Disconnecting slot 1 returns true, while slot 2 holds nothing and returns false.
    assertTrue(UnityBluetoothBridge.A_disconnectDevice(ADDRESS, 1));
    assertFalse(UnityBluetoothBridge.A_checkIfConnected(ADDRESS));
    assertFalse(UnityBluetoothBridge.A_disconnectDevice(ADDRESS, 2));

    // A link in a later slot counts, though slot 1 still holds the closed socket.
    assertTrue(UnityBluetoothBridge.A_connectDevice(ADDRESS, 2));
    shadowOf(getMainLooper()).idle();
    assertTrue(UnityBluetoothBridge.A_checkIfConnected(ADDRESS));
  }

  /**
   * RefusingSocket makes every connect throw. A_connectDevice still returns true, because the
   * result only says an attempt began, and the failure reaches Unity with the slot number.
   */
  @Test @Config(shadows = RefusingSocket.class) public void failedConnectIsReported() {
    assertTrue(UnityBluetoothBridge.A_connectDevice(ADDRESS, 3));
    shadowOf(getMainLooper()).idle();
    assertUnityGot("connect socket failed 3");
    assertFalse(UnityBluetoothBridge.A_checkIfConnected(ADDRESS));

    // With the adapter off, no socket can be made.
    shadowOf(adapter).setEnabled(false);
    // The same failure message, for slot 4, is sent when no socket can be made.
    assertTrue(UnityBluetoothBridge.A_connectDevice(ADDRESS, 4));
    shadowOf(getMainLooper()).idle();
    assertUnityGot("connect socket failed 4");
  }

  /**
   * These calls return fixed values whatever the device: false, "NA" and "NA".
   */
  @Test public void fixedResultsStayAsWritten() {
    assertFalse(UnityBluetoothBridge.A_unbondDevice(ADDRESS));
    assertEquals("NA", UnityBluetoothBridge.A_getInternalAddress());
    assertEquals("NA", UnityBluetoothBridge.A_getInternalName());
  }

  // What the registered receivers report

  @Test public void adapterStateAndDiscoveryAreReported() {
    // STATE_OFF goes through the adapter receiver's state switch and gives "Bluetooth disabled".
    broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
    broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

    assertUnityGot("Bluetooth disabled");
    assertUnityGot("discovery started");
    assertUnityGot("discovery finished");
  }

  @Test public void bondDeviceAndBondStateChangesAreReported() {
    // Robolectric's device creates no bond unless told to.
    assertFalse(UnityBluetoothBridge.A_bondDevice(ADDRESS));

    // Each bond state is sent in its own broadcast, and each produces its own message with the
    // address.
    broadcast(deviceIntent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING));
    broadcast(deviceIntent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    assertUnityGot("bonding " + ADDRESS);
    assertUnityGot("bonded " + ADDRESS);
  }

  @Test public void pairingRequestIsReported() {
    broadcast(deviceIntent(BluetoothDevice.ACTION_PAIRING_REQUEST));
    assertUnityGot("pairing request " + ADDRESS);
  }

  @Test public void aclConnectAndDisconnectAreReported() {
    broadcast(deviceIntent(BluetoothDevice.ACTION_ACL_CONNECTED));
    broadcast(deviceIntent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    assertUnityGot("device connected " + ADDRESS);
    assertUnityGot("device disconnected " + ADDRESS);
  }

  /**
   * "^HC-" keeps HC-05 and drops "Phone". The second HC-05 broadcast has the same address, so the
   * store refuses it. The result is one stored entry, given as "name;address", and one "found"
   * message.
   */
  @Test public void foundDevicesPassingTheFilterAreKeptOnce() {
    UnityBluetoothBridge.A_SetUnitFilter("^HC-");
    broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(ADDRESS, "HC-05")));
    broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Phone")));
    broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(ADDRESS, "HC-05")));

    assertArrayEquals(new String[] { "HC-05;" + ADDRESS }, UnityBluetoothBridge.A_getFoundDevices());
    assertEquals(1, unityMessages().stream().filter(m -> m.startsWith("BluetoothManager.OnMessage: found ")).count());
  }

  /**
   * Idling lets the registered receiver's onReceive run before the caller asserts.
   */
  private void broadcast(Intent intent) {
    activity.sendBroadcast(intent);
    shadowOf(getMainLooper()).idle();
  }

  /**
   * The intent carries an HC-05 device at ADDRESS as EXTRA_DEVICE, which every device receiver
   * reads.
   */
  private static Intent deviceIntent(String action) {
    return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device(ADDRESS, "HC-05"));
  }

  /** A socket whose connect is refused. */
  @Implements(BluetoothSocket.class)
  public static class RefusingSocket extends ShadowBluetoothSocket {
    @Implementation protected void connect() throws IOException {
      throw new IOException("refused");
    }
  }

  /**
   * Builds a Robolectric device with the given address and name. The name is what the unit filters
   * are matched against.
   */
  static BluetoothDevice device(String address, String name) {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
    shadowOf(device).setName(name);
    return device;
  }

  /**
   * The expected message is also the assertion's failure text, so a failed check shows which
   * message was missing.
   */
  private static void assertUnityGot(String message) {
    assertTrue(message, unityMessages().contains("BluetoothManager.OnMessage: " + message));
  }

  private static List<String> unityMessages() {
    return logMessages("Unity");
  }

  /**
   * Gathers every logged message under one tag, in the order it was logged.
   */
  private static List<String> logMessages(String tag) {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      messages.add(item.msg);
    }
    return messages;
  }

  /**
   * Reads the service's private SparseArray of sockets, keyed by slot number, which the A_ calls
   * fill.
   */
  @SuppressWarnings("unchecked")
  private static BluetoothSocket socketInSlot(int slot) throws Exception {
    Field sockets = BluetoothService.class.getDeclaredField("sockets");
    sockets.setAccessible(true);
    return ((SparseArray<BluetoothSocket>) sockets.get(UnityBluetoothBridge.bluetoothService)).get(slot);
  }

  /**
   * Reads and writes private statics by name through reflection, without going through the
   * classes' own methods.
   */
  private static Object getStatic(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  private static void setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
