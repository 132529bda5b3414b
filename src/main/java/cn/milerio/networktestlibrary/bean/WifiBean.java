/*
 * Holds the details of one Wi-Fi access point or connection. String fields default to empty and
 * numeric fields to zero until set. TestTask reads the SSID, BSSID and level from it to build its
 * report.
 */
package cn.milerio.networktestlibrary.bean;

public class WifiBean {

    private String bssid = "";
    private String name = "";
    private String ssid = "";
    private int frequency = 0;
    private int rate = 0;
    private String capabilities = "";
    private int noise = 0;
    private int level = 0;
    private String macAddress = "";

    public WifiBean() {

    }

    public String getBssid() {
        return bssid;
    }

    public void setFrequency(int f) {
        frequency = f;
    }

    public void setBssid(String s) {
        bssid = s;
    }

    public int getLevel() {
        return level;
    }

    public void setRate(int r) {
        rate = r;
    }

    public void setCapabilities(String s) {
        capabilities = s;
    }

    public String getSsid() {
        return ssid;
    }

    public void setNoise(int n) {
        noise = n;
    }

    public void setName(String s) {
        name = s;
    }

    /**
     * The level is stored as given, with no range check.
     */
    public void setLevel(int l) {
        level = l;
    }

    public void setSsid(String s) {
        ssid = s;
    }

    public void setMacAddress(String s) {
        macAddress = s;
    }

}
