/*
 * Callback that receives command strings JavaScript passes through AlternationUtil.wifiTest.
 */
package cn.milerio.networktestlibrary.listener;

public interface AlternationListener {
    public void JSCallAndroid(String cmd);
}
