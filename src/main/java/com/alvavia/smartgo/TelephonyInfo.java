/*
 * Reads the subscriber ID of SIM slots 0 and 1 into a shared instance that callers query
 * afterwards. For each slot it finds the active subscription through SubscriptionManager, then
 * asks a TelephonyManager bound to that subscription, so each slot yields its own card's value.
 */
package com.alvavia.smartgo;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * The IMSI of each SIM slot, read through the platform's per-subscription API.
 */
public class TelephonyInfo {

  /**
   * Shared by every caller, so each getInstance call overwrites values that earlier callers'
   * references also see.
   */
  private static TelephonyInfo telephonyInfo;
  private String imsiSIM1;
  private String imsiSIM2;

  private TelephonyInfo() {
  }

  /**
   * Returns the one instance, with both slots read again at each call, since a card may have
   * changed since the last one.
   */
  public static TelephonyInfo getInstance(Context context) {
    if (telephonyInfo == null) {
      telephonyInfo = new TelephonyInfo();
    }
    telephonyInfo.imsiSIM1 = getImsiBySlot(context, 0);
    telephonyInfo.imsiSIM2 = getImsiBySlot(context, 1);
    return telephonyInfo;
  }

  public String getImsiSIM1() {
    return imsiSIM1;
  }

  public String getImsiSIM2() {
    return imsiSIM2;
  }

  /**
   * A slot with no active subscription, or whose value cannot be read, gives null.
   */
  private static String getImsiBySlot(Context context, int slotIndex) {
    try {
      SubscriptionManager subscriptionManager = (SubscriptionManager) context
              .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
      SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotIndex);
      if (info == null)
        return null;
      TelephonyManager mTelephony = (TelephonyManager) context
              .getSystemService(Context.TELEPHONY_SERVICE);
      // createForSubscriptionId binds the query to this card, since the default TelephonyManager
      // answers for the default subscription.
      return mTelephony.createForSubscriptionId(info.getSubscriptionId()).getSubscriberId();
    } catch (Exception e) {
      return null;
    }
  }
}
