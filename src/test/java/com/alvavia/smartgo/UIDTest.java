/*
 * Drives the UID plug-in through CordovaHostExample. Each test edits the device JSON read in the
 * @Before step, and run applies it to Robolectric, starts the plug-in from config.xml and parses
 * the first reply. A wifiTest result arrives later, so run waits for the stored result and then
 * fetches it with the wifiRs action. The tests cover getUID with two cards, one card and no
 * phone-state access, an unknown action, and wifiTest with WiFi on and off.
 */
package com.alvavia.smartgo;

import static com.alvavia.smartgo.CordovaHostExample.awaitWifiResult;
import static com.alvavia.smartgo.CordovaHostExample.readDevice;
import static com.alvavia.smartgo.CordovaHostExample.setDevice;
import static com.alvavia.smartgo.CordovaHostExample.startPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.alvavia.smartgo.CordovaHostExample.PrintingCallbackContext;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The plug-in as Cordova joins it, on the stand-in device with the changes each test makes. */
@RunWith(RobolectricTestRunner.class)
public class UIDTest {
  /**
   * Fresh for every test, so edits such as removing a SIM do not leak into other tests.
   */
  private JSONObject device;

  @Before
  public void readStandIn() throws Exception {
    device = readDevice("stubs/device.json");
  }

  private JSONObject run(String action) throws Exception {
    // Applied here, after the test's edits, so each test's changes reach the shadows.
    setDevice(device);
    CordovaPlugin plugin = startPlugin("UID");
    PrintingCallbackContext callbackContext = new PrintingCallbackContext(action);
    assertTrue(plugin.execute(action, "[]", callbackContext));
    if (action.equals("wifiTest")) {
      awaitWifiResult();
      // A new context, so results.get(0) below is the wifiRs reply rather than the wifiTest one.
      callbackContext = new PrintingCallbackContext("wifiRs");
      assertTrue(plugin.execute("wifiRs", "[]", callbackContext));
    }
    // Only the first result is read; every reply is expected to be a JSON object in text.
    return new JSONObject(callbackContext.results.get(0).getMessage());
  }

  @Test
  public void getUidReportsTwoCardsInSlotOrder() throws Exception {
    JSONObject reply = run("getUID");
    assertEquals("5f3c9a17b2e64d80", reply.getString("UUID"));
    assertEquals("359881030314356", reply.getString("IMEI"));
    // IMSI arrives as list text, slot 0 first and then slot 1.
    assertEquals("[460001234567890, 460019876543210]", reply.getString("IMSI"));
    assertEquals("89860012345678901234", reply.getString("ICCID"));
    assertEquals("02:1a:11:f0:c4:7e", reply.getString("MAC"));
  }

  @Test
  public void getUidWithOneCardLeavesTheEmptySlotEmpty() throws Exception {
    device.getJSONArray("sims").remove(1);
    // Removing the second SIM leaves slot 1 without a value, shown as an empty item after the
    // comma.
    assertEquals("[460001234567890, ]", run("getUID").getString("IMSI"));
  }

  @Test
  public void getUidWithoutPhoneStateAccessLeavesTheCardIdentifiersOut() throws Exception {
    // Android 10 and later refuse IMEI, IMSI and ICCID to an app without privileged phone-state access.
    shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
    assertEquals("{\"UUID\":\"5f3c9a17b2e64d80\",\"IMSI\":\"[]\",\"MAC\":\"02:1a:11:f0:c4:7e\"}",
            run("getUID").toString());
    // MyPlugin is initialised under the same refusal, and its static imei stays null.
    new MyPlugin().privateInitialize("MyPlugin",
            new CordovaInterfaceImpl(Robolectric.buildActivity(Activity.class).setup().get()), null, null);
    assertNull(MyPlugin.imei);
  }

  @Test
  public void unhandledActionAnswersFalse() throws Exception {
    setDevice(device);
    PrintingCallbackContext callbackContext = new PrintingCallbackContext("noSuchAction");
    assertFalse(startPlugin("UID").execute("noSuchAction", "[]", callbackContext));
    // An action the plug-in does not handle sends no result at all.
    assertTrue(callbackContext.results.isEmpty());
  }

  @Test
  public void wifiTestStoresProgressThenTheResultOfTheScan() throws Exception {
    JSONArray entries = new JSONArray(run("wifiTest").getString("wifiTestList"));
    assertEquals(3, entries.length());
    // Two progress entries with code 3 come before the result with code 2, whose obj is the result
    // JSON as text.
    assertEquals("{\"wat\":3,\"obj\":10}", entries.getJSONObject(0).toString());
    assertEquals("{\"wat\":3,\"obj\":20}", entries.getJSONObject(1).toString());
    assertEquals(2, entries.getJSONObject(2).getInt("wat"));
    JSONObject result = new JSONObject(entries.getJSONObject(2).getString("obj"));
    assertEquals("办公室", result.getString("test_place"));
    assertEquals(-52, result.getInt("level"));
    assertEquals("6", result.getString("channel"));
    JSONArray cochannel = result.getJSONArray("cochannel_list");
    assertEquals(2, cochannel.length());
    assertEquals("Office-WiFi", cochannel.getJSONObject(0).getString("ssid"));
    assertEquals("Guest", cochannel.getJSONObject(1).getString("ssid"));
    // Networks on channels 6, 6, 1 and 11 leave 1 with the fewest overlaps, tied with 13.
    assertEquals("1", result.getString("recommended_channel"));
  }

  @Test
  public void wifiTestWithWifiOffToastsAndStoresAnEmptyResult() throws Exception {
    // Edits the file data before run applies it, so the WifiManager reports WiFi off.
    device.put("wifiEnabled", false);
    // With WiFi off, the only entry has code 2 and no obj.
    assertEquals("[{\"wat\":2}]", run("wifiTest").getString("wifiTestList"));
    assertTrue(ShadowToast.showedToast("WiFi没有开启，请开启WiFi"));
  }
}
