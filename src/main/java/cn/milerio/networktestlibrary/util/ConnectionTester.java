/*
 * Runs a Wi-Fi connection test through WifiConnector and passes the resulting string to a
 * ProgressListener. It also carries counters and timestamps for DNS, HTTP, TCP and UDP
 * measurements, all starting at zero.
 */
package cn.milerio.networktestlibrary.util;

import android.content.Context;

import cn.milerio.networktestlibrary.ftp.ConnectionRecorder;
import cn.milerio.networktestlibrary.listener.ProgressListener;

public class ConnectionTester {

    private Context context = null;

	/**
	 * Starts true; TestTask clears it through setHttpDownloading when the task is cancelled or
	 * never starts.
	 */
	boolean httpDownloading = true;
	long lastHttpTime = 0;
	long downloadStartTime = 0;
	long downloadEndTime = 0;
	long downloadBytes = 0;
	long beginUploadTime = 0;
	long endUploadTime = 0;
	long uploadBytes = 0;
	long sumDelayDns = 0;
	long countDnsNumber = 0;
	long minDelayDns = 0;
	long maxDelayDns = 0;
	long lossCount = 0;
	long sentCount = 0;
	long receivedCount = 0;
	long minDelay = 0;
	long maxDelay = 0;
	long sumDelay = 0;
	boolean isDns = false;
	boolean isHttp = false;
	boolean isTcp = false;
	boolean isUdp = false;
	private long lastTime = 0;
	private long startTime = 0;
	private long endTime = 0;
	private long totalTime = 0;

	private long lastIsShowTime = 0;
	private long totalBytes = 0;
	private int errorTime = 0;
    private ConnectionRecorder connectionRecorder = new ConnectionRecorder();
    private boolean isContinueTest = false;
    private String psString = "%.2f";
    public ConnectionTester(Context context){
        this.context = context;
    }

    /**
     * Uses the context parameter here, not the field set in the constructor.
     */
    public void startConnectTest(String ssid, String password, String bssid,
                               int retryTimes, int sleepTime, final ProgressListener progressListener , Context context){
        // The new instance is not kept; the callback and connect calls that follow go through
        // static methods.
        new WifiConnector(context);
        // The callback is registered before connectTo is called, and it forwards each result
        // string unchanged to progressListener.
        WifiConnector.setCallback(new WifiConnector.ConnectCallback() {
            @Override
            public void onResult(String result) {
                progressListener.onConnectTestResult(result);
            }
        });
        WifiConnector.connectTo(ssid, password, bssid, context, retryTimes, sleepTime);
    }

	public void setHttpDownloading(boolean isHttpDownloading){
		this.httpDownloading = isHttpDownloading;
	}
}
