/*
 * Keeps a static reference to the running application and initialises xUtils at startup.
 */
package cn.milerio.networktestlibrary.base;

import android.app.Application;

import org.xutils.x;

public class SendiApplication extends Application{
	private static SendiApplication instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		x.Ext.init(this);
	}

}
