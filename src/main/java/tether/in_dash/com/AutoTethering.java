/*
 * Lists the phone's paired Bluetooth devices in a WebView page and keeps a yes/no auto-tethering
 * flag for each device in the database. show_autotether reads the bonded devices and upserts a row
 * for each one, keyed by the MD5 of its name. It also fills BLUETOOTH_DEVICES and calls page
 * JavaScript to draw each row. enable_disable_item takes a link from the page, redraws the row at
 * once, then stores the flag after 100 ms. Every value put into a javascript: URL passes through
 * js_escape, and each database use opens a new DbAdapter and then closes it.
 */
package tether.in_dash.com;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AutoTethering {

    private final String LOG_TAG = "AutoTethering";

    public DbAdapter mDbHelper = null;
    public WebView mWebView;
    public Context this_context = null;
    public BluetoothAdapter mBluetoothAdapter = null;

    public final int ACTION_OK = 10000;
    public final int ACTION_KO = 10001;

    /**
     * Maps each device id to its name. show_autotether fills it and enable_disable_item reads it,
     * so a toggle for an id not listed in this session gets a null name.
     */
    Map<String, String> BLUETOOTH_DEVICES = new HashMap<String, String>();

    public Thread thread_view_cards = null;
    public boolean bool_bluetooth_warning_shown = false;

    // ------------------
    // HANDLERS
    // ------------------
    private static Handler handler = new Handler() {
    };

    public static final String HOSTNAME = "tunesremote";

    /**
     * A null adapter is allowed here; show_autotether falls back to the default adapter on first
     * use.
     */
    public AutoTethering(DbAdapter mDbHelper_param, Context this_context_param,WebView mWebView_param, BluetoothAdapter mBluetoothAdapter_param) {

        mDbHelper = mDbHelper_param;
        this_context = this_context_param;
        mWebView = mWebView_param;
        mBluetoothAdapter = mBluetoothAdapter_param;
    }

    public void show_autotether() {

        try {

            mWebView.loadUrl("javascript:reset_bluetooth_devices('')");

            if(mBluetoothAdapter == null) {

                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            }

            // When Bluetooth is off, a BTInfo row with the localized warning is drawn, and the
            // method still goes on to read the bonded devices.
            if (mBluetoothAdapter.isEnabled() == false) {

                //bluetooth
                Log.d(LOG_TAG, "view_cards, call: javascript:show_enable_bluetooth_title");
                String str_bluetooth_is_turned_off = this_context.getString(R.string.bluetooth_is_turned_off);

                if (!bool_bluetooth_warning_shown) {
                    bool_bluetooth_warning_shown = true;
                }

                mWebView.loadUrl("javascript:show_device_auto_tether('BTInfo','" + js_escape(str_bluetooth_is_turned_off) + "','')");

            }

            String str_autotethering = "";
            String deviceBTName = "";
            String deviceBTId = "";

            // One time is taken for the whole pass, so every device touched here gets the same
            // timestamp.
            long long_now_time = System.currentTimeMillis();

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            open_db();

            if (pairedDevices.size() > 0) {
                // There are paired devices. Get the name of each paired device.
                for (BluetoothDevice device : pairedDevices) {

                    deviceBTName = device.getName();
                    // The id is the 32-char MD5 hex of the device name, so two devices with the
                    // same name share one row and one map entry.
                    deviceBTId = md5(deviceBTName);

                    // The empty flag is ignored by updateRecordAT, so a matching row only gets a
                    // new timestamp. When no row matches, a new row is inserted with the flag
                    // 'no'.
                    boolean result_update = mDbHelper.updateRecordAT(deviceBTId, deviceBTName, "", long_now_time);
                    if (!result_update) {

                        // create DB row
                        mDbHelper.createRecordAT(deviceBTId, deviceBTName, "no", long_now_time);

                    }

                    // query DB to see if the Autotethering is activated for this device
                    Cursor record = mDbHelper.fetchRecordAT(deviceBTId);
                    if (record.moveToNext()) {

                        str_autotethering = record.getString(record.getColumnIndexOrThrow(mDbHelper.KEY_ACTIVATE_AUTO_TETHERING));
                    }

                    record.close();

                    BLUETOOTH_DEVICES.put(deviceBTId, deviceBTName);

                    mWebView.loadUrl("javascript:show_device_auto_tether('" + js_escape(deviceBTId) + "','" + js_escape(deviceBTName) + "','" + js_escape(str_autotethering) + "')");
                    Log.d(LOG_TAG, "view_cardsOK2: " + deviceBTName);

                }
            }
            // close_db runs on the normal path and again in the catch, so the adapter opened above
            // is released even when one device throws.
            close_db();
        } catch(Exception e) {

            Log.e(LOG_TAG, "Error: viewCards: " + e.getMessage());
            close_db();

        }

        // These calls sit after the try, so the page is refreshed and its menu is chosen even when
        // listing failed.
        mWebView.loadUrl("javascript:refreshContentBT()");

        if (appInstalledOrNot("gps.in_dash.com")) {
            // installed
            mWebView.loadUrl("javascript:menu_in_dash_installed()");
        } else {
            // not installed
            mWebView.loadUrl("javascript:menu_in_dash_not_installed()");
        }

    }


    /**
     * Takes the id after 'able_item_' and means yes only when '#enable_item_' appears. For
     * example, '#enable_item_ab12' gives id 'ab12' and 'yes', and '#disable_item_ab12' gives 'no'.
     */
    void enable_disable_item(String str_url) {

        try {

            // #disable_item_00dac63023593ebb3c99ab400bf8a6e7
            // #enable_item_00dac63023593ebb3c99ab400bf8a6e7

            final String str_device_id = str_url.split("able_item_")[1];

            // For an id with no map entry this is null, and js_escape then sends the text 'null'
            // to the page.
            final String str_device_name = BLUETOOTH_DEVICES.get(str_device_id);

            final String str_yes_no;

            if (str_url.contains("#enable_item_")) {
                str_yes_no = "yes";
            } else {
                str_yes_no = "no";
            }

            mWebView.loadUrl("javascript:replace_device_on_work('" + js_escape(str_device_id) + "','" + js_escape(str_device_name) + "','" + js_escape(str_yes_no) + "')");

            Log.d(LOG_TAG, "javascript:replace_device('" + str_device_id + "','" + str_device_name + "','" + str_yes_no + "')");

            // Store the new setting after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    open_db();

                    // A timestamp of 0 makes updateRecordAT use the current time. Only 'yes' or
                    // 'no' is ever written to the flag.
                    mDbHelper.updateRecordAT(str_device_id, str_device_name, str_yes_no, 0);

                    close_db();

                    mWebView.loadUrl("javascript:replace_device('" + js_escape(str_device_id) + "','" + js_escape(str_device_name) + "','" + js_escape(str_yes_no) + "')");
                }
            }, 100);

        } catch(Exception e) {

            Log.e(LOG_TAG, "Error start_show_status: " + e.getMessage());

        }

    }

    //============================================
    // DB
    //============================================

    public void open_db() {

        // Each call replaces mDbHelper with a new adapter, so after the first use the adapter
        // given to the constructor is no longer the one in use.
        mDbHelper = new DbAdapter(this_context);
        mDbHelper.open();
    }

    public void close_db() {

        try {
            mDbHelper.close();
        } catch(Exception e) {

            Log.e(LOG_TAG, "ERROR close DB: " + e.getMessage());
        }
    }

    /**
     * Hashes the string's bytes in the default charset and prints them in lowercase hex.
     * BigInteger drops leading zero digits, so a digest starting with byte 0x0a prints as 31
     * chars, and the loop pads it back to 32. If MD5 is unavailable, an empty string is returned.
     */
    public String md5(String in) {
        String out = "";
        try 	{
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] digest_bytes = digest.digest();
            out = new BigInteger(1, digest_bytes).toString(16);
            while(out.length() < 32) {
                out = "0" + out;
            }
        } catch(NoSuchAlgorithmException e) {Log.e(LOG_TAG, "Error1, md5: " + e.getMessage());}
        catch (Error e) {
            Log.e(LOG_TAG, "Error2, md5: " + e.getMessage());
        }

        return out;
    }


    private String js_escape(String in) {
        String str = String.valueOf(in);
        StringBuilder out = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                out.append(c);
            } else {
                String hex = Integer.toHexString(c);
                out.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    out.append('0');
                }
                out.append(hex);
            }
        }
        return out.toString();
    }

    /**
     * True when the package manager finds a package with this name, false when it throws
     * NameNotFoundException.
     */
    public boolean appInstalledOrNot(String uri) {
        PackageManager pm = this_context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri,PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
