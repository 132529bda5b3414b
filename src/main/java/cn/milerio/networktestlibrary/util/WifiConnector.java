/*
 * Joins a WiFi network by adding a configuration, enabling it and asking for a reconnect, then
 * checks the outcome against the connection info. connectTo repeats that on a new thread, polling
 * isConnectedTo after each join, and sends the count, success rate and mean delay as JSON text to
 * the static callback. setCallback must therefore be called first, and each run keeps the callback
 * that was current when it started.
 */
package cn.milerio.networktestlibrary.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins WiFi networks. connectTo times repeated joins on its own thread and hands the result to
 * the callback set last.
 */
public class WifiConnector {
    /**
     * Static, so the latest setCallback call applies to every later run.
     */
    private static ConnectCallback connectCallback;
    private Context context;
    private WifiManager wifiManager;

    public interface ConnectCallback {
        void onResult(String result);
    }

    public WifiConnector(Context c) {
        context = c.getApplicationContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static void setCallback(ConnectCallback callback) {
        connectCallback = callback;
    }

    public boolean isWifiConnected(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * The reported SSID comes quoted, so it is unquoted before the exact comparison, which is made
     * only when WiFi is connected.
     */
    private boolean isConnectedTo(String ssid) {
        return isWifiConnected(context)
                && ssid.equals(WifiScanner.unquote(wifiManager.getConnectionInfo().getSSID()));
    }

    public void connectIfNeeded(String ssid, String password) {
        if (!isConnectedTo(ssid)) {
            join(ssid, password, null);
        }
    }

    /**
     * WPA-PSK with a password, open without; a BSSID, when given, pins the access point.
     */
    private void join(String ssid, String password, String bssid) {
        WifiConfiguration config = new WifiConfiguration();
        // A text SSID must be wrapped in double quotes here, so Office is stored as "Office".
        config.SSID = "\"" + ssid + "\"";
        if (bssid != null && !bssid.isEmpty()) {
            config.BSSID = bssid;
        }
        if (password == null || password.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        int netId = wifiManager.addNetwork(config);
        // Passing true makes the system prefer this network over others before reconnect starts
        // the join.
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
    }

    /**
     * Returns at once. Each of the retryTimes attempts joins the network and waits at most
     * sleepTime ms for it; the rate and the mean delay count the attempts that got there.
     */
    public static void connectTo(final String ssid, final String password, final String bssid,
                                 Context context, final int retryTimes, final int sleepTime) {
        final WifiConnector connector = new WifiConnector(context);
        // Read once, so a later setCallback does not redirect this run.
        final ConnectCallback callback = connectCallback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int connected = 0;
                long delaySum = 0;
                for (int i = 0; i < retryTimes; i++) {
                    // Timed from before join, so the delay includes the configuration calls.
                    long start = System.currentTimeMillis();
                    connector.join(ssid, password, bssid);
                    boolean joined = connector.isConnectedTo(ssid);
                    while (!joined && System.currentTimeMillis() - start < sleepTime) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // An interrupt ends only this attempt's wait; later attempts still
                            // run.
                            break;
                        }
                        joined = connector.isConnectedTo(ssid);
                    }
                    if (joined) {
                        connected++;
                        delaySum += System.currentTimeMillis() - start;
                    }
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("connect_times", "" + retryTimes);
                    // E.g. 2 joins out of 3 give round(66.7) = 67 %.
                    json.put("connect_rate", Math.round(connected * 100f / retryTimes) + " %");
                    // E.g. joins of 120 and 180 ms give 150 ms; with no join, 0/0 is NaN and
                    // Math.round gives 0, so the field reads 0 ms.
                    json.put("connect_delay", Math.round((float) delaySum / connected) + " ms");
                    json.put("connect_ssid", ssid);
                    // org.json drops a key that is put with a null value, so a null bssid leaves
                    // connect_mac out.
                    json.put("connect_mac", bssid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogUtil.log("connectTo : " + json);
                // Called on the worker thread, not the main thread.
                callback.onResult(json.toString());
            }
        }).start();
    }
}
