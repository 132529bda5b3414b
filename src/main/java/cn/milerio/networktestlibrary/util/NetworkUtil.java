/*
 * Offers one static check that reads the WiFi radio state from the system WifiManager.
 */
package cn.milerio.networktestlibrary.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * 网络状态工具
 */
public class NetworkUtil {

    /**
     * Whether the WifiManager reports WiFi switched on, connected or not.
     */
    public static boolean isWifiEnabled(Context context) {
        // The service comes from the application context, so no Activity reference is kept.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }
}
