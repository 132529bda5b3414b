/*
 * Wraps the WifiManager to scan and to read the current link and its DHCP settings into the
 * library's beans. setListener starts a scan, and scanReceiver then hands every results broadcast
 * to the listener. The static helpers turn frequencies into channel numbers and band codes, and
 * pick the least crowded channel of a scan through the shared counting loop in leastUsedChannel.
 */
package cn.milerio.networktestlibrary.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.util.List;

import cn.milerio.networktestlibrary.bean.DhcpBean;
import cn.milerio.networktestlibrary.bean.WifiBean;
import cn.milerio.networktestlibrary.listener.WifiScanListener;

/**
 * Scans for WiFi networks and reads the current connection. The scan results arrive on the main
 * thread through a receiver that stays registered until unregister.
 */
public class WifiScanner {
    private Context context;
    private WifiManager wifiManager;
    private WifiScanListener listener;

    /**
     * Both tables list channels in ascending order, which makes the lowest channel win a tie.
     */
    private static final int[] CHANNELS_2G = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    private static final int[] CHANNELS_5G = {36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112,
            116, 120, 124, 128, 132, 136, 140, 144, 149, 153, 157, 161, 165};

    /**
     * Reads the whole current result list on each broadcast, not only new entries.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            listener.onScanResultsAvailable(wifiManager.getScanResults());
        }
    };

    public WifiScanner(Context c) {
        context = c.getApplicationContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Registers the receiver and starts a scan.
     */
    public void setListener(WifiScanListener l) {
        listener = l;
        // The listener is set before the receiver is registered, so onReceive never finds it null.
        context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        listener.onScanStart();
        wifiManager.startScan();
    }

    public void unregister() {
        context.unregisterReceiver(scanReceiver);
    }

    public DhcpBean getDhcpInfo() {
        DhcpInfo info = wifiManager.getDhcpInfo();
        DhcpBean bean = new DhcpBean();
        // DhcpInfo keeps each address as an int with the first byte lowest; formatIpAddress turns
        // it into dotted text.
        bean.setIpAddress(Formatter.formatIpAddress(info.ipAddress));
        bean.setGateway(Formatter.formatIpAddress(info.gateway));
        bean.setNetmask(Formatter.formatIpAddress(info.netmask));
        bean.setDns1(Formatter.formatIpAddress(info.dns1));
        bean.setDns2(Formatter.formatIpAddress(info.dns2));
        bean.setServerAddress(Formatter.formatIpAddress(info.serverAddress));
        return bean;
    }

    /**
     * The capabilities come from the scan result with the connection's BSSID, if there is one.
     */
    public WifiBean getConnectionInfo() {
        WifiInfo info = wifiManager.getConnectionInfo();
        WifiBean bean = new WifiBean();
        String ssid = unquote(info.getSSID());
        bean.setSsid(ssid);
        bean.setName(ssid);
        bean.setBssid(info.getBSSID());
        bean.setFrequency(info.getFrequency());
        bean.setRate(info.getLinkSpeed());
        bean.setLevel(info.getRssi());
        bean.setMacAddress(info.getMacAddress());
        for (ScanResult sr : wifiManager.getScanResults()) {
            // Matches on BSSID, since one SSID may cover several access points; if no result
            // matches, capabilities stay unset.
            if (sr.BSSID.equals(info.getBSSID())) {
                bean.setCapabilities(sr.capabilities);
                break;
            }
        }
        return bean;
    }

    /**
     * Android puts quotes around an SSID that it can read as text.
     */
    static String unquote(String ssid) {
        // The length check leaves a lone quote as it is; "Office" in quotes gives Office, and an
        // unquoted name comes back unchanged.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * 2.4 GHz channels 1-14 and the 5 GHz channels (4.9 GHz ones counted from 4000 MHz); -1 for any
     * other frequency.
     */
    public static int frequencyToChannel(int frequency) {
        if (frequency >= 2412 && frequency <= 2472) {
            // E.g. 2437 gives (2437 - 2407) / 5 = 6; 2477 falls outside every range and gives -1.
            return (frequency - 2407) / 5;
        } else if (frequency == 2484) {
            return 14;
        } else if (frequency >= 5000 && frequency <= 5885) {
            // E.g. 5180 gives 36, and 5885 gives 177.
            return (frequency - 5000) / 5;
        } else if (frequency >= 4910 && frequency < 5000) {
            // E.g. 4920 gives 920 / 5 = 184.
            return (frequency - 4000) / 5;
        }
        return -1;
    }

    /**
     * 0 for 2.4 GHz, 1 for 5 GHz, -1 for anything else.
     */
    public static int isFiveGhzFrequency(int frequency) {
        // Uses the same ranges as frequencyToChannel, so a frequency gets a band code exactly when
        // it gets a channel.
        if ((frequency >= 2412 && frequency <= 2472) || frequency == 2484) {
            return 0;
        } else if (frequency >= 4910 && frequency <= 5885) {
            return 1;
        }
        return -1;
    }

    /**
     * The channel of 1-13 that the fewest networks overlap (within 4 channels); a tie goes to the
     * lower channel.
     */
    public static int bestChannel2G(List<ScanResult> srList) {
        return leastUsedChannel(CHANNELS_2G, srList, 4);
    }

    /**
     * The 20 MHz channel of 36-64, 100-144 and 149-165 that the fewest networks use; a tie goes to
     * the lower channel.
     */
    public static int bestChannel5G(List<ScanResult> srList) {
        return leastUsedChannel(CHANNELS_5G, srList, 0);
    }

    /**
     * Keeps the first channel with the fewest scan results within overlap channels of it; an empty
     * list returns channels[0].
     */
    private static int leastUsedChannel(int[] channels, List<ScanResult> srList, int overlap) {
        int best = channels[0];
        // Starting at MAX_VALUE makes the first channel win the first comparison; the strict
        // less-than keeps the earlier channel on a tie.
        int bestCount = Integer.MAX_VALUE;
        for (int channel : channels) {
            int count = 0;
            for (ScanResult sr : srList) {
                // With overlap 4, a network on 6 counts against 2 to 10; a result of unknown
                // frequency maps to -1 and so counts against 1 to 3.
                if (Math.abs(frequencyToChannel(sr.frequency) - channel) <= overlap) {
                    count++;
                }
            }
            if (count < bestCount) {
                best = channel;
                bestCount = count;
            }
        }
        return best;
    }
}
