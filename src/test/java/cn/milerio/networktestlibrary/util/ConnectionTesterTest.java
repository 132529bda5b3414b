/*
 * Runs ConnectionTester.startConnectTest through CordovaHostExample.connectTest on a Robolectric
 * phone loaded from stubs/device.json, and checks the JSON fields it reports. One test expects
 * every attempt to join; the other makes addNetwork fail, so no attempt reaches the network.
 */
package cn.milerio.networktestlibrary.util;

import static com.alvavia.smartgo.CordovaHostExample.connectTest;
import static com.alvavia.smartgo.CordovaHostExample.readDevice;
import static com.alvavia.smartgo.CordovaHostExample.setDevice;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** startConnectTest on the stand-in phone, which is on Office-WiFi and joins what it is told to. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTesterTest {

  @Before
  public void setStandIn() throws Exception {
    // Runs before each test and gives it the file's connection, DHCP and scan data.
    setDevice(readDevice("stubs/device.json"));
  }

  @Test
  public void everyAttemptReachesTheNetwork() throws Exception {
    // 3 attempts with sleep 500; connect_times comes back as text.
    JSONObject result = new JSONObject(connectTest("Office-WiFi", "office-pass", "a4:56:02:11:22:33", 3, 500));
    assertEquals("3", result.getString("connect_times"));
    assertEquals("100 %", result.getString("connect_rate"));
    assertEquals("Office-WiFi", result.getString("connect_ssid"));
    assertEquals("a4:56:02:11:22:33", result.getString("connect_mac"));
  }

  @Test
  public void thePhoneStaysOnAnotherNetwork() throws Exception {
    shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
            .setAddNetworkFailure();
    JSONObject result = new JSONObject(connectTest("Elsewhere", "", "3c:2a:f4:00:10:02", 2, 100));
    assertEquals("2", result.getString("connect_times"));
    assertEquals("0 %", result.getString("connect_rate"));
    // With no join there is no delay to average, and the field reads 0 ms.
    assertEquals("0 ms", result.getString("connect_delay"));
  }
}
