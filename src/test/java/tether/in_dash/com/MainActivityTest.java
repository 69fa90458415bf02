/*
 * Drives MainActivity through its WebView bridge, as the page would. The page's side is played by
 * page-finished and link callbacks on the WebViewClient and by alert messages on the
 * WebChromeClient. The app's side is read back from the URLs and javascript: calls that the
 * RecordingWebView shadow records. Each test relaunches with hotspot state 0, and launch clears
 * the recorded list. Device flags are read back from DbAdapter rows keyed by the md5 of the device
 * name. Some steps wait in real time for the app's 200 ms toggle guard or for its writer thread.
 * Others advance the main looper so delayed posts run.
 */
package tether.in_dash.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TestHost.RecordingWebView.class, TestHost.Hotspot.class })
public class MainActivityTest {
    static final String PAGE = "file:///android_asset/AutoTether.html";
    // Script the app sends to click the page's data-toggle elements; tests look for it among the
    // recorded calls.
    static final String TOGGLE = "javascript:$('[data-toggle]').click();";
    // Same static list the shadow fills; launch clears it, so after start it holds only this
    // test's calls.
    final List<String> calls = TestHost.RecordingWebView.calls;
    MainActivity activity;
    WebView web;

    @Before
    public void start() throws Exception {
        // The shadow's state is static and outlives a test, so it is reset before each launch.
        TestHost.Hotspot.state = 0;
        activity = TestHost.launch();
        web = activity.findViewById(R.id.webview);
    }

    void finished(String url) {
        // The app's page-load handling runs only when a test calls this, since the WebView shadow
        // does not.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    boolean link(String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    JsResult alert(String message) {
        JsResult result = new JsResult(r -> { });
        // The app must report every message the tests send as handled.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, PAGE, message, result));
        return result;
    }

    /** Lets the next toggle through the app's 200 ms guard (real time). */
    void later() throws InterruptedException {
        Thread.sleep(200);
    }

    /** Sends the auto-start alert, waits for the app's writer thread, checks the row, loads the page again. */
    void autoStart(String answer) throws Exception {
        alert("in_dash_auto_start_" + answer);
        // The flag is written on a thread kept in a private field, so reflection gets that thread
        // and join waits up to 5 s for the row.
        Field writer = MainActivity.class.getDeclaredField("th_change_auto_in_dash");
        writer.setAccessible(true);
        ((Thread) writer.get(activity)).join(5000);
        assertEquals(answer, flag("InDashGPSAutoStart"));
        // Clearing before the reload leaves only the calls made by that reload for the caller to
        // check.
        calls.clear();
        finished(PAGE);
    }

    String flag(String id) {
        DbAdapter db = new DbAdapter(activity);
        db.open();
        Cursor c = db.fetchRecordAT(id);
        // Null when no row exists, which tells an unknown id apart from one stored as no.
        String flag = c.moveToNext() ? c.getString(c.getColumnIndexOrThrow(db.KEY_ACTIVATE_AUTO_TETHERING)) : null;
        c.close();
        db.close();
        return flag;
    }

    String show(String id, String name, String flag) {
        // Expected call that draws one device row, with each argument in single quotes.
        return "javascript:show_device_auto_tether('" + id + "','" + name + "','" + flag + "')";
    }

    @Test
    public void startsFromTheLauncherWithItsLayoutAndPage() {
        assertTrue(activity.findViewById(R.id.webview) instanceof WebView);
        assertNotNull(activity.findViewById(R.id.progress));
        // The launch loads the page first, then marks the menu as not installed, since no GPS app
        // is installed here.
        assertEquals(PAGE, calls.get(0));
        assertEquals("javascript:menu_in_dash_not_installed()", calls.get(1));
    }

    @Test
    public void pageLoadListsPairedDevicesAndBluetoothChangesRedrawIt() throws Exception {
        TestHost.pair("Car 11", "Phone");
        finished(PAGE);
        // The first load stores every newly seen bonded device with flag no.
        assertEquals("no", flag(TestHost.id("Car 11")));
        assertTrue(calls.contains(show(TestHost.id("Car 11"), "Car 11", "no")));
        assertTrue(calls.contains(show(TestHost.id("Phone"), "Phone", "no")));
        assertTrue(calls.contains("javascript:refreshContentBT()"));

        calls.clear();
        // Idling the main looper lets the app's receiver run before the first recorded call is
        // checked.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:reset_bluetooth_devices('')", calls.get(0));

        // Waits out the toggle guard so the rescan load's toggle is not dropped.
        later();
        calls.clear();
        finished(PAGE + "?rescan");
        // On a rescan load the toggle comes two calls before the reset of the device list.
        assertEquals(TOGGLE, calls.get(calls.indexOf("javascript:reset_bluetooth_devices('')") - 2));
    }

    @Test
    public void knownDeviceKeepsItsFlagAndBluetoothOffIsShown() throws Exception {
        TestHost.pair("Car 11");
        finished(PAGE);
        // The pair alert stores yes, and the next load keeps it rather than resetting a known
        // device to no.
        alert("pairautotether&" + TestHost.id("Car 11"));
        calls.clear();
        finished(PAGE);
        assertTrue(calls.contains(show(TestHost.id("Car 11"), "Car 11", "yes")));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        calls.clear();
        finished(PAGE);
        // With Bluetooth off, the call right after the reset draws a BTInfo row with the off
        // message.
        assertTrue(calls.get(calls.indexOf("javascript:reset_bluetooth_devices('')") + 1)
                .startsWith("javascript:show_device_auto_tether('BTInfo','Bluetooth is turned off"));
    }

    @Test
    public void enableAndDisableLinksAndAlertsSetTheDeviceFlag() throws Exception {
        String id = TestHost.id("Car 11");
        TestHost.pair("Car 11");
        finished(PAGE);
        calls.clear();
        // The enable link is consumed and first marks the row as in progress; the stored flag
        // stays no until the posted step runs after 100 ms of looper time.
        assertTrue(link(PAGE + "#enable_item_" + id));
        assertEquals("javascript:replace_device_on_work('" + id + "','Car 11','yes')", calls.get(0));
        assertEquals("no", flag(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("yes", flag(id));
        assertEquals("javascript:replace_device('" + id + "','Car 11','yes')", calls.get(1));

        // Disable follows the same delayed path back to no.
        assertTrue(link(PAGE + "#disable_item_" + id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("no", flag(id));

        // Alerts write the flag at once, with no looper time needed.
        alert("pairautotether&" + id);
        assertEquals("yes", flag(id));
        alert("disconnectautotether&" + id);
        assertEquals("no", flag(id));
    }

    @Test
    public void unlistedIdsAndMalformedPairMessagesStoreNothing() throws Exception {
        String id = TestHost.id("Nobody");
        finished(PAGE);
        // For an id with no bonded device, nothing is stored, yet the replace call still goes out
        // with the name written as null.
        assertTrue(link(PAGE + "#enable_item_" + id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(flag(id));
        assertTrue(calls.contains("javascript:replace_device('" + id + "','null','yes')"));

        // A pair message without an id is still confirmed.
        assertTrue(alert("pairautotether").getResult());
        // Returning false leaves this link to the WebView.
        assertFalse(link(PAGE + "#about"));
    }

    @Test
    public void autoStartSettingIsStoredAndTicksTheMenuOnTheNextLoad() throws Exception {
        // With hotspot state 0, the reload after auto-start yes ticks the menu item and draws the
        // hotspot as disabled.
        autoStart("yes");
        assertTrue(calls.contains("javascript:set_auto_start_item_to_enabled()"));
        assertTrue(calls.contains("javascript:wifi_ap_disabled()"));

        // After no, the reload no longer ticks the item.
        autoStart("no");
        assertFalse(calls.contains("javascript:set_auto_start_item_to_enabled()"));
    }

    @Test
    public void startTetherSwitchesWifiOffAndHotspotBroadcastsUpdateThePage() {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        assertTrue(wifi.isWifiEnabled());
        // Starting the tether turns Wi-Fi off and toggles the menu.
        alert("start_tether");
        assertFalse(wifi.isWifiEnabled());
        assertTrue(calls.contains(TOGGLE));

        calls.clear();
        // State 13 draws the hotspot enabled and 11 draws it disabled, each as the next recorded
        // call.
        TestHost.Hotspot.state = 13;
        activity.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:wifi_ap_enabled()", calls.get(0));
        TestHost.Hotspot.state = 11;
        activity.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:wifi_ap_disabled()", calls.get(1));
    }

    @Test
    public void gpsAppIsOpenedOrItsStorePageOffered() throws Exception {
        // Without the GPS app, both alerts open its store details URI.
        alert("open_in_dash");
        assertEquals("market://details?id=gps.in_dash.com", shadowOf(activity).getNextStartedActivity().getDataString());
        alert("open_playstore_in_dash");
        assertEquals("market://details?id=gps.in_dash.com", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the GPS app is installed and launchable, open_in_dash starts it; the wait lets the
        // toggle through as the first call.
        TestHost.installGpsApp();
        later();
        calls.clear();
        alert("open_in_dash");
        assertEquals("gps.in_dash.com", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(TOGGLE, calls.get(0));
    }

    @Test
    public void storeWebPageIsOpenedWithoutAStoreApp() {
        // checkActivities makes a start with no matching activity fail, so the market URI fails
        // and the app falls back to the http store page, which the added browser handles.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        alert("open_playstore_in_dash");
        assertEquals("http://play.google.com/store/apps/details?id=gps.in_dash.com",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void bluetoothSettingsAreOpened() {
        alert("open_bluetooth_settings");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backClosesAnOpenMenuElseLeavesAndMenuKeyToggles() throws Exception {
        // With the menu reported open, Back toggles it, then asks the page for the menu state and
        // keeps the task in front.
        alert("menu_is_open");
        later();
        calls.clear();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(TOGGLE, calls.get(0));
        assertEquals("javascript:test_menu_open_closed();", calls.get(1));
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With the menu closed, a full Back press sends the task to the background without
        // finishing the activity.
        alert("menu_is_closed");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        later();
        calls.clear();
        // The Menu key toggles the menu; the wait before it clears the toggle guard.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(TOGGLE, calls.get(0));
    }

    @Test
    public void finishLinkAndExitPageEndTheApp() {
        // The finish link is consumed and finishes the activity; resetting lets the Exit page be
        // checked on its own.
        assertTrue(link(PAGE + "#finish"));
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();
        finished("file:///android_asset/Exit.html");
        assertTrue(activity.isFinishing());
        // Loading the Exit page also kills the app's process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void credentialsAreStoredProgressShownAndMessagesConfirmed() throws Exception {
        // Each user:password alert replaces the stored credentials, so one row remains, for the
        // second user.
        alert("ann:secret");
        alert("bob:pw2");
        DbAdapter db = new DbAdapter(activity);
        Cursor c = db.open().rawQuery("SELECT username, password FROM user_data", null);
        assertEquals(1, c.getCount());
        c.moveToNext();
        assertEquals("bob", c.getString(0));
        // The password is stored as Base64 salt, a colon, and a Base64 hash.
        String[] saltAndHash = c.getString(1).split(":");
        c.close();
        db.close();
        // Recomputes PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key from the stored
        // salt, and expects the stored hash.
        PBEKeySpec spec = new PBEKeySpec("pw2".toCharArray(), Base64.decode(saltAndHash[0], Base64.NO_WRAP), 10000, 256);
        assertEquals(saltAndHash[1], Base64.encodeToString(
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP));
        // No log line may contain either password.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains("secret") || log.msg.contains("pw2"));
        }

        View progress = activity.findViewById(R.id.progress);
        // These two messages show and hide the progress view.
        alert("checking_credentials");
        assertEquals(View.VISIBLE, progress.getVisibility());
        alert("page_load_ok");
        assertEquals(View.GONE, progress.getVisibility());

        // This message is shown verbatim in an alert dialog, while any other message is just
        // confirmed.
        alert("No connected Automatica device found");
        assertEquals("No connected Automatica device found",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(alert("hello").getResult());
    }
}
