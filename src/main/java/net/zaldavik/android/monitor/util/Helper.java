/*
 * Static helpers for the monitoring side of the app: building HTTP clients and JSON posts,
 * deriving plan limits and comma-wrapped lists of over-limit family, member and place ids from
 * Config and DatabaseInterface, holding reference-counted CPU and Wi-Fi locks, registering
 * geofences for stored places, and showing toasts, dialogs and upgrade prompts. Shared state lives
 * in mutable static fields: lock counters and lock objects, the cached geofence PendingIntent, the
 * lazily created HelperNew and a main-looper Handler that toasts for callers on any thread. Each
 * lockCpu or lockWifi call needs a matching unlock, and geofence re-registration clears
 * Constants.registry before rebuilding it.
 */
package net.zaldavik.android.monitor.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.os.LocaleListCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.CancelWorkRunnable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.zaldavik.android.BaseAppCompatActivity;
import net.zaldavik.android.EditProfileActivityNew;
import net.zaldavik.android.InAppBillingIntroActivity;
import net.zaldavik.android.R;
import net.zaldavik.android.ZaldaVikNotification;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.core.MemberSetting;
import net.zaldavik.android.geofences.Constants;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.core.LocationReceiver;
import net.zaldavik.android.monitor.core.listener.GPSLiveCaptureNew;
import net.zaldavik.android.monitor.protocol.BaseEvent;
import net.zaldavik.android.monitor.protocol.ErrorResponse;
import net.zaldavik.android.monitor.protocol.EventRequest;
import net.zaldavik.android.protocol.GetMemberResponse;
import net.zaldavik.android.protocol.GetPlacesResponse;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.protocol.MemberSettingResponse;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.SingleMediaScanner;
import net.zaldavik.android.workers.CallWorker;
import net.zaldavik.android.workers.UploadDataWorker;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract only for its two instance methods; every other member is static and reached through the
 * class name, while getInstance supplies a HelperNew for the abstract pair.
 */
public abstract class Helper {

    private static final SimpleDateFormat sFormatter =
            new SimpleDateFormat("MM-dd-yyyy HH:mm", Locale.US);

    /**
     * Filled by lockCpu on its first call and reused afterwards, so later calls skip the system
     * service lookup.
     */
    public static PowerManager powerManager = null;
    /**
     * One partial wake lock shared by every caller of lockCpu; cpuLockCounter, not the number of
     * acquire calls, decides when it is released.
     */
    public static PowerManager.WakeLock cpuWakeLock = null;
    public static WifiManager.WifiLock wifiLock = null;
    /**
     * Each counter goes up on every lock call and down on every unlock call, and the matching lock
     * is released only once its counter is zero or below. Example: two lockCpu calls and then one
     * unlockCpu leave cpuLockCounter at 1, so the wake lock stays held until a second unlockCpu.
     */
    public static int cpuLockCounter = 0;
    public static int wifiLockCounter = 0;
    // Posting on main handler.
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Only what == 1 is handled: obj must be the String to show, and the toast uses
                // the application context, so no Activity is needed. showMessageDialog with type 1
                // posts these messages, and because this handler runs on the main looper a caller
                // on a background thread can still produce a toast. Any other what value is
                // ignored.
                switch (msg.what) {
                    case 1:
                        Toast.makeText(FamilyContant.appContext, (String) msg.obj, Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (Exception e) {
                LogWriter.logException(e);
            }

        }
    };

    /**
     * Filled lazily by getGeofencePendingIntent and then reused, so removeGeofences in
     * unregisterGeofence targets the same PendingIntent that addGeofences registered the fences
     * with.
     */
    public static PendingIntent geofencePendingIntent;

    /**
     * Holds the object returned by getInstance; because the field is public, assigning it directly
     * changes what later getInstance calls return.
     */
    public static HelperNew instance = null;


    /**
     * Implemented by HelperNew, the concrete subclass that getInstance creates, so callers reach
     * these two methods through getInstance().
     */
    public abstract Intent createStartIntent(Activity activity);

    public abstract String getFileFromUri(Uri imageUri, Activity activity);


    /**
     * Create new HttpComponents instance.
     *
     * @return HttpComponents instance.
     */
    public static HttpClient createHttpClient() {
        // Registers plain HTTP on port 80 and HTTPS on port 443 behind a
        // ThreadSafeClientConnManager, so one returned client can serve requests from several
        // threads, and forces HTTP/1.1 with UTF-8 content. If any setup step throws, a
        // DefaultHttpClient with library defaults is returned instead, so the caller receives a
        // client in either case.
        try {
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", socketFactory, 443));
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                    params, registry);
            return new DefaultHttpClient(manager, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Create new HttpClient instance with parameter.
     *
     * @param params - connection parameters.
     * @return HttpClient instance.
     */
    public static HttpClient createHttpClientWithParams(HttpParams params) {
        // Same setup as createHttpClient, except that the version and charset are written into the
        // caller's params object, which is modified in place and then shared by the connection
        // manager and the client. If anything throws, the fallback client ignores the given params
        // entirely.
        try {
            SSLSocketFactory ssl_factory = SSLSocketFactory.getSocketFactory();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", ssl_factory, 8443));
            registry.register(new Scheme("https", ssl_factory, 443));

            ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params,
                    registry);
            return new DefaultHttpClient(mgr, params);

        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Create Helper instance.
     *
     * @return Helper instance.
     */
    public static Helper getInstance() {
        // The first call creates the HelperNew; later calls return that same object for as long as
        // the field is not reassigned.
        if (instance == null) {
            instance = new HelperNew();
        }
        return instance;
    }

    /**
     * Create common progress dialog.
     *
     * @param context -  context.
     * @return Progress dialog.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        // we can create different style if required.
        ProgressDialog progress = new ProgressDialog(context,
                R.style.Theme_Light_Dialog);
        // The dialog is made non-cancelable, so back presses and outside taps do not close it and
        // the caller has to dismiss it.
        progress.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progress.setCancelable(false);
        return progress;
    }

    /**
     * Shortens an id to "%" plus its last seven characters. Example: "abcdef123456" has length 12,
     * so substring(5, 12) gives "f123456" and the result is "%f123456". Null or empty input gives
     * "", ids shorter than eight characters come back unchanged, and an id that already contains
     * "%" is returned as is, so applying the method twice gives the same result as applying it
     * once.
     */
    public static String formatAbbreviatedId(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return "";
        }
        final int len = uuid.length();
        if (len < 8 || uuid.contains("%")) {
            return uuid;
        }
        return "%" + uuid.substring(len - 7, len);
    }

    /**
     * Serializes a DOM tree by hand, recursing over child nodes. Node type 3 (text) appends its
     * value as is; type 9 (document) writes an XML declaration and then its children, with no
     * closing tag; any other node becomes an opening tag with its attributes, then its children,
     * then a closing tag. Example: element a with attribute x="1" and a text child "hi" becomes <a
     * x="1" >hi</a>, including the extra spaces the code inserts around the attribute list.
     */
    public static String nodeToString(Node node) {

        StringBuilder sb = new StringBuilder();
        if (node.getNodeType() == 3 /* TEXT_NODE */) {
            sb.append(node.getNodeValue());
        } else {
            if (node.getNodeType() == 9) { // Document
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            } else {
                StringBuffer sbPre = new StringBuffer();
                for (int i = 0; i < node.getAttributes().getLength(); i++) {
                    sbPre.append(" ");
                    sbPre.append(node.getAttributes().item(i).getNodeName());
                    sbPre.append("=\"" + node.getAttributes().item(i).getNodeValue()
                            + "\" ");
                }

                sb.append("<");
                sb.append(node.getNodeName());
                sb.append(" ");
                sb.append(sbPre);
                sb.append(">");
            }

            NodeList children = node.getChildNodes();
            int len = children.getLength();

            for (int i = 0; i < len; i++) {
                sb.append(nodeToString(children.item(i)));
            }

            if (node.getNodeType() != 9) { // Document
                sb.append("</");
                sb.append(node.getNodeName());
                sb.append(">");
            }

        }
        return sb.toString();
    }

    /**
     * Reads the entity line by line as UTF-8 and appends "\n" after every line, so any non-empty
     * result ends with a newline. Every exception, including the NullPointerException from a
     * response with no entity, is swallowed and gives "", so an empty return cannot tell a failed
     * read from an empty body.
     */
    public static String readResponseBody(HttpResponse response) {
        String strResponse = "";
        try {

            Objects.toString(response.getStatusLine());
            // get response body
            InputStream content = response.getEntity().getContent();
            if (content != null) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        content, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                content.close();

                strResponse = sb.toString();

            }

        } catch (Exception ex) {
        }
        return strResponse;
    }

    /**
     * Looks up the images folder inside the public DCIM directory and creates it only when
     * findFile returns null, so repeated calls reuse one folder instead of creating duplicates.
     */
    public static DocumentFile getImageDirectory() {
        DocumentFile baseDir = DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        DocumentFile mediaDir = baseDir.findFile("ZaldaVik Images");
        if (mediaDir == null) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "directory path : create ");
            }
            mediaDir = baseDir.createDirectory("ZaldaVik Images");
        }
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "directory path : create : " + mediaDir.getUri().getPath());
        }

        return mediaDir;
    }

    /**
     * Same find-or-create pattern as getImageDirectory, but under the app directory from the msg
     * package's Helper.getAppDir(); deleteFamily uses this folder to find the member photo it
     * deletes.
     */
    public static DocumentFile getProfilePhotoDirectory() {
        DocumentFile baseDir = net.zaldavik.android.msg.Helper.getAppDir();
        DocumentFile photoDir = baseDir.findFile("ZaldaVik Profile Photos");
        if (photoDir == null) {
            photoDir = baseDir.createDirectory("ZaldaVik Profile Photos");
        }
        return photoDir;
    }

    /**
     * Accepts directories only; the private constructor means only code inside Helper can create
     * one.
     */
    public static class DirFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }

        private DirFilter() {
        }
    }


    /**
     * True only when the active family's cached member list has at least two entries; a null list
     * counts as false.
     */
    public static boolean hasMultipleMembers() {
        ArrayList<Member> memberList = GetFamilyMembers.getMemberList(Config.getFamilyId());
        return memberList != null && (memberList.size() > 1);
    }

    /**
     * True when the active family has at least one place; a null list from GetPlaces counts as
     * none.
     */
    public static boolean hasPlaces() {
        ArrayList<Place> placeArray = GetPlaces.getPlaces(Config.getFamilyId());
        return (placeArray != null && placeArray.size() > 0);
    }

    /**
     * True once the profile flow has stored "isprofilecompleted" as "true"; never written or
     * "false" reads as incomplete.
     */
    public static boolean isProfileComplete() {
        return Config.getString2("isprofilecompleted").equals("true");
    }


    /**
     * A null activity counts as gone, so callers can pass a possibly missing Activity and skip UI
     * work whenever this returns true.
     */
    public static boolean isActivityGone(Activity activity) {
        return activity == null || activity.isDestroyed() || activity.isFinishing();
    }


    /**
     * If the LOCATION_MODE setting cannot be found, locationMode keeps its initial 0, which equals
     * LOCATION_MODE_OFF, so location is reported as disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }


    /**
     * Two rules decide the result. With "MUST" in any case, true comes as soon as the family count
     * reaches maxfamilyfp. Otherwise the count must exceed the limit and the answer is throttled:
     * true at most once per 86,400,000 ms (24 hours), tracked by premiumdialogopentimefp, which is
     * stamped only when true is returned. Example: limit 2, three families, last stamp 30 hours
     * ago gives true and a new stamp; a call one hour later gives false. maxfamilyfp must parse as
     * an integer or parseInt throws.
     */
    public static boolean isFamilyLimitReached(String isNotesHeaderText) {
        boolean ret = false;

        String TAG = FamilyContant.tag;

        ArrayList<String> familyArray = DatabaseInterface.getFamilyList(1);

        int limit = Integer.parseInt(Config.getString2("maxfamilyfp"));

        if (isNotesHeaderText.equalsIgnoreCase("MUST") && familyArray.size() >= limit) {
            return true;
        }
        if (familyArray.size() > limit) {

            long old_time = Config.getLong2("premiumdialogopentimefp");
            long time_current = System.currentTimeMillis();
            if ((time_current - old_time) > 86400000) {
                ret = true;
                Config.setLong("premiumdialogopentimefp", time_current);
            }

        }
        return ret;
    }

    /**
     * Reaching the limit counts as reached, so geoplacelimitfp 5 with exactly 5 places returns
     * true. A null place list returns false, but the limit is parsed before that check, so a
     * missing or non-numeric geoplacelimitfp throws NumberFormatException even then.
     */
    public static boolean isPlaceLimitReached() {
        boolean ret = false;
        ArrayList<Place> placeArray = GetPlaces.getPlaces(Config.getFamilyId());
        int limit = Integer.parseInt(Config.getString2("geoplacelimitfp"));
        if (placeArray != null) {
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "Place Limit : " + limit);
            }
            if (placeArray.size() >= limit) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Same rule as isPlaceLimitReached applied to the active family's members and maxmemberfp: a
     * count equal to the limit already counts as reached, and a null member list returns false.
     */
    public static boolean isMemberLimitReached() {
        boolean ret = false;
        ArrayList<Member> memberList = GetFamilyMembers.getMemberList(Config.getFamilyId());
        int limit = Integer.parseInt(Config.getString2("maxmemberfp"));
        if (memberList != null) {
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "Member Limit : " + limit);
            }
            if (memberList.size() >= limit) {
                ret = true;
            }
        }

        return ret;

    }


    /**
     * Ad-free needs both a stored purchase record and ads switched off through disableadsfp; a
     * purchase record while disableadsfp is not "1" still reads as not ad-free.
     */
    public static boolean isAdFreePurchased() {
        return !TextUtils.isEmpty(Config.getString2("paymentpurchasedetailsFP")) && !areAdsEnabled();
    }


    /**
     * Each call raises cpuLockCounter even when the wake lock is already held, so every call must
     * be paired with an unlockCpu. The PowerManager and the partial wake lock are created once and
     * reused; acquire runs only when the lock is not held, and because it is acquired without a
     * timeout it stays held until unlockCpu releases it. Exceptions are logged, but by then the
     * counter has already been raised.
     */
    public static synchronized void lockCpu() {

        try {

            cpuLockCounter++;
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "lockCPU : counter[" + cpuLockCounter + "]");
            }
            if (powerManager == null) {
                powerManager = (PowerManager) FamilyContant.appContext.getSystemService(
                        Context.POWER_SERVICE);
            }
            if (cpuWakeLock == null) {
                cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "ZaldaVik.lock");
            }
            if (cpuWakeLock.isHeld()) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.INFO, "lockCPU: already locked");
                }
            } else {
                cpuWakeLock.acquire();
            }

        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Wi-Fi counterpart of lockCpu, using a WIFI_MODE_FULL lock and wifiLockCounter with the same
     * pairing rule; there is no try block here, so any exception from the Wi-Fi service reaches
     * the caller after the counter was raised.
     */
    public static synchronized void lockWifi() {
        wifiLockCounter++;
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "lockWiFI : counter[" + wifiLockCounter + "]");
        }
        WifiManager wifiManager = (WifiManager) FamilyContant.appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiLock == null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
        }
        if (wifiLock.isHeld()) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "lockWiFi: already locked");
            }
        } else {
            wifiLock.acquire();
        }
    }

    /**
     * Content is left alone when file.exists() and file.length() is positive. PNG is lossless, so
     * quality 100 has no effect.
     */
    public static void saveBitmapAsPng(Bitmap bitmap, DocumentFile file) {

        if (file.exists() && file.length() > 0) {
            LogWriter.log(Log.DEBUG, "Media already exist : " + file.getUri().getPath());
        } else {
            LogWriter.log(Log.DEBUG, "Media Path to create : " + file.getUri().getPath());

            try {
                OutputStream outstr =  FamilyContant.appContext.getContentResolver().openOutputStream(file.getUri());
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
                outstr.flush();
                outstr.close();
            } catch (FileNotFoundException e) {
                LogWriter.logException(e);
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }
    }

    /**
     * Only subfolders named "ZaldaVik Profile Photos" are descended into. Every entry for which
     * isDirectory() is false gets its own SingleMediaScanner. A null listing ends the scan.
     */
    public static void scanMediaFiles(DocumentFile directory) {
        if (directory.exists()) {
            DocumentFile[] dirfiles = directory.listFiles();
            if (dirfiles == null)
                return;

            for (int i = 0; i < dirfiles.length; i++) {
                if (dirfiles[i].isDirectory()) {
                    if (dirfiles[i].getName().equals("ZaldaVik Profile Photos")) {
                        scanMediaFiles(dirfiles[i]);
                    }
                } else {
                    new SingleMediaScanner(FamilyContant.appContext, dirfiles[i]);
                }
            }
        }
    }

    /**
     * Deletes the Firebase installation, clears the stored fcm_token at once, and requests a fresh
     * token only after the delete task completes. onComplete runs whether the delete succeeded or
     * failed, so a new token is requested either way. On success the new token is written to
     * fcm_token; on failure it is logged and fcm_token stays "" until a later refresh succeeds.
     */
    public static void refreshFcmToken() {

        if (LogWriter.isLoggable(Log.ERROR)) {
            LogWriter.log(Log.ERROR, "Going to send request to get C2DM token");
        }
        String tokenStr = Config.getPrefString("fcm_token");
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "fcm Token before deletion: " + tokenStr);
        }
        Task<Void> deleteTask = FirebaseInstallations.getInstance().delete();
        // Cleared right away rather than after the async delete, so while the refresh is pending
        // anyone reading fcm_token sees "" instead of the token being replaced.
        Config.setString("fcm_token", "");
        tokenStr = Config.getPrefString("fcm_token");
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "fcm Token deleted. Proof: " + tokenStr);
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "Getting new fcm token");
        }
        deleteTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> deleteResult) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {

                                    if (LogWriter.isLoggable(Log.WARN)) {
                                        LogWriter.log(Log.DEBUG, "Fetching FCM registration token failed : " + task.getException());
                                    }

                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();

                                if (LogWriter.isLoggable(Log.INFO)) {
                                    LogWriter.log(Log.ERROR, "FCM token : " + token);
                                }

                                if (LogWriter.isLoggable(Log.DEBUG)) {
                                    LogWriter.log(Log.DEBUG, "fcm token : " + token);
                                }

                                Config.setString("fcm_token", token);

                            }
                        });
            }
        });


    }

    /**
     * & is replaced first so the & inside entities added by later replacements is not escaped
     * again. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null value is stored as "".
     * None of these characters is special in replaceAll's regex syntax.
     */
    public static void setEscapedAttribute(Element element, String name, String value) {
        if (value == null) {
            value = "";
        } else {
            value = value.replaceAll("&", "&amp;");
            value = value.replaceAll("<", "&lt;");
            value = value.replaceAll(">", "&gt;");
            value = value.replaceAll("\"", "&quot;");
            value = value.replaceAll("\'", "&apos;");
        }
        element.setAttribute(name, value);
    }

    /**
     * Builds a comma-wrapped list of the family ids that come after the first maxfamilyfp families
     * and stores it under extrafamilyid. Example: families [A, B, C, D] with limit 2 give ",C,D,";
     * with two or fewer families the result is just ",". With commas on both sides, every listed
     * id appears as ",ID,". Empty ids past the limit are skipped.
     */
    public static void updateExtraFamilyIds() {

        String TAG = FamilyContant.tag;
        ArrayList<String> familyArray = DatabaseInterface.getFamilyList(1);
        String extrafamilyids = ",";

        int Fpslimit;
        String slimit = Config.getString2("maxfamilyfp");
        // An empty setting falls back to a limit of 2, unlike isFamilyLimitReached, which parses
        // maxfamilyfp directly.
        if (!TextUtils.isEmpty(slimit)) {
            Fpslimit = Integer.parseInt(slimit);
        } else {
            Fpslimit = 2;
        }

        for (int x = 0; x < familyArray.size(); x++) {
            if (x < Fpslimit) {
                continue;
            } else {
                if (!TextUtils.isEmpty(familyArray.get(x))) {
                    extrafamilyids = extrafamilyids + familyArray.get(x) + ",";
                }
            }
        }

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "extraFamilyIDs : " + extrafamilyids);
        }
        Config.setString("extrafamilyid", extrafamilyids);

    }

    /**
     * For each non-empty family id, takes that family's member limit from the payment data's
     * precision field (3 when empty), moves the current user (uuidFP) to the front, and lists
     * members from index limit onward as extra. Example: members [X, Y, Me, Z] with limit 2 are
     * reordered to [Me, X, Y, Z], giving ",Y,Z,". The list is written to the FAMILY row, updated
     * when the family exists and inserted otherwise, and also copied to extramembersuuid when the
     * family is the active one.
     */
    public static void updateExtraMemberUuids() {

        String TAG = FamilyContant.tag;
        ArrayList<String> familyArray = DatabaseInterface.getFamilyList(1);
        DatabaseInterface db = DatabaseInterface.getInstance();
        for (int x = 0; x < familyArray.size(); x++) {

            String currentFID = familyArray.get(x);

            if (!TextUtils.isEmpty(currentFID)) {
                int Fpslimit;
                String TAGI = FamilyContant.tag;
                String strlimit = DatabaseInterface.getFamilyPaymentData(currentFID).precision;
                if (!TextUtils.isEmpty(strlimit)) {
                    Fpslimit = Integer.parseInt(strlimit);
                } else {
                    Fpslimit = 3;
                }
                ArrayList<Member> memberArray = GetFamilyMembers.getMemberList(currentFID);

                ArrayList<Member> sortMemberArray = new ArrayList<Member>();
                if (memberArray != null) {
                    if (memberArray.size() > 0) {
                        for (int i = 0; i < memberArray.size(); i++) {
                            if (memberArray.get(i).uuid.equals(Config.getString2("uuidFP"))) {
                                // Putting the current user first keeps them inside the first limit
                                // slots whenever the limit is at least 1, so the extra list holds
                                // other members only.
                                sortMemberArray.add(0, memberArray.get(i));
                            } else {
                                sortMemberArray.add(memberArray.get(i));
                            }

                        }
                    }
                }

                String extraMembersUUIDs = ",";
                for (int y = 0; y < sortMemberArray.size(); y++) {

                    if (y >= Fpslimit) {
                        Member mb = sortMemberArray.get(y);
                        if (mb != null) {
                            extraMembersUUIDs = extraMembersUUIDs + mb.uuid + ",";
                        }
                    }
                }
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "extraMemberUUIDs for family : " + currentFID + " --> " + extraMembersUUIDs);
                }
                ContentValues values = new ContentValues();
                if (DatabaseInterface.hasFamily(currentFID)) {
                    values.put("_extramembersuuids", extraMembersUUIDs);
                    String whereClause = "_familyid=" + currentFID;
                    db.updateRows("FAMILY", values, whereClause);
                } else {
                    values.put("_familyid", currentFID);
                    values.put("_extramembersuuids", extraMembersUUIDs);
                    db.insertOrThrow("FAMILY", values);
                }
                if (Config.getFamilyId().equals(currentFID)) {
                    Config.setString("extramembersuuid", extraMembersUUIDs);
                }
            }
        }

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "extraMemberUUIDs for config family : " + Config.getFamilyId() + " --> " + Config.getString2("extramembersuuid"));
        }

    }

    /**
     * Returns the lowercase 32-character hex MD5 of the string's bytes in the platform default
     * charset. Each signed byte is shifted into 0..255 and padded to two digits: byte -1 becomes
     * 255 and prints "ff", while byte 10 prints "0a". If MD5 is unavailable the exception is
     * logged and "" is returned.
     */
    public final static String md5Hex(String tmpPass) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update((tmpPass).getBytes());
            byte b[] = md5.digest();
            int i;
            StringBuffer buf = new StringBuffer();
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            LogWriter.logException(e);
        }
        return "";
    }

    /**
     * Collects into one string, across all families, the addresses of the places past each
     * family's limit, read from the payment data's frequency field (2 when empty). Example: family
     * A with places [p1, p2, p3] and limit 2 plus family B with [q1] gives "," then p3's address
     * then ",". The address acts as the place id, the same key buildGeofencingRequest uses as the
     * request id, and the result is stored under extraplacesid for getExtraPlacesIds.
     */
    public static void updateExtraPlaceIds() {
        String TAG = FamilyContant.tag;
        ArrayList<String> arrayFamily = DatabaseInterface.getFamilyList(1);
        String extraPlacesIDs = ",";

        for (int i = 0; i < arrayFamily.size(); i++) {
            String CFIDFP = arrayFamily.get(i);
            if (!TextUtils.isEmpty(CFIDFP)) {
                int geoLimitInt;
                String geolimit;
                String tagi = FamilyContant.tag;
                geolimit = DatabaseInterface.getFamilyPaymentData(CFIDFP).frequency;
                if (!TextUtils.isEmpty(geolimit)) {
                    geoLimitInt = Integer.parseInt(geolimit);
                } else {
                    geoLimitInt = 2;
                }
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "geoLimitInt : " + geoLimitInt + " for FID : " + CFIDFP);
                }

                ArrayList<Place> placesarray = GetPlaces.getPlaces(CFIDFP);
                if (placesarray != null) {
                    for (int j = 0; j < placesarray.size(); j++) {
                        if (j < geoLimitInt) {
                            continue;
                        } else {
                            Place pla = placesarray.get(j);
                            if (pla != null) {
                                extraPlacesIDs = extraPlacesIDs + pla.address + ",";
                            }
                        }
                    }
                }
            }
        }
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "extraPlacesIDs : " + extraPlacesIDs);
        }
        Config.setString("extraplacesid", extraPlacesIDs);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and then closes both streams;
     * FileOutputStream opens the target without append, so an existing target is overwritten. Read
     * and write errors propagate as IOException.
     */
    public static void copyFile(File sourceLocation, File targetLocation)
            throws IOException {

        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "Copy File: " + sourceLocation.getAbsolutePath() + "==>" + targetLocation.getAbsolutePath());
        }
        InputStream in = new FileInputStream(sourceLocation);
        OutputStream out = new FileOutputStream(targetLocation);

        // Copy the bits from input stream to output stream
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }


    /**
     * Maps "zh_CN" and "zh_TW" to the simplified and traditional Chinese locales and passes any
     * other code whole to new Locale as the language, as with "fr". Nothing changes when the
     * result equals Locale.getDefault(). With isSystemLanguage the JVM default and the context's
     * resource configuration are replaced; otherwise the locale is handed to
     * AppCompatDelegate.setApplicationLocales as the app's own locale. An empty code applies
     * Locale.ROOT through the same two routes, without the equality check.
     */
    public static void setLanguage(Context context, String languageCode, boolean isSystemLanguage) {

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "setLanguage :: " + languageCode);
        }

        if (!TextUtils.isEmpty(languageCode)) {

            Locale locale;
            if (languageCode.equals("zh_CN")) {
                locale = Locale.SIMPLIFIED_CHINESE;

            } else if (languageCode.equals("zh_TW")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else {
                locale = new Locale(languageCode);
            }

            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "Locale locale :: " + locale);
            }

            Locale systemLocale = Locale.getDefault();

            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "systemLocale :: " + systemLocale);
            }

            if (systemLocale != null && systemLocale.equals(locale)) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.INFO, "Already correct language set");
                }
            } else {
                if (isSystemLanguage) {
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
                } else {
                    LocaleListCompat AppLocales = LocaleListCompat.create(locale);
                    AppCompatDelegate.setApplicationLocales(AppLocales);
                }

            }

        } else {

            if (isSystemLanguage) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Settings sytem Language:");
                }
                Locale emptyLocale = Locale.ROOT;
                Locale.setDefault(emptyLocale);
                Configuration config = new Configuration();
                config.locale = emptyLocale;
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            } else {
                LocaleListCompat AppLocales = LocaleListCompat.create(Locale.ROOT);
                AppCompatDelegate.setApplicationLocales(AppLocales);
            }

        }

    }

    /**
     * Removes a family locally. When it is the only family, login credentials and cached server
     * responses in Config are cleared first. Its SMS, location and family rows are deleted, its
     * notifications cancelled and its entries dropped from the in-memory member and place maps;
     * familyid is then cleared and, when others remain, the first remaining family becomes active.
     * Deleting the last family also removes the member photo and temporary profile file, cancels
     * the registrar and location work by name, and stops location updates.
     */
    public static void deleteFamily(String FIDTODelete) {
        String TAG = FamilyContant.tag;
        ArrayList<String> familyArray = DatabaseInterface.getFamilyList(1);
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "familyid array : " + familyArray + "\nConfig fid : " + FIDTODelete);
        }
        boolean isOnlyOneFamilyLeft = false;
        if (familyArray.size() == 1) {

            isOnlyOneFamilyLeft = true;
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "Delete last family");
            }
        }

        if (isOnlyOneFamilyLeft) {
            Config.setString("authid", "");
            Config.setString("password", "");
            Config.setString("familyname", "");
            Config.setString("emailid", "");
            Config.setString("memberImage", "");
            Config.setString("memberName", "");
            Config.setBoolean("ismemberadded", false);

            Config.setString("authResponseFP", "");
            Config.setString("familyMemberResponseFP", "");
            Config.setString("placesResponseFP", "");
            Config.setString("registerResponseFP", "");
            Config.setString("settingResponseFP", "");
        }


        DatabaseInterface.deleteSmsByFamily(FIDTODelete);
        DatabaseInterface.deleteFamilyLocations(FIDTODelete);
        DatabaseInterface.deleteFamily(FIDTODelete);

        // The six per-family notification ids from assignNotificationIds are cancelled only when
        // every one of the six maps has an entry for this family; if any map lacks it, none of the
        // six is cancelled here.
        HashMap<String, Integer> geofenceCount = ZaldaVikNotification.geofenceCounts;
        if (geofenceCount.containsKey(FIDTODelete)) {
            HashMap<String, Integer> checkinCount = ZaldaVikNotification.checkinCounts;
            if (checkinCount.containsKey(FIDTODelete)) {
                HashMap<String, Integer> notificationCache = ZaldaVikNotification.notificationCache;
                if (notificationCache.containsKey(FIDTODelete)) {
                    HashMap<String, Integer> notificationId = ZaldaVikNotification.notificationIds;
                    if (notificationId.containsKey(FIDTODelete)) {
                        HashMap<String, Integer> msgCount = ZaldaVikNotification.messageCounts;
                        if (msgCount.containsKey(FIDTODelete)) {
                            HashMap<String, Integer> speedcount = ZaldaVikNotification.speedCounts;
                            if (speedcount.containsKey(FIDTODelete)) {
                                net.zaldavik.android.msg.SmsBroadcastReceiver.cancelNotification(FIDTODelete, FamilyContant.appContext, false,
                                        geofenceCount.get(FIDTODelete));
                                net.zaldavik.android.msg.SmsBroadcastReceiver.cancelNotification(FIDTODelete, FamilyContant.appContext, false,
                                        checkinCount.get(FIDTODelete));
                                net.zaldavik.android.msg.SmsBroadcastReceiver.cancelNotification(FIDTODelete, FamilyContant.appContext, false,
                                        notificationCache.get(FIDTODelete));
                                net.zaldavik.android.msg.SmsBroadcastReceiver.cancelNotification(FIDTODelete, FamilyContant.appContext, false,
                                        notificationId.get(FIDTODelete));
                                net.zaldavik.android.msg.SmsBroadcastReceiver.cancelNotification(FIDTODelete, FamilyContant.appContext, false,
                                        msgCount.get(FIDTODelete));
                                net.zaldavik.android.msg.SmsBroadcastReceiver.cancelNotification(FIDTODelete, FamilyContant.appContext, false,
                                        speedcount.get(FIDTODelete));


                            }
                        }
                    }
                }
            }
        }
        // The family id itself is also used as a notification id and parsed with Integer.valueOf,
        // so a non-numeric family id throws NumberFormatException at this point.
        if (!TextUtils.isEmpty(FIDTODelete)) {
            net.zaldavik.android.msg.SmsBroadcastReceiver.cancelNotification(FIDTODelete, FamilyContant.appContext, false,
                    Integer.valueOf(FIDTODelete));
        }
        GetMemberResponse observer = GetFamilyMembers.getMemberResponse();
        GetPlacesResponse observerPlace = GetPlaces.getPlacesResponse();

        if (observer != null) {
            HashMap<String, ArrayList<Member>> memberMap = observer.membersByFamily;
            if (memberMap.containsKey(FIDTODelete)) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "remove membersarray of familyid " + FIDTODelete);
                }
                memberMap.remove(FIDTODelete);
            }
        }

        if (observerPlace != null) {
            HashMap<String, ArrayList<Place>> placeMap = observerPlace.placesByFamily;
            if (placeMap.containsKey(FIDTODelete)) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "remove placesarray of familyid " + FIDTODelete);
                }
                placeMap.remove(FIDTODelete);
            }
        }

        // familyArray is the list read at the start of the method; removing the deleted id means
        // index 0 below refers to a remaining family.
        if (familyArray.contains(FIDTODelete)) {
            familyArray.remove(FIDTODelete);
        }

        // Cleared before a replacement is picked, so when no family remains none is left active.
        Config.setString("familyid", "");

        if (!isOnlyOneFamilyLeft) {
            if (familyArray.size() > 0) {
                String CFIDFP = familyArray.get(0);
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "new familyid assign : " + CFIDFP);
                }
                DatabaseInterface.changeActiveFamily(CFIDFP);
            }
        }

        if (isOnlyOneFamilyLeft) {

            net.zaldavik.android.msg.SmsBroadcastReceiver.cancelNotification(FIDTODelete, FamilyContant.appContext, false,
                    Integer.valueOf(8));
            String s = EditProfileActivityNew.memberPhotoFileName;

            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "deleteMemberPhotoFile -> ");
            }

            DocumentFile fdelete = Helper.getProfilePhotoDirectory().findFile(EditProfileActivityNew.memberPhotoFileName);
            if (fdelete != null && fdelete.exists()) {
                fdelete.delete();
            }

            EditProfileActivityNew.deleteTempProfileFile();

            // Cancel the scheduled registrar and location work.
            WorkManagerImpl registrarWorkManager = WorkManagerImpl.getInstance(FamilyContant.appContext);
            CancelWorkRunnable registrarCancel = CancelWorkRunnable.forName("RegistrarWorker", registrarWorkManager, true);
            registrarWorkManager.getWorkTaskExecutor().executeOnTaskThread(registrarCancel);

            WorkManagerImpl locationWorkManager = WorkManagerImpl.getInstance(FamilyContant.appContext);
            CancelWorkRunnable locationCancel = CancelWorkRunnable.forName("GetLocationWorker", locationWorkManager, true);
            locationWorkManager.getWorkTaskExecutor().executeOnTaskThread(locationCancel);

            // Either the listener or its location client may be null, in which case no location
            // updates are removed here.
            if (CallWorker.listener != null) {
                if (CallWorker.listener.locationClient != null) {
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.INFO, "Removing location updates");
                    }
                    CallWorker.listener.locationClient.removeLocationUpdates(CallWorker.listener.createLocationPendingIntent());
                }
            }

            GPSLiveCaptureNew g = new GPSLiveCaptureNew(0);
            g.timerId = -1;
            // The shared location source is disabled and then set to null, so later code that
            // checks locationSource sees no source.
            if (GPSLiveCaptureNew.locationSource != null) {
                GPSLiveCaptureNew.locationSource.disableUpdates();
                GPSLiveCaptureNew.locationSource = null;
            }

        }
    }


    /**
     * Ads are on by default; only a disableadsfp value equal to "1", ignoring case, turns them
     * off.
     */
    public static boolean areAdsEnabled() {
        boolean RET = true;
        if (Config.getString2("disableadsfp").equalsIgnoreCase("1")) {
            RET = false;
        }
        return RET;
    }

    /**
     * Deletes the database file from the app's internal files directory when it exists; a missing
     * file makes this a no-op.
     */
    public static void deleteDatabaseFile() {
        DocumentFile dbFile = DocumentFile.fromFile(FamilyContant.appContext.getFilesDir()).findFile("zaldavik.db");
        if (dbFile != null && dbFile.exists()) {
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "file deleted ");
            }
            dbFile.delete();
        }
    }


    /**
     * Shows nothing when the message is null or empty. The dialog cannot be closed by back or
     * outside taps, so its OK button, which runs clickListener, is the only way out; with a null
     * listener the button just closes it. Exceptions while building or showing, such as when the
     * activity's window is gone, are logged rather than thrown.
     */
    public static void showAlertDialog(String strTitle, String strMsg, BaseAppCompatActivity activity, DialogInterface.OnClickListener clickListener) {

        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "title : " + strTitle + ", message : " + strMsg);
        }

        if (!TextUtils.isEmpty(strMsg)) {
            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(strTitle);
                alert.setMessage(strMsg);
                alert.setCancelable(false);

                alert.setPositiveButton(activity.getString(R.string.lbl_OK), clickListener);

                AlertDialog alertBox = alert.create();
                alertBox.show();

            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }
    }

    /**
     * Reserves six consecutive notification ids for a family from a counter kept in the TI_FAMILY
     * preferences. Example: a stored 100 assigns cache 101, check-in 102, geofence 103,
     * notification 104, speed 105 and message 106, then stores 106, so the next family starts at
     * 107. Calling it twice for one family overwrites its entries and spends six more ids. The
     * ProfileMap default is parsed on every call, even when a stored value exists, so it must be
     * numeric.
     */
    public static void assignNotificationIds(String FIDTOadd) {
        int notifyId;

        Context mContext = FamilyContant.appContext;
        SharedPreferences tifPrefs = mContext.getSharedPreferences(
                "TI_FAMILY", Context.MODE_PRIVATE);
        notifyId = tifPrefs.getInt("notificationidfp", Integer.parseInt(ProfileMap.getValue("notificationidfp")));
        ZaldaVikNotification.notificationCache.put(FIDTOadd, ++notifyId);
        ZaldaVikNotification.checkinCounts.put(FIDTOadd, ++notifyId);
        ZaldaVikNotification.geofenceCounts.put(FIDTOadd, ++notifyId);
        ZaldaVikNotification.notificationIds.put(FIDTOadd, ++notifyId);
        ZaldaVikNotification.speedCounts.put(FIDTOadd, ++notifyId);
        ZaldaVikNotification.messageCounts.put(FIDTOadd, ++notifyId);
        // apply writes to disk asynchronously, but the in-memory preferences are updated at once,
        // so an immediate second call already reads the new counter.
        mContext.getSharedPreferences("TI_FAMILY", Context.MODE_PRIVATE).edit().putInt("notificationidfp", notifyId).apply();
    }

    /*****
     * @param msgtype 1 : Toast, 2 : dialog box
     * @param activity
     * @param strTitle
     * @param strMsg
     *****/

    public static void showMessageDialog(int msgtype, Context activity, String strTitle, String strMsg) {
        // Type 1 posts a what == 1 message to mainHandler, which shows the toast from the main
        // thread, so the context may be null and the call works from any thread. Type 2 builds a
        // non-cancelable Material dialog and needs a context that can show windows, used on the
        // main thread. An empty message or any other type shows nothing; handleErrorCode relies on
        // the empty-message rule to stay silent.
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "title : " + strTitle + ", message : " + strMsg + ", alert type : " + msgtype);
        }

        if (!TextUtils.isEmpty(strMsg)) {
            try {
                switch (msgtype) {
                    case 1:

                        Message m = new Message();
                        m.what = msgtype;
                        m.obj = strMsg;
                        mainHandler.sendMessage(m);

                        break;

                    case 2:
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                        builder.setTitle(strTitle);
                        builder.setMessage(strMsg)
                                .setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.lbl_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        builder.show();
                        break;

                }
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }
    }


    /**
     * Reuses the checkbox_message layout, hiding chk_autoactivate and showing ckd_backgrounddata
     * as a reminder checkbox whose state is written to checkBoxDialog on every toggle, before the
     * dialog closes. The Settings button opens the location source settings through the passed
     * context. The layout is inflated with the application context, and the checkbox text is given
     * the black_overlay color for every theme except AppTheme_NoActionBar_Dark.
     */
    public static void showLocationPermissionDialog(final Context activity) {


        try {
            LayoutInflater inflater = LayoutInflater.from(FamilyContant.appContext);
            View messageView = inflater.inflate(R.layout.checkbox_message,
                    null, false);
            messageView.findViewById(R.id.chk_autoactivate).setVisibility(View.GONE);
            messageView.findViewById(R.id.ckd_backgrounddata).setVisibility(View.VISIBLE);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

            builder.setTitle(R.string.lbl_app_permission);

            builder.setView(messageView);

            CheckBox checkBox = (CheckBox) messageView.findViewById(R.id.ckd_backgrounddata);
            checkBox.setText(R.string.lbl_reminder_message);

            if (BaseAppCompatActivity.themeResId != R.style.AppTheme_NoActionBar_Dark) {
                checkBox.setTextColor(FamilyContant.appContext.getResources().getColor(R.color.black_overlay));
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                    Config.setBoolean("checkBoxDialog", isChecked);
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "isCheckedDialog : " + isChecked);
                    }
                }
            });

            builder
                    .setMessage(R.string.AlertMessage)
                    .setPositiveButton(R.string.lbl_settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    activity.startActivity(myIntent);
                                }
                            })
                    .setNegativeButton(R.string.lbl_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alertBox = builder.create();
            alertBox.show();
        } catch (Exception e) {
            LogWriter.logException(e);
        }


    }

    /**
     * Encodes the bitmap as lossless PNG and then as Base64 with DEFAULT flags, which wrap the
     * output into lines; decodeBase64Bitmap and decodeBase64BitmapOrDefault decode with the same
     * flags.
     */
    public static String bitmapToBase64(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imgBytes = baos.toByteArray();
        String strBase64 = Base64.encodeToString(imgBytes, Base64.DEFAULT);
        LogWriter.log(Log.DEBUG, "strBase64 lenth : " + strBase64.length());
        return strBase64;
    }

    /**
     * Chooses the toast text for a server code: 500, 442 and 486 use string resources, and any
     * unlisted code shows strResponse itself. 409 deletes the active family; 485 marks the user
     * unauthenticated, clears stored credentials and deletes SMS and location records of every
     * family. Those two and 441 set the message to "", so showMessageDialog shows nothing for
     * them. The toast goes through the main-looper handler, so this can be called from a worker
     * thread.
     */
    public static void handleErrorCode(int responseCode, String strResponse) {

        String message = strResponse;

        switch (responseCode) {
            case 500:
                message = FamilyContant.appContext.getString(R.string.lbl_serverdown);
                break;
            case 409:
                deleteFamily(Config.getFamilyId());
                message = "";
                break;
            case 442:
                message = FamilyContant.appContext.getString(R.string.lbl_memberlimitreached);
                break;

            case 485:
                String TAG = FamilyContant.tag;
                Config.setBoolean("isauthenticatedFP", false);
                Config.setBoolean("ismemberadded", false);
                Config.setString("authid", "");
                Config.setString("password", "");
                Config.setString("familyname", "");
                Config.setString("emailid", "");
                Config.setString("memberImage", "");
                Config.setString("memberName", "");
                Config.setString("authResponseFP", "");


                ArrayList<String> family_array = DatabaseInterface
                        .getFamilyList(1);
                for (int i = 0; i < family_array.size(); i++) {
                    String CFIDFP = family_array.get(i);

                    String TAG1 = FamilyContant.tag;
                    DatabaseInterface.deleteSmsByFamily(CFIDFP);
                    DatabaseInterface.deleteFamilyLocations(CFIDFP);
                    DatabaseInterface.deleteLocationRecords(CFIDFP);
                }

                // Cleared after the per-family deletes, so no family stays active once the user is
                // marked unauthenticated.
                Config.setString("familyid", "");
                message = "";
                break;

            case 441:
                message = "";
                break;
            case 486:
                message = FamilyContant.appContext.getString(R.string.lbl_subscription_error);
                break;
        }

        Helper.showMessageDialog(1, null, FamilyContant.appContext.getString(R.string.lbl_Error), message);

    }


    /**
     * Checks upper bounds in the order 20, 30, 50, 60, 80, 90, 100, using the charge set when
     * charging is "1" and the battery set otherwise. Example: 45 while not charging passes the 20
     * and 30 bounds and stops at 50, giving battery_50; exactly 20 gives the 20 icon. Values at or
     * below 20, negatives included, get the lowest icon, and values above 100 fall back to
     * charge_0 in both sets. charging must be non-null.
     */
    public static int getBatteryIconResource(int batLevel, String charging) {

        int batteryIconId = 0;
        if (charging.equals("1")) {
            if (batLevel <= 20) {
                batteryIconId = R.drawable.charge_20;
            } else if (batLevel <= 30) {
                batteryIconId = R.drawable.charge_30;
            } else if (batLevel <= 50) {
                batteryIconId = R.drawable.charge_50;
            } else if (batLevel <= 60) {
                batteryIconId = R.drawable.charge_60;
            } else if (batLevel <= 80) {
                batteryIconId = R.drawable.charge_80;
            } else if (batLevel <= 90) {
                batteryIconId = R.drawable.charge_90;
            } else if (batLevel <= 100) {
                batteryIconId = R.drawable.charge_100;
            } else {
                batteryIconId = R.drawable.charge_0;
            }

        } else {
            if (batLevel <= 20) {
                batteryIconId = R.drawable.battery_20;
            } else if (batLevel <= 30) {
                batteryIconId = R.drawable.battery_30;
            } else if (batLevel <= 50) {
                batteryIconId = R.drawable.battery_50;
            } else if (batLevel <= 60) {
                batteryIconId = R.drawable.battery_60;
            } else if (batLevel <= 80) {
                batteryIconId = R.drawable.battery_80;
            } else if (batLevel <= 90) {
                batteryIconId = R.drawable.battery_90;
            } else if (batLevel <= 100) {
                batteryIconId = R.drawable.battery_100;
            } else {
                batteryIconId = R.drawable.charge_0;
            }

        }

        return batteryIconId;

    }

    /**
     * The Settings button checks resolveActivity first, so on a device with no location settings
     * screen the tap does nothing instead of throwing ActivityNotFoundException.
     */
    public static void showEnableLocationDialog(final Context mContext) {
        try {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);

            builder.setTitle(R.string.AlertTitleEnableLocation);
            builder.setIcon(R.drawable.ic_locationprovider);

            builder.setMessage(FamilyContant.appContext.getString(R.string.AlertMessageEnableLocation));
            builder.setPositiveButton(R.string.lbl_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    if (i.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(i);
                    }
                }
            })
                    .setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * registering anything. The raw level extra is returned without dividing by the scale extra,
     * and -1 means there was no intent or no level.
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = -1;
        if (batteryIntent != null) {
            level = batteryIntent.getIntExtra("level", -1);
        }
        return level;
    }

    /**
     * Non-cancelable dialog; the positive button opens the system Settings screen through the
     * given context and the negative button cancels it.
     */
    public static void showSettingsDialog(final Context context) {
        // if this button is clicked, close
        // current activity

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.AlertTitleSettings);
        builder.setMessage(R.string.AlertMessageNeedSettings)
                .setCancelable(false)
                .setPositiveButton(R.string.lbl_open_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
                        context.startActivity(myIntent);
                    }
                })
                .setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertBox = builder.create();

        alertBox.show();

    }

    /**
     * Returns 1 only for BATTERY_STATUS_CHARGING; a full, discharging or unknown status, or no
     * sticky battery intent at all, returns 0.
     */
    public static int isCharging(Context mContext) {
        Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryIntent != null ? batteryIntent.getIntExtra("status", -1) : -1;
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        if (isCharging) {
            return 1;
        }
        return 0;
    }

    /**
     * Reuses the popup_upgrade_premium layout with a location permission icon and a non-cancelable
     * window with a transparent background. The OK button dismisses the dialog and opens this
     * app's details page in system settings, addressed by a package: URI built from the activity's
     * package name. The skip button, wired after the dialog is shown, only dismisses it.
     */
    public static void showAppPermissionDialog(final Activity activity, String strMessage) {

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.popup_upgrade_premium);

        // set the custom dialog components - text, image and button
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView ivIcon = (ImageView) dialog.findViewById(R.id.ivIcon);
        ivIcon.setImageResource(R.drawable.ic_location_permission);

        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        tvMessage.setText(strMessage);

        TextView tvInstruction = (TextView) dialog.findViewById(R.id.tvInstruction);
        tvInstruction.setText(R.string.lbl_close);

        MaterialButton dialogButton = (MaterialButton) dialog.findViewById(R.id.button_ok);
        dialogButton.setText(activity.getResources().getString(R.string.lbl_open_settings));
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        });

        dialog.show();

        MaterialButton button1 = (MaterialButton) dialog.findViewById(R.id.button_cancel);
        button1.setVisibility(View.VISIBLE);
        button1.setText(R.string.lbl_skip);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }


    /**
     * Draws the drawable into a new ARGB_8888 bitmap at its intrinsic width and height, with
     * bounds set to the whole canvas so it fills the bitmap. The drawable must report positive
     * intrinsic sizes, because createBitmap throws IllegalArgumentException for zero or negative
     * dimensions.
     */
    static public Bitmap getDrawableBitmap(int drawableid) {
        Drawable d = AppCompatResources.getDrawable(FamilyContant.appContext, drawableid);
        int width = d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();
        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return mutableBitmap;
    }

    /**
     * Long-duration snackbar whose OK action dismisses it; the listener refers to the local
     * snackbar, which is effectively final.
     */
    static public void showSnackbar(View view, String strMsg) {
        Snackbar snackbar = Snackbar
                .make(view, strMsg, Snackbar.LENGTH_LONG);

        snackbar.setAction(R.string.lbl_OK, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Decodes at half width and half height (inSampleSize 2), substitutes the ic_dontop drawable
     * when the string is empty or decoding yields null, then scales to an 80 dp square. Example:
     * at density 2.0, dpToPx(80) is 160, so the result is 160 by 160 pixels. If scaling or the
     * fallback throws, the exception is logged and the bitmap as it stood, possibly unscaled or
     * null, is returned.
     */
    public static Bitmap decodeBase64Bitmap(String imagePath) {
        Bitmap bitmap = null;
        try {

            if (!TextUtils.isEmpty(imagePath)) {

                try {
                    byte[] aByteArr = Base64.decode(imagePath, Base64.DEFAULT);

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPurgeable = true;
                    opts.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeByteArray(aByteArr, 0, aByteArr.length, opts);
                } catch (Exception e) {
                    LogWriter.logException(e);
                }
            }
            if (bitmap == null) {
                bitmap = getDrawableBitmap(R.drawable.ic_dontop);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, dpToPx(80), dpToPx(80), true);
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "bitmap :: " + bitmap);
        }
        return bitmap;

    }


    /**
     * Shows only a renewal message dialog unless paymenttypefp is "1" or maxfamilyfp is "2"; in
     * those cases it opens the upgrade popup with the given image and message, using
     * lbl_premium_message when strMessage is empty. The OK button starts InAppBillingIntroActivity
     * and the cancel button closes the popup; both cast context to Activity, so context must be an
     * Activity.
     */
    public static void showPremiumDialog(Context context, int imageRes, String strMessage) {

        boolean isRenewOnly = true;
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "PAYMENT_TYPE_FP : " + Config.getString2("paymenttypefp").equals("1"));
        }
        if (Config.getString2("paymenttypefp").equals("1") || Config.getString2("maxfamilyfp").equals("2")) {
            isRenewOnly = false;
        }

        if (isRenewOnly) {
            showMessageDialog(2, context, context.getString(R.string.premium_version_subscription_renew), context.getString(R.string.premium));
        } else {

            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.popup_upgrade_premium);

            // set the custom dialog components - text, image and button
            dialog.setCancelable(false);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ImageView ivIcon = (ImageView) dialog.findViewById(R.id.ivIcon);
            ivIcon.setImageResource(imageRes);

            MaterialButton button_premium = (MaterialButton) dialog.findViewById(R.id.button_cancel);
            button_premium.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing only while the activity is alive and the dialog still showing
                    // avoids touching a window whose activity is finishing or destroyed.
                    boolean isfinishing = isActivityGone((Activity) context);
                    if (!isfinishing) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            });

            TextView tvMessage = (TextView) dialog.findViewById(R.id.tvInstruction);
            tvMessage.setText(TextUtils.isEmpty(strMessage) ? context.getResources().getString(R.string.lbl_premium_message) : strMessage);

            MaterialButton dialogButton = (MaterialButton) dialog.findViewById(R.id.button_ok);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(context, InAppBillingIntroActivity.class);
                    context.startActivity(in);
                    boolean isfinishing = isActivityGone((Activity) context);

                    if (!isfinishing) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Unlike decodeBase64Bitmap, decodes at full size with no scaling. A null decode result or any
     * exception, including one from malformed Base64, falls back to the ic_dontop drawable, so a
     * usable bitmap comes back as long as that drawable renders.
     */
    public static Bitmap decodeBase64BitmapOrDefault(String imagePath) {

        Bitmap mBitmap;
        try {
            byte[] aByteArr = Base64.decode(imagePath, Base64.DEFAULT);

            mBitmap = BitmapFactory.decodeByteArray(aByteArr, 0, aByteArr.length);
            if (mBitmap == null) {
                if (LogWriter.isLoggable(Log.ERROR)) {
                    LogWriter.log(Log.WARN, "bitmap is null");
                }

                mBitmap = getDrawableBitmap(R.drawable.ic_dontop);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
            mBitmap = getDrawableBitmap(R.drawable.ic_dontop);
        }
        return mBitmap;
    }

    /**
     * Same renewal-or-upgrade choice as showPremiumDialog. In the upgrade popup, familyLimit_type
     * 2 or 3 shows a second button, labelled with the name of the family at position or with
     * lbl_change_family; it closes the popup and, when SmsBroadcastReceiver.handler exists, sends
     * it a message with what 3 for type 2 or 4 for type 3, obj set to extra and arg1 to position.
     * Other types leave that button as the layout defines it.
     */
    public static void showUpgradeToPremiumDialog(Context context, String strMessage, int imageRes, int familyLimit_type, String extra, int position) {

        boolean isRenewOnly = true;

        if (Config.getString2("paymenttypefp").equals("1") || Config.getString2("maxfamilyfp").equals("2")) {
            isRenewOnly = false;
        }

        if (isRenewOnly) {
            showMessageDialog(2, context, context.getString(R.string.premium_version_subscription_renew), context.getString(R.string.premium));
        } else {
            String family_name = DatabaseInterface.getFamilyField(0, String.valueOf(position));
            LogWriter.log(Log.DEBUG, "showUpgradeToPremiumDialog - familyName : " + family_name);
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.popup_upgrade_premium);

            // set the custom dialog components - text, image and button
            dialog.setCancelable(false);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ImageView ivIcon = (ImageView) dialog.findViewById(R.id.ivIcon);
            ivIcon.setImageResource(imageRes);

            MaterialButton temp_button = (MaterialButton) dialog.findViewById(R.id.button_cancel);
            if (familyLimit_type == 2 || familyLimit_type == 3) {
                temp_button.setVisibility(View.VISIBLE);
                if (familyLimit_type == 2)
                    temp_button.setText("LEAVE FROM '" + family_name + "'");
                else
                    temp_button.setText(context.getResources().getString(R.string.lbl_change_family));
                temp_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (net.zaldavik.android.msg.SmsBroadcastReceiver.handler != null) {
                            Message m = new Message();
                            if (familyLimit_type == 2) {
                                m.what = 3;
                            } else {
                                m.what = 4;
                            }
                            m.obj = extra;
                            m.arg1 = position;
                            net.zaldavik.android.msg.SmsBroadcastReceiver.handler.sendMessage(m);
                        }
                    }
                });
            }

            TextView tvMessage = (TextView) dialog.findViewById(R.id.tvInstruction);
            tvMessage.setText(TextUtils.isEmpty(strMessage) ? context.getResources().getString(R.string.lbl_premium_message) : strMessage);

            MaterialButton dialogButton = (MaterialButton) dialog.findViewById(R.id.button_ok);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(context, InAppBillingIntroActivity.class);
                    context.startActivity(in);
                    boolean isfinishing = isActivityGone((Activity) context);

                    if (!isfinishing) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            });

            dialog.show();
        }
    }


    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds positive
     * values to the nearest pixel. Example: 50 dp at density 2.625 gives 131.25, plus 0.5 is
     * 131.75, truncated to 131.
     */
    public static int dpToPx(int dp) {

        float density = FamilyContant.appContext.getResources().getDisplayMetrics().density;

        return (int) ((dp * density) + 0.5f);
    }


    /**
     * Returns 32 dp for screens up to 400 dp tall, 50 dp up to 720 dp and 90 dp above that,
     * comparing pixels with pixels. Example at density 2.0: the bounds are 800 px and 1440 px, so
     * a 1500 px screen gets dpToPx(90) = 180 px and a 1000 px screen gets dpToPx(50) = 100 px.
     */
    public static int getAdmobContainerHeight(int screenHeight) {

        int adhigh = 0;
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "Helper 400dp : " + dpToPx(400) + " , 700dp : " + dpToPx(720));
        }


        if (screenHeight <= dpToPx(400)) {
            adhigh = dpToPx(32);
        } else if (screenHeight > dpToPx(400) && screenHeight <= dpToPx(720)) {
            adhigh = dpToPx(50);
        } else if (screenHeight > dpToPx(720)) {
            adhigh = dpToPx(90);
        }

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "getAdmobContainerHeight :: screenHeight [" + screenHeight + "], adsheight [" + adhigh + "]");
        }
        return adhigh;
    }

    /**
     * Removes every geofence registered with the shared PendingIntent and, on success, clears
     * Constants.registry and re-adds fences from the current places when any family has at least
     * one. A failed removal is only logged, leaving both the old fences and the registry as they
     * were. A SecurityException from missing location permission is logged, not thrown.
     */
    public static void unregisterGeofence() {
        LogWriter.log(Log.INFO, "unRegisterGeofence --> ");
        try {
            LocationServices.getGeofencingClient(FamilyContant.appContext).removeGeofences(getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void DRAWABLE) {
                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.DEBUG, "unRegisterGeofence : removeGeofence Successfully");
                            }

                            // Cleared before the rebuild because buildGeofencingRequest only adds
                            // to the registry and never removes entries, so without this, fences
                            // for deleted places would be registered again.
                            Constants.registry.clear();
                            int placesCount = 0;
                            String TAG = FamilyContant.tag;
                            ArrayList<String> arrayFamily = DatabaseInterface.getFamilyList(1);
                            for (int i = 0; i < arrayFamily.size(); i++) {
                                String CFIDFP = arrayFamily.get(i);
                                if (!TextUtils.isEmpty(CFIDFP)) {
                                    ArrayList<Place> placesArray = GetPlaces.getPlaces(CFIDFP);
                                    if (placesArray != null) {
                                        for (int j = 0; j < placesArray.size(); j++) {
                                            placesCount = placesCount + 1;

                                        }
                                    }
                                }
                            }
                            // With no places at all, no add call is made and the fences just
                            // removed stay removed. The surrounding catch also takes any exception
                            // thrown while building the request, such as when places exist but
                            // none yields a valid fence.
                            if (placesCount > 0) {
                                // Register the geofences again.
                                if (LogWriter.isLoggable(Log.INFO)) {
                                    LogWriter.log(Log.DEBUG, "registerGeofence --> ");
                                }
                                try {
                                    LocationServices.getGeofencingClient(FamilyContant.appContext).addGeofences(buildGeofencingRequest(), getGeofencePendingIntent())
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void DRAWABLE) {
                                                    if (LogWriter.isLoggable(Log.INFO)) {
                                                        LogWriter.log(Log.DEBUG, "Geofence add successfully... ");
                                                    }
                                                    // The registration time is stamped only after Play
                                                    // services confirms the add, not when the request is
                                                    // sent.
                                                    Config.setLong("last_geofence_reg_time", System.currentTimeMillis());
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception exception) {
                                                    String errorMessage = "" + exception;
                                                    LogWriter.log(Log.ERROR, "Geofence add failure errorMessage : " + errorMessage);
                                                }
                                            });
                                } catch (SecurityException securityException) {
                                    // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.

                                    if (LogWriter.isLoggable(Log.INFO)) {
                                        LogWriter.log(Log.DEBUG, "Invalid location permission. " +
                                                "You need to use ACCESS_FINE_LOCATION with geofence");
                                    }
                                    LogWriter.logException(securityException);

                                } catch (Exception e) {
                                    LogWriter.logException(e);
                                }
                            }

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.DEBUG, "unRegisterGeofence : removeGeofence failure : " + exception);
                            }
                        }
                    });
        } catch (SecurityException securityException) {

            LogWriter.log(Log.INFO, "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences");
            LogWriter.logException(securityException);
        }


    }

    /**
     * Starts as 400 with "Unknown Error". For HTTP 200, a false return from parseResponse means
     * the body held no error and the result becomes 200 "Success"; a true return leaves the object
     * as it is after that call. Any other code is copied in with "Unknown Error". Exceptions from
     * parsing are swallowed and the object is returned in its current state.
     */
    public static ErrorResponse buildErrorResponse(int responseCode, String strResponse) {
        ErrorResponse _response = new ErrorResponse();
        _response.responseCode = 400;
        _response.message = "Unknown Error";
        try {

            switch (responseCode) {
                case 200:
                    if (!_response.parseResponse(strResponse)) {
                        _response.responseCode = 200;
                        _response.message = "Success";
                    }
                    break;
                default:
                    _response.responseCode = responseCode;
                    _response.message = "Unknown Error";
                    break;
            }

        } catch (Exception e) {
        }
        return _response;
    }

    /**
     * Puts every non-null place of every non-empty family into Constants.registry keyed by
     * address, then turns each registry entry into a circular fence with no expiry that alerts on
     * both enter and exit. INITIAL_TRIGGER_ENTER makes an enter alert fire right away for fences
     * the device is already inside. Two places with the same address, even in different families,
     * share one key, so the later one wins. Existing registry entries are kept, so callers clear
     * it first when only current places should be fenced.
     */
    public static GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        String TAGFAM = FamilyContant.tag;
        ArrayList<String> arrayFamily = DatabaseInterface.getFamilyList(1);
        for (int i = 0; i < arrayFamily.size(); i++) {
            String CFIDFP = arrayFamily.get(i);
            if (!TextUtils.isEmpty(CFIDFP)) {
                ArrayList<Place> plarray = GetPlaces.getPlaces(CFIDFP);
                if (plarray != null) {
                    for (int j = 0; j < plarray.size(); j++) {
                        Place pl = plarray.get(j);
                        if (pl != null) {
                            Constants.registry.put(pl.address, pl);
                        }
                    }
                }
            }
        }

        ArrayList<Geofence> geofenceList = new ArrayList<Geofence>();
        Iterator mIter = Constants.registry.entrySet().iterator();
        while (mIter.hasNext()) {
            final Map.Entry mEntry = (Map.Entry) mIter.next();
            try {
                // Latitude, longitude and range are strings parsed here; a non-numeric value
                // throws, and that place is logged and skipped, as are places that fail
                // isValidCoordinate or have a radius of zero or below.
                double latitude = Double.valueOf(((Place) mEntry.getValue()).latitude);
                double longitude = Double.valueOf(((Place) mEntry.getValue()).longitude);
                float radius = Float.valueOf(((Place) mEntry.getValue()).range);
                if (GPSLiveCaptureNew.isValidCoordinate(latitude, longitude) && radius > 0) {
                    geofenceList.add(new Geofence.Builder()

                            .setRequestId((String) mEntry.getKey())

                            // Set the circular region of this geofence.
                            .setCircularRegion(
                                    latitude,
                                    longitude,
                                    radius
                            )

                            // Set the expiration duration of the geofence.
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)

                            // Set the transition types of interest. Alerts are only generated for these
                            // transitions.
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                    Geofence.GEOFENCE_TRANSITION_EXIT)

                            // Create the geofence.
                            .build());
                }
            } catch (Exception e) {
                LogWriter.logException(e);
            }


        }
        LogWriter.log(Log.DEBUG, "geofenceList for register : " + geofenceList);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    /**
     * Built once with request code 0 and cached in geofencePendingIntent, so every add and remove
     * call uses the same intent. From Android M on it is created mutable, because Play services
     * adds the geofence event data to the broadcast intent it delivers to LocationReceiver.
     */
    public static PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(FamilyContant.appContext, LocationReceiver.class);
        intent.setAction("net.zaldavik.android.action.GEOFENCE_EVENT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            geofencePendingIntent = PendingIntent.getBroadcast(FamilyContant.appContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            geofencePendingIntent = PendingIntent.getBroadcast(FamilyContant.appContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return geofencePendingIntent;
    }

    /**
     * Lowers cpuLockCounter and releases the wake lock only when it is held and the counter is
     * zero or below. Example: counter 2 drops to 1 and the lock stays held; the next call drops it
     * to 0 and releases it. After release cpuWakeLock is set to null, so the next lockCpu creates
     * a fresh lock.
     */
    public static synchronized void unlockCpu() {
        try {
            cpuLockCounter--;
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "unlockCPU : counter[" + cpuLockCounter + "]");
            }
            if (cpuWakeLock != null && cpuWakeLock.isHeld() && cpuLockCounter <= 0) {
                cpuWakeLock.release();
                cpuWakeLock = null;
            } else {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.INFO, "unlockCPU: already unlocked");
                }
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Returns the comma-wrapped address list written by updateExtraPlaceIds, or whatever
     * Config.getString2 yields when that key has not been written yet.
     */
    public static String getExtraPlacesIds() {
        return Config.getString2("extraplacesid");
    }

    /**
     * Wi-Fi counterpart of unlockCpu, with the same zero-or-below release rule and nulling of the
     * lock; there is no try block, so an exception from release reaches the caller.
     */
    public static synchronized void unlockWifi() {
        wifiLockCounter--;
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "unlockWiFI : counter[" + wifiLockCounter + "]");
        }
        if (wifiLock != null && wifiLock.isHeld() && wifiLockCounter <= 0) {
            wifiLock.release();
            wifiLock = null;
        } else {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "unlockWiFI: already unlocked");
            }
        }
    }

    /**
     * getFamilyList(1) and getFamilyList(0) are read as parallel lists of ids and names, so the
     * name comes from the same index as the id. An id that is not in the list returns "".
     */
    public static String getFamilyNameById(String id) {

        String TAG = FamilyContant.tag;
        ArrayList<String> gid_array = DatabaseInterface.getFamilyList(1);
        int index = 0;
        String familyName = "";
        if (gid_array.contains(id)) {
            index = gid_array.indexOf(id);
            familyName = (String) DatabaseInterface.getFamilyList(0).get(index);
        }
        return familyName;
    }

    /**
     * Wraps the event in an EventRequest, serializes it to XML and, only when isauthenticatedFP is
     * set, stores it as a type 0 record and enqueues UploadDataWorker. When the user is not
     * authenticated the event is logged and dropped, not kept for later.
     */
    public static void uploadEvent(BaseEvent _event) {

        EventRequest request = new EventRequest();
        request.addEvent(_event);
        String strRequest = request.buildRequestXml();

        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.INFO, "uploadEvent: " + strRequest);
        }

        if (!Config.getBoolean2("isauthenticatedFP")) {
            if (LogWriter.isLoggable(Log.ERROR)) {
                LogWriter.log(Log.ERROR, "Failed uploadEvent: as user is not Authenticated.. ");
            }
            return;
        }

        try {
            DatabaseInterface.addRecord(0, strRequest);

            UploadDataWorker.enqueueUpload();
        } catch (Exception e) {
            if (LogWriter.isLoggable(Log.ERROR)) {
                LogWriter.logException(e);
            }
        }
    }

    /**
     * Within the last 120000 ms (2 minutes) it returns lbl_just_now; after today's midnight only
     * "hh:mm a"; after yesterday's midnight the lbl_yesterday label plus that time; anything older
     * "dd MMM hh:mm a". Example with now at 15:00: 14:59 gives the just-now label, 09:30 today
     * gives "09:30 AM", and 22:10 yesterday gives the yesterday label plus "10:10 PM". Both
     * midnights come from formatting a date and parsing it back with " 00:00:00"; if that parse
     * fails, "" is returned.
     */
    static public String formatRelativeTimestamp(long timestamp) {
        String dateString = "";
        long currentTimeStamp = System.currentTimeMillis();
        Date dDateTime;
        dDateTime = new Date();
        Long CURRENTTIME = dDateTime.getTime();
        long diff = dDateTime.getTime() - 86400000L;
        Date dateTime = new Date(CURRENTTIME);
        Date dateTimeYesterday = new Date(diff);
        SimpleDateFormat dfDate = new SimpleDateFormat("dd MMMM yyyy", Locale.US);

        String dateStr = dfDate.format(dateTime);
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "Date Today : " + dateStr);
        }
        String dateStrYesterday = dfDate.format(dateTimeYesterday);
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "Date Yesterday : " + dateStrYesterday);
        }
        dateStr += " 00:00:00";
        dateStrYesterday += " 00:00:00";
        SimpleDateFormat s = new SimpleDateFormat("dd MMMM yyyy hh:mm:ss", Locale.US);
        long unixtimeToday = 0;
        long unixtimeYesterday = 0;

        try {
            Date d1 = s.parse(dateStr);
            Date d2 = s.parse(dateStrYesterday);
            unixtimeToday = d1.getTime();
            unixtimeYesterday = d2.getTime();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "dateStartTodayMillis : " + unixtimeToday + " , dateStartYesterdayMillis : " + unixtimeYesterday);
            }
        } catch (ParseException e) {
        }

        if (unixtimeToday != 0) {
            SimpleDateFormat sdfyesterday = new SimpleDateFormat("hh:mm a", Locale.US);
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM hh:mm a", Locale.US);
            if (timestamp > (currentTimeStamp - 120000)) {
                dateString = FamilyContant.appContext.getString(R.string.lbl_just_now);
            } else if (timestamp > unixtimeToday) {
                dateString = sdfyesterday.format(timestamp);
            } else if (timestamp > unixtimeYesterday) {
                dateString = FamilyContant.appContext.getString(R.string.lbl_yesterday) + " " + sdfyesterday.format(timestamp);
            } else {
                dateString = sdf.format(timestamp);
            }

        }

        return dateString;
    }

    /**
     * Queues nothing unless isauthenticatedFP is set and the file is no larger than the member's
     * fileSizeLimit. Otherwise it copies the file into internal storage as upload_ plus the
     * current millis plus the original extension, taken after the last "." in the path, and
     * records the copy's path as a type 1 record; the source file is left in place. Example:
     * "photo.jpg" becomes upload_<millis>.jpg, while a name with no dot ends in a bare ".".
     * Exceptions are logged only when ERROR logging is enabled.
     */
    public static void uploadFile(String filename) {

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "uploadFile :: " + filename);
        }
        if (!Config.getBoolean2("isauthenticatedFP")) {
            if (LogWriter.isLoggable(Log.ERROR)) {
                LogWriter.log(Log.ERROR, "Failed uploadFile: as user is not Authenticated :: " + filename);
            }
            return;
        }

        try {


            MemberSettingResponse mSettingRes = MemberSetting.getMemberSettingResponse(Config.getString2("uuidFP"));


            File src = new File(filename);

            if (src.length() > mSettingRes.fileSizeLimit) {
                if (LogWriter.isLoggable(Log.WARN)) {
                    LogWriter.log(Log.WARN, "can not uploadFile with size:[" + src.length() + "]");
                }
                return;
            }

            File dst = new File(FamilyContant.appContext.getFilesDir().getAbsolutePath() + "/upload_" + System.currentTimeMillis()
                    + "." + (((int) filename.lastIndexOf(".") != -1) ? filename.substring((int) filename.lastIndexOf(".") + 1, filename.length()) : "")
            );

            copyFile(src, dst);

            DatabaseInterface.addRecord(1, dst.getAbsolutePath());

        } catch (Exception e) {
            if (LogWriter.isLoggable(Log.ERROR)) {
                LogWriter.logException(e);
            }
        }
    }

    /**
     * Like formatRelativeTimestamp without the day handling: stamps within the last 2 minutes give
     * lbl_just_now and everything else gives "hh:mm a", even for another day. Today's midnight is
     * computed only as a success check, since a failed parse returns "".
     */
    static public String formatTimeOnly(long timestamp) {
        String dateString = "";
        long currentTimeStamp = System.currentTimeMillis();
        Date dDateTime;
        dDateTime = new Date();
        Long CURRENTTIME = dDateTime.getTime();
        long diff = dDateTime.getTime() - 86400000L;
        Date dateTime = new Date(CURRENTTIME);

        SimpleDateFormat dfDate = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        String dateStr = dfDate.format(dateTime);
        dateStr += " 00:00:00";
        SimpleDateFormat s = new SimpleDateFormat("dd MMMM yyyy hh:mm:ss", Locale.US);
        long unixtimeToday = 0;

        try {
            Date d1 = s.parse(dateStr);
            unixtimeToday = d1.getTime();
        } catch (ParseException e) {
        }

        if (unixtimeToday != 0) {
            SimpleDateFormat sdfyesterday = new SimpleDateFormat("hh:mm a", Locale.US);

            if (timestamp > (currentTimeStamp - 120000)) {
                dateString = FamilyContant.appContext.getString(R.string.lbl_just_now);
            } else {
                dateString = sdfyesterday.format(timestamp);
            }

        }

        return dateString;
    }

    /**
     * Targets URLUtils.serverUrl(url) and sends requestJson as a UTF-8 entity marked
     * application/json. If anything throws, the exception is logged and the method returns null
     * when the HttpPost itself could not be built, or a POST without a body when only the entity
     * failed, so callers must check for null.
     */
    public static HttpPost createJsonPost(String url, String requestJson) {
        HttpPost httpPost = null;
        try {
            httpPost = new HttpPost(URLUtils.serverUrl(url));

            StringEntity se = new StringEntity(requestJson, "utf-8");
            se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            httpPost.setHeader("Content-type", "application/json");

            httpPost.setEntity(se);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        return httpPost;
    }


    /**
     * Returns the cached "imei" preference when present. Otherwise it starts from ANDROID_ID,
     * treats one specific ANDROID_ID value as absent, and falls back to a random UUID when nothing
     * usable remains. That string is MD5-hashed and printed through BigInteger in base 16, which
     * drops leading zeros, so the id can be shorter than the 32 characters md5Hex gives; a digest
     * starting with byte 0x0a prints from "a". The result is saved to "imei", so later calls
     * return it unchanged.
     */
    public static String getImei(Context context) {
        String imei = Config.getPrefString("imei");
        if (TextUtils.isEmpty(imei)) {
            imei = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if ("9774d56d682e549c".equals(imei)) {
                imei = "";
            }
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "getIMEI : " + imei);
            }
            if (TextUtils.isEmpty(imei)) {
                UUID uuid = UUID.randomUUID();
                imei = uuid.toString();
            }
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "getIMEI : " + imei);
            }
            if (!TextUtils.isEmpty(imei)) {
                try {
                    MessageDigest m = MessageDigest.getInstance("MD5");
                    m.update(imei.getBytes(), 0, imei.length());
                    imei = new BigInteger(1, m.digest()).toString(16);

                } catch (Exception e) {
                    LogWriter.logException(e);
                }
            }
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "getIMEI : " + imei);
            }
            Config.setString("imei", imei);
        }
        return imei;
    }

    /**
     * Fills the network's MNC and MCC and the operator name. Falls back to the
     * configuration's MNC/MCC when no usable operator code is found.
     *
     * @param context      context.
     * @param mncMcc       receives the MNC at index 0 and the MCC at index 1.
     * @param operatorName receives the network operator name at index 0.
     */
    public static void getNetworkOperatorInfo(Context context, int[] mncMcc, String[] operatorName) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();
            operatorName[0] = telephonyManager.getNetworkOperatorName();
            // Fewer than five digits cannot hold a three-digit MCC plus an MNC, so the CDMA home
            // operator system property is read through reflection instead; any reflection failure
            // leaves networkOperator as it was.
            if (networkOperator == null || networkOperator.length() < 5) {
                try {
                    Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                    networkOperator = (String) systemProperties.getMethod("get", String.class)
                            .invoke(systemProperties, "ro.cdma.home.operator.numeric");
                } catch (Exception e) {
                }
            }
            // The first three digits are the MCC and the rest is the MNC with up to two leading
            // zeros removed. Example: "310026" gives MCC 310 and MNC "026", stripped to "26",
            // parsed as 26. Success returns here; otherwise, or after any exception, both values
            // are taken from the resource Configuration.
            if (networkOperator != null && networkOperator.length() >= 5) {
                int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                mncMcc[0] = Integer.parseInt(networkOperator.substring(3).replaceFirst("^0{1,2}", ""));
                mncMcc[1] = mcc;
                return;
            }
        } catch (Exception e) {
        }
        mncMcc[0] = context.getResources().getConfiguration().mnc;
        mncMcc[1] = context.getResources().getConfiguration().mcc;
    }


    /**
     * Gathers member uuids of every family from the cached member response into one JSON array,
     * keeping each uuid at its first occurrence in family order, so a member of two families
     * appears once. With no cached response the array is empty. Each uuid is read inside its own
     * try, so one failing entry is logged and the rest continue.
     */
    public static JSONArray getAllMemberUuids() {
        JSONArray members = new JSONArray();
        GetMemberResponse observer = GetFamilyMembers.getMemberResponse();
        if (observer != null) {
            String TAG = FamilyContant.tag;
            ArrayList<String> gid_array = DatabaseInterface.getFamilyList(1);
            ArrayList<String> arrayUuid = new ArrayList<String>();
            for (int i = 0; i < gid_array.size(); i++) {
                String CFIDFP = gid_array.get(i);
                ArrayList<Member> familyMember = observer.getFamilyMemberList(CFIDFP);

                for (int j = 0; j < familyMember.size(); j++) {
                    try {
                        String str = familyMember.get(j).uuid;

                        if (!arrayUuid.contains(str)) {
                            arrayUuid.add(str);
                            members.put(str);
                        }
                    } catch (Exception e) {
                        LogWriter.logException(e);
                    }
                }
            }
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "Members : " + members.toString());
        }
        return members;
    }

}
