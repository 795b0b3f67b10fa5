package se.brabevan.plugin.share;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Calls the Sharer as Unity creates it, on the app's FileProvider authority.
 */
@RunWith(RobolectricTestRunner.class)
public class SharerTest {

  private static final String AUTHORITY = "se.brabevan.meaxcoax.fileprovider";

  private Activity activity;
  private Sharer sharer;

  /**
   * The provider cache has to be cleared before the Sharer is made, so URIs are built from this
   * test's folders.
   */
  @Before public void createAsUnity() throws Exception {
    // FileProvider caches its roots in a static map, which outlives each test's own folders.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();

    activity = Robolectric.buildActivity(Activity.class).setup().get();
    sharer = new Sharer(activity, AUTHORITY);
  }

  /**
   * The broadcast is sent and the looper idled, so the registered receiver logs "Usb attached".
   */
  @Test public void usbAttachIsLogged() {
    activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    shadowOf(getMainLooper()).idle();
    assertTrue(logs().contains("Usb attached"));
  }

  /**
   * The flags are masked, so only FULLSCREEN is checked and any other visibility flags may also be
   * set.
   */
  @Test public void closeStatusBarHidesIt() {
    sharer.CloseStatusBar();
    int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
    assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
  }

  /**
   * A file in the app's files folder maps to the "files" root. The view intent also carries read
   * permission on the URI, so the chosen app can open the PDF.
   */
  @Test public void viewReportOffersThePdfWithReadPermission() {
    sharer.ViewReport(new File(activity.getFilesDir(), "report.pdf").getPath());

    Intent view = chosen();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    assertEquals("content://" + AUTHORITY + "/files/report.pdf", view.getData().toString());
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  /**
   * The installer is started directly, with no chooser around it. The external files folder maps
   * to the "external_files" root.
   */
  @Test public void installApkStartsTheInstallerOnTheContentUri() {
    sharer.InstallApk(new File(activity.getExternalFilesDir(null), "update.apk").getPath());

    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
    assertEquals("content://" + AUTHORITY + "/external_files/update.apk", install.getData().toString());
  }

  /**
   * The file goes in EXTRA_STREAM, not in the intent's data.
   */
  @Test public void shareTextFileSendsPlainText() {
    sharer.ShareTextFile(new File(activity.getFilesDir(), "log.txt").getPath());

    Intent send = chosen();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals(Uri.parse("content://" + AUTHORITY + "/files/log.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  /**
   * MailReport takes only a file name. getPath gives the public Documents folder, which maps to
   * the "documents" root.
   */
  @Test public void mailReportSendsTheReportFromDocuments() {
    // On a device the public folders lie in external storage, as they do not by Robolectric's default.
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath(), sharer.getPath());

    sharer.MailReport("week.pdf");

    Intent send = chosen();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(Uri.parse("content://" + AUTHORITY + "/documents/week.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test public void picturesAreSentAsImages() {
    sharer.SharePicture(new File(activity.getFilesDir(), "shot.png").getPath());
    Intent send = chosen();
    assertEquals("image/png", send.getType());
    assertEquals(Uri.parse("content://" + AUTHORITY + "/files/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));

    sharer.xSharePicture("content://media/external/images/7");
    send = chosen();
    assertEquals("image/*", send.getType());
    assertEquals(Uri.parse("content://media/external/images/7"), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  /**
   * A path under none of the provider's roots is turned down by FileProvider with an
   * IllegalArgumentException.
   */
  @Test public void fileOutsideTheProviderPathsIsRefused() {
    assertThrows(IllegalArgumentException.class, () -> sharer.ShareTextFile("/proc/version"));
  }

  /**
   * getBatteryLevel returns the capacity property as set, 45. With one mounted volume added,
   * getDrives still returns an empty string, while the volume's description is logged.
   */
  @Test public void batteryLevelAndDrivesAreRead() {
    BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
    shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 45);
    assertEquals(45, sharer.getBatteryLevel());

    StorageManager storage = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
    File root = Environment.getExternalStorageDirectory();
    shadowOf(storage).addStorageVolume(new StorageVolume("sd", root, root, "SD card", false, true, false, false, false, 0L,
        UserHandle.getUserHandleForUid(0), null, null, Environment.MEDIA_MOUNTED));
    assertEquals("", sharer.getDrives());
    assertTrue(logs().contains("getExternalFilesDirs:    SD card"));
  }

  /**
   * Asserts that a chooser was started and returns the intent it wraps.
   */
  private Intent chosen() {
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  private static List<String> logs() {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jry")) {
      messages.add(item.msg);
    }
    return messages;
  }
}
