/*
 * Cordova plugin that reads the device's identifiers once, in initialize, and hands them to the
 * web layer on request. initialize stores the Android ID, IMEI, a list of SIM subscriber IDs, the
 * SIM serial number and the Wi-Fi MAC address in static fields, and execute only reads those
 * fields, so a getUID call sees whatever the latest initialize stored. Subscriber IDs come from
 * getImsi, which tries a Qualcomm dual-SIM service through reflection, then per-slot values, then
 * the single default subscriber ID. The IMEI, serial and subscriber reads catch SecurityException
 * and yield null or an empty string instead of failing initialize.
 */
package com.alvavia.smartgo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPlugin extends CordovaPlugin {

  public static String uuid;// 固定识别码
  public static String imei;// 国际移动设备身份码
  public static String imsi;
  /**
   * Replaced as a whole by initialize with getImsi's result, which holds one or two entries and
   * uses empty strings for unreadable slots.
   */
  public static List<String> imsiList = new ArrayList<String>();// 国际移动用户识别码
  public static String iccid;// 集成电路卡识别码
  public static String mac;// 设备标识
  /**
   * Prints test messages to standard output: what 2 carries a result, what 3 a progress value
   * printed with a percent sign; other codes are ignored.
   */
  private Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 2:// 显示结果
          System.out.println("测试结果 ： " + msg.obj);
          break;
        case 3:// 统计进度
          System.out.println("正在进行网络测试 ： " + msg.obj + " %");
          break;
      }
    }
  };

  public MyPlugin() {
    super();
  }

  /**
   * 初始化插件并读取设备识别信息
   *
   * @param cordova The context of the main Activity.
   * @param webView The CordovaWebView Cordova is running in.
   */
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    Context context = cordova.getActivity().getApplicationContext();
    // Each getter runs once here and execute only reads the stored values, so a later change such
    // as a swapped SIM is not seen until the plugin is initialized again.
    uuid = getUuid(context);
    imei = getImei(context);
    imsiList = getImsi(context);
    iccid = getIccid(context);
    mac = getMac(context);
  }


  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

    System.out.println("进入wifi测试： " + action);
    // getUID replies with the cached identifiers; a null value passed to JSONObject.put removes
    // the key, so an identifier that could not be read is absent rather than sent as null.
    if (action.equals("getUID")) {

      System.out.println("开始测试 ： ");
      JSONObject jsonObject = new JSONObject();

      jsonObject.put("UUID", uuid);
      jsonObject.put("IMEI", imei);
      // The list is flattened with List.toString, so slots (x, "") arrive as the single string
      // "[x, ]", not as a JSON array.
      jsonObject.put("IMSI", imsiList.toString());
      jsonObject.put("ICCID", iccid);
      jsonObject.put("MAC", mac);

      callbackContext.success(jsonObject);
    } else if (action.equals("wifiTest")) {

      // wifiTest runs no test here; it answers at once with a fixed value.
      System.out.println("开始测试 1234： ");
      JSONObject jsonObject = new JSONObject();

      jsonObject.put("wifiTest", "1111111");

      callbackContext.success(jsonObject);
    } else {
      // Returning false tells Cordova the action is not handled, so the JavaScript caller receives
      // an error callback.
      return false;
    }
    return true;
  }


  /**
   * 获得固定识别码
   *
   * @param context
   * @return
   */
  public String getUuid(Context context) {
    // Reads ANDROID_ID from the secure settings table; on Android 8 and later this value differs
    // between apps signed with different keys.
    String uuid = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
    return uuid;
  }

  /**
   * 获得国际移动设备身份码
   *
   * @param context
   * @return
   */
  public String getImei(Context context) {
    TelephonyManager mTelephony = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
    // Android 10 and later refuse the IMEI to an app without privileged phone-state access; the
    // identifier is then left out of getUID's reply.
    try {
      String imei = mTelephony.getDeviceId();
      return imei;
    } catch (SecurityException e) {
      return null;
    }
  }

  /**
   * 获得国际移动用户识别码
   *
   * @param context
   * @return
   */
  public List<String> getImsi(Context context) {
    List<String> imsiList = new ArrayList<String>();
    boolean isDoubleSim = false;
    // The Qualcomm path either appends exactly two entries and returns true, or appends nothing
    // and returns false, because every call that can throw comes before addImsiList.
    isDoubleSim = initQualcommDoubleSim(context, imsiList);
    if (!isDoubleSim) {
      // Per-slot IDs come from TelephonyInfo; nulls become empty strings so that the emptiness
      // test below and the list never hold null.
      TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
      String imsiSIM1 = telephonyInfo.getImsiSIM1();
      String imsiSIM2 = telephonyInfo.getImsiSIM2();
      if (imsiSIM1 == null)
        imsiSIM1 = "";
      if (imsiSIM2 == null)
        imsiSIM2 = "";
      // Only when both slots are empty does it fall back to the default subscriber ID, giving a
      // one-entry list; slot values (x, null) skip the fallback and yield [x, ].
      if ("".equalsIgnoreCase(imsiSIM1)
              && "".equalsIgnoreCase(imsiSIM2)) {
        TelephonyManager mTelephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imsi;
        // The fallback read can itself be refused; that becomes an empty entry, so getImsi never
        // returns an empty list.
        try {
          imsi = mTelephony.getSubscriberId();
        } catch (SecurityException e) {
          imsi = null;
        }
        if (imsi == null)
          imsi = "";
        imsiList.add(imsi);
      } else {
        imsiList.add(imsiSIM1);
        imsiList.add(imsiSIM2);
      }
    }
    return imsiList;
  }

  /**
   * 获得集成电路卡识别码
   *
   * @param context
   * @return
   */
  public String getIccid(Context context) {
    TelephonyManager mTelephony = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
    try {
      // A refused phone-state permission gives null here, so ICCID is then missing from getUID's
      // reply.
      String iccid = mTelephony.getSimSerialNumber();
      return iccid;
    } catch (SecurityException e) {
      return null;
    }
  }

  /**
   * 获得物理地址
   *
   * @param context
   * @return
   */
  public String getMac(Context context) {
    WifiManager wifiManager = (WifiManager) context
            .getSystemService(Context.WIFI_SERVICE);
    WifiInfo wInfo = wifiManager.getConnectionInfo();
    // On Android 6 and later getMacAddress gives ordinary apps a fixed placeholder address instead
    // of the hardware address.
    String mac = wInfo.getMacAddress();
    return mac;
  }

  /**
   * 处理MTK平台双卡
   *
   * @return
   */
  private static boolean initMtkDoubleSim(Context context,
                                          List<String> imsiList) {
    // Reads slot numbers from the static GEMINI_SIM_1 and GEMINI_SIM_2 fields of an internal class
    // (field.get(null) because they are static) and passes them to the hidden
    // getSubscriberIdGemini(int); any missing class, field or method, or a refused read, lands in
    // the catch and returns false.
    try {
      TelephonyManager telephonymanager = (TelephonyManager) context
              .getSystemService(Context.TELEPHONY_SERVICE);
      Class<?> clazz = Class.forName("com.android.internal.telephony.Phone");
      Field field = clazz.getField("GEMINI_SIM_1");
      field.setAccessible(true);
      Integer simId_1 = (Integer) field.get(null);
      field = clazz.getField("GEMINI_SIM_2");
      field.setAccessible(true);
      Integer simId_2 = (Integer) field.get(null);
      Method m = TelephonyManager.class.getDeclaredMethod(
              "getSubscriberIdGemini", new Class[]{Integer.TYPE});
      String imsi_1 = (String) m.invoke(telephonymanager,
              new Object[]{simId_1});
      String imsi_2 = (String) m.invoke(telephonymanager,
              new Object[]{simId_2});
      // After the two IDs a platform label string is appended, so success leaves three entries
      // with the label last.
      addImsiList(imsiList, imsi_1, imsi_2);
      // 设置一个平台标识
      imsiList.add("联发科");
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * 处理展讯平台双卡
   *
   * @param context
   * @return
   */
  private static boolean initSpreadDoubleSim(Context context,
                                             List<String> imsiList) {
    try {
      final Class<?> className = Class
              .forName("com.android.internal.telephony.PhoneFactory");
      // getServiceName is static, so the class object passed as receiver is ignored; called with
      // slot 1, its result is the system-service name used below to reach the second card's
      // TelephonyManager.
      final Method getServiceNameMethod = className.getMethod(
              "getServiceName", String.class, int.class);
      final String spreadTmService = (String) getServiceNameMethod.invoke(
              className, Context.TELEPHONY_SERVICE, 1);
      TelephonyManager telephonymanager = (TelephonyManager) context
              .getSystemService(Context.TELEPHONY_SERVICE);
      // Slot one uses the default telephony service, slot two the named one; a failure in either
      // read leaves the list untouched, since it is only changed after both reads succeed.
      String imsi_1 = telephonymanager.getSubscriberId();
      telephonymanager = (TelephonyManager) context
              .getSystemService(spreadTmService);
      String imsi_2 = telephonymanager.getSubscriberId();
      // As in the MTK path, a platform label follows the two IDs, giving three entries.
      addImsiList(imsiList, imsi_1, imsi_2);
      // 设置一个平台标识
      imsiList.add("展讯");
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   *
   * 针对高通双卡的处理，使用反射得到信息
   *
   * @param mContext
   * @return
   */
  public static boolean initQualcommDoubleSim(Context mContext,
                                              List<String> imsiList) {
    try {
      TelephonyManager telephonyManager = (TelephonyManager) mContext
              .getSystemService(Context.TELEPHONY_SERVICE); // 取得相关系统服务
      // If the class is absent, the "phone_msim" service is missing (invoking an instance method
      // on a null receiver throws), or a read is refused, the catch returns false with the list
      // unchanged.
      Class<?> clx = Class.forName("android.telephony.MSimTelephonyManager"); // 取得双卡信息的反射类
      Object obj = mContext.getSystemService("phone_msim"); // 获取双卡服务
      Method md = clx.getMethod("getSubscriberId", int.class);
      Integer simId_1 = 0; // 0:卡一，1:卡二
      Integer simId_2 = 1;
      String imsi_1 = (String) md.invoke(obj, simId_1);
      String imsi_2 = (String) md.invoke(obj, simId_2);
      // Reached only after both reads succeed, so success appends exactly two entries in slot
      // order.
      addImsiList(imsiList, imsi_1, imsi_2);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Appends slot one then slot two, turning null into an empty string so positions stay fixed and
   * no entry is null.
   */
  public static void addImsiList(List<String> imsiList, String imsi_1,
                                 String imsi_2) {
    if (null == imsi_2)
      imsi_2 = "";
    if (null == imsi_1)
      imsi_1 = "";
    imsiList.add(imsi_1);
    imsiList.add(imsi_2);
  }

  /**
   * Resolving the runtime class by name gives the concrete TelephonyManager class on this device,
   * possibly a vendor subclass; getMethods lists its public methods, inherited ones included, each
   * printed with its declaring class, which shows whether dual-SIM methods exist.
   */
  public static void printTelephonyManagerMethodNamesForThisDevice(
          Context context) {
    TelephonyManager telephonyManager =
            (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
    Class<?> telephonyManagerClass;
    try {
      telephonyManagerClass = Class.forName(telephonyManager.getClass()
              .getName());
      Method[] methods = telephonyManagerClass.getMethods();
      for (int idx = 0; idx < methods.length; idx++) {
        System.out.println("\n" + methods[idx] + " declared by "
                + methods[idx].getDeclaringClass());
      }
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

}
