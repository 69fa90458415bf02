/*
 * Hosts a bundled HTML page in a WebView and drives it in both directions. Java calls page
 * functions through javascript: URLs, and the page talks back through alert() messages that
 * MyWebChromeClient.onJsAlert reads as commands. Those commands pair or unpair devices, store
 * credentials and the auto-start flag through DbAdapter, toggle the page menu, switch the Wi-Fi
 * hotspot by reflection, or open the companion app or its store listing. Bluetooth and hotspot
 * broadcasts and page loads all refresh the page's state through AutoTethering. Database work
 * follows open_db, then mDbHelper calls, then close_db.
 */
package tether.in_dash.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint({ "SetJavaScriptEnabled", "DefaultLocale" })
public class MainActivity extends Activity {
	private static final String LOG_TAG = "InDashAutoTether";

	public static final String HOSTNAME = "localhost";
	private WebView mWebView;
	private Context context = null;

	public static String str_gps_info = "";
	public static String str_gps_infoII = "";
	// Set from isSharingWiFi() by the hotspot broadcast and by set_initial_autostart_menu_item. It
	// is static, so its value outlives any single activity instance.
	public static boolean bool_is_connected_to_wifi_or_is_AP = false;
	public static Handler handler = new Handler();

	// Replaced by a new DbAdapter on each open_db call and null until the first one, so code that
	// reads it calls open_db first.
	public DbAdapter mDbHelper;
	public boolean bool_I_am_in_the_main_window = true;
	AutoTethering obj_autotether = null;

	public long long_page_finish_last_call_time = 0;
	public String str_url_called_last_time = "";

	public BluetoothAdapter mBluetoothAdapter = null;

	String str_usernameGL = "";
	String str_passwordGL = "";
	public boolean bool_wifi_disabled = true;

	public String str_open_device_info = "";
	boolean mBound = false;
	public static final String INTENT_NETWORK_STATUS_CHANGE = "com.network_status_change";
	private NotificationManager myNotificationManager = null;
	// A fixed id, so each displayNotification replaces the previous notification and
	// clearNotification cancels that one.
	public int notificationId = 2222;
	public boolean bool_comming_from_refresh = false;
	// Package id of the companion app, used by openInDash and both store links; onResume checks
	// the same id written as a literal.
	final String appPackageName = "gps.in_dash.com";
	// Time of the last accepted togle_click; later calls within 200 ms of it are dropped.
	public long long_togle_click_time = 0;

	// Pairs an IP address with one of the STATUS_IP_* values.
	public class wifi_list_class {
		public String ip_address = "";
		public int int_status = 0;

		public wifi_list_class(String input_ip_address, int int_input_status) {
			ip_address = input_ip_address;
			int_status = int_input_status;
		}
	}

	// Static, so one list is shared by every instance of the activity.
	public static List<wifi_list_class> arr_wifi_list = new ArrayList<wifi_list_class>();
	public int STATUS_IP_NOT_SCANNED = 0, STATUS_IP_SCANNING = 1,
			STATUS_IP_DONE = 2;
	public final int int_nr_concurent_threads = 50;
	public final int int_connection_timeout = 3000;
	public final int int_read_timeout = 10000;
	// Mirrors the page menu state. The menu_is_open and menu_is_closed alerts set it, and the back
	// key reads it.
	public boolean bool_menu_open = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.automatica_app);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.clearCache(true);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		// The URL matters: onPageFinished treats any URL containing AutoTether.html as the main
		// window.
		mWebView.loadUrl("file:///android_asset/AutoTether.html");

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Built after the WebView and the Bluetooth adapter exist, because it receives both.
		obj_autotether = new AutoTethering(mDbHelper, this, mWebView,
				mBluetoothAdapter);

		// Register for broadcasts on BluetoothAdapter state change
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		// One receiver serves both filters; onReceive tells them apart by action, and onDestroy
		// removes both with one unregister.
		registerReceiver(mReceiver, filter);
		// register to receive hotspot state changes
		IntentFilter apIntentFilter = new IntentFilter(
				"android.net.wifi.WIFI_AP_STATE_CHANGED");
		registerReceiver(mReceiver, apIntentFilter);
	}

	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the settled ON and OFF states redraw the tether view. The transitional states
			// are ignored, so each switch redraws once.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_ON:
						// Bluetooth is on
						obj_autotether.show_autotether();
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						break;
					case BluetoothAdapter.STATE_OFF:
						// Bluetooth is off
						obj_autotether.show_autotether();
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						break;
				}
			} else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
				// The hotspot state is read again rather than taken from the broadcast, and the
				// page is told which menu state to show.
				bool_is_connected_to_wifi_or_is_AP = isSharingWiFi();
				if (bool_is_connected_to_wifi_or_is_AP) {
					mWebView.loadUrl("javascript:wifi_ap_enabled()");
				} else {
					mWebView.loadUrl("javascript:wifi_ap_disabled()");
				}
				Log.d(LOG_TAG, "is_AP: " + bool_is_connected_to_wifi_or_is_AP);
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// Launches the companion app through its launcher intent. A null intent is turned into
	// NameNotFoundException, so a missing package and a lookup failure both end in
	// propose_install_indash.
	public void openInDash() {
		Log.d(LOG_TAG, "OPEN inDash");
		final PackageManager packageManager = getPackageManager();
		try {
			Intent i = packageManager.getLaunchIntentForPackage(appPackageName);
			if (i == null) {
				throw new PackageManager.NameNotFoundException();
			}
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(i);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "It's not Installed: " + e.getMessage());
			propose_install_indash();
		}
	}

	// Tries the market: scheme first. If no app handles it, it falls back to the web store page
	// for the same package.
	public void propose_install_indash() {
		try {
			Log.d(LOG_TAG, "GooglePlayOK:");
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			Log.d(LOG_TAG, "GooglePlayOK1: ");
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ appPackageName)));
		}
	}

	// Creates a fresh DbAdapter and opens it. If that database reports a lock held by this thread,
	// it waits one second and opens once more. Any exception is logged and swallowed, so callers
	// only notice a failed open when their next mDbHelper call throws.
	public void open_db() {
		try {
			mDbHelper = new DbAdapter(this);
			SQLiteDatabase obj_DB = mDbHelper.open();
			if (obj_DB.isDbLockedByCurrentThread()) {
				Log.d(LOG_TAG, "DB LOCKED MY CURRENT THREAD!");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}

				mDbHelper.open();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR open DB: " + e.getMessage());
		}
	}

	// Closes the adapter that open_db last created. Any exception, including one from a null
	// mDbHelper, is only logged.
	public void close_db() {
		try {
			mDbHelper.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR close DB: " + e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Check if InDash is installed or not
		if (obj_autotether.appInstalledOrNot("gps.in_dash.com")) {
			mWebView.loadUrl("javascript:menu_in_dash_installed()");
		} else {
			mWebView.loadUrl("javascript:menu_in_dash_not_installed()");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(LOG_TAG, "back_button_pressed: " + bool_menu_open);

			// With the menu open, back only closes the menu; the task is not moved to the
			// background.
			if (bool_menu_open) {
				togle_click();
				return false;
			}

			// Otherwise the task goes to the background instead of the activity finishing. It
			// returns without calling super, which would finish the activity.
			moveTaskToBack(true);
			return true;
		}
		// The menu key toggles the page menu and then still falls through to the default key
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.d(LOG_TAG, "menu button pressed");
			togle_click();
		}

		return super.onKeyDown(keyCode, event);
	}

	final class MyWebChromeClient extends WebChromeClient {
		/* Function executed when the web browser gets information displays an alert */
		@Override
		public boolean onJsAlert(WebView view, String url, final String message,
				final JsResult result) {

			// Every branch confirms the JsResult and the method returns true. The page's alert()
			// therefore returns at once and no default browser dialog is shown. The tests use
			// contains() and run top to bottom, so the first match wins. A message holding "[" is
			// swallowed before the ":" credentials branch can see it. What follows a ":" (a
			// password) is kept out of the log.
			Log.d(LOG_TAG, "INFO: " + message.replaceFirst("(?s):.*", ":"));

			if (message.contains("open_in_dash")) {
				openInDash();
				// Unfocus the Menu Item (Menu Item is still focused)
				togle_click();
				result.confirm();

			} else if (message.contains("menu_is_open")) {
				bool_menu_open = true;
				result.confirm();

			} else if (message.contains("menu_is_closed")) {
				bool_menu_open = false;
				result.confirm();

			} else if (message.contains("start_tether")) {
				togle_click();
				enable_diable_AP(true);
				result.confirm();

			} else if (message.contains("stop_tether")) {
				togle_click();
				enable_diable_AP(false);
				result.confirm();

			} else if (message.contains("open_playstore_in_dash")) {
				propose_install_indash();
				togle_click();
				result.confirm();

			} else if (message.contains("open_bluetooth_settings")) {
				Intent intentOpenBluetoothSettings = new Intent();
				intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
				context.startActivity(intentOpenBluetoothSettings);
				result.confirm();

			} else if (message.contains("in_dash_auto_start_yes")) {
				in_dash_auto_start(true);
				result.confirm();

			} else if (message.contains("in_dash_auto_start_no")) {
				in_dash_auto_start(false);
				result.confirm();

			} else if (message.contains("[")) {
				result.confirm();

			} else if (message.contains("No connected Automatica device found")) {
				// show_alert also wires its OK button to confirm the same result. Confirming here
				// at once lets the page continue without waiting for the dialog.
				show_alert(message, result);
				result.confirm();

			} else if (message.contains("pairautotether")) {
				try {
					open_db();
					// Expects the form command&deviceId, so pairautotether&42 gives device id 42.
					// Without a '&' the index 1 throws, which is logged, and the alert is still
					// confirmed. Pairing stores "yes" for the device; the disconnect branch below
					// stores "no".
					String[] arrTMP = message.split("&");
					String str_device_id = arrTMP[1];
					Log.d(LOG_TAG, "PAIR: " + arrTMP[1]);
					// Pair == Connect => Init packs send
					mDbHelper.updateRecordAT(str_device_id, "",	"yes", 0);
					close_db();

				} catch (Exception eU) {
					Log.e(LOG_TAG, "Error: " + eU.getMessage());
				}
				result.confirm();

			} else if (message.contains("disconnectautotether")) {
				try {
					open_db();
					String[] arrTMP = message.split("&");
					String str_device_id = arrTMP[1];
					Log.d(LOG_TAG, "UNPAIR: " + arrTMP[1]);
					// Unpair == Disconnect => NO other connection

					mDbHelper.updateRecordAT(str_device_id, "",	"no", 0);

					close_db();

				} catch (Exception eU) {
					Log.e(LOG_TAG, "Error: " + eU.getMessage());
				}
				result.confirm();
			} else if (message.compareTo("checking_credentials") == 0) {
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);

				result.confirm();

			} else if (message.compareTo("wrong_credentials") == 0
					|| message.compareTo("page_load_ok") == 0) {
				// Both messages end the wait, so the spinner is hidden whether the login failed or
				// the page loaded.
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
				progressBar.setVisibility(View.GONE);

				// Login or Create account ok
				Log.d(LOG_TAG, "CALL update_ui_thread: onpage finished, message: " + message);
				result.confirm();
			} else if (message.contains(":")) {
				// Store in DB username : pwd
				try {
					// Splits on every ':' and stores only the first two parts, so "user:pw:x"
					// saves user and pw. "user:" splits into one part, so index 1 throws and
					// nothing is stored.
					String[] arrCredentials = message.split(":");
					open_db();
					mDbHelper.createRecordUserData(arrCredentials[0],	arrCredentials[1], 0);
					close_db();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error Creating user: " + e.getMessage());
				}

				result.confirm();

			} else {
				result.confirm();
			}

			return true;
		}
	}

	// ================= Web View Client ===============
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, final String url) {
			try {
				Log.d(LOG_TAG, "onPageFinishedCALL: " + url);
				// Cleared first and set again below only for the main page.
				bool_I_am_in_the_main_window = false;
				long long_now_time = System.currentTimeMillis();
				
				// The spinner is hidden on every finished load, whatever the page.
				findViewById(R.id.progress).setVisibility(View.GONE);

				if (url.contains("Exit.html")) {
					// Exit.html ends the activity and then kills the whole process.
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());

				} else {
					if (url.contains("AutoTether.html")) {
						bool_I_am_in_the_main_window = true;
						set_initial_autostart_menu_item();
					}
					// A main-page URL ending in '#' takes the else branch, like any other page:
					// only its time and URL are recorded, and nothing is redrawn.
					if (url.contains("AutoTether.html") && !url.endsWith("#")) {
						// A URL containing "rescan" toggles the menu before the tether view is
						// redrawn.
						if (url.contains("rescan")) {
							Log.d(LOG_TAG, "Rescan, toggle click!!!");
							togle_click();
						}
						obj_autotether.show_autotether();
					} else {
						long_page_finish_last_call_time = long_now_time;
						str_url_called_last_time = url;
					}
				}
			} catch (Exception eE) {
				Log.e(LOG_TAG, "onPageFinishedE: " + eE.getMessage());
			}
		}

		/* When user browses the web site we don't start a new application */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true cancels the navigation. #finish closes the activity, and the enable
			// and disable item fragments are handed to AutoTethering with the full URL. Every
			// other URL loads in the WebView.
			boolean b_Stop_Browser = false;
			Log.d(LOG_TAG, "onPageFinished11: " + url);

			if (url.endsWith("#finish")) {
				b_Stop_Browser = true;
				finish();
			} else if (url.contains("#enable_item_") || url.contains("#disable_item_")) {
				b_Stop_Browser = true;
				obj_autotether.enable_disable_item(url);
			}

			return b_Stop_Browser;
		}
	}

	// Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or an
	// empty string if hashing fails. BigInteger drops leading zeros: a digest whose first byte is
	// 0x0f prints as 31 characters starting with 'f', and the loop adds one '0' to restore 32.
	public String md5(String str_input) {
		String str_md5 = "";
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
			m.update(str_input.getBytes());
			byte[] digest = m.digest();
			BigInteger bigInt = new BigInteger(1, digest);
			str_md5 = bigInt.toString(16);

			// Now we need to zero pad it if you actually want the full 32 chars.
			while (str_md5.length() < 32) {
				str_md5 = "0" + str_md5;
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOG_TAG, "Error1, md5: " + e.getMessage());
		} catch (Error ee) {
			Log.e(LOG_TAG, "Error2, md5: " + ee.getMessage());
		}
		return str_md5;
	}

	// A dialog that back cannot dismiss; its OK confirms the given JsResult. It always returns
	// true.
	public boolean show_alert(String message, final JsResult result) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,	new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})

				.setCancelable(false)
				.create()
				.show();
		return true;
	}

	// The same non-cancelable dialog, but its OK only dismisses it. It always returns true.
	public boolean display_message(String message) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})

				.setCancelable(false)
				.create()
				.show();
		return true;
	}

	// ---------------------------------------------------------------------------------------------------------
	// Description: encode text for URL
	// Parameter: String str
	// Return Value: String
	// ---------------------------------------------------------------------------------------------------------
	public String encode_url(String str) {
		StringBuilder resultStr = new StringBuilder();
		// Each unsafe char becomes '%' and two uppercase hex digits. ' ' (32) gives "%20" and '&'
		// (38) gives "%26".
		// The text is encoded as its UTF-8 bytes, so every escaped value fits two hex digits.
		for (byte b : str.getBytes(Charset.forName("UTF-8"))) {
			char ch = (char) (b & 0xFF);
			if (isUnsafe(ch)) {
				resultStr.append('%');
				resultStr.append(toHex(ch / 16));
				resultStr.append(toHex(ch % 16));
			} else {
				resultStr.append(ch);
			}
		}
		return resultStr.toString();
	}

	private char toHex(int ch) {
		// Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F' through ASCII codes 48 and 65; 12 gives 12
		// - 10 + 65 = 67, which is 'C'.
		return (char) (ch < 10 ? ch + 48 : ch - 10 + 65);
	}

	private boolean isUnsafe(char ch) {
		// ch comes from a byte masked to 0..255, so every byte of a multi-byte UTF-8 character is
		// above 127 and is escaped: 'é' becomes %C3%A9.
		if (ch > 127 || ch < 0)
			return true;
		return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
	}

	// Creates the data for the notification (icon, title, text, etc.) and sends the notification
	protected void displayNotification(String str_title, String str_body) {
		// Creates the notification data
		try {
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this);
			mBuilder.setContentTitle(str_title);
			mBuilder.setContentText(str_body);
			mBuilder.setTicker(str_title);
			mBuilder.setSmallIcon(R.drawable.ic_launcher);

			// Sends the notification
			myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			myNotificationManager.notify(notificationId, mBuilder.build());
		} catch (Exception eA) {
			Log.e(LOG_TAG, "Errror: " + eA.getMessage());
		}
	}

	public void clearNotification() {
		try {
			if (myNotificationManager != null) {
				myNotificationManager.cancel(notificationId);
			}
		}catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage());
		}
	}
	
	public void togle_click() {
		Log.d(LOG_TAG, "Togle click pressed!");
			long now_time = System.currentTimeMillis();
			// Calls within 200 ms of the last accepted one are ignored, so two triggers close
			// together flip the menu only once. The first call always passes, because
			// long_togle_click_time starts at 0. It clicks every data-toggle element, then calls
			// the page's test_menu_open_closed().
			if ((now_time - long_togle_click_time) >= 200) {
				long_togle_click_time = now_time;
				mWebView.loadUrl("javascript:$('[data-toggle]').click();");
				mWebView.loadUrl("javascript:test_menu_open_closed();");
			}
		}

	@SuppressLint("SimpleDateFormat")
	public void write_log_file(String str_data) {
		File file;
		// Appends a time-stamped line to InDashDebug/log_file.txt on external storage, creating
		// the directory first if needed.
		String str_log_dir_name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/InDashDebug";

		File TMPfile = new File(str_log_dir_name); //Getting a file within the dir.
		if (!TMPfile.exists()) {  //If the directory is not there
			if (!TMPfile.mkdirs()) { // Creating the directory
				Log.e(LOG_TAG, "SDCARD ACCESS ERROR creating: " + TMPfile.getAbsolutePath());
			}
		}

		if (TMPfile.exists()) {
			String str_log_file_name = str_log_dir_name + "/log_file.txt";

			Date dNow = new Date(); //instantiate date object with current date and time
			// Time of day only, so lines from different days cannot be told apart.
			SimpleDateFormat ft = new SimpleDateFormat ("HH:mm:ss");
			String s = ft.format(dNow) + " " + str_data + "\n";

			try {
				file = new File(str_log_file_name);
				// Delete the log file if the size of the file is bigger than 1 MB
				long long_file_length = file.length();
				// Once the file is over 1 MB, this call deletes it and its own line is not
				// written; the next call starts a new file.
				if (long_file_length > (1024*1024)) {
					file.delete();
					Log.d(LOG_TAG, "Delete file!");
				} else {
					// Continue logging into the file
					RandomAccessFile f = new RandomAccessFile(file, "rw");
					f.seek(long_file_length); // to the end
					f.writeBytes(s);
					f.close();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error: " + e.getMessage());
			}
		}
	}

	private Thread th_change_auto_in_dash = null;
	void in_dash_auto_start(final boolean bool_in_dash_auto_start) {
		// A worker starts only if none is running. A request that arrives while the previous write
		// is still in progress is dropped, not queued.
		if (th_change_auto_in_dash == null || th_change_auto_in_dash.isAlive() == false) {
			th_change_auto_in_dash = new Thread(new Runnable() {
				public void run() {
					try {
						// Its own adapter, so the UI thread's mDbHelper is neither replaced nor closed.
						DbAdapter db = new DbAdapter(MainActivity.this);
						db.open();
						db.updateRecordAutoInDash(bool_in_dash_auto_start);
						db.close();
					} catch (Exception e2) {
						Log.e(LOG_TAG, "Error, updateRecordAutoInDash: " + e2.getMessage());
					}
				}
			});
			th_change_auto_in_dash.start();
		}
	}

	void set_initial_autostart_menu_item() {
		try {
			// Check if InDash Auto Start is enabled
			open_db();
			// The auto-start flag is stored as an AT record keyed InDashGPSAutoStart, in its
			// activate_auto_tethering column. With no row, or with any value other than "yes", the
			// page item is left as it is.
			Cursor record = mDbHelper.fetchRecordAT("InDashGPSAutoStart");

			String str_auto_start = "no";
			if (record.moveToNext()) {
				str_auto_start = record.getString(record.getColumnIndexOrThrow("activate_auto_tethering"));
			}
			record.close();
			if (str_auto_start.compareTo("yes") == 0) {
				Log.d(LOG_TAG, "SET CHECKBOX!!!");
				mWebView.loadUrl("javascript:set_auto_start_item_to_enabled()");
			}

			close_db();

			// Also pushes the current hotspot state, so every main-page load brings the page back
			// in line with it.
			bool_is_connected_to_wifi_or_is_AP = isSharingWiFi();
			if (bool_is_connected_to_wifi_or_is_AP) {
				mWebView.loadUrl("javascript:wifi_ap_enabled()");
			} else {
				mWebView.loadUrl("javascript:wifi_ap_disabled()");
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Error, set_initial_autostart_menu_item: " + e.getMessage());
		}

	}

	public boolean isSharingWiFi() {
		boolean bool_isAP = false;
		try {
			final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// isWifiApEnabled is looked up by reflection on the manager's class. Any Throwable,
			// including a missing method, is logged and gives false.
			final Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
			method.setAccessible(true);
			bool_isAP = (Boolean) method.invoke(manager);
			Log.d(LOG_TAG, "isSharingWiFi1: " + bool_isAP);
		}
		catch (final Throwable ignored) {
			Log.d(LOG_TAG, "Error: " + ignored.getMessage());
			Log.d(LOG_TAG, "isSharingWiFi2: " + bool_isAP);
		}
		return bool_isAP;
	}

	public void enable_diable_AP(boolean enabled) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Disable WIFI
			wifi.setWifiEnabled(false);
			Method method1 = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method1.invoke(wifi, null, enabled);

			Method method2 = wifi.getClass().getMethod("getWifiApState");
			method2.invoke(wifi);

		} catch (Exception e) {
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
		}
	}
}
