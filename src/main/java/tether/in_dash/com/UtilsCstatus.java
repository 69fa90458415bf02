/*
 * Helpers for the tethering feature: two reachability checks, an HTTP probe that looks for an
 * in-dash device, small file and path utilities, and a URL call whose response is only logged. An
 * instance may hold a DbAdapter and a Context. open_db builds a new adapter from this_context, so
 * an instance must be built with a context before open_db is used. check_if_device_is_in_dash
 * leaves the last response line that did not match in str_in_dash_name for the caller to read. The
 * network and delete methods catch their own errors and report failure through their return value
 * or the log.
 */
package tether.in_dash.com;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class UtilsCstatus {

    /**
     * Delegates to whatever default verifier HttpsURLConnection holds at the moment verify runs,
     * not the one present when this field was built.
     */
    final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public DbAdapter mDbHelper = null;
    public Context this_context = null;
    public final String LOG_TAG = "AutomaticaAppUtilsCstatus";
    /**
     * Written by check_if_device_is_in_dash with each response line read before a match.
     */
    public String str_in_dash_name="";
    public UtilsCstatus() {
    }
    public UtilsCstatus(Context this_context) {
        this.this_context=this_context;
    }

    public UtilsCstatus(DbAdapter mDbHelper,Context this_context) {
        this.mDbHelper=mDbHelper;
        this.this_context=this_context;
    }


    /**
     * The array must hold 4 or 16 bytes, or getByAddress throws and the result is false.
     * Reachability is tested with InetAddress.isReachable and a 1000 ms timeout.
     */
    public boolean ping_ipI(byte[] str_ip){
        boolean mRet = true;
        InetAddress inet = null;
        try {
            inet = InetAddress.getByAddress(str_ip);
            if (inet == null) {
                Log.d(LOG_TAG, "Sending Ping inet is null!!!");
            }

            Log.d(LOG_TAG, "Sending Ping Request to: "+str_ip.toString());
            if (inet.isReachable(1000)){
                Log.d(LOG_TAG, "Sending Ping Request is reachable");
            }else{
                Log.d(LOG_TAG, "Sending Ping Request is NOT reachable");
                mRet=false;
            }
        } catch (Exception e) {
            Log.e(this.LOG_TAG, "Sending Ping Request is NOT reachable: "+e.getMessage());
            mRet=false;
        }
        return mRet;
    }

    /**
     * Runs one ping packet and returns true only for exit code 0. waitFor has no timeout, so the
     * call blocks until ping exits. An interrupt or a failed start leaves the result false.
     */
    public boolean ping_ip(String str_ip){
        boolean mRet = false;


        System.out.println(" executeCammand");
        Process mIpAddrProcess = null;
        Runtime runtime = Runtime.getRuntime();
        try {
            // Pass the address as a single argument so it cannot add further ping options
            mIpAddrProcess = runtime.exec(new String[] {"/system/bin/ping", "-c", "1", str_ip});
            int mExitValue = mIpAddrProcess.waitFor();
            System.out.println(" mExitValue " + mExitValue);
            if (mExitValue == 0) {
                Log.d(LOG_TAG, "Sending Ping Request is reachable");
                mRet = true;
            } else {
                Log.d(LOG_TAG, "Sending Ping Request is NOT reachable");
                mRet = false;
            }

        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
            System.out.println(" Exception:" + ignore);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(" Exception:" + e);
        } finally {
            // Ends the process and closes its three streams.
            if (mIpAddrProcess != null) {
                mIpAddrProcess.destroy();
            }
        }
        return mRet;
    }

    /**
     * Reads the response line by line and returns true on the first line containing "TetheredGPS".
     * With lines "Car A" then "TetheredGPS", str_in_dash_name ends as "Car A". With no match it
     * holds the last line. Timeouts are in milliseconds, and any error returns false.
     */
    public boolean check_if_device_is_in_dash(String str_url, int connectTimeout, int readTimeout) {
        Log.d(this.LOG_TAG, "check_device_id, str_url: " + str_url);
        URL url = null;
        boolean bool_device_is_ok = false;


        try {
            url = new URL(str_url);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);

            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String str_buffer="";

            try {
                while ((str_buffer = reader.readLine()) != null)   {
                    if (str_buffer.contains("TetheredGPS")){
                        bool_device_is_ok=true;
                        break;
                    }else {
                        str_in_dash_name=str_buffer;
                        Log.d(this.LOG_TAG, "check_if_device_is_in_dash: " + str_buffer);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.e(this.LOG_TAG, "check_if_device_is_in_dash: " + str_url + ", Error1: " + e.getMessage());
        } catch (Exception e) {
            Log.e(this.LOG_TAG, "check_if_device_is_in_dash: " + str_url + ", Error2: " + e.getMessage());
        }
        return bool_device_is_ok;
    }

    /**
     * Last path element, e.g. "/a/b/c.txt" gives "c.txt".
     */
    public String basename(String str_name) {
        File f = new File(str_name);
        String fn = f.getName();
        return fn;
    }

    /**
     * Everything before the last separator, e.g. "/a/b/c.txt" gives "/a/b"; a bare name with no
     * separator gives null.
     */
    public String dirname(String str_name) {
        File f = new File(str_name);
        String fn = f.getParent();
        return fn;
    }

    /**
     * this_context must be set, or the adapter is built on null.
     */
    public void open_db() {
        mDbHelper = new DbAdapter(this_context);
        mDbHelper.open();
    }

    public void close_db() {
        try {
            mDbHelper.close();
        } catch (Exception e) {
            Log.e(this.LOG_TAG, "ERROR close DB: " + e.getMessage());
        }
    }

    /**
     * True only for a path that exists and is not a directory.
     */
    public boolean file_exists(String str_tmp_file){
        File file = new File(str_tmp_file);
        if (file.isDirectory()) {
           return false;
        }else {
            if (file.exists())
                return true;
            else
                return false;
        }
    }
    /**
     * True only for an existing directory.
     */
    public boolean dir_exists(String str_tmp_file){
        File file = new File(str_tmp_file);
        if (file.isDirectory()) {
            return true;
        }
        return false;
    }

    /**
     * The return value of delete is not checked, so the log line is written whether or not a file
     * was removed.
     */
    public void delete_file(String str_file_name){
        try {
            File my_file = new File(str_file_name);
            my_file.delete();

            Log.d(this.LOG_TAG, "DELETE here3: " + my_file.getAbsolutePath());
        }catch (Exception e) {
            Log.e(this.LOG_TAG, "Error On Delete: " + e.getMessage());
        }
    }

    /**
     * Joins lines without separators, e.g. lines "a" and "b" give "ab"; a missing file gives "".
     */
    public String get_file_content(String str_file_name){
        Scanner sc = null;
        String str_file_content="";
        try {
            sc = new Scanner(new File(str_file_name));
            while (sc.hasNextLine()) {
                str_file_content+=sc.nextLine();
            }
            sc.close();
        } catch (FileNotFoundException e) {
            Log.e(this.LOG_TAG, "get_file_content Error: " + e.getMessage());
        }
        return str_file_content;
    }

    /**
     * Fetches the URL with a 5 s connect and 10 s read timeout and only logs each response line;
     * errors are logged, not returned.
     */
    public void call_url(String str_url) {

        Log.d(this.LOG_TAG, "call_url: " + str_url);
        URL url = null;
        int con_timout=5000;
        int read_timout=10000;

        try {
            url = new URL(str_url);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(con_timout);
            con.setReadTimeout(read_timout);

            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String str_buffer="";

            try {
                while ((str_buffer = reader.readLine()) != null)   {
                    Log.d(this.LOG_TAG, "call response: "+str_buffer);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.e(this.LOG_TAG, "call_url: " + str_url + ", Error1: " + e.getMessage());
        } catch (Exception e) {
            Log.e(this.LOG_TAG, "call_url: " + str_url + ", Error2: " + e.getMessage());
        }
    }
}
