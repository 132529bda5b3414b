/*
 * Callbacks for the start of a scan, intermediate updates and final results as Android ScanResult
 * lists.
 */
package cn.milerio.networktestlibrary.listener;

import android.net.wifi.ScanResult;

import java.util.List;

public interface WifiScanListener {
    void onScanStart();
    void onScanUpdate(List<ScanResult> r);
    void onScanResultsAvailable(List<ScanResult> r);
}
