/*
 * Callback that receives a connect-test result string, as used by ConnectionTester and TestTask.
 */
package cn.milerio.networktestlibrary.listener;

public interface ProgressListener {
	public void onConnectTestResult(String result);
}
