package net.zaldavik.android.monitor.util;

public class URLUtils {

    public static String appendQueryParam(String url, String name, String value) {
        return url + (url.indexOf('?') < 0 ? "?" : "&") + name + "=" + value;
    }

    /**
     * When the system property "zaldavik.server" is set (e.g. https://127.0.0.1:8443), returns the
     * URL with its scheme, host and port replaced by that value; otherwise the URL as written.
     * Path and query are kept.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("zaldavik.server");
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int pathStart = schemeEnd + 3;
        while (pathStart < url.length() && "/?#".indexOf(url.charAt(pathStart)) < 0) {
            pathStart++;
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(pathStart);
    }
}
