package net.zaldavik.android.monitor.util;

public class URLUtils {

    public static String appendQueryParam(String url, String name, String value) {
        return url + (url.indexOf('?') < 0 ? "?" : "&") + name + "=" + value;
    }
}
