/*
 * Reacts to broadcasts by turning the phone's Wi-Fi hotspot on or off and by starting or stopping
 * a companion GPS app, guided by flags stored in DbAdapter records. onReceive splits on the
 * action. When the AP state changes and reads DISABLED, it broadcasts a stop action for every
 * bonded device whose MD5-hashed name has auto-tethering set to "yes". For other actions, when not
 * roaming, it reads the extra device: a connect action turns the hotspot on and may launch the
 * app, and a disconnect action turns it off and may broadcast stop. setWifiApEnabled and
 * getWifiAPState reach hidden WifiManager methods by reflection. A stored client Wi-Fi status lets
 * turning the hotspot off restore client Wi-Fi.
 */
package tether.in_dash.com;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class RemoteControlReceiver extends BroadcastReceiver {
    public final String LOG_TAG="RemoteControlReceiverTether";
    /**
     * Package whose launch intent is started on a Bluetooth connect when the global auto-start
     * flag is "yes".
     */
    final String appPackageName="gps.in_dash.com";
    /**
     * Action broadcast to ask the GPS app to stop, sent on hotspot-off and on Bluetooth
     * disconnect.
     */
    final String STOP_IN_DASH_GPS="stop.gps.in_dash.com";
    /**
     * Replaced by every open_db call; close_db closes whichever adapter was opened last.
     */
    private DbAdapter mDbHelper;
    Thread thread_enable_disable_wifi_ap=null;
    /**
     * Assigned at the top of each onReceive; setWifiApEnabled and getWifiAPState read it, so they
     * must not run before that assignment.
     */
    private WifiManager wifi;

    /**
     * Indexed by the AP state values 0..4 declared below, after getWifiAPState has folded values
     * 10 and above down by 10.
     */
    private static final String[] WIFI_STATE_TEXTSTATE = new String[] {"DISABLING","DISABLED","ENABLING","ENABLED","FAILED"};

    /**
     * Values after getWifiAPState's fold by 10; -1 means the reflective read failed.
     */
    private static final int WIFI_AP_STATE_UNKNOWN = -1;
    private static final int WIFI_AP_STATE_DISABLING = 0;
    private static final int WIFI_AP_STATE_DISABLED = 1;
    private static final int WIFI_AP_STATE_ENABLING = 2;
    private static final int WIFI_AP_STATE_ENABLED = 3;
    private static final int WIFI_AP_STATE_FAILED = 4;
    /**
     * Stored in the device_wifi_status record to remember whether client Wi-Fi was on before the
     * hotspot was enabled.
     */
    private static final int WIFI_DEVICE_DISABLED = 0;
    private static final int WIFI_DEVICE_ENABLED = 1;

    /**
     * Set by onReceive and used by open_db and the app launch, so it holds the context of the
     * latest broadcast.
     */
    private Context mContext=null;
    
    /**
     * Failures not caught inside are logged by the outer catch, so the receiver never rethrows.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            mContext=context;
            String str_autotethering="";
            String str_auto_start="no";


            String str_intent_get_action=intent.getAction();

            Log.d(LOG_TAG, "RemoteControlReceiver: broadcastReceived1: "+str_intent_get_action);

            wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // Matched by substring, so any action string holding this text takes the hotspot
            // branch and every other action is treated as a Bluetooth event.
            if (str_intent_get_action.contains("WIFI_AP_STATE_CHANGED")) {
                try {
                    // Only DISABLED triggers stops; ENABLING, DISABLING, FAILED and -1 all log
                    // AP_ON.
                    if (getWifiAPState()!=WIFI_AP_STATE_DISABLED) {
                        Log.e(LOG_TAG, "AP_ON");
                    }else {
                        //AP is turned OFF: stop the GPS app for bonded devices with auto-tethering
                        open_db();

                        Log.e(LOG_TAG, "AP_OFF");
                        str_auto_start = "no";
                        Cursor mCursor;
                        // The record keyed "InDashGPSAutoStart" holds the global auto-start flag
                        // in its activate_auto_tethering column; with no row the flag stays "no".
                        mCursor = this.mDbHelper.fetchRecordAT("InDashGPSAutoStart");
                        if (mCursor.moveToNext()) {
                            str_auto_start = mCursor.getString(mCursor.getColumnIndexOrThrow("activate_auto_tethering"));
                        }
                        mCursor.close();
                        if (str_auto_start.compareTo("yes") == 0) {
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                            if (pairedDevices.size() > 0) {

                                for (BluetoothDevice device : pairedDevices) {
                                    String deviceBTName = device.getName();
                                    // Records are keyed by the 32-char hex MD5 of the Bluetooth
                                    // name, so two devices with the same name share one record.
                                    String deviceBTId = md5(deviceBTName);

                                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                                        mCursor = this.mDbHelper.fetchRecordAT(deviceBTId);
                                        if (mCursor.moveToNext()) {
                                            str_autotethering = mCursor.getString(mCursor.getColumnIndexOrThrow("activate_auto_tethering"));
                                            if (str_autotethering.compareTo("yes") == 0) {

                                                Intent stopInDashService = new Intent();
                                                stopInDashService.setAction(this.STOP_IN_DASH_GPS);
                                                // Sent once per matching device, so two flagged
                                                // bonded devices send the stop broadcast twice.
                                                context.sendBroadcast(stopInDashService);
                                            }
                                        }
                                        mCursor.close();
                                    }
                                }
                            }
                        }
                        close_db();
                    }
                } catch (Exception e) {
                    Log.e(this.LOG_TAG, "Error: " + e.getMessage());
                    // close_db logs its own errors, so it returns even if the failure came before
                    // the adapter was opened.
                    close_db();
                }

            }else {

                // A missing extra gives null, and getName then throws into the outer catch.
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceBTName = device.getName();
                String deviceBTID = md5(deviceBTName);

                Log.d(LOG_TAG, "RemoteControlReceiver: broadcastReceived2: " + getLocalBluetoothName() + " connected to " + deviceBTName);
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
                // While roaming, nothing is done, including turning the hotspot off on a
                // disconnect.
                if (telephonyManager.isNetworkRoaming()) {
                    Log.d(LOG_TAG, "is in roaming do nothing!");
                }else{
                    open_db();

                    str_autotethering = "no";//AT==Autotethering
                    str_auto_start = "no";
                    Cursor mCursor;
                    mCursor = this.mDbHelper.fetchRecordAT(deviceBTID);
                    if (mCursor.moveToNext()) {
                        str_autotethering = mCursor.getString(mCursor.getColumnIndexOrThrow("activate_auto_tethering"));
                    }
                    mCursor.close();

                    mCursor = this.mDbHelper.fetchRecordAT("InDashGPSAutoStart");
                    if (mCursor.moveToNext()) {
                        str_auto_start = mCursor.getString(mCursor.getColumnIndexOrThrow("activate_auto_tethering"));
                    }
                    mCursor.close();
                    // The adapter is closed before setWifiApEnabled, which opens and closes its
                    // own adapter.
                    close_db();


                    if (str_autotethering.compareTo("yes") == 0) {
                        Log.d(LOG_TAG, "RemoteControlReceiver, str_auto_start: " + str_auto_start + " " + str_intent_get_action);
                        // "ACL_DISCONNECTED" does not contain "ACL_CONNECTED", so the two
                        // following tests never both match one action.
                        if (str_intent_get_action.contains("ACL_CONNECTED")) {
                            try {
                                setWifiApEnabled( true );
                            }
                            catch ( Exception e ) {
                                Log.e( this.LOG_TAG, "Error: " + e.getMessage() );
                            }
                            // The app is launched even if enabling the hotspot threw, since that
                            // exception is caught just above.
                            if (str_auto_start.compareTo("yes") == 0) {
                                PackageManager manager = mContext.getPackageManager();
                                try {
                                    Intent intent2 = manager.getLaunchIntentForPackage(appPackageName);
                                    if (intent2 == null) {
                                        // A missing launch intent is turned into
                                        // NameNotFoundException so it shares the not-installed log
                                        // path.
                                        throw new PackageManager.NameNotFoundException();
                                    }
                                    intent2.addCategory(Intent.CATEGORY_LAUNCHER);
                                    mContext.startActivity(intent2);
                                }catch (PackageManager.NameNotFoundException e) {
                                    Log.e(this.LOG_TAG, "It's not Installed1: " + e.getMessage());
                                }catch (Error e) {
                                    Log.e(this.LOG_TAG, "It's not Installed2: " + e.getMessage());
                                }
                            }
                        }

                        if (str_intent_get_action.contains("ACL_DISCONNECTED")) {
                            try {
                                setWifiApEnabled( false );
                            }
                            catch ( Exception e ) {
                                Log.e( this.LOG_TAG, "Error: " + e.getMessage() );
                            }

                            if (str_auto_start.compareTo("yes") == 0) {
                                try {
                                    Intent stopInDashService = new Intent();
                                    stopInDashService.setAction(this.STOP_IN_DASH_GPS);
                                    context.sendBroadcast(stopInDashService);
                                } catch (Error e) {
                                    Log.e(this.LOG_TAG, "It's not Installed2: " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            write_log("setWifiApEnabled called, returned in error: " + e.getMessage());
            Log.e(this.LOG_TAG, "RemoteControlReceiver: ERROR: "+e.getMessage() );
        }
    }


    /**
     * Returns the local adapter's name, or its hardware address when the name is null; the result
     * only feeds a log line.
     */
    public String getLocalBluetoothName(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String name = mBluetoothAdapter.getName();
        if(name == null){
            System.out.println("Name is null!");
            name = mBluetoothAdapter.getAddress();
        }
        return name;
    }

    /**
     * When enabling, first stores client Wi-Fi status as 1 for ENABLED or ENABLING and 0 for
     * DISABLED; other states leave the record as it was. It then switches client Wi-Fi off, calls
     * the hidden setWifiApEnabled and polls for up to 5 s. When disabling, after polling, it reads
     * the record back and turns client Wi-Fi on again only if it holds 1. Returns the raw hidden
     * state read right after the call, or -1 if reflection failed.
     */
    private int setWifiApEnabled(final boolean enabled) {
        Log.d(this.LOG_TAG, "setWifiApEnabled called: DO: " + enabled+" WifiState: "+wifi.getWifiState());
        write_log("setWifiApEnabled called: DO: " + enabled+" WifiState: "+wifi.getWifiState() );

        if (enabled == true) {
            if ((wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) || (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLING)) {
                try {
                    open_db();
                    mDbHelper.update_status(WIFI_DEVICE_ENABLED);
                    close_db();
                } catch (Exception e) {
                    Log.e(this.LOG_TAG, "Error: " + e.getMessage());
                }
            }else {
                if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                    try {
                        open_db();
                        mDbHelper.update_status(WIFI_DEVICE_DISABLED);
                        close_db();
                    } catch (Exception e) {
                        Log.e(this.LOG_TAG, "Error: " + e.getMessage());
                    }
                }
            }
        }

        // Client Wi-Fi gets 1.5 s to go down before the hotspot call; it is switched off again
        // just below in both directions.
        if ((enabled == true) && (wifi.getConnectionInfo() != null)){
            wifi.setWifiEnabled(false);
            try {
                Thread.sleep(1500);
            } catch (Exception e) {}
        }

        int ret_val= WIFI_AP_STATE_UNKNOWN;

        try {
            wifi.setWifiEnabled(false);
            Method method1 = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // The WifiConfiguration argument is null, so no new hotspot configuration is passed.
            method1.invoke(wifi, null, enabled);

            Method method = wifi.getClass().getMethod("getWifiApState");
            // Unlike getWifiAPState, this value is returned without folding values 10 and above.
            ret_val = (Integer)method.invoke(wifi);


        } catch (Exception e) {
            // On failure ret_val stays -1, and the polling below still runs.
            Log.e(this.LOG_TAG, e.getMessage());
        }

        if (enabled==false){
            write_log("setWifiApEnabled called: OK");
            try {
                // Waits while the state is DISABLING, ENABLED or FAILED, at most 10 × 500 ms = 5 s.
                int int_status=getWifiAPState();
                int loop_counter=10;
                // Ends early on DISABLED, ENABLING or -1; e.g. ENABLED for three reads and then
                // DISABLED ends the wait after 1.5 s.
                while((loop_counter>0)&&((int_status==WIFI_AP_STATE_DISABLING)||(int_status==WIFI_AP_STATE_ENABLED)||(int_status==WIFI_AP_STATE_FAILED))){
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {}
                    int_status=getWifiAPState();
                    loop_counter--;
                }
            } catch (Exception e) {
                write_log("setWifiApEnabled called: Error: "+e.getMessage());
            }

            write_log("setWifiApEnabled called: OK1");
            open_db();
            write_log("setWifiApEnabled called: OK2");

            Cursor mCursor;
            // -1 when the row is missing, which matches neither status and so leaves client Wi-Fi
            // off.
            int int_status=-1;
            mCursor = mDbHelper.fetchRecordStatus("device_wifi_status");
            if (mCursor.moveToNext()) {
                int_status = mCursor.getInt(mCursor.getColumnIndexOrThrow("wifi_status"));
            }
            write_log("setWifiApEnabled called: OK3");
            mCursor.close();
            close_db();
            write_log("setWifiApEnabled called: OK4");

            // Only the 1 written by the enabling path brings client Wi-Fi back.
            if (int_status == WIFI_DEVICE_ENABLED) {
                write_log("setWifi BACK, status: "+int_status);
                wifi.setWifiEnabled(true);
            }else {
                write_log("NOT setWifi BACK, status: "+int_status);
            }
        }else{
            if (enabled==true){
                int int_status=getWifiAPState();
                int loop_counter=10;
                // Waits while the state is ENABLING, DISABLED or FAILED, up to 5 s.
                // Unknown (-1) ends the wait at once.
                while((loop_counter>0)&&((int_status==WIFI_AP_STATE_ENABLING)||(int_status==WIFI_AP_STATE_DISABLED)||(int_status==WIFI_AP_STATE_FAILED))){
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {}
                    int_status=getWifiAPState();
                    loop_counter--;
                }
            }

        }
        // A final 500 ms pause before returning, in both directions.
        try {
            Thread.sleep(500);
        } catch (Exception e) {
            Log.e(this.LOG_TAG, "Error: " + e.getMessage());
        }
        return ret_val;
    }

    /**
     * Reads the hidden AP state by reflection and folds values 10 and above down by 10, e.g. 13
     * becomes 3 (ENABLED). Returns -1 if reflection fails. A folded value outside 0..4 is still
     * returned, because only the log lookup throws and that is swallowed.
     */
    private int getWifiAPState() {
        int tmpStatus = WIFI_AP_STATE_UNKNOWN;
        try {
            Method method = wifi.getClass().getMethod("getWifiApState");
            tmpStatus = (Integer)method.invoke(wifi);
            if(tmpStatus >= 10){
                tmpStatus = tmpStatus - 10;
            }
            Log.d("WifiAP", "getWifiAPState.state " + (tmpStatus==WIFI_AP_STATE_UNKNOWN?"UNKNOWN":WIFI_STATE_TEXTSTATE[tmpStatus]));
        } catch (Exception e) {}
        return tmpStatus;
    }
    /**
     * Builds a new adapter on mContext each time without closing the previous one; callers pair it
     * with close_db.
     */
    public void open_db(){
        mDbHelper = new DbAdapter(mContext);
        mDbHelper.open();
    }
    /**
     * Close errors are logged rather than thrown, so this can be called from catch blocks.
     */
    public void close_db(){
        try {
            mDbHelper.close();
        } catch (Exception e) {
            Log.e(this.LOG_TAG, "ERROR close DB: "+e.getMessage());
        }
    }

    public void write_log(String str_log){
    }

    /**
     * The English locale keeps the pattern's digits and fields independent of the device locale.
     */
    public String getDateTime() {
        Locale locale = new Locale("EN");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        Date date = new Date();

        return dateFormat.format(date);
    }
    /**
     * Hex MD5 of the string's bytes in the platform default charset, left-padded to 32 characters;
     * returns "" if MD5 is unavailable. A null argument throws NullPointerException, which is not
     * an Error, so it reaches the caller's catch.
     */
    public String md5(String s) {
        String str_md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            byte[] digestBytes = digest.digest();
            // Signum 1 keeps the value non-negative, so a digest whose first byte has its high bit
            // set yields no minus sign in hex.
            BigInteger bigInt = new BigInteger(1, digestBytes);
            str_md5 = bigInt.toString(16);
            // Now we need to zero pad it if you actually want the full 32 chars.
            while (str_md5.length() < 32) {
                str_md5 = "0" + str_md5;
            }
            return str_md5;
        } catch (NoSuchAlgorithmException e) {
            Log.e(this.LOG_TAG, "Error1, md5: " + e.getMessage());
        } catch (Error ee) {
            Log.e(this.LOG_TAG, "Error2, md5: " + ee.getMessage());
        }
        return str_md5;
    }
}
