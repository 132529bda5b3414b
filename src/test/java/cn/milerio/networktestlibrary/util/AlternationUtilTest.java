/*
 * Checks that wifiTest passes its command to the listener only once one is set, and drops the
 * earlier call, on a utility built with a null context.
 */
package cn.milerio.networktestlibrary.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AlternationUtilTest {

  @Test
  public void relaysTheCommandToTheListenerAndDropsItWithoutOne() {
    AlternationUtil util = new AlternationUtil(null);
    util.wifiTest("dropped");
    List<String> received = new ArrayList<>();
    util.setAlternationListener(received::add);
    util.wifiTest("start");
    assertEquals(List.of("start"), received);
  }
}
