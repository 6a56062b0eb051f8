package androidx.activity;

/** The app's string-building helpers, kept under the name its code calls them by. */
public class a_2 {

    public static StringBuilder t(String a, int b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static StringBuilder x(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static StringBuilder y(String a, String b, String c, String d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    public static String D(String a, String b, String c) {
        return a + b + c;
    }

    public static String C(String a, String b) {
        return a + b;
    }
}
