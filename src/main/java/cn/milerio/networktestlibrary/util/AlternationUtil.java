/*
 * Bridge object for a WebView. JavaScript calls wifiTest, which forwards its argument to the
 * registered listener.
 */
package cn.milerio.networktestlibrary.util;

import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.milerio.networktestlibrary.listener.AlternationListener;

public class AlternationUtil {
    private Context context ;
    private AlternationListener mListener;
    public AlternationUtil(Context c){
        context = c;
    }

    public void setAlternationListener(AlternationListener l){
        mListener = l ;
    }

    @JavascriptInterface
    public void wifiTest(String input){
        // Calls from JavaScript that arrive before a listener is set are dropped without notice.
        if(mListener != null){
            mListener.JSCallAndroid(input);
        }
    }

}
