/*
 * Sends broadcasts to the app's receivers and checks what they change: Wi-Fi state, a stored Wi-Fi
 * status row, whether the GPS app is started, and how many stop broadcasts go out. Device flags
 * and the auto-start setting are seeded through DbAdapter as the app would store them. The
 * reported hotspot state is set through TestHost.Hotspot. Each broadcast is followed by idling the
 * main looper, so the receivers finish before the assertions run.
 */
package tether.in_dash.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.Hotspot.class)
public class ReceiversTest {
    /**
     * Action of the broadcast that tells the GPS app to stop; stops() counts it.
     */
    static final String STOP = "stop.gps.in_dash.com";
    final Application app = RuntimeEnvironment.getApplication();
    WifiManager wifi;

    @Before
    public void setUp() {
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** Stores the flags as the app writes them: a device row under the md5 of its name, and auto-start. */
    void store(String name, String flag, boolean autoStart) throws Exception {
        DbAdapter db = new DbAdapter(app);
        db.open();
        // Row id is the md5 hex of the name, with flag yes or no.
        db.createRecordAT(TestHost.id(name), name, flag, 0);
        // Auto-start is a single setting, so each call overwrites it for every device.
        db.updateRecordAutoInDash(autoStart);
        db.close();
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent acl(String action, BluetoothDevice device) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    int stops() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Counts every recorded broadcast with that action, whether the app or the test sent
            // it.
            n += STOP.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    Integer storedWifiStatus() {
        DbAdapter db = new DbAdapter(app);
        db.open();
        Cursor c = db.fetchRecordStatus("device_wifi_status");
        // Null when no status row exists, meaning no receiver stored one.
        Integer status = c.moveToNext() ? c.getInt(c.getColumnIndexOrThrow(db.KEY_WIFI_STATUS)) : null;
        c.close();
        db.close();
        return status;
    }

    @Test
    public void chosenDeviceConnectTethersAndStartsGpsAppThenDisconnectUndoesIt() throws Exception {
        BluetoothDevice car = TestHost.pair("Car 11").get(0);
        store("Car 11", "yes", true);
        TestHost.installGpsApp();
        assertTrue(wifi.isWifiEnabled());

        // With the hotspot reported enabled, connecting a chosen device stores status 1, turns
        // Wi-Fi off, starts the GPS app and sends no stop.
        TestHost.Hotspot.state = 13;
        send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, car));
        assertEquals(Integer.valueOf(1), storedWifiStatus());
        assertFalse(wifi.isWifiEnabled());
        assertEquals("gps.in_dash.com", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(0, stops());

        // The hotspot reads as disabling twice and then as disabled. A final state of 11 therefore
        // shows the receiver kept reading until disabled, before it turned Wi-Fi back on and sent
        // one stop.
        TestHost.Hotspot.state = 10;
        TestHost.Hotspot.disablingReads = 2;
        send(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, car));
        assertEquals(11, TestHost.Hotspot.state);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(1, stops());
    }

    @Test
    public void unchosenDeviceOrRoamingChangesNothing() throws Exception {
        List<BluetoothDevice> devices = TestHost.pair("Car 11", "Phone");
        // One device is not chosen and the other connects while roaming, so neither connect may
        // change Wi-Fi, store a status or start an app.
        store("Car 11", "no", true);
        store("Phone", "yes", true);
        send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, devices.get(0)));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setIsNetworkRoaming(true);
        send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, devices.get(1)));

        assertTrue(wifi.isWifiEnabled());
        assertNull(storedWifiStatus());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void hotspotOffStopsGpsAppForEachChosenBondedDevice() throws Exception {
        TestHost.pair("Car 11", "Phone", "Car 14");
        store("Car 11", "yes", true);
        store("Phone", "no", true);
        store("Car 14", "yes", true);
        // With the hotspot off, a stop goes out for each bonded device stored as yes: two of the
        // three.
        TestHost.Hotspot.state = 11;
        send(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        assertEquals(2, stops());

        // Storing this row also turns auto-start off. The next hotspot broadcast then sends no
        // stop, and the total stays at 2.
        store("Headset", "no", false);
        send(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        assertEquals(2, stops());
    }

    @Test
    public void networkChangeIsPassedOn() {
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Index 0 is the test's own connectivity broadcast, so the receiver's passed-on broadcast
        // is the next one recorded.
        assertEquals(NetworkChangeReceiver.INTENT_NETWORK_STATUS_CHANGE,
                shadowOf(app).getBroadcastIntents().get(1).getAction());
    }
}
