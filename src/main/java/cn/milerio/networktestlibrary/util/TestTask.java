/*
 * Runs one Wi-Fi test on a background thread and reports to a Handler. onPreExecute checks that
 * Wi-Fi is enabled. doInBackground waits up to ten seconds for scan results, optionally runs a
 * connection test, then makes up to three connect attempts. onPostExecute builds a JSON report of
 * signal level, channel, co-channel networks and a recommended channel. The threads coordinate
 * through the volatile flags isGetWifiBean and testingConnect, which the listener callbacks,
 * setIsTestingConnect and onCancelled write. what 3 messages carry 10 and then 20; a what 2
 * message carries the JSON, or is sent empty when the test was cancelled or never started.
 */
package cn.milerio.networktestlibrary.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.milerio.networktestlibrary.bean.DhcpBean;
import cn.milerio.networktestlibrary.bean.SpeedBean;
import cn.milerio.networktestlibrary.bean.WifiBean;
import cn.milerio.networktestlibrary.listener.ProgressListener;
import cn.milerio.networktestlibrary.listener.WifiScanListener;

public class TestTask extends AsyncTask {
    private WifiScanner wifiScanner = null;
    /**
     * Volatile so the busy-wait in doInBackground sees the write made by the scan callback.
     */
    private volatile boolean isGetWifiBean = false;
    private DhcpBean dhcpBean = new DhcpBean();
    private WifiBean wifiBean = new WifiBean();
    /**
     * Replaced by the scan list; if no scan arrives it stays empty and the report finds no
     * channel.
     */
    private List<ScanResult> srList = new ArrayList<ScanResult>();
    private SpeedBean speedBean = null;
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String stringFormat = "%.2f";
    private String stringFormat2 = "%.3f";
    private ConnectionTester testUtil = null;
    private Context context;
    private String testPlace;
    private String completedMark = "";
	/**
	 * Busy-wait flag: doInBackground sets it true and spins until testProgressListener,
	 * setIsTestingConnect(false) or onCancelled clears it.
	 */
	private volatile boolean testingConnect = false;
	private String wifiPsd = "";
	/**
	 * Default connect result with zero counts, replaced by the string that testProgressListener
	 * receives.
	 */
	private String connTestResult = "{\"connect_times\":\"0\",\"connect_rate\":\"0 %\",\"connect_delay\":\"0 ms\",\"connect_ssid\":\" \",\"connect_mac\":\" \"}";

    private Handler eventHandler ;
    private boolean isTestConn;     //是否测试连接性能
    private boolean isTestNet;      //是否测试网络性能
    float fBandwidthDown = 0;
    private String sAccount = "";
    private String sBandwidthDown = "";
    private String sBandwidthUp = "";
	private boolean isCancelConnTest = false;
	/**
	 * Set in onPreExecute from the Wi-Fi enabled state; when false, doInBackground returns at once
	 * and onPostExecute sends an empty what 2 message.
	 */
	private boolean isStartTest = true;
    public TestTask(Context c,String testPlace,Handler handler) {
        this.context = c;
        this.testPlace = testPlace;
        // By default the connection phase is off and the network phase is on.
        isTestConn = false;
        isTestNet = true;
        eventHandler = handler;
        testUtil = new ConnectionTester(context);
        completedMark = "";

		// An empty stored value gives 0 and "100" gives 100.0f; a non-numeric value makes
		// Float.valueOf throw NumberFormatException out of the constructor.
		fBandwidthDown = PrefsUtil.getStringWithDefault("custom_bandwidthDown", "0").equals("")?0:Float.valueOf(PrefsUtil.getStringWithDefault("custom_bandwidthDown", "0"));
        sAccount = PrefsUtil.getString("custom_account");
        // Empty strings are turned into "0" for both bandwidth figures.
        sBandwidthDown = PrefsUtil.getString("custom_bandwidthDown").equals("")?"0":PrefsUtil.getString("custom_bandwidthDown");
        sBandwidthUp = PrefsUtil.getString("custom_bandwidthUp").equals("")?"0":PrefsUtil.getString("custom_bandwidthUp");

    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Wi-Fi was off in onPreExecute, so no scanning or testing is done.
        if (!isStartTest)
            return "";

		wifiScanner = new WifiScanner(context);
		// The listener is attached before the wait so the callback can end it.
		wifiScanner.setListener(wifiListener);
        long tempTime = System.currentTimeMillis();
        // wait for scan results, giving up after 10 seconds
        while (!isGetWifiBean) {
            // Spins without sleeping until the scan callback sets the flag or 10000 ms pass; after
            // a timeout the beans keep their defaults and srList stays empty.
            if (System.currentTimeMillis() - tempTime > 10000 && tempTime != 0) {
                isGetWifiBean = true;
            }
        }
		// Unregisters the scanner whether results arrived or the wait timed out.
		wifiScanner.unregister();

		speedBean = new SpeedBean();

		if (isCancelled())
        	return null;

		Message msg = eventHandler.obtainMessage();
		msg.what = 3 ;
		msg.obj = 10;
		eventHandler.sendMessage(msg);
		if(isTestConn){
			LogUtil.log("NetTestTask connect test ----------------------");
			// Publishes SSID and BSSID, but onProgressUpdate here ignores the values and only
			// clears HTTP downloading when cancelled or not started.
			publishProgress(wifiBean.getSsid(),wifiBean.getBssid());
			// Pending what 1 messages are removed, then the thread spins until
			// setIsTestingConnect(false) or onCancelled releases it, and what 1 is posted 300 ms
			// later.
			eventHandler.removeMessages(1);
			testingConnect = true;
			while(testingConnect);
			eventHandler.sendEmptyMessageDelayed(1,300);
			if(!isCancelConnTest){
				// Passes 3 retries and 500 as the sleep time; testProgressListener stores the
				// result and clears testingConnect, which ends the following spin.
				testUtil.startConnectTest(wifiBean.getSsid(),wifiPsd,wifiBean.getBssid(), 3, 500, testProgressListener, context);
				testingConnect = true;
				while(testingConnect);
				if (isCancelled())
					return null;

				try {
					// Waits 2000 ms after the connection test before the network phase.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if (isCancelled())
			return null;

		msg = eventHandler.obtainMessage();
		msg.what = 3 ;
		msg.obj = 20 ;
		eventHandler.sendMessage(msg);
		if(isTestNet){
			WifiConnector connector = new WifiConnector(context);
			int index = 0;
			// Makes at most three attempts, stopping early once isWifiConnected reports a
			// connection.
			while(!connector.isWifiConnected(context) && index != 3){
				connector.connectIfNeeded( wifiBean.getSsid(), wifiPsd);
				index++;
			}
		}
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
		LogUtil.log("onCancelled  ----------------------");
        // Clearing testingConnect ends any connect-phase spin, so doInBackground can reach its
        // isCancelled check.
        testUtil.setHttpDownloading(false);
		testingConnect = false;
        if(wifiScanner != null){
            try {
                // The catch also nulls the scanner, so a later cancel does not try to unregister
                // it again.
                wifiScanner.unregister();
                wifiScanner = null;
            }catch (Exception e){
                wifiScanner = null;
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
		LogUtil.log("onPostExecute  ----------------------");

        // Reports only when the task ran and was not cancelled. Otherwise HTTP downloading is
        // stopped and an empty what 2 message is still sent, so the handler learns that the task
        // ended.
        if(!isCancelled() && isStartTest){
            JSONObject json = new JSONObject();
            try {
                json.put("test_place",testPlace);
				json.put("level",wifiBean.getLevel());

                //获取当前连接热点频率的信道
                int frequency = -1;
                if (srList!= null){
                    for (ScanResult sr : srList){
                        // The first match wins; its frequency supplies both the channel field and
                        // the band flag.
                        if(sr.BSSID.equals(wifiBean.getBssid())){
                            frequency = sr.frequency;
                            json.put("channel",""+WifiScanner.frequencyToChannel(sr.frequency));
                            break;
                        }
                    }
                }
                // The switch below handles flag values 0 and 1 and writes no recommendation for
                // any other value.
                int flag = WifiScanner.isFiveGhzFrequency(frequency);

                //获取频率特征或信道相同的网络信息
                List<ScanResult> sr_flg = new ArrayList<>();
                JSONArray cochannellist = new JSONArray();
                // A single pass fills two sets. Networks whose flag equals the connected one go
                // into sr_flg for the recommendation. Networks on exactly the same frequency, the
                // connected access point included, go into cochannel_list.
                for(int i = 0 ; i < srList.size() ; i++){
                    if(WifiScanner.isFiveGhzFrequency(srList.get(i).frequency) == flag){
						sr_flg.add(srList.get(i));
                    }
                    if(srList.get(i).frequency == frequency){
                        JSONObject co = new JSONObject() ;
                        co.put("ssid",srList.get(i).SSID);
                        co.put("bssid",srList.get(i).BSSID);
                        co.put("frequency",srList.get(i).frequency);
                        co.put("level",srList.get(i).level);
                        co.put("channel",WifiScanner.frequencyToChannel(srList.get(i).frequency));
                        cochannellist.put(co);
                    }
                }
                json.put("cochannel_list",cochannellist);

                //计算均衡信道
                switch (flag){
                    case 0:
                        json.put("recommended_channel",""+WifiScanner.bestChannel2G(sr_flg));
                        break;
                    case 1:
                        json.put("recommended_channel",""+WifiScanner.bestChannel5G(sr_flg));
                        break ;
                    default:break;
                }

				LogUtil.log("json = "+json.toString());
                Message msg = eventHandler.obtainMessage();
                msg.what = 2 ;
                msg.obj = json.toString();
                eventHandler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            testUtil.setHttpDownloading(false);
            eventHandler.sendEmptyMessage(2);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(!NetworkUtil.isWifiEnabled(context)){
            isStartTest = false;
            LogUtil.showLongToast("WiFi没有开启，请开启WiFi");
        }else{
            isStartTest = true;
        }

    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
        if (isCancelled() ||  !isStartTest){
            testUtil.setHttpDownloading(false);
        }
    }

    public void setIsHttpDownloading(boolean isDownloading){
        testUtil.setHttpDownloading(isDownloading);
    }

    /**
     * Passing false from another thread releases the busy-wait in doInBackground.
     */
    public void setIsTestingConnect(boolean isTesting){
        testingConnect = isTesting;
    }

	private ProgressListener testProgressListener = new ProgressListener(){
		@Override
		public void onConnectTestResult(String result) {
			LogUtil.log("onConnectTestResult : " + result);
			connTestResult = result;
			testingConnect = false;
		}
	};

    private WifiScanListener wifiListener = new WifiScanListener() {
        @Override
        public void onScanStart() {

        }

        @Override
        public void onScanUpdate(List<ScanResult> r) {
        }

        @Override
        public void onScanResultsAvailable(List<ScanResult> r) {
			LogUtil.log("scanresultsavailable");
            // The list and both beans are stored before the volatile isGetWifiBean write, so the
            // waiting thread sees them filled once the flag is true.
            srList = r;
            dhcpBean = wifiScanner.getDhcpInfo();
            wifiBean = wifiScanner.getConnectionInfo();
            isGetWifiBean = true;
        }
    };

}
