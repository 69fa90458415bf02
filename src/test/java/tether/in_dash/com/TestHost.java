package tether.in_dash.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Test helpers: starting the app as a launcher does, and the device parts the tests set. */
public class TestHost {
    /** A WebView shadow that keeps every URL and javascript: call the app makes. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            calls.add(url);
            super.loadUrl(url);
        }
    }

    /** The hotspot state that the device would report (13 enabled, 11 disabled, 10 disabling). */
    @Implements(WifiManager.class)
    public static class Hotspot extends ShadowWifiManager {
        static int state = 0;
        /** Reads of a disabling (10) hotspot before it reports disabled (11). */
        static int disablingReads = 0;

        @Implementation
        protected int getWifiApState() {
            if (state == 10 && disablingReads-- <= 0) {
                state = 11;
            }
            return state;
        }

        @Implementation
        protected boolean isWifiApEnabled() {
            return state == 13;
        }
    }

    /** Starts MainActivity from the manifest's MAIN/LAUNCHER intent. */
    static MainActivity launch() throws ClassNotFoundException {
        RecordingWebView.calls.clear();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("tether.in_dash.com");
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(cls, launch).setup().get();
    }

    /** Turns Bluetooth on with these bonded devices, returned in order. */
    static List<BluetoothDevice> pair(String... names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
            shadowOf(device).setName(names[i]);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(devices));
        return devices;
    }

    /** Installs a launchable companion GPS app. */
    static void installGpsApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "gps.in_dash.com";
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName("gps.in_dash.com", "gps.in_dash.com.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** A device's row id: the md5 hex of its name. */
    static String id(String name) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(name.getBytes());
        return String.format("%032x", new BigInteger(1, digest));
    }
}
