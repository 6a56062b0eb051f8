/*
 * Syncs this device's registration with a server and applies the reply to local storage. doWork
 * seeds the shared static registerResponse from saved config, calls sendRegisterRequest, saves the
 * sync time on a 200 result, and may re-register geofences at most every two days. A new or forced
 * reply is stored, then applyRegisterResponse upserts FAMILY rows and compares stored response ids
 * with the server's to decide which families need members, places or settings fetched. It also
 * removes families the server no longer lists. The static fields are shared by all these methods,
 * so sendRegisterRequest must set database and have a parsed registerResponse before the apply and
 * fetch helpers run.
 */
package net.zaldavik.android.workers;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkContinuationImpl;
import androidx.work.impl.WorkManagerImpl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zaldavik.android.R;
import net.zaldavik.android.ZaldaVikNotification;
import net.zaldavik.android.billingV3.RegisterStatus;
import net.zaldavik.android.core.AddFamilyMember;
import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.core.MemberSetting;
import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.protocol.SystemEventLogEvent;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.Helper;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.protocol.FamilyData;
import net.zaldavik.android.protocol.GetDataRequest;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.protocol.RegisterResponseNew;
import net.zaldavik.android.util.PermissionManager;
import net.zaldavik.android.monitor.util.URLUtils;

/**
 * The static fields outlive any single worker run within the process. adsEnabled and
 * isPaymentTypeTwo are only ever set to false in this class, so once cleared they stay false until
 * the process restarts.
 */
public class RegistrarWorker extends Worker {
    /**
     * Set by the constructor and used by doWork to seed FamilyContant.appContext when that is
     * still null.
     */
    public Context context = null;
    /**
     * The last parsed register reply. sendRegisterRequest calls parse on it for a 200 reply
     * without creating it, so doWork creates it from the saved JSON before any request.
     */
    public static RegisterResponseNew registerResponse = null;
    /**
     * Optional listener whose onRegistered runs after a new or forced reply has been applied.
     */
    public static RegisterStatus registerStatus = null;
    /**
     * Overwritten for each family inside applyRegisterResponse just before sendGetSettingsRequest3
     * may read it. At that moment it holds the settings response id of the family being processed.
     */
    public static long settingsResponseId = 0;
    /**
     * Cleared when any family's paymentType parses to something other than 2. An unparseable value
     * counts as 1 and so also clears it.
     */
    public static boolean isPaymentTypeTwo = true;

    /**
     * Cleared when any family reports adsVisible "1". After each apply pass it is written out as
     * the disableadsfp config value.
     */
    public static boolean adsEnabled = true;
    /**
     * Reassigned on every doWork and sendRegisterRequest call. The static helpers below use it
     * without fetching it themselves.
     */
    public static DatabaseInterface database = null;

    public RegistrarWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        // Other static helpers read FamilyContant.appContext. When the process was started only to
        // run this job, it may not be set yet.
        if (FamilyContant.appContext == null) {
            FamilyContant.appContext = context;
        }
        database = DatabaseInterface.getInstance();
        // Restores the last saved reply under registerResponseFP, so the in-memory response
        // matches stored state after a process restart.
        if (registerResponse == null) {
            registerResponse = new RegisterResponseNew();
            String resString = Config.getString2("registerResponseFP");
            registerResponse.parse(resString);
        }
        boolean result = false;
        try {
            // Success means the derived code from sendRegisterRequest is 200. Any other code, or
            // an exception, leaves last_sync_time untouched and makes the job report failure.
            if (sendRegisterRequest() == 200) {
                result = true;
                Config.setLong("last_sync_time", System.currentTimeMillis());
            } else {
                if (LogWriter.isLoggable(Log.ERROR)) {
                    LogWriter.log(Log.WARN, "sendRequest : error response");
                }
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        // The value is milliseconds since the epoch. If it reads as 0, the difference below equals
        // the current time, so the two-day test passes.
        long lastGeofence = Config.getLongSafe("last_geofence_reg_time");
        if (LogWriter.isLoggable(Log.ERROR)) {
            LogWriter.log(Log.WARN, "RegistrarWorker : lastGeofenceAddTime :: " + lastGeofence);
        }
        // Example: a last registration three days ago gives 259200000 ms. That is at least the
        // 172800000 ms of two days, so the permission and GPS checks are tried.
        long timeDifference = System.currentTimeMillis() - lastGeofence;
        if (LogWriter.isLoggable(Log.ERROR)) {
            LogWriter.log(Log.WARN, "RegistrarWorker : timeDifference :: " + timeDifference);
        }
        long twoDaysInMillis = TimeUnit.DAYS.toMillis(2);
        if (LogWriter.isLoggable(Log.ERROR)) {
            LogWriter.log(Log.WARN, "RegistrarWorker : twoDaysInMillis :: " + twoDaysInMillis);
        }
        // Geofences are registered again at most every two days, only with location permissions and GPS on
        if (timeDifference >= twoDaysInMillis
                && PermissionManager.hasLocationPermission(FamilyContant.appContext)
                && PermissionManager.hasBackgroundLocationPermission(FamilyContant.appContext)
                && ((LocationManager) FamilyContant.appContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (LogWriter.isLoggable(Log.ERROR)) {
                LogWriter.log(Log.WARN, "RegistrarWorker : regitered executed :: ");
            }
            // This step runs whether or not the register request succeeded.
            net.zaldavik.android.monitor.util.Helper.unregisterGeofence();
        }
        // Only the register request decides the result; the geofence step does not affect it.
        return result ? Result.success() : Result.failure();
    }

    /**
     * Enqueues unique work named "RegistrarWorker" with REPLACE, so a second call replaces the
     * pending request instead of adding another. FamilyContant.appContext must already be set for
     * getInstance.
     */
    public static void schedulePeriodicWork() {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // The job repeats on a 30-minute period and runs only while a network connection is
        // available.
        PeriodicWorkRequest updateRequest = new PeriodicWorkRequest.Builder(RegistrarWorker.class, 30, TimeUnit.MINUTES).setConstraints(constraints).addTag("RegistrarWorker").build();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(FamilyContant.appContext);
        new WorkContinuationImpl(workManager, "RegistrarWorker", ExistingWorkPolicy.REPLACE, Collections.singletonList(updateRequest)).enqueue();
    }

    /**
     * Returns one of four codes: the authorization code if authorization fails, the code derived
     * from the server reply, 0 when the reply body is null, or -1 when an exception occurs. Apart
     * from the early authorization return, the location-request check at the end always runs,
     * whatever the request outcome.
     */
    public static int sendRegisterRequest() {
        int resultCode = 0;
        // Home's refresh and the billing flow call this outside doWork too.
        database = DatabaseInterface.getInstance();

        // When authorization fails, the method returns at once with that code. This also skips the
        // foreground refresh and the location-request check further down.
        if (!Authorize.isAuthenticated()) {
            Authorize auth = new Authorize();
            resultCode = auth.requestAuthorization(false);
            if (resultCode != 200) {
                if (LogWriter.isLoggable(Log.ERROR)) {
                    LogWriter.log(Log.ERROR, "this cilent is not authenitcated...can not send Request");
                }
                return resultCode;
            }
        }
        try {
            GetDataRequest registerRequest = new GetDataRequest();

            String authid = Config.getString2("authid");
            registerRequest.authId = authid;

            // The first sync has no stored id, so "0" is sent.
            String lastAlertsId = Config.getString2("lastRegisterIdFP");
            if (TextUtils.isEmpty(lastAlertsId)) {
                lastAlertsId = "0";
            }
            registerRequest.responseId = lastAlertsId;

            String url = "https://ur.registry.example/family/api/register/new";
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "Register url : " + url);
            }
            String message = registerRequest.toJson();

            HttpURLConnection conn = (HttpURLConnection) new URL(URLUtils.serverUrl(url)).openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json");

            // The returned string is the reply body, parsed below when the code is 200. Null means
            // no body, and resultCode then stays 0.
            String errorMessage = Helper.sendHttpRequest(conn, message);
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "Register response : " + errorMessage);
            }
            if (errorMessage != null) {
                // The raw HTTP status is passed with the body to buildErrorResponse. The final
                // code is whatever that reports, not the raw status.
                resultCode = conn.getResponseCode();
                resultCode = (int) net.zaldavik.android.monitor.util.Helper.buildErrorResponse(resultCode, errorMessage).responseCode;
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "httpResponseCode : " + resultCode);
                }

                if (resultCode == 200) {
                    // parse fills the shared registerResponse in place. Its return value decides
                    // whether the reply is saved and applied.
                    boolean isNew = registerResponse.parse(errorMessage);
                    // The device's own member record, looked up by stored uuid and active family
                    // id before this reply changes anything.
                    Member oldMember = GetFamilyMembers.findMember(Config.getString2("uuidFP"), Config.getFamilyId());
                    String array[] = FamilyContant.appContext.getResources().getStringArray(R.array.versionArray);
                    final List<String> versions = Arrays.asList(array);
                    boolean isAddMember = false;
                    // If the member's clientVersion is in the versionArray resource, every
                    // family's _placesresponseid is reset to 0 and the apply is forced. Example: a
                    // server places id of 5 then differs from the stored 0, so places are fetched
                    // again.
                    if (versions != null && oldMember != null) {
                        if (!TextUtils.isEmpty(oldMember.clientVersion) && versions.contains(oldMember.clientVersion)) {
                            isAddMember = true;
                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.DEBUG, "old version : " + oldMember.clientVersion + " is version < 1.0.11. so, register place on google geofence.");
                            }
                            ArrayList<String> familyList = DatabaseInterface.getFamilyList(1);
                            ContentValues values = new ContentValues();
                            values.put("_placesresponseid", 0);
                            for (int j = 0; j < familyList.size(); j++) {
                                database.updateRows("FAMILY", values, "_familyid=" + DatabaseUtils.sqlEscapeString(familyList.get(j)));
                            }
                        }
                    }

                    // A forced apply reuses the reply but saves its JSON only when it is new. The
                    // ids and limits below are stored in either case.
                    if (isNew || isAddMember) {
                        if (isNew) {
                            Config.setString("registerResponseFP", errorMessage);
                        }
                        String lastResponseId = registerResponse.responseId;
                        // Empty values never overwrite the stored id, family limit or location
                        // interval.
                        if (!TextUtils.isEmpty(lastResponseId)) {
                            Config.setString("lastRegisterIdFP", lastResponseId);
                        }
                        String maxFamilyStr = registerResponse.maxFamily;
                        if (!TextUtils.isEmpty(maxFamilyStr)) {
                            Config.setString("maxfamilyfp", maxFamilyStr);
                        }
                        String locReq = registerResponse.locInterval;
                        if (!TextUtils.isEmpty(locReq)) {
                            Config.setString("getlocationreqtimefp", locReq);
                        }

                        applyRegisterResponse();
                        if (registerStatus != null) {
                            registerStatus.onRegistered();
                        }
                    }

                    // These maintenance calls run on every 200 reply, whether or not anything
                    // changed.
                    net.zaldavik.android.monitor.util.Helper.updateExtraFamilyIds();
                    net.zaldavik.android.monitor.util.Helper.updateExtraMemberUuids();
                    net.zaldavik.android.monitor.util.Helper.updateExtraPlaceIds();

                    net.zaldavik.android.monitor.util.Helper.deleteDatabaseFile();

                    if (oldMember != null) {
                        // When the server holds no valid token for this member, the member is
                        // re-added if the local token is valid, or the token is refreshed if none
                        // exists locally. A local value of "NotRegistered" triggers neither.
                        if (TextUtils.isEmpty(oldMember.fcmToken) || oldMember.fcmToken.equalsIgnoreCase("NotRegistered")) {
                            if (!TextUtils.isEmpty(Config.getPrefString("fcm_token")) && !Config.getPrefString("fcm_token").equalsIgnoreCase("NotRegistered")) {
                                AddFamilyMember addFamilyMember = new AddFamilyMember();
                                addFamilyMember.addMember();
                            } else if (TextUtils.isEmpty(Config.getPrefString("fcm_token"))) {
                                net.zaldavik.android.monitor.util.Helper.refreshFcmToken();
                            }
                        }

                        // The member is also re-added when its recorded clientVersion differs from
                        // this fixed version string and the ismemberadded flag is set. Both this
                        // and the token branch may run in the same pass.
                        if (!"1.1.44_08Aug24".equals(oldMember.clientVersion) && Config.getBoolean2("ismemberadded")) {
                            AddFamilyMember addFamilyMember = new AddFamilyMember();
                            addFamilyMember.addMember();
                        }
                    }

                    Long checkforpurchaseTime = DatabaseInterface.getFamilyExpiryTime();
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "checkforpurchaseTime : " + checkforpurchaseTime);
                    }
                    // A positive expiry time for any family flags a payment-details check and
                    // records when that flag was set.
                    if (checkforpurchaseTime > 0) {
                        Config.setBoolean("needtocheckpaymentdetailsFP", true);
                        Config.setLong("paymentdetailsupdatetimeFP", System.currentTimeMillis());
                    }
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "Payment Details : " + Config.getString2("paymentpurchasedetailsFP") + ", and isPaymentTypetwo : " + isPaymentTypeTwo);
                    }
                    // Stored purchase details are uploaded only when some family is not payment
                    // type 2 and the details contain "orderId".
                    if (!isPaymentTypeTwo && !TextUtils.isEmpty(Config.getString2("paymentpurchasedetailsFP"))) {
                        if (Config.getString2("paymentpurchasedetailsFP").contains("orderId")) {
                            String paymentpurchasedetails = Config.getString2("paymentpurchasedetailsFP");
                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.DEBUG, "Payment Details 1month : " + paymentpurchasedetails);
                            }
                            SystemEventLogEvent.uploadSystemEventLog(paymentpurchasedetails, 6, System.currentTimeMillis());
                        }
                    }
                } else {
                    // A non-200 code goes to handleErrorCode with an empty message, and none of
                    // the stored state is updated.
                    net.zaldavik.android.monitor.util.Helper.handleErrorCode(resultCode, "");
                    if (LogWriter.isLoggable(Log.ERROR)) {
                        LogWriter.log(Log.DEBUG, "Error : " + resultCode);
                    }
                }
            } else {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "null response");
                }
            }
        } catch (Exception ex) {
            if (LogWriter.isLoggable(Log.ERROR)) {
                LogWriter.logException(ex);
            }
            LogWriter.stackTraceToString(ex);
            resultCode = -1;
        }

        try {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "registeredHandler : " + SmsBroadcastReceiver.handler);
            }
            // Message code 1 is posted only while the home screen is in the foreground.
            if (SmsBroadcastReceiver.handler != null) {
                if (HomeFragment.isForeground) {
                    SmsBroadcastReceiver.handler.sendMessage(Message.obtain(SmsBroadcastReceiver.handler, 1, null));
                }
            }
            long currentTime = System.currentTimeMillis();
            // Read as milliseconds since the epoch and compared with the current time.
            long lastReqTime = Config.getLong2("lastLocationsIdFP");
            long difference = currentTime - lastReqTime;
            // getlocationreqtimefp holds seconds. Example: "300" gives 300000 ms, so a last
            // request 400000 ms ago schedules location work. An empty or non-numeric value makes
            // parseInt throw; the catch logs it and nothing is scheduled.
            long locationInterval = Integer.parseInt(Config.getString2("getlocationreqtimefp")) * 1000L;
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "check for getLocation request... currentTime [" + currentTime + "], lastReqTime [" + lastReqTime + "], difference [" + difference + "], locationInterval [" + locationInterval + "]");
            }
            if (difference > locationInterval) {
                GetLocationWorker.schedulePeriodicWork();
            }
        } catch (Exception ex) {
            LogWriter.logException(ex);
        }
        return resultCode;
    }

    /**
     * Requests the settings for one family. Only on 200 does it write the static
     * settingsResponseId, which applyRegisterResponse set for this same family just before the
     * call.
     */
    public static void sendGetSettingsRequest3(String familyId) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "sendGetSettingsRequest()");
        }

        MemberSetting setting = new MemberSetting(2, Config.getString2("uuidFP"));
        int status = setting.sendSettingsRequest(familyId);
        if (status == 200) {
            ContentValues values = new ContentValues();
            values.put("_settingsresponseid", settingsResponseId);

            database.updateRows("FAMILY", values, "_familyid=" + DatabaseUtils.sqlEscapeString(familyId));
        }
    }

    /**
     * In these FamilyData objects, familyName is used as the family id, as the _familyid filter
     * shows. All ids go out in one places request, and on 200 each row's _placesresponseid is set
     * from soundEnabled, which applyRegisterResponse filled with the server's new places id.
     */
    public static void sendGetPlacesRequest3(ArrayList<FamilyData> familiesList) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "sendGetPlacesRequest()");
        }

        ArrayList<String> familyIds = new ArrayList<String>();

        for (int m = 0; m < familiesList.size(); m++) {
            familyIds.add(familiesList.get(m).familyName);
        }

        GetPlaces getPlaces = new GetPlaces();
        int resultPlace = getPlaces.sendPlacesRequest(familyIds);

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "resultPlace reg : " + resultPlace);
        }

        // On any other result the stored ids stay old. The next apply pass then still sees them
        // differ from the server's and includes these families again.
        if (resultPlace == 200) {
            ContentValues cv = new ContentValues();
            FamilyData family = null;
            for (int m = 0; m < familiesList.size(); m++) {
                family = familiesList.get(m);

                // The same ContentValues is reused across the loop; each put replaces the single
                // key, so no values leak between families.
                cv.put("_placesresponseid", family.soundEnabled);

                database.updateRows("FAMILY", cv, "_familyid=" + DatabaseUtils.sqlEscapeString(family.familyName));
            }
        }
    }

    /**
     * Requests members for all the listed families at once. On 200 it stores each family's new
     * members id, taken from notifyEnabled, and prunes SMS history for senders that are no longer
     * members.
     */
    public static void sendGetMembersRequest3(ArrayList<FamilyData> familiesList) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "sendGetMembersRequest()");
        }

        ArrayList<String> familyIds = new ArrayList<String>();
        for (int m = 0; m < familiesList.size(); m++) {
            familyIds.add(familiesList.get(m).familyName);
        }
        GetFamilyMembers getMembers = new GetFamilyMembers();
        int resultMember = getMembers.requestMembers(familyIds);
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "resultMember reg : " + resultMember);
        }

        if (resultMember == 200) {
            ContentValues cv = new ContentValues();
            for (int m = 0; m < familiesList.size(); m++) {

                FamilyData family = familiesList.get(m);

                cv.put("_membersresponseid", family.notifyEnabled);

                database.updateRows("FAMILY", cv, "_familyid=" + DatabaseUtils.sqlEscapeString(family.familyName));

                // Delete the sms history of members that are no longer in the family
                String where = "_number!=" + DatabaseUtils.sqlEscapeString(family.familyName) + " and _number!='TiQuery'";

                // With no members returned, only the family id itself and 'TiQuery' are excluded,
                // so every other history row of the family is deleted.
                ArrayList<String> uuids = GetFamilyMembers.getMemberUuids(family.familyName);
                for (int i = 0; i < uuids.size(); i++) {
                    where += " and _number!=" + DatabaseUtils.sqlEscapeString(uuids.get(i)) + " ";
                }

                where += " and _familyid=" + DatabaseUtils.sqlEscapeString(family.familyName);

                // Example: family 'F1' with members 'u1' and 'u2' gives _number!='F1' and
                // _number!='TiQuery' and _number!='u1' and _number!='u2' and _familyid='F1'. Only
                // rows from other senders in F1 are deleted.
                int deletecount = database.deleteRows("SMSHISTORY", null, where);
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Deleted members sms history deletecount : " + deletecount);
                }
            }
        }
    }

    /**
     * Walks the families in the shared reply. For each one it upserts the row, mirrors the active
     * family into config and compares stored response ids with the server's. Settings are fetched
     * per family inside the loop, while members and places are fetched in batches afterwards. Any
     * exception ends the whole pass and is only logged, so later families and the removal step are
     * skipped.
     */
    public static void applyRegisterResponse() {
        try {
            ArrayList<RegisterResponseNew.updateID> response = registerResponse.families;

            long oldMemberId = 0;
            long oldPlaceId = 0;
            long oldSettingId = 0;
            long newMemberId = 0;
            long newPlaceId = 0;
            String familyId = null;
            String paymentType = null;
            String expiryTime = null;
            String maxMember = null;
            String alertDay = null;
            String geoLimit = null;
            String adsVisible = null;

            ArrayList<FamilyData> membersFamilies = new ArrayList<FamilyData>();
            ArrayList<FamilyData> placesFamilies = new ArrayList<FamilyData>();
            ArrayList<String> newTotalfamilyIds = new ArrayList<String>();

            for (int m = 0; m < response.size(); m++) {

                familyId = registerResponse.families.get(m).familyId;
                newTotalfamilyIds.add(familyId);
                String familyName = registerResponse.families.get(m).familyName;
                String familyIc = registerResponse.families.get(m).invitationCode;
                String familyemail = registerResponse.families.get(m).familyEmail;
                paymentType = registerResponse.families.get(m).paymentType;
                maxMember = registerResponse.families.get(m).maxMember;
                adsVisible = registerResponse.families.get(m).adsVisible;
                alertDay = registerResponse.families.get(m).alertHistoryDay;
                geoLimit = registerResponse.families.get(m).geoPlaceLimit;
                expiryTime = registerResponse.families.get(m).expiryTime;
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "familyEmail in reg response : " + familyemail);
                }
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "payment details => paymentType : " + paymentType + ", maxMember : " + maxMember + ", adsVisible : " + adsVisible + ", alertHistoryDay : " + alertDay + ", geoPlaceLimit : " + geoLimit + ", expiry : " + expiryTime);
                }
                ContentValues values = new ContentValues();
                // Existing rows are updated by id. New rows are inserted with the same fields plus
                // _familyid.
                if (DatabaseInterface.hasFamily(familyId)) {
                    values.put("_familyname", familyName);
                    values.put("_familyemail", familyemail);
                    values.put("_familyicode", familyIc);
                    values.put("_paymenttype", paymentType);
                    values.put("_maxmember", maxMember);
                    values.put("_adsvisible", adsVisible);
                    values.put("_alerthistoryday", alertDay);
                    values.put("_geoplacelimit", geoLimit);
                    values.put("_expirytime", expiryTime);
                    database.updateRows("FAMILY", values, "_familyid=" + DatabaseUtils.sqlEscapeString(familyId));
                } else {
                    values.put("_familyid", familyId);
                    values.put("_familyemail", familyemail);
                    values.put("_familyname", familyName);
                    values.put("_familyicode", familyIc);
                    values.put("_paymenttype", paymentType);
                    values.put("_maxmember", maxMember);
                    values.put("_adsvisible", adsVisible);
                    values.put("_alerthistoryday", alertDay);
                    values.put("_geoplacelimit", geoLimit);
                    values.put("_expirytime", expiryTime);
                    database.insertOrThrow("FAMILY", values);
                }
                // Only the active family's values are copied into config.
                if (Config.getFamilyId().equals(familyId)) {
                    Config.setString("familyname", familyName);
                    Config.setString("invitationcode", familyIc);
                    Config.setString("paymenttypefp", paymentType);
                    Config.setString("expiryfp", expiryTime);
                    Config.setString("maxmemberfp", maxMember);
                    Config.setString("alerthistoryfp", alertDay);
                    Config.setString("geoplacelimitfp", geoLimit);
                }

                if (adsVisible.equalsIgnoreCase("1")) {
                    adsEnabled = false;
                }

                // Read after the upsert, so a family inserted just now also has a row here. Its
                // stored ids come from memberStatus, placeStatus and alertStatus; a non-numeric
                // value makes Long.valueOf throw and ends the pass.
                FamilyData family = DatabaseInterface.getFamilyData(familyId);

                oldMemberId = Long.valueOf(family.memberStatus);
                oldPlaceId = Long.valueOf(family.placeStatus);
                oldSettingId = Long.valueOf(family.alertStatus);
                newMemberId = Long.parseLong(registerResponse.families.get(m).membersResponseId);
                newPlaceId = Long.parseLong(registerResponse.families.get(m).placesResponseId);
                settingsResponseId = Long.parseLong(registerResponse.families.get(m).settingsResponseId);

                // The new ids are kept on the object, so the fetch helpers write them only after a
                // successful fetch.
                family.notifyEnabled = registerResponse.families.get(m).membersResponseId;
                family.soundEnabled = registerResponse.families.get(m).placesResponseId;

                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "member id ==> old : " + oldMemberId + " and new : " + registerResponse.families.get(m).membersResponseId);
                }
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "place id ==> old : " + oldPlaceId + " and new : " + registerResponse.families.get(m).placesResponseId);
                }
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "setting id ==> old : " + oldSettingId + " and new : " + registerResponse.families.get(m).settingsResponseId);
                }

                // Example: stored places id 4 and server id 7 put this family in the places batch
                // fetched after the loop.
                if (oldPlaceId != newPlaceId) {
                    placesFamilies.add(family);
                }
                if (oldMemberId != newMemberId) {
                    membersFamilies.add(family);
                }
                if (oldSettingId != settingsResponseId) {
                    sendGetSettingsRequest3(familyId);
                }

                long alerttime;
                try {
                    // expiryTime is read as epoch milliseconds. An unparseable value becomes 0, so
                    // timeLeft is negative and no message is built.
                    alerttime = Long.parseLong(registerResponse.families.get(m).expiryTime);
                } catch (Exception ex) {
                    LogWriter.logException(ex);
                    alerttime = 0;
                }
                long timeLeft = alerttime - System.currentTimeMillis();
                // 259200000 ms is three days, so only accounts expiring within three days are
                // considered.
                if (timeLeft < 259200000) {
                    if (timeLeft > 0) {
                        // Each unit is the whole elapsed total truncated, not a remainder.
                        // Example: 90000000 ms gives 1 day, 25 hours and 1500 min, so the days
                        // message is chosen. 5400000 ms gives 0 days and 1 hour. The message is
                        // only logged.
                        int days = (int) (timeLeft / (60 * 60 * 24 * 1000));
                        int hours = (int) (timeLeft / (60 * 60 * 1000));
                        int min = (int) (timeLeft / (60 * 1000));

                        if (LogWriter.isLoggable(Log.DEBUG)) {
                            LogWriter.log(Log.DEBUG, "days :: " + days + "\nhors :: " + hours + "\nmin :: " + min);
                        }
                        String message = "";
                        if (days > 0) {
                            message = "Your account will expire in " + days + " days.";
                        } else {
                            if (hours > 0) {
                                message = "Your account will expire in " + hours + " hours.";
                            } else {
                                if (min > 0) {
                                    message = "Your account will expire in " + min + " min.";
                                }
                            }
                        }
                        if (LogWriter.isLoggable(Log.ERROR)) {
                            LogWriter.log(Log.DEBUG, "Account will Expire in : " + message);
                        }
                    }
                }

                int expiry;
                try {
                    expiry = Integer.parseInt(registerResponse.families.get(m).paymentType);
                } catch (Exception ex) {
                    LogWriter.logException(ex);
                    expiry = 1;
                }
                if (expiry != 2) {
                    isPaymentTypeTwo = false;
                }
            }

            // Because adsEnabled is static and only ever cleared, "1" is written once any pass has
            // seen a family with ads hidden.
            if (!adsEnabled) {
                Config.setString("disableadsfp", "1");
            } else {
                Config.setString("disableadsfp", "0");
            }

            if (membersFamilies.size() > 0) {
                sendGetMembersRequest3(membersFamilies);
            }
            if (placesFamilies.size() > 0) {
                sendGetPlacesRequest3(placesFamilies);
            }

            // Read after the inserts above, so the stored list contains every family the server
            // just returned plus any it no longer lists.
            ArrayList<String> oldTotalfamilyIds = DatabaseInterface.getFamilyList(1);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "new update :: oldTotalfamilyIds : " + oldTotalfamilyIds + ", newTotalfamilyIds" + newTotalfamilyIds);
            }

            // Families are removed only when the server returned at least one and fewer than are
            // stored. Example: stored A, B, C with server A, C removes B and switches to A. The
            // same count with different ids removes nothing.
            if ((newTotalfamilyIds.size() > 0) && (newTotalfamilyIds.size() < oldTotalfamilyIds.size())) {
                ArrayList<String> newFamilyIds = new ArrayList<>();
                for (int x = 0; x < oldTotalfamilyIds.size(); x++) {
                    String familyID = oldTotalfamilyIds.get(x);
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "new update :: famyid : " + familyID);
                    if (!newTotalfamilyIds.contains(familyID)) {
                        if (LogWriter.isLoggable(Log.DEBUG))
                            LogWriter.log(Log.DEBUG, "new update :: extra famyid : " + familyID);
                        newFamilyIds.add(familyID);
                    }
                }
                // Entries are appended with no separator, giving a text such as "Removed from
                // 'Alpha' (e1)'Beta' (e2)".
                String familyNames = "Removed from ";
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "new update :: extrafamilyIds : " + newFamilyIds.toString() + ", " + newFamilyIds.size());
                }
                for (int x = 0; x < newFamilyIds.size(); x++) {
                    String exFID = newFamilyIds.get(x);
                    final String tag = FamilyContant.tag;
                    // Name and email are read before deleteFamily removes the row they come from.
                    String exFEmail = DatabaseInterface.getFamilyField(3, exFID);
                    String exFName = DatabaseInterface.getFamilyField(0, exFID);
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "new update :: exFID : " + exFID + ", exFName : " + exFName + ", exFEmail : " + exFEmail);
                    }
                    familyNames = familyNames + "'" + exFName + "' (" + exFEmail + ")";
                    DatabaseInterface.deleteSmsByFamily(exFID);
                    DatabaseInterface.deleteFamilyLocations(exFID);
                    DatabaseInterface.deleteFamily(exFID);
                    // Notifications are cancelled only when the removed id has an entry in all six
                    // maps.
                    if(ZaldaVikNotification.geofenceCounts.containsKey(exFID) && ZaldaVikNotification.checkinCounts.containsKey(exFID) && ZaldaVikNotification.notificationCache.containsKey(exFID) && ZaldaVikNotification.notificationIds.containsKey(exFID) && ZaldaVikNotification.speedCounts.containsKey(exFID) && ZaldaVikNotification.messageCounts.containsKey(exFID)) {
                        SmsBroadcastReceiver.cancelNotification(exFID, FamilyContant.appContext, false, ZaldaVikNotification.geofenceCounts.get(exFID));
                        SmsBroadcastReceiver.cancelNotification(exFID, FamilyContant.appContext, false, ZaldaVikNotification.checkinCounts.get(exFID));
                        SmsBroadcastReceiver.cancelNotification(exFID, FamilyContant.appContext, false, ZaldaVikNotification.notificationCache.get(exFID));
                        SmsBroadcastReceiver.cancelNotification(exFID, FamilyContant.appContext, false, ZaldaVikNotification.notificationIds.get(exFID));
                        SmsBroadcastReceiver.cancelNotification(exFID, FamilyContant.appContext, false, ZaldaVikNotification.speedCounts.get(exFID));
                        SmsBroadcastReceiver.cancelNotification(exFID, FamilyContant.appContext, false, ZaldaVikNotification.messageCounts.get(exFID));
                    }
                }
                ZaldaVikNotification.showRemoveFromFamilyNotification(newFamilyIds.size(), familyNames);

                // The active family is switched to the first id in the server list, even if the
                // current active family is still listed.
                String newfid = newTotalfamilyIds.get(0);
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "new update :: nfamilyid switch : " + newfid);
                DatabaseInterface.changeActiveFamily(newfid);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }
}
