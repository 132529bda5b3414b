/*
 * Reads string values from the private "ofbassistant" SharedPreferences file through the xUtils
 * application context. A missing key yields the given default, or an empty string.
 */
package cn.milerio.networktestlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.xutils.x;

/**
 * 动态变量存储
 */
public class PrefsUtil {
    /**
     * Evaluated once, when the class is initialised, so it keeps the account stored at that
     * moment. For example, account abc gives abc_IS_FINAL_REPORT_UPLOAD.
     */
    public static final String finalReportUploadKey = getString("custom_account") + "_IS_FINAL_REPORT_UPLOAD";

    private static SharedPreferences getPreferences() {
        return x.app().getSharedPreferences("ofbassistant", Context.MODE_PRIVATE);
    }

    public static String getString(final String key) {
        return getStringWithDefault(key, "");
    }

    public static String getStringWithDefault(final String key, final String defValue) {
        return getPreferences().getString(key, defValue);
    }
}
