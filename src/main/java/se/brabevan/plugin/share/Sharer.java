/*
 * Wraps an Android Context so that callers can open system screens that view, share, mail or
 * install files, and can read the battery level and storage details. Each file path becomes a URI
 * through getUriFromFile. That URI goes into an ACTION_VIEW, ACTION_SEND or ACTION_INSTALL_PACKAGE
 * intent, which is usually wrapped in a chooser and started from the stored Context. The
 * constructor also registers a receiver that logs USB attach and detach broadcasts. Every method
 * uses the one Context given at construction.
 */
package se.brabevan.plugin.share;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.List;

public final class Sharer {

    private static final String ACTION_USB_PERMISSION = "se.brabevan.plugin.share";
    private final Context context;
    private final String authority;
    /**
     * Only logs the two USB actions it is registered for and changes no state.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d("jry", "Usb detached");

                synchronized (this) {
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d("jry", "Usb attached");
            }
        }
    };

    /**
     * The authority must match a FileProvider declared for the app, or getUriFromFile fails on
     * Android 7.0 and later. Each new instance registers its own USB receiver on the context.
     */
    public Sharer(Context context, String authority) {
        this.context = context;
        this.authority = authority;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mUsbReceiver, filter);
    }

    public void CloseStatusBar() {
        Log.d("jry", "jry closing status bar");
        // The cast throws ClassCastException unless the Sharer was built with an Activity, such as
        // the Unity player activity.
        Activity activity = (Activity) context;
        View decorView = activity.getWindow().getDecorView();
        // Hide the status bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        Log.d("jry", "jry closed status bar");
    }

    public void ViewReport(String pdfPath) {
        File pdfFile = new File(pdfPath);

        Uri path = getUriFromFile(pdfFile);

        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(path, "application/pdf");

        // Lets the app the user picks read the content URI. Without it, a FileProvider URI cannot
        // be opened by another app.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, path);

        context.startActivity(Intent.createChooser(intent, "Open with"));
    }

    public void InstallApk(String apkPath) {
        File apkFile = new File(apkPath);
        Uri path = getUriFromFile(apkFile);
        // The file must be reachable through the URI from getUriFromFile, so on Android 7.0 and
        // later it must lie under a path the FileProvider exposes.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(path);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public void ShareTextFile(String aTextFilePath) {
        File textFile = new File(aTextFilePath);
        Uri path = getUriFromFile(textFile);

        Intent intent = new Intent(Intent.ACTION_SEND)
                .setDataAndType(path, "text/plain");

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, path);

        context.startActivity(Intent.createChooser(intent, "Share via"));
    }

    private Uri getUriFromFile(File file) {
        Uri result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.w("jry", "Bigger than 23 ");
            result= FileProvider.getUriForFile(context, authority, file);
        } else {
            Log.w("jry", "Smaller than 24 ");
            result = Uri.fromFile(file);
        }
        return result;
    }

    /**
     * Returns a percentage. On Lollipop and later it is read directly from BatteryManager.
     */
    public int getBatteryLevel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver registers nothing and returns the last sticky
            // ACTION_BATTERY_CHANGED intent.
            Intent batteryStatus = context.registerReceiver(null, iFilter);

            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            // The raw level is scaled to a percentage. For example, level 45 with scale 50 gives
            // 0.9, which is returned as 90.
            double batteryPct = level / (double) scale;

            return (int) (batteryPct * 100);
        }
    }

    public void MailReport(String reportName)
    {
        // reportName is a file name relative to the public Documents directory, which is the same
        // directory that getPath returns.
        String pdfDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();

        Uri path = getUriFromFile(new File(pdfDirPath + "/" + reportName));
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setDataAndType(path, "application/pdf");

        intent.putExtra(Intent.EXTRA_STREAM, path);

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(intent, "Open with"));
    }

    public void xSharePicture(String filePath)
    {
        // The string is parsed as a URI as it stands and does not go through getUriFromFile, so
        // callers pass a URI string, not a plain file path.
        Uri uri = Uri.parse(filePath);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
    public void SharePicture(String filePath)
    {
        File f = new File(filePath);
        Log.w("jry", "share path: " + filePath);
        Uri path = getUriFromFile(f);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/png");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, path);

        context.startActivity(Intent.createChooser(intent, "Share via"));

    }

    public String getPath()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
    }
    public String getDrives()
    {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // getStorageVolumes exists only from API 24, so older devices take the null branch and
        // only log that.
        List<StorageVolume> volumes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? sm.getStorageVolumes() : null;
        if (volumes != null) {
            for (StorageVolume volume : volumes)
                Log.d("jry", "getExternalFilesDirs:    " + volume.getDescription(context));
        }
        else
            Log.d("jry", "getExternalFilesDirs = null ");

        // The volumes are only logged, and the same empty string is returned on every path.
        return "";
    }
}
