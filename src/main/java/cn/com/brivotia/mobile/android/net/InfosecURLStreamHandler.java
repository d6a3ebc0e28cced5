/*
 * Makes each URL opened through this handler return an InfosecHttpsURLConnection built from that
 * URL.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

@Keep
public class InfosecURLStreamHandler extends URLStreamHandler {
    @Override
    public URLConnection openConnection(URL u) {
        return new InfosecHttpsURLConnection(u);
    }
}
