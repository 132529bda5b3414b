/*
 * Public static string keys naming Wi-Fi fields such as BSSID, SSID, IP and password.
 */
package cn.milerio.networktestlibrary.util;

public class WifiKeys {
    public static String bssidKey = "BSSID";
    public static String ssidKey = "SSID";
    public static String ipKey = "IP";
    public static String failKey = "FAIL";
    public static String nameKey = "NAME";
    public static String passwordKey = "PASSWORD";

}
