/*
 * Checks WifiScanner's channel arithmetic against worked frequencies, and its channel choice
 * against scan lists built by on.
 */
package cn.milerio.networktestlibrary.util;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class WifiScannerTest {

  /**
   * Builds one result per frequency; the shared BSSID and level do not matter, since only
   * frequency drives the channel helpers.
   */
  private static List<ScanResult> on(int... frequencies) {
    List<ScanResult> list = new ArrayList<>();
    for (int f : frequencies) {
      list.add(ShadowScanResult.newInstance("n" + f, "00:00:00:00:00:00", "", -60, f));
    }
    return list;
  }

  @Test
  public void channelRules() {
    assertEquals(1, WifiScanner.frequencyToChannel(2412));
    assertEquals(13, WifiScanner.frequencyToChannel(2472));
    assertEquals(14, WifiScanner.frequencyToChannel(2484));
    // 2477 lies between the end of the range at 2472 and 2484.
    assertEquals(-1, WifiScanner.frequencyToChannel(2477));
    assertEquals(36, WifiScanner.frequencyToChannel(5180));
    assertEquals(177, WifiScanner.frequencyToChannel(5885));
    // The 4.9 GHz band counts from 4000 MHz: (4920 - 4000) / 5 = 184.
    assertEquals(184, WifiScanner.frequencyToChannel(4920));
    assertEquals(-1, WifiScanner.frequencyToChannel(5890));

    assertEquals(0, WifiScanner.isFiveGhzFrequency(2484));
    assertEquals(1, WifiScanner.isFiveGhzFrequency(4910));
    assertEquals(-1, WifiScanner.isFiveGhzFrequency(-1));

    // Channels 11-13 are all free of networks on 1 and 6; the tie goes to 11.
    assertEquals(11, WifiScanner.bestChannel2G(on(2412, 2437)));
    // Channel 5 overlaps 1 and 9 (4 away each); every channel overlaps one of 1, 6 and 11.
    assertEquals(1, WifiScanner.bestChannel2G(on(2412, 2437, 2437, 2462)));
    // Channels 36 and 40 are taken, so 44 is the first free one.
    assertEquals(44, WifiScanner.bestChannel5G(on(5180, 5200)));
    // Every channel from 36 to 64 is taken, so 100 is the first free one.
    assertEquals(100, WifiScanner.bestChannel5G(on(5180, 5200, 5220, 5240, 5260, 5280, 5300, 5320)));
    // 36 to 64 and all twelve channels from 100 to 144 are taken, leaving 149 first.
    assertEquals(149, WifiScanner.bestChannel5G(on(5180, 5200, 5220, 5240, 5260, 5280, 5300, 5320,
            5500, 5520, 5540, 5560, 5580, 5600, 5620, 5640, 5660, 5680, 5700, 5720)));
  }
}
