/*
 * Static helpers that write info-level Android logs, under a fixed or a caller-supplied tag, and
 * show long toasts through the xUtils application context.
 */
package cn.milerio.networktestlibrary.util;

import android.util.Log;
import android.widget.Toast;

import org.xutils.x;

/**
 * 日志工具
 */

public class LogUtil {
	/**
	 * 自编日志的标签
	 */
	private static final String TAG = "wifihelper";

	/**
	 * 日志输出
	 */
	public static void log(String message) {
		logWithTag(TAG, message);
	}

	/**
	 * Toast输出
	 */
	private static void showToast(String message, int length) {
		// x.app() relies on x.Ext.init having run, which SendiApplication does in onCreate.
		Toast.makeText(x.app(), message, length).show();
	}

	/**
	 * 自定义日志输出
	 */
	public static void logWithTag(String TAG, String message) {
		Log.i(TAG, message);
	}

	/**
	 * Toast日志输出
	 */
	public static void showLongToast(String message) {
		showToast(message, Toast.LENGTH_LONG);
	}

}
