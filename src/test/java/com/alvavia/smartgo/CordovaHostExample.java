/*
 * Plays the part of a Cordova host inside Robolectric, so the plug-ins and library helpers can be
 * run and their output printed from a test. setDevice loads device JSON into the Android shadows
 * (identifiers, SIM subscriptions, WiFi link, DHCP and scan results) and runs first, so every
 * action sees that state. startPlugin builds the plug-in named in config.xml, and run sends each
 * action to execute with a printing CallbackContext. awaitWifiResult drives the main looper until
 * a wifiTest has stored its result. The other test classes reuse these static helpers.
 */
package com.alvavia.smartgo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Xml;

import cn.milerio.networktestlibrary.util.AlternationUtil;
import cn.milerio.networktestlibrary.util.ConnectionTester;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xmlpull.v1.XmlPullParser;

/**
 * The start: does the Cordova host's part, which cannot run whole here (its page needs a real
 * WebView). It sets Robolectric's device from the phone's stand-in data, creates the plug-in that
 * config.xml registers, initialises it as Cordova's PluginManager does and calls its actions.
 *
 * mvn -q test -Dtest=CordovaHostExample [-Ddevice=FILE] [-Dservice=NAME] [-Dactions=a,b,c]
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostExample {

  @Test
  public void run() throws Exception {
    // System properties choose the device file, the service and the actions; each has a default,
    // so a bare test run works.
    JSONObject device = readDevice(System.getProperty("device", "stubs/device.json"));
    setDevice(device);
    CordovaPlugin plugin = startPlugin(System.getProperty("service", "UID"));
    for (String action : System.getProperty("actions", "getUID,wifiTest,wifiRs").split(",")) {
      PrintingCallbackContext callbackContext = new PrintingCallbackContext(action);
      // The String overload parses "[]" into an empty argument array before the plug-in's own
      // execute runs; false means the action was not recognised.
      if (!plugin.execute(action, "[]", callbackContext)) {
        System.out.println(action + " -> not handled: " + PluginResult.Status.INVALID_ACTION);
      }
      if (action.equals("wifiTest")) {
        // Waits until UID.wifiTestList holds a code 2 entry, so a following wifiRs finds the
        // finished result.
        awaitWifiResult();
      }
    }

    // The library's part: a connection test on the stand-in's network, and a relayed JS command.
    JSONObject connection = device.getJSONObject("connection");
    // Uses the same SSID, password and BSSID that setDevice put into the connection info, with
    // retries 3 and sleep 500.
    System.out.println("connection test -> " + connectTest(connection.getString("ssid"),
            connection.getString("password"), connection.getString("bssid"), 3, 500));
    AlternationUtil alternationUtil = new AlternationUtil(RuntimeEnvironment.getApplication());
    alternationUtil.setAlternationListener(cmd -> System.out.println("relayed JS command -> " + cmd));
    alternationUtil.wifiTest("wifiTest");
  }

  public static JSONObject readDevice(String path) throws Exception {
    // Reads the whole file as UTF-8, so non-ASCII text such as Chinese survives.
    return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
  }

  /** Sets Robolectric's phone from the stand-in data, with the manifest's permissions granted. */
  public static void setDevice(JSONObject device) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    XmlPullParser manifest = Xml.newPullParser();
    manifest.setInput(new FileReader("src/main/AndroidManifest.xml"));
    // Grants every uses-permission in the manifest, so the code runs with the permissions an
    // installed app would hold.
    while (manifest.next() != XmlPullParser.END_DOCUMENT) {
      // getName is null on text events, which the equals on the literal tolerates; only start tags
      // carry attributes.
      if ("uses-permission".equals(manifest.getName()) && manifest.getEventType() == XmlPullParser.START_TAG) {
        shadowOf(app).grantPermissions(manifest.getAttributeValue(null, "android:name"));
      }
    }
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
            device.getString("androidId"));

    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setDeviceId(device.getString("imei"));
    shadowOf(telephony).setSimSerialNumber(device.getString("iccid"));
    JSONArray sims = device.getJSONArray("sims");
    List<SubscriptionInfo> subscriptions = new ArrayList<>();
    for (int i = 0; i < sims.length(); i++) {
      JSONObject sim = sims.getJSONObject(i);
      // Subscription ids count from 1, and the same id registers that card's TelephonyManager, so
      // TelephonyInfo's createForSubscriptionId finds the card's own IMSI.
      subscriptions.add(SubscriptionInfoBuilder.newBuilder().setId(i + 1)
              .setSimSlotIndex(sim.getInt("slot")).buildSubscriptionInfo());
      TelephonyManager simTelephony = Shadow.newInstanceOf(TelephonyManager.class);
      shadowOf(simTelephony).setSubscriberId(sim.getString("imsi"));
      shadowOf(telephony).setTelephonyManagerForSubscriptionId(i + 1, simTelephony);
    }
    // The default manager answers with the first card's IMSI, or null when the file lists no card.
    shadowOf(telephony).setSubscriberId(sims.length() > 0 ? sims.getJSONObject(0).getString("imsi") : null);
    shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
            .setActiveSubscriptionInfoList(subscriptions);

    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(device.getBoolean("wifiEnabled"));
    JSONObject connection = device.getJSONObject("connection");
    // One flag drives both the supplicant state and the NetworkInfo, so
    // WifiConnector.isWifiConnected and the connection info agree.
    boolean connected = connection.getBoolean("connected");
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID(connection.getString("ssid"));
    shadowOf(info).setBSSID(connection.getString("bssid"));
    shadowOf(info).setRssi(connection.getInt("rssi"));
    shadowOf(info).setFrequency(connection.getInt("frequency"));
    shadowOf(info).setMacAddress(connection.getString("mac"));
    shadowOf(info).setLinkSpeed(connection.getInt("linkSpeed"));
    shadowOf(info).setSupplicantState(connected ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
    shadowOf(wifi).setConnectionInfo(info);
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
            ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, connected));

    JSONObject dhcp = device.getJSONObject("dhcp");
    DhcpInfo dhcpInfo = new DhcpInfo();
    dhcpInfo.ipAddress = ipToInt(dhcp.getString("ipAddress"));
    dhcpInfo.gateway = ipToInt(dhcp.getString("gateway"));
    dhcpInfo.netmask = ipToInt(dhcp.getString("netmask"));
    dhcpInfo.dns1 = ipToInt(dhcp.getString("dns1"));
    dhcpInfo.dns2 = ipToInt(dhcp.getString("dns2"));
    dhcpInfo.serverAddress = ipToInt(dhcp.getString("serverAddress"));
    shadowOf(wifi).setDhcpInfo(dhcpInfo);

    JSONArray scan = device.getJSONArray("scanResults");
    List<ScanResult> scanResults = new ArrayList<>();
    for (int i = 0; i < scan.length(); i++) {
      JSONObject sr = scan.getJSONObject(i);
      scanResults.add(ShadowScanResult.newInstance(sr.getString("ssid"), sr.getString("bssid"),
              sr.getString("capabilities"), sr.getInt("level"), sr.getInt("frequency")));
    }
    // getScanResults, and with it WifiScanner's channel picks and capability lookup, sees exactly
    // these entries.
    shadowOf(wifi).setScanResults(scanResults);
  }

  /** Android keeps an IPv4 address in an int with the first byte lowest. */
  private static int ipToInt(String address) {
    String[] parts = address.split("\\.");
    int ip = 0;
    // Walks from the last part to the first: for a.b.c.d it builds d, then d*256+c, and so on,
    // leaving a in the low byte; a large last part makes the int negative without changing its
    // bits.
    for (int i = 3; i >= 0; i--) {
      ip = (ip << 8) | Integer.parseInt(parts[i]);
    }
    return ip;
  }

  /** Creates the class that config.xml registers for the service, initialised as PluginManager does. */
  public static CordovaPlugin startPlugin(String service) throws Exception {
    ConfigXmlParser parser = new ConfigXmlParser();
    XmlPullParser xml = Xml.newPullParser();
    xml.setInput(new FileReader("src/main/res/xml/config.xml"));
    parser.parse(xml);
    for (PluginEntry entry : parser.getPluginEntries()) {
      // The first entry whose service matches wins; a name with no match ends in the exception
      // below.
      if (entry.service.equals(service)) {
        // Loaded by name through its public no-argument constructor.
        CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getConstructor().newInstance();
        // setup takes the activity through create, start and resume, so the plug-in gets a live
        // activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The WebView argument is null, since no page runs here; the preferences come from the
        // same config.xml.
        plugin.privateInitialize(service, new CordovaInterfaceImpl(activity), null, parser.getPreferences());
        return plugin;
      }
    }
    throw new IllegalArgumentException("config.xml registers no feature " + service);
  }

  /** Runs the main looper, for at most 30 s, until UID has stored the run's result (code 2). */
  public static void awaitWifiResult() throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      // Idling runs work posted to the main looper, such as broadcasts to receivers registered
      // there.
      shadowOf(getMainLooper()).idle();
      for (JSONObject entry : UID.wifiTestList) {
        // optInt gives 0 for an entry without wat, so only a stored code 2 ends the wait; code 3
        // progress entries keep it going.
        if (entry.optInt("wat") == 2) {
          return;
        }
      }
      // Gives other threads time between polls; after 30 s the method returns without a result,
      // and callers read whatever is stored.
      Thread.sleep(10);
    }
  }

  /** Runs a connection test and waits, for at most 30 s, for the string it hands back. */
  public static String connectTest(String ssid, String password, String bssid, int retries, int sleep)
          throws InterruptedException {
    // Capacity 1 is enough for a single result; poll returns null if none arrives within 30 s.
    BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
    // results::add serves as the result callback, so the tester's thread hands its string straight
    // to the waiting test thread.
    new ConnectionTester(RuntimeEnvironment.getApplication()).startConnectTest(ssid, password, bssid,
            retries, sleep, results::add, RuntimeEnvironment.getApplication());
    return results.poll(30, TimeUnit.SECONDS);
  }

  /** The host's CallbackContext: keeps and prints every PluginResult that the plug-in sends. */
  public static class PrintingCallbackContext extends CallbackContext {
    public final List<PluginResult> results = new ArrayList<>();

    public PrintingCallbackContext(String callbackId) {
      // No WebView, so nothing is sent to a page; sendPluginResult below is overridden.
      super(callbackId, null);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
      results.add(pluginResult);
      // getStatus is the status's ordinal, so values() maps it back to its name.
      System.out.println(getCallbackId() + " -> " + PluginResult.Status.values()[pluginResult.getStatus()]
              + " " + pluginResult.getMessage());
    }
  }
}
