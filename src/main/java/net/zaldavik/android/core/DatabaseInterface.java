/*
 * Wraps the app's single SQLite database (families, message history, locations, quick notes, an
 * upload queue and user entries) behind static methods that build selections, run them and map
 * rows into SMSData, FamilyData or plain values. Every method reaches the connection through the
 * static dbHelper, whose overridden getters keep one writable and one readable handle in static
 * fields and open new ones once those are closed. getInstance must have run once before the raw
 * helpers (query, insertOrThrow, insertSms, updateRows, deleteRows) are used, because they
 * dereference dbHelper directly. Most public methods are static synchronized, so they serialize on
 * the class lock. Errors are logged through LogWriter and become null, zero, empty or default
 * results, except in insertOrThrow.
 */
package net.zaldavik.android.core;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.zaldavik.android.R;
import net.zaldavik.android.ZaldaVikNotification;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.MMSHelper;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.msg.UserEntryListView;
import net.zaldavik.android.protocol.FamilyData;
import net.zaldavik.android.protocol.Place;

public class DatabaseInterface {
    /**
     * Created once by the first DatabaseInterface constructor and then shared by every method; it
     * stays null until getInstance or the constructor has run.
     */
    public static DatabaseHelper dbHelper;
    /**
     * Created lazily by getInstance; the methods call static helpers through it, so its main
     * effect is to force dbHelper into existence.
     */
    public static DatabaseInterface instance;
    public static Toast toast;
    /**
     * Set while DatabaseHelper opens a file by hand, so a nested call to either getter from
     * onCreate, onUpgrade or onOpen throws instead of recursing.
     */
    public static boolean isOpening;
    /**
     * Set true by the DatabaseHelper constructor; while it is true, both getters delegate to
     * SQLiteOpenHelper instead of opening databasePath themselves.
     */
    public static boolean helperReady;
    /**
     * Path used only by the hand-opening branches of DatabaseHelper; onCreate overwrites it with
     * the app's databases directory.
     */
    public static String databasePath;
    /**
     * Cached handles that the DatabaseHelper getters return while they are still open; a closed
     * handle, for example after close, makes the next call open a new one.
     */
    public static SQLiteDatabase writableDb;
    public static SQLiteDatabase readableDb;

    static {
        // FamilyContant.appContext must be set before this class is first loaded, because this
        // static initializer reads it.
        File filesDir = FamilyContant.appContext.getFilesDir();
        toast = null;
        isOpening = false;
        helperReady = false;
        // Default location inside the app's files directory; it matters only to the hand-opening
        // branches of DatabaseHelper and is replaced once onCreate runs.
        databasePath = filesDir + File.separator + "ZaldaVik" + File.separator + "ZaldaVik.db";
        writableDb = null;
        readableDb = null;
    }

    public interface AddressTable {
    }

    public interface AlertType {
    }

    public interface FamilyTable {
    }

    public interface FamilyDataType {
    }

    public interface GeofenceType {
    }

    public interface LocationTable {
    }

    public interface QuickNote {
    }

    public interface SmsHistoryTable {
    }

    public interface Type {
    }


    /**
     * Opens the writable database immediately, so the first getInstance creates or upgrades the
     * schema through onCreate or onUpgrade before any query runs.
     */
    public DatabaseInterface(Context context) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
        // The overridden getter has already cached this handle in writableDb; the assignment here
        // stores the same value again.
        writableDb = dbHelper.getWritableDatabase();
    }



    /**
     * Not synchronized itself; when callers are static synchronized methods, they hold the class
     * lock while it runs.
     */
    public static DatabaseInterface getInstance() {
        if (instance == null) {
            instance = new DatabaseInterface(FamilyContant.appContext);
        }
        return instance;
    }

    /**
     * Closes the shared connection. The next query or update opens it again.
     */
    public static synchronized void close() {
        // SQLiteOpenHelper.close closes the helper's own connection, which is the handle cached in
        // writableDb and readableDb, so isOpen turns false and the getters open a new connection
        // on next use.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Returns the newest message of a conversation, reading only the first row of a time DESC
     * ordering, or null when no row matches.
     */
    public static synchronized SMSData getLatestMessage(String contact) {
        SMSData messageData = null;
        DatabaseInterface dbInterface = getInstance();
        Cursor cursor = null;
        String columns[] = {"_id", "_number", "_text", "_type", "_file", "_mmsct",
                "_msgtype", "time", "_delivertime", "_network", "_mediasize"};
        try {
            // "all" selects family-wide group rows; any other value is bound as _number and
            // limited to rows whose _msgtype is exactly the empty string, which a NULL _msgtype
            // does not match.
            if (contact.equals("all")) {
                // The family id comes from Config and is spliced into the SQL text, while the
                // contact goes through a bound ? argument.
                String query = "_familyid=" + Config.getFamilyId() + " and _msgtype = 'all'";
                cursor = dbInterface.query("SMSHISTORY", columns, query, null,
                        "time DESC");
            } else {
                String query = "_familyid=" + Config.getFamilyId() + " and _number = ? and "
                        + "(_msgtype = '')";
                cursor = dbInterface.query("SMSHISTORY", columns, query, new String[]{contact},
                        "time DESC");
            }
            // Because of the time DESC order, moveToFirst lands on the newest row, and only that
            // row is read.
            if (cursor == null || !cursor.moveToFirst()) {
                LogWriter.log(Log.DEBUG, "not found record For: " + contact);
                return null;
            }
            LogWriter.log(Log.DEBUG, "cursor count :: " + cursor.getCount());
            // Fields are read by position in the columns array: _file fills sender, _mmsct fills
            // subject, _msgtype fills attachment, _delivertime fills threadId, _network fills
            // status and _mediasize fills timestampExtra.
            messageData = new SMSData(0L, "", 0);
            messageData.messageId = cursor.getLong(0);
            messageData.contact = cursor.getString(1);
            messageData.text = cursor.getString(2);
            messageData.type = cursor.getInt(3);
            messageData.sender = cursor.getString(4);
            String subject = cursor.getString(5);
            // A null _mmsct becomes an empty subject and leaves subType at whatever the SMSData
            // constructor set; a non-null one also sets subType through MMSHelper.
            messageData.subject = (subject == null ? "" : subject);
            if (subject != null)
                messageData.subType = MMSHelper.getMediaTypeFromMime(subject);
            subject = cursor.getString(6);
            messageData.attachment = (subject == null ? "" : subject);
            messageData.time = cursor.getLong(7);
            messageData.threadId = cursor.getLong(8);
            messageData.status = cursor.getInt(9);
            messageData.timestampExtra = cursor.getLong(10);
            return messageData;
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
        return messageData;
    }

    /**
     * Returns the smallest _loglevel stored across all FAMILY rows, or 10 when there are none or a
     * value fails to parse. Example: rows "10", "3" and "7" give 3.
     */
    public static synchronized int getLogLevel() {
        Cursor cursor = null;
        int logLevel = 10;
        DatabaseInterface dbInterface = getInstance();
        try {
            String columns[] = {"_loglevel"};
            String selection = null;
            String selectionArgs[] = null;
            String sortOrder = null;
            cursor = dbInterface.query("FAMILY", columns,
                    selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                if(LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.DEBUG, "cursor count : " + cursor.getCount());

                // The first row seeds the minimum, and the do-while compares that same row again
                // before moving on; a null value in a later row counts as 10.
                int levelTemp = Integer.parseInt(cursor.getString(0));
                do {
                    int rowLevel;
                    if (cursor.getString(0) != null) {
                        rowLevel = Integer.parseInt(cursor.getString(0));
                    } else {
                        rowLevel = 10;
                    }
                    if(LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG, "logLevel : " + rowLevel);

                    if (rowLevel < levelTemp)
                        levelTemp = rowLevel;

                } while (cursor.moveToNext());
                // Assigned only after the full scan, so a parse failure on any row keeps the
                // default 10 instead of a partial minimum.
                logLevel = levelTemp;
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
        if(LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "LOG LEVEL from database : " + logLevel);
        return logLevel;
    }

    /**
     * Looks up one SMSHISTORY row by _id within a family, or returns null when it is absent; it
     * uses the same column-to-field mapping as getLatestMessage.
     */
    public static synchronized SMSData getMessageById(String familyId, long messId) {
        Cursor cursor = null;
        SMSData messageData = null;
        DatabaseInterface dbInterface = getInstance();
        String columns[] = {"_id", "_number", "_text", "_type", "_file", "_mmsct",
                "_msgtype", "time", "_delivertime", "_network", "_mediasize"};
        try {
            // Matching _id together with the family means that an id belonging to another family
            // yields null.
            String query = "_familyid=" + familyId + " and _id = " + messId;

            cursor = dbInterface.query("SMSHISTORY", columns, query, null, null);
            if (cursor == null || !cursor.moveToFirst())
                return null;
            messageData = new SMSData(0L, "", 0);
            messageData.messageId = cursor.getLong(0);
            messageData.contact = cursor.getString(1);
            messageData.text = cursor.getString(2);
            messageData.type = cursor.getInt(3);
            messageData.sender = cursor.getString(4);
            String subject = cursor.getString(5);
            messageData.subject = (subject == null ? "" : subject);
            if (subject != null)
                messageData.subType = MMSHelper.getMediaTypeFromMime(subject);
            subject = cursor.getString(6);
            messageData.attachment = (subject == null ? "" : subject);
            messageData.time = cursor.getLong(7);
            messageData.threadId = cursor.getLong(8);
            messageData.status = cursor.getInt(9);
            messageData.timestampExtra = cursor.getLong(10);
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
        return messageData;
    }

    /**
     * Finds the message a family stored with exactly this time value; when several rows share it,
     * the first one in _id order wins.
     */
    public static synchronized SMSData getMessageByTime(String s, long l1) {
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "getMessageFromTime :: familyid :" + s + ", time : " + l1);
        }
        Cursor cursor = null;
        SMSData messageData = null;
        DatabaseInterface dbInterface = getInstance();
        // This array leaves out time, so the indices after _msgtype shift by one compared with
        // getLatestMessage: 7 is _delivertime, 8 _network and 9 _mediasize. time is filled from
        // the argument, and subType and attachment are not set.
        String columns[] = {"_id", "_number", "_text", "_type", "_file", "_mmsct",
                "_msgtype", "_delivertime", "_network", "_mediasize"};
        String query;
        String sortBy = null;
        try {
            query = "_familyid = " + s + " and time = " + l1;
            cursor = dbInterface.query("SMSHISTORY", columns, query, null,
                    sortBy);
            if (cursor == null || !cursor.moveToFirst()) {
                messageData = null;
            } else {
                messageData = new SMSData(0L, "", 0);
                messageData.messageId = cursor.getLong(0);
                messageData.contact = cursor.getString(1);
                messageData.text = cursor.getString(2);
                messageData.type = cursor.getInt(3);
                messageData.sender = cursor.getString(4);
                String subject = cursor.getString(5);
                messageData.subject = (subject == null ? "" : subject);
                messageData.time = l1;
                messageData.threadId = cursor.getLong(7);
                messageData.status = cursor.getInt(8);
                messageData.timestampExtra = cursor.getLong(9);
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }

        return messageData;
    }

    /**
     * Returns the smallest stored interval across all families, read from _syncinterval when
     * intervalType equals "syncinterval" ignoring case and from _gpsinterval otherwise. It returns
     * 900 when no family exists or a parse fails. Example: values "3600" and "1800" give 1800.
     */
    public static synchronized int getMinimumInterval(String intervalType) {
        int intervalDb = 900;
        Cursor cursor = null;
        DatabaseInterface dbInterface = getInstance();
        try {
            String columns[] = intervalType.equalsIgnoreCase("syncinterval") ? new String[]{"_syncinterval"} : new String[]{"_gpsinterval"};
            cursor = dbInterface.query("FAMILY", columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                if(LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.DEBUG, "cursor count : " + cursor.getCount());

                // The first row seeds the minimum; the do-while then visits that same row again,
                // which leaves the minimum unchanged.
                int minInterval = Integer.parseInt(cursor.getString(0));

                do {
                    int intervalTemp;
                    // A null value in a later row counts as 900, so it lowers the minimum only
                    // when every other stored value is above 900.
                    if (cursor.getString(0) != null)
                        intervalTemp = Integer.parseInt(cursor.getString(0));
                    else
                        intervalTemp = 900;

                    if(LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG, "syncInt : " + intervalTemp);
                    if (intervalTemp < minInterval)
                        minInterval = intervalTemp;
                } while (cursor.moveToNext());
                // Written only after the whole scan succeeds, so a parse error midway keeps the
                // default 900.
                intervalDb = minInterval;
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            closeCursor(cursor);
        }
        if(LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "Minimum Interval of " + intervalType + " : " + intervalDb);
        return intervalDb;
    }

    /**
     * Returns the number of panic messages of type 2 of a family.
     */
    public static synchronized int getPanicCount(String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String[] columns = {"_id"};
        Cursor cursor = null;
        int count = 0;

        try {
            // Type 2 is the state that the setAll...Read methods change to 0, so this count covers
            // panic rows not yet marked read.
            String s2 = "_familyid=" + familyId + " and _type=2 and (_msgtype = 'Panic' )";

            cursor = dbInterface.query("SMSHISTORY",
                    columns, s2, null, null);
            if (cursor != null)
                count = cursor.getCount();
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            closeCursor(cursor);
        }

        return count;
    }

    /**
     * Counts the active family's rows of type 2, 132 or 134 for one conversation; the number first
     * passes through Helper.formatAbbreviatedId, so callers hand it over as they hold it.
     */
    public static synchronized int getMessageCount(String number) {
        number = Helper.formatAbbreviatedId(number);
        DatabaseInterface dbInterface = getInstance();
        String[] columns = {"_id"};
        Cursor cursor = null;
        int count = 0;

        try {
            String s = null;
            String[] selectionArgs = null;
            // Three cases. The active family id counts group rows ('all' or 'Panic'). A value
            // containing % is used as a LIKE pattern and excludes all, checkin and Panic. Any
            // other value must equal _number exactly, and only 'all' is excluded.
            if (number.equals(Config.getFamilyId())) {
                s = "_familyid=" + Config.getFamilyId()
                        + " and ( _msgtype='all' or _msgtype='Panic' ) and (_type=2 or _type=134 or _type=132)";
            } else if (number.contains("%")) {
                // In SQL, a row whose _msgtype is NULL fails every != test, so it is never counted
                // here.
                s = "_familyid=" + Config.getFamilyId() + " and _number LIKE ?"
                        + " and _msgtype!='all' and _msgtype!='checkin' and _msgtype!='Panic' and (_type=2 or _type=134 or _type=132)";
                selectionArgs = new String[]{number};
            } else {
                s = "_familyid=" + Config.getFamilyId() + " and _number = ?"
                        + " and _msgtype!='all' and (_type=2 or _type=134 or _type=132)";
                selectionArgs = new String[]{number};
            }
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "Query : " + s);
            }
            cursor = dbInterface.query("SMSHISTORY",
                    columns, s, selectionArgs, null);
            if (cursor != null)
                count = cursor.getCount();
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            closeCursor(cursor);
        }

        return count;
    }

    /**
     * Counts a family's rows of type 2, 132 or 134 except check-in and panic alerts; unlike
     * getMessageCount, it takes the family id as a parameter and includes group 'all' rows.
     */
    public static synchronized int getHistoryCount(String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String[] columns = {"_id"};
        Cursor cursor = null;
        int count = 0;

        try {
            // As elsewhere, rows with a NULL _msgtype fail the != tests and are left out of the
            // count.
            String selection = "_familyid=" + familyId
                    + " and _msgtype!='checkin' and _msgtype!='Panic' and (_type=2 or _type = 134 or _type = 132 )";
            cursor = dbInterface.query("SMSHISTORY",
                    columns, selection, null, null);
            if (cursor != null)
                count = cursor.getCount();
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            closeCursor(cursor);
        }

        return count;
    }

    /**
     * Counts a family's speed rows still at _type 9, the same marker getGeofenceUnreadCount uses;
     * setAllSpeedRead changes them to 0.
     */
    public static synchronized int getSpeedCount(String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String[] columns = {"_id"};
        Cursor cursor = null;
        int count = 0;

        try {
            String s2 = "_familyid=" + familyId + " and _type=9 and (_msgtype = 'speed' )";

            cursor = dbInterface.query("SMSHISTORY",
                    columns, s2, null, null);
            if (cursor != null)
                count = cursor.getCount();
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            closeCursor(cursor);
        }

        return count;
    }

    /**
     * Builds a newline-separated digest of a family's messages, newest _id first, one line per row
     * in the form "<member name>[ (All members)] : <text or media type name>".
     */
    public static synchronized String getHistoryText(String familyId) {
        String historyText = "";
        DatabaseInterface dbInterface = getInstance();
        String[] columns = {"_id", "_number", "_text", "_type", "_file", "_mmsct",
                "_msgtype", "time", "_delivertime", "_network", "_mediasize"};
        Cursor cursor = null;
        int mediaType = 0;

        try {
            String selection = "_familyid=" + familyId
                    + " and _msgtype != 'checkin' and _msgtype != 'Panic' and (_type=2 or _type = 134 or _type = 132 )";

            // The order is by _id DESC rather than by time, so lines follow insertion order
            // reversed.
            cursor = dbInterface.query("SMSHISTORY", columns, selection,
                    null, "_id DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                LogWriter.log(Log.DEBUG, "not found record");
                return historyText;
            }
            LogWriter.log(Log.DEBUG, "cursor count :: " + cursor.getCount());
            do {
                // A non-null _mmsct marks a media row, which is shown by its media type name.
                // Other rows with empty text are skipped, so the digest can be empty even when
                // rows exist.
                mediaType = cursor.getString(5) != null ? MMSHelper.getMediaTypeFromMime(cursor.getString(5)) : 0;
                String tempMessageType = "";
                if (cursor.getString(6) != null)
                    tempMessageType = cursor.getString(6);
                String allToo = "";
                // Group messages sent to the whole family get the " (All members)" marker after
                // the sender name.
                if (tempMessageType.equalsIgnoreCase("all"))
                    allToo = " (All members)";
                if (mediaType != 0)
                    historyText = historyText + GetFamilyMembers.getMemberName(cursor.getString(1), familyId) + allToo + " : " + MMSHelper.getMediaTypeName(mediaType) + " \n";
                else if (!TextUtils.isEmpty(cursor.getString(2)))
                    historyText = historyText + GetFamilyMembers.getMemberName(cursor.getString(1), familyId) + allToo + " : " + cursor.getString(2) + " \n";
            } while (cursor.moveToNext());
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }

        // trim drops the trailing " \n" of the last line, and any leading spaces.
        return historyText.trim();
    }

    /**
     * Always returns a FamilyData object, left at its defaults when the family is not found. Only
     * familyName and the members, places and settings response ids are copied into it.
     */
    public static synchronized FamilyData getFamilyData(String familyName) {
        DatabaseInterface dbInterface = getInstance();
        String selection = null;
        String selectionArgs[] = null;
        String sortOrder = null;
        FamilyData famillyData = new FamilyData();
        // The parameter holds the family id: it is used in the selection and echoed back as
        // familyName.
        selection = "_familyid=" + familyName;
        Cursor cursor = null;
        cursor = dbInterface.query("FAMILY", null, selection,
                selectionArgs, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            String tempFamilyName = cursor.getString(cursor.getColumnIndex("_familyname"));
            String tempEmailId = cursor.getString(cursor.getColumnIndex("_familyemail"));
            String tempInvCode = cursor.getString(cursor.getColumnIndex("_familyicode"));
            String memResponseId = cursor.getString(cursor.getColumnIndex("_membersresponseid"));
            String settresponse = cursor.getString(cursor.getColumnIndex("_settingsresponse"));
            String alertResponseId = cursor.getString(cursor.getColumnIndex("_settingsresponseid"));
            String placeResponseId = cursor.getString(cursor.getColumnIndex("_placesresponseid"));
            String reminderResponseId = cursor.getString(cursor.getColumnIndex("_remindersresponseid"));

            String syncInterval = cursor.getString(cursor.getColumnIndex("_syncinterval"));
            String gpsInterval = cursor.getString(cursor.getColumnIndex("_gpsinterval"));
            String gpsEnable = cursor.getString(cursor.getColumnIndex("_gpsenable"));
            String alertType = cursor.getString(cursor.getColumnIndex("_loglevel"));
            String adminMode = cursor.getString(cursor.getColumnIndex("_adminmodeenable"));

            famillyData.familyName = familyName;
            famillyData.memberStatus = memResponseId;
            famillyData.placeStatus = placeResponseId;
            famillyData.alertStatus = alertResponseId;

        }
        closeCursor(cursor);
        return famillyData;
    }

    /**
     * Inserts through the helper's writable handle and turns any failure into an SQLException, so
     * callers must catch it. A row id of 0 or less, including the -1 that SQLiteDatabase.insert
     * returns on error, counts as failure.
     */
    public static void insertOrThrow(String table, ContentValues values) {
        // Uses dbHelper directly, so getInstance must have been called earlier; addRecord and
        // insertDefaultQuickNotes do that first.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long row = 0L;
        try {
            row = db.insert(table, "NULL", values);
        } catch (Exception e) {
            if (LogWriter.isLoggable(Log.ERROR))
                LogWriter.logException(e);
            row = 0L;
        }
        if (row <= 0L) {
            throw new SQLException("Failed to insert row into ");
        }
    }

    /**
     * Returns the new SMSHISTORY row id, or -1 when the insert fails; unlike insertOrThrow it
     * never throws. It does not call getInstance, so dbHelper must already exist.
     */
    public static long insertSms(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long row = -1;
        try {
            row = db.insert("SMSHISTORY", "NULL", values);
        } catch (Exception e) {
            LogWriter.logException(e);
            return -1L;
        }
        return row;
    }

    /**
     * Queues one upload for workers.UploadDataWorker in UPLOADQUEUE, oldest first by _id: type 0
     * is an event request XML, type 1 the path of a file copy to send. Throws SQLException when
     * the row cannot be stored.
     */
    public static synchronized void addRecord(int type, String data) {
        // Called only to make sure dbHelper exists before insertOrThrow dereferences it.
        getInstance();
        ContentValues values = new ContentValues();
        values.put("_type", Integer.valueOf(type));
        values.put("_data", data);
        insertOrThrow("UPLOADQUEUE", values);
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "upload record added, type : " + type);
    }

    /**
     * The stored entry of a conversation number (member uuid or family id), or null when none is
     * stored for it.
     */
    public static synchronized UserEntryListView findUserByNumber(Context context, String number) {
        // If several rows hold the number, only the first in _id order is read.
        DatabaseInterface dbInterface = getInstance();
        UserEntryListView userEntry = null;
        Cursor cursor = null;
        String columns[] = {"_number", "_name", "_email", "_phone", "_drafttext"};
        try {
            // The number is bound with ?, so every character in it is matched literally.
            cursor = dbInterface.query("USERENTRY", columns, "_number = ?", new String[]{number}, null);
            if (cursor != null && cursor.moveToFirst()) {
                userEntry = new UserEntryListView();
                userEntry.number = cursor.getString(0);
                userEntry.name = cursor.getString(1);
                userEntry.email = cursor.getString(2);
                userEntry.phone = cursor.getString(3);
                userEntry.draftText = cursor.getString(4);
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
        return userEntry;
    }

    /**
     * Writes the entry back to the row stored for the number, as found by findUserByNumber.
     */
    public static synchronized void updateUserEntry(String number, UserEntryListView userEntry, Context context) {
        // Updates existing rows only; when no row holds this number, nothing is stored and only a
        // debug line records it.
        DatabaseInterface dbInterface = getInstance();
        ContentValues values = new ContentValues();
        values.put("_name", userEntry.name);
        values.put("_email", userEntry.email);
        values.put("_phone", userEntry.phone);
        values.put("_drafttext", userEntry.draftText);
        // Every row matching the number is overwritten, and a null field of userEntry is stored as
        // NULL.
        int rows = dbInterface.updateRows("USERENTRY", values, "_number = ?", new String[]{number});
        if (rows > 0) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "user entry updated for : " + number);
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "fail to update user entry for : " + number);
    }

    /**
     * Scans every FAMILY row and compares ids ignoring case, returning on the first match; the
     * selection stays null instead of filtering in SQL.
     */
    public static synchronized Boolean hasFamily(String familyId) {
        Boolean hasfam = Boolean.FALSE;
        DatabaseInterface dbInterface = getInstance();
        String selection = null;
        String selectionArgs[] = null;
        String columns[] = {"_familyid"};
        String sortOrder = null;
        Cursor cursor = null;
        String tempID = "";
        try {
            cursor = dbInterface.query("FAMILY", columns, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    tempID = cursor.getString(0);
                    if(LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG, "familyId : " + familyId + ", fid : " + tempID);
                    // Because of equalsIgnoreCase, ids that differ only in letter case count as
                    // present.
                    if (tempID.equalsIgnoreCase(familyId))
                        return Boolean.TRUE;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return hasfam;
    }

    /**
     * Collects the distinct conversation keys of a family's type 2 and 134 messages: a group row
     * ('all') that has a family id contributes that id, and any other row contributes its _number.
     * Order follows _id, and the contains check keeps each key once.
     */
    public static synchronized ArrayList getContactNumbers(String familyId) {
        ArrayList contactList = new ArrayList();
        DatabaseInterface dbInterface = getInstance();
        String selection = null;
        String selectionArgs[] = null;
        String columns[] = {"_number", "_msgtype", "_familyid"};
        String sortOrder = null;
        Cursor cursor = null;
        try {
            // Type 132 is not part of this filter, unlike getMessageCount and getHistoryCount.
            selection = "_familyid=" + familyId + " and (_type=2 or _type = 134)";
            cursor = dbInterface.query("SMSHISTORY", columns, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String s = cursor.getString(cursor.getColumnIndex("_number"));
                    String s2 = cursor.getString(cursor.getColumnIndex("_msgtype"));
                    String s3 = cursor.getString(cursor.getColumnIndex("_familyid"));
                    // Group rows are keyed by their family id, so they merge into a single
                    // family-wide entry.
                    if (s2.equals("all") && !TextUtils.isEmpty(s3))
                        s = s3;

                    if (!contactList.contains(s))
                        contactList.add(s);
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
        return contactList;
    }

    /**
     * Shared read path: runs a SELECT on the helper's readable handle and returns the cursor,
     * which the caller owns and must close (most callers use closeCursor in finally). Returns null
     * on any error.
     */
    public static Cursor query(String dbTable, String columns[], String selection,
                               String selectionArgs[], String sortBy) {
        String defaultSortOrder = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor cursor = null;
        qb.setTables(dbTable);
        // A null or empty sort order falls back to _id, so results always come back in a defined
        // order.
        defaultSortOrder = TextUtils.isEmpty(sortBy) ? "_id" : sortBy;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // No GROUP BY or HAVING is passed, and null columns selects every column.
            cursor = qb.query(db, columns, selection, selectionArgs, null, null, defaultSortOrder);
        } catch (Exception e) {
            if (LogWriter.isLoggable(Log.ERROR))
                LogWriter.logException(e);
            cursor = null;
        }
        return cursor;
    }

    /**
     * Works like query but is fixed to LOCATION, sorted by _id and without bound arguments; it
     * returns null on error because cursor stays null.
     */
    public static Cursor queryLocation(String columns[], String selection) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("LOCATION");
        Cursor cursor = null;
        String sortBy = null;
        String defaultSortOrder = TextUtils.isEmpty(sortBy) ? "_id" : sortBy;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            cursor = qb.query(db, columns, selection, null, null, null, defaultSortOrder);
        } catch (Exception e) {
            if (LogWriter.isLoggable(Log.ERROR))
                LogWriter.logException(e);
        }
        return cursor;
    }

    /**
     * Stores the flag as the text "true" or "false" in FAMILY and mirrors it to Config under
     * isadminmodeenable.
     */
    public static synchronized void setAdminMode(String familyId, Boolean value) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "Set Admin mode : " + value + " for family : " + familyId);
        }
        DatabaseInterface dbInterface = getInstance();
        String selection = "_familyid = " + familyId;
        ContentValues values = new ContentValues();
        // value is unboxed here, so a null Boolean throws a NullPointerException.
        String adminModeEnable = value ? "true" : "false";
        values.put("_adminmodeenable", adminModeEnable);
        dbInterface.updateRows("FAMILY", values, selection);
        Config.setBoolean("isadminmodeenable", value);
    }

    /**
     * Marks every check-in of the active family (taken from Config, not from the argument) as type
     * 0. It then cancels the notification whose id ZaldaVikNotification.checkinCounts holds for
     * familyId.
     */
    public static synchronized void setAllCheckinRead(Context context, String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        ContentValues values = new ContentValues(2);
        values.put("_type", Integer.valueOf(0));
        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG,"set All Checkin Read ==> Checkin Type: 2");
        whereClause = "_familyid=" + Config.getFamilyId() + " and _msgtype='checkin'";
        // updateRows returns 0 both when nothing matched and when the update failed, so the two
        // cases share the same log line.
        int rows = dbInterface.updateRows("SMSHISTORY", values, whereClause);
        if (rows > 0){
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "record updated.. :count");
        }
        else {
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "fail to updated... ");
        }

        // Notification ids are cached per family id in ZaldaVikNotification's maps; a family with
        // no cached id leaves notifications untouched.
        HashMap<String, Integer> checkinCounts = ZaldaVikNotification.checkinCounts;
        if (checkinCounts.containsKey(familyId)) {
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Notification ID of familyId "+familyId+" is : "+checkinCounts.get(familyId));
            SmsBroadcastReceiver.cancelNotification(familyId,context,true,checkinCounts.get(familyId));
        }
    }
    /**
     * Sets all in/out alerts of the active family to type 10, which removes them from
     * getGeofenceUnreadCount's type 9 count. It then cancels the family's notification using the
     * id found in checkinCounts.
     */
    public static synchronized void setAllGeofenceRead(Context context, String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        ContentValues values = new ContentValues(2);
        values.put("_type", Integer.valueOf(10));
        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG,"set All Geofence Read ==> Geofence Type: 9");
        // The parentheses keep the OR inside the family filter.
        whereClause = "_familyid=" + Config.getFamilyId() + " and ( _msgtype='in' or _msgtype='out' )";
        int rows = dbInterface.updateRows("SMSHISTORY", values, whereClause);
        if (rows > 0){
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "reocrd updated.. :count");
        }
        else {
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "fail to updated... ");
        }

        HashMap<String, Integer> placeAlertCounts =  ZaldaVikNotification.checkinCounts;
        if(placeAlertCounts.containsKey(familyId))
        {
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Notification ID of familyId "+ familyId +" is : "+placeAlertCounts.get(familyId));
            SmsBroadcastReceiver.cancelNotification(familyId, context, true, placeAlertCounts.get(familyId));
        }
    }

    /**
     * Marks the failed MMS messages (type 134) of a number as sent (type 133).
     *
     * @param num number or LIKE pattern
     */
    public static synchronized void setAllMmsRead(String num) {
        num = Helper.formatAbbreviatedId(num);
        DatabaseInterface dbInterface = getInstance();
        int rows = 0;
        String whereClause = null;
        ContentValues values = new ContentValues(2);

        values.put("_type", Integer.valueOf(133));
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "setAllMMSMsgRead: Number:" + num);
        // A value containing % is matched with LIKE and anything else by equality; in both cases
        // the number is bound as an argument.
        if (num.contains("%")) {
            whereClause = "_familyid=" + Config.getFamilyId() + " and _type=134 AND _number LIKE ?";
            rows = dbInterface.updateRows("SMSHISTORY", values, whereClause, new String[]{num});
        } else {
            whereClause = "_familyid=" + Config.getFamilyId() + " and _type=134 AND _number = ?";
            rows = dbInterface.updateRows("SMSHISTORY", values, whereClause, new String[]{num});
        }
        if (rows > 0) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "reocrd updated.. :count");
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "fail to updated for.. :" + num);
    }

    /**
     * Set all unread messages of a number, or of the active family, as read
     *
     * @param num number, LIKE pattern or the active family id
     */
    public static synchronized void setAllMsgRead(Context context, String num, String familyId) {
        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG,"setAllMsgRead: Number:"+num);
        DatabaseInterface dbInterface = getInstance();
        int rows = 0;
        String whereClause = null;
        ContentValues values = new ContentValues(2);

        values.put("_type", Integer.valueOf(0));
        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG,"setAllMsgRead: Number:"+num+", smsType:0");

        // The active family id marks its group rows ('all', 'checkin', 'Panic'). Otherwise the
        // number selects private rows with LIKE or equality, as in getMessageCount. Only type 2
        // rows change to 0.
        if (num.equalsIgnoreCase(Config.getFamilyId())) {
            whereClause = "_familyid=" + Config.getFamilyId() + " and _type=2 AND ( _msgtype='all' or _msgtype='checkin' or _msgtype='Panic' )";
            rows = dbInterface.updateRows("SMSHISTORY", values, whereClause);
        } else if (num.contains("%")) {
            whereClause = "_familyid=" + Config.getFamilyId() + " and _type=2 AND _number LIKE ? AND _msgtype!='all' AND _msgtype!='checkin' AND _msgtype!='Panic'";
            rows = dbInterface.updateRows("SMSHISTORY", values, whereClause, new String[]{num});
        } else {
            whereClause = "_familyid=" + Config.getFamilyId() + " and _type=2 AND _number = ? AND _msgtype!='all' AND _msgtype!='checkin' AND _msgtype!='Panic'";
            rows = dbInterface.updateRows("SMSHISTORY", values, whereClause, new String[]{num});
        }
        if (rows > 0) {
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "reocrd updated... count :: " + rows);
            }
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "fail to updated for.. :" + num);

        // Runs afterwards so that failed MMS rows of the same conversation are reset too;
        // setAllMmsRead passes num through Helper.formatAbbreviatedId, which this method does not
        // do for its own update.
        dbInterface.setAllMmsRead(num);
        HashMap<String, Integer> categoryNotificationids = ZaldaVikNotification.notificationCache;
        // The notification id comes from ZaldaVikNotification.notificationCache.
        if (categoryNotificationids.containsKey(Config.getFamilyId())) {
            SmsBroadcastReceiver.cancelNotification(familyId, context, true, categoryNotificationids.get(familyId));
        }
    }

    /**
     * Set all panic alerts of the active family as read
     *
     * @param familyId family whose panic notification is cancelled
     */
    public static synchronized void setAllPanicRead(Context context, String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        ContentValues values = new ContentValues(2);
        values.put("_type", Integer.valueOf(0));
        // Panic rows of any type are set to 0, not only type 2 rows.
        whereClause = "_familyid=" + Config.getFamilyId() + " and _msgtype='Panic'";
        int rows = dbInterface.updateRows("SMSHISTORY", values, whereClause);
        if (rows > 0) {
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "record updated.. :count");
            }
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "fail to updated... ");

        // The notification id to cancel is taken from ZaldaVikNotification.speedCounts.
        HashMap<String, Integer> categoryNotificationids = ZaldaVikNotification.speedCounts;
        if (categoryNotificationids.containsKey(familyId)) {
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Notification ID of familyId "+familyId+" is : "+categoryNotificationids.get(familyId));
            SmsBroadcastReceiver.cancelNotification(familyId,context,true,categoryNotificationids.get(familyId));
        }
    }

    /**
     * Marks every speed alert of the active family as type 0, which removes it from getSpeedCount,
     * and cancels the notification id held for familyId in geofenceCounts.
     */
    public static synchronized void setAllSpeedRead(Context context, String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        ContentValues values = new ContentValues(2);
        values.put("_type", Integer.valueOf(0));
        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG,"set All Geofence Read ==> Geofence Type: 9");
        whereClause = "_familyid=" + Config.getFamilyId() + " and _msgtype='speed'";
        int rows = dbInterface.updateRows("SMSHISTORY", values, whereClause);
        if (rows > 0){
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "reocrd updated.. :count");
        }
        else {
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "fail to updated... ");
        }
        HashMap<String, Integer> categoryNotificationids = ZaldaVikNotification.geofenceCounts;
        if(categoryNotificationids.containsKey(familyId))
            SmsBroadcastReceiver.cancelNotification(familyId,context,true,categoryNotificationids.get(familyId));
    }

    /**
     * Only the number "TiQuery", compared ignoring case, updates anything: it marks type 2
     * feedback rows of all families as 0. Any other number updates nothing, yet the notification
     * with id 8 is cancelled in every case.
     */
    public static synchronized void setAllFeedbackRead(Context context, String num) {
        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG,"setAllMsgRead: Number:"+num);
        DatabaseInterface dbInterface = getInstance();
        int rows = 0;
        String whereClause = null;
        ContentValues values = new ContentValues(2);

        values.put("_type", Integer.valueOf(0));
        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG,"setAllMsgRead: Number:"+num+", smsType:0");

        if (num.equalsIgnoreCase("TiQuery")) {
            whereClause = "_type=2 AND _msgtype='feedback'";
            rows = dbInterface.updateRows("SMSHISTORY", values, whereClause);
        }
        if (rows > 0) {
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "reocrd updated... count :: " + rows);
            }
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "fail to updated for.. :" + num);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(8);
    }

    /**
     * Overload for clauses without ? placeholders; it is public, unlike the four-argument form.
     */
    public static int updateRows(String dbTable, ContentValues values, String whereClause) {
        return updateRows(dbTable, values, whereClause, null);
    }

    /**
     * Returns the number of changed rows, or 0 when the update throws, so callers cannot tell "no
     * match" from "error".
     */
    private static int updateRows(String dbTable, ContentValues values, String whereClause, String whereArgs[]) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows = 0;
        try {
            // whereArgs fill the ? placeholders in order, and null is accepted when the clause has
            // none.
            rows = db.update(dbTable, values, whereClause, whereArgs);
        } catch (Exception e) {
            if (LogWriter.isLoggable(Log.ERROR))
                LogWriter.logException(e);
            rows = 0;
        }
        return rows;
    }

    /**
     * Stores image bytes in the _photobytes column of one message of the active family; returns
     * true when a row changed.
     */
    public static boolean addPhotoImage(long id, byte[] photoBytes) {
        DatabaseInterface dbInterface = getInstance();
        ContentValues cv = new ContentValues();
        cv.put("_photobytes", photoBytes);
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "addPhotoImage db id:" + id);
        // Limited to the active family, so the id of a message from another family changes nothing
        // and the method returns false.
        String whereClause = "_familyid=" + Config.getFamilyId() + " and _id=" + id;
        boolean updated;
        if (dbInterface.updateRows("SMSHISTORY", cv, whereClause) > 0) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "reocrd updated.. :count");
            updated = true;
        } else {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "fail to updated for.. id:" + id);
            updated = false;
        }
        return updated;
    }

    /**
     * Opens ZaldaVik.db at schema version 8; its overridden getters cache handles in the outer
     * class's static fields, so every DatabaseInterface method shares one connection.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // This 8 must match the literal that both getters check and that setVersion writes;
            // raising it means changing all of them and extending onUpgrade.
            super(context, "ZaldaVik.db", null, 8);
            // Set after super returns, so from here on both getters take the SQLiteOpenHelper
            // path.
            helperReady = true;
        }

        /**
         * Falls back to a read-only connection when the database cannot be opened for writing.
         */
        @Override
        public final synchronized SQLiteDatabase getReadableDatabase() {
            // Reuses the cached handle while it is open; otherwise, with helperReady set, it
            // delegates to SQLiteOpenHelper.getReadableDatabase and caches the result.
            SQLiteDatabase db = readableDb;
            if (db != null && db.isOpen()) {
                return readableDb;
            }
            if (helperReady) {
                return readableDb = super.getReadableDatabase();
            }
            // Without helperReady, it tries a writable open first and opens databasePath read-only
            // only after that fails with SQLiteException.
            if (isOpening) {
                throw new IllegalStateException("getReadableDatabase called recursively");
            } else {
                try {
                    return getWritableDatabase();
                } catch (SQLiteException e) {
                    if(LogWriter.isLoggable(Log.ERROR))
                        LogWriter.log(Log.ERROR,"Couldn't open ZaldaVik.db for writing (will try read-only):");
                    if(LogWriter.isLoggable(Log.ERROR))
                        LogWriter.logException(e);
                }
            }
            db = null;
            try {
                isOpening = true;
                db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
                // A read-only file cannot be migrated, so any version other than 8 is rejected
                // with an SQLiteException, which the catch below absorbs.
                if (db.getVersion() != 8) {
                    throw new SQLiteException("Can't upgrade read-only database from version " +
                            db.getVersion() + " to 8: " + databasePath);
                }
                onOpen(db);
            } catch (Exception e) {
                isOpening = false;
            } finally {
                isOpening = false;
                // Replaces the cached handle with the new one and closes the previous handle if it
                // differs; when the open itself fails, null is cached and returned.
                if (readableDb != db) {
                    if (readableDb != null && db != readableDb) readableDb.close();
                    readableDb = db;
                }
            }
            return db;
        }

        @Override
        public final synchronized SQLiteDatabase getWritableDatabase() {
            // The cached handle is reused only when it is open and writable; a closed or read-only
            // cache falls through to a fresh open.
            SQLiteDatabase db = writableDb;
            if (db != null && db.isOpen() && !writableDb.isReadOnly()) {
                return writableDb;
            }
            if (helperReady) {
                return writableDb = super.getWritableDatabase();
            }
            if (isOpening) {
                throw new IllegalStateException("getWritableDatabase called recursively");
            }
            boolean success = false;
            db = null;
            try {
                isOpening = true;
                // Hand-opening path: creates the file at databasePath if it is missing, then runs
                // onCreate for version 0 or onUpgrade for any other version. This happens in one
                // transaction together with setVersion(8), so a failure rolls back the schema and
                // leaves the version unchanged.
                db = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                int version = db.getVersion();
                if (version != 8) {
                    db.beginTransaction();
                    try {
                        if (version == 0) {
                            onCreate(db);
                        } else {
                            onUpgrade(db, version, 8);
                        }
                        db.setVersion(8);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                // onOpen runs only after the version is settled, which is the same order
                // SQLiteOpenHelper uses.
                onOpen(db);
                success = true;
                return db;
            } finally {
                isOpening = false;
                // On failure the new handle is closed and the cache is kept; on success the old
                // cached handle is closed, ignoring errors, and replaced.
                if (!success) {
                    if (db != null) db.close();
                } else {
                    if (writableDb != null)
                        try {
                            writableDb.close();
                        } catch (Exception e) {
                        }
                    writableDb = db;
                }
            }
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Points databasePath at the databases directory next to the files directory, which is
            // where SQLiteOpenHelper keeps ZaldaVik.db.
            databasePath = FamilyContant.appContext.getFilesDir().getParent() + "/databases/ZaldaVik.db";
            // Every CREATE uses IF NOT EXISTS, so onUpgrade can call this method again to add only
            // the tables an older file lacks.
            db.execSQL("CREATE TABLE IF NOT EXISTS LOCATION (_id INTEGER PRIMARY KEY,_memberid TEXT,_time INTEGER NOT NULL,_longitude INTEGER NOT NULL,_latitude INTEGER NOT NULL,_altitude INTEGER,_accuracy INTEGER NOT NULL,_speed INTEGER,_battery INTEGER,_ischarging INTEGER,_cellulartower INTEGER,_type INTEGER,_alerttype INTEGER,_geofencetype INTEGER,_placeid INTEGER,_cnt INTEGER,_familyid TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS QUICKNOTE (_id INTEGER PRIMARY KEY AUTOINCREMENT,_notelist TEXT,_notetag TEXT,_familyid TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS FAMILY (_id INTEGER PRIMARY KEY AUTOINCREMENT, _familyid TEXT, _familyname TEXT, _familyemail TEXT, _familyicode TEXT, _membersresponseid TEXT DEFAULT '-1', _placesresponseid TEXT DEFAULT '-1', _settingsresponse TEXT, _settingsresponseid TEXT DEFAULT '-1', _locationsresponseid TEXT DEFAULT '-1', _remindersresponseid TEXT DEFAULT '-1', _expirytime TEXT DEFAULT '-1', _paymenttype INTEGER NOT NULL default '0',_maxmember INTEGER NOT NULL default '3',_adsvisible INTEGER NOT NULL default '0',_alerthistoryday INTEGER NOT NULL default '3',_geoplacelimit INTEGER NOT NULL default '2',_syncinterval TEXT DEFAULT '3600', _gpsinterval TEXT DEFAULT '1000', _gpsenable TEXT DEFAULT 'true', _loglevel TEXT DEFAULT '10', _adminmodeenable TEXT DEFAULT 'false', _extramembersuuids TEXT );");

            // SMSHISTORY._type holds the states the rest of the class filters on (2, 9, 0, 10,
            // 132, 133, 134); _msgtype holds the category ('all', 'checkin', 'Panic', 'speed',
            // 'in', 'out', 'feedback' or empty).
            db.execSQL("CREATE TABLE IF NOT EXISTS SMSHISTORY (_id INTEGER PRIMARY KEY,_number TEXT,time INTEGER NOT NULL,_text TEXT,_type INTEGER NOT NULL,_file TEXT,_photobytes BLOB,_photothumb BLOB,_mmsct TEXT,_msgtype TEXT,_numberShort TEXT,_delivertime INTEGER NOT NULL default '0',_network INTEGER NOT NULL default '1',_mediasize INTEGER NOT NULL default '0',_placeid INTEGER NOT NULL default '0',_familyid TEXT);");

            // The UNIQUE constraint allows only one row per coordinate pair and address.
            db.execSQL("CREATE TABLE IF NOT EXISTS ADDRESS (_longitude INTEGER NOT NULL,_latitude INTEGER NOT NULL,_address TEXT,_time INTEGER NOT NULL,UNIQUE(_longitude, _latitude, _address));");

            // _id autoincrements, so reading rows by ascending _id returns them in the order
            // addRecord queued them.
            db.execSQL("CREATE TABLE IF NOT EXISTS UPLOADQUEUE (_id INTEGER PRIMARY KEY AUTOINCREMENT,_type INTEGER NOT NULL,_data TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS USERENTRY (_id INTEGER PRIMARY KEY AUTOINCREMENT,_number TEXT,_name TEXT,_email TEXT,_phone TEXT,_drafttext TEXT);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Applies every change for any old version in one pass instead of step by step; each
            // step is harmless when it has already been applied.
            if(LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.INFO,"FP DB onUpgrade");
            // QUICKNOTE is created before the ALTERs, so the later ALTER on it finds the table.
            db.execSQL("CREATE TABLE IF NOT EXISTS QUICKNOTE ( _id INTEGER PRIMARY KEY AUTOINCREMENT , _notelist TEXT , _notetag TEXT , _familyid TEXT ); ");

            db.execSQL("CREATE TABLE IF NOT EXISTS ADDRESS (_longitude INTEGER NOT NULL,_latitude INTEGER NOT NULL,_address TEXT,_time INTEGER NOT NULL,UNIQUE(_longitude, _latitude, _address));");
            // SQLite rejects ADD COLUMN for a column that already exists, so each ALTER is wrapped
            // and its exception ignored; that is what lets reruns and upgrades from any older
            // version succeed.
            try {
                db.execSQL("ALTER TABLE FAMILY ADD COLUMN _syncinterval TEXT DEFAULT '3600'");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE FAMILY ADD COLUMN _loglevel TEXT DEFAULT '10'");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE FAMILY ADD COLUMN _gpsinterval TEXT DEFAULT '900'");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE FAMILY ADD COLUMN _gpsenable TEXT DEFAULT 'true'");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE FAMILY ADD COLUMN _expirytime TEXT DEFAULT '-1'");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE FAMILY ADD COLUMN _paymenttype INTEGER NOT NULL default '0'");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE FAMILY ADD COLUMN _maxmember INTEGER NOT NULL default '3'");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE FAMILY ADD COLUMN _adsvisible INTEGER NOT NULL default '0'");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE FAMILY ADD COLUMN _alerthistoryday INTEGER NOT NULL default '3'");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE FAMILY ADD COLUMN _geoplacelimit INTEGER NOT NULL default '2'");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE FAMILY ADD COLUMN _extramembersuuids TEXT ");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE FAMILY ADD COLUMN _adminmodeenable TEXT DEFAULT 'false'");
            } catch (Exception e) {
            }

            // Created before the ALTER below, so an older file without SMSHISTORY gets the full
            // table, and the ALTER then fails harmlessly.
            db.execSQL("CREATE TABLE IF NOT EXISTS SMSHISTORY (_id INTEGER PRIMARY KEY,_number TEXT,time INTEGER NOT NULL,_text TEXT,_type INTEGER NOT NULL,_file TEXT,_photobytes BLOB,_photothumb BLOB,_mmsct TEXT,_msgtype TEXT,_numberShort TEXT,_delivertime INTEGER NOT NULL default '0',_network INTEGER NOT NULL default '1',_mediasize INTEGER NOT NULL default '0',_placeid INTEGER NOT NULL default '0',_familyid TEXT);");
            try {
                db.execSQL("ALTER TABLE SMSHISTORY ADD COLUMN _familyid TEXT");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE QUICKNOTE ADD COLUMN _familyid TEXT");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE LOCATION ADD COLUMN _familyid TEXT");
            } catch (Exception e) {
            }

            // Finally creates any table still missing, such as USERENTRY or UPLOADQUEUE, from the
            // full version 8 definitions.
            onCreate(db);
        }
    }

    /**
     * Rewrites the text, file and type of one message of the given family.
     */
    public static synchronized void updateMessage(long id, int type, String message, String file, String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        ContentValues cv = new ContentValues(4);
        cv.put("_text", message);
        cv.put("_file", file);
        cv.put("_type", Integer.valueOf(type));
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "update record: ID:" + id + ", message:" + message);
        // When the id and family do not match a row, nothing changes and only a debug line records
        // it.
        whereClause = "_familyid=" + familyId + " and _id="+id;
        int rows = dbInterface.updateRows("SMSHISTORY", cv, whereClause);
        if (rows > 0) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "reocrd updated.. :count :" + rows);
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "fail to updated for.. :" + id);
    }

    /**
     * Seeds four quick notes, tagged "1" to "4", only when QUICKNOTE has no rows at all, so
     * calling it on every start adds them once. If an insert fails, the exception leaves the
     * sequence and the remaining notes are skipped.
     */
    public static synchronized void insertDefaultQuickNotes() {
        DatabaseInterface dbInterface = getInstance();
        Cursor cursor = null;
        try {
            cursor = dbInterface.query("QUICKNOTE", null, null, null, null);
            // When the query fails, cursor is null and nothing is inserted.
            if (cursor != null && cursor.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("_notelist", "How was the day?");
                cv.put("_notetag", "1");
                insertOrThrow("QUICKNOTE", cv);

                cv = new ContentValues();
                cv.put("_notelist", "Running late.");
                cv.put("_notetag", "2");
                insertOrThrow("QUICKNOTE", cv);

                cv = new ContentValues();
                cv.put("_notelist", "How about dinner?");
                cv.put("_notetag", "3");
                insertOrThrow("QUICKNOTE", cv);

                cv = new ContentValues();
                cv.put("_notelist", "Lots of love.");
                cv.put("_notetag", "4");
                insertOrThrow("QUICKNOTE", cv);
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Changes only the type of one message, limited to the active family from Config rather than
     * to an argument.
     */
    public static synchronized void updateMessageType(long id, int type) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        ContentValues cv = new ContentValues(2);
        cv.put("_type", Integer.valueOf(type));
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "update record: ID:" + id + ", smsType:" + type);
        whereClause = "_familyid=" + Config.getFamilyId() + " and _id="+id;
        int rows = dbInterface.updateRows("SMSHISTORY", cv, whereClause);
        if (rows > 0) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "reocrd updated.. :count :" + rows);
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "fail to updated for.. :" + id);
    }

    /**
     * Copies the family's stored email and its id into Config; nothing is written when the family
     * is not found.
     */
    public static synchronized void saveFamilyEmail(String familyid) {
        DatabaseInterface dbInterface = getInstance();
        String selection = "_familyid=" + familyid;
        String columns[] = new String[]{"_familyemail"};
        Cursor cursor = null;
        String emailId;
        try {
            cursor = dbInterface.query("FAMILY", columns, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                emailId = cursor.getString(cursor.getColumnIndex("_familyemail"));
                Config.setString("familyid", familyid);
                Config.setString("emailid", emailId);
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Makes newFamilyId the active family by copying its FAMILY row into Config and showing a
     * centred toast with its name. Returns false only when the id is already active, and true
     * otherwise, even when no row was found and Config stayed unchanged.
     */
    public static synchronized boolean changeActiveFamily(String newFamilyId) {
        if(LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG,"change ConfigValue of Family --> familyid : " + newFamilyId);
        if (newFamilyId.equals(Config.getFamilyId())) {
            if(LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG,"family already active");
            return false;
        }

        DatabaseInterface dbInterface = getInstance();
        String selection = "_familyid=".concat(newFamilyId);
        Cursor cursor = null;
        String tempFamilyName, tempEmailId, tempInvCode, expiryTime, paymentType, maxMembers;
        try {
            cursor = dbInterface.query("FAMILY", null, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                tempFamilyName = cursor.getString(cursor.getColumnIndex("_familyname"));
                tempEmailId = cursor.getString(cursor.getColumnIndex("_familyemail"));
                tempInvCode = cursor.getString(cursor.getColumnIndex("_familyicode"));
                expiryTime = cursor.getString(cursor.getColumnIndex("_expirytime"));
                // _paymenttype is read as an int and stored in Config as its decimal string.
                paymentType = String.valueOf(cursor.getInt(cursor.getColumnIndex("_paymenttype")));
                cursor.getString(cursor.getColumnIndex("_adsvisible"));
                String alertHistoryDays = cursor.getString(cursor.getColumnIndex("_alerthistoryday"));
                maxMembers = cursor.getString(cursor.getColumnIndex("_maxmember"));
                String geoPlaceLimit = cursor.getString(cursor.getColumnIndex("_geoplacelimit"));
                String extraMembers = cursor.getString(cursor.getColumnIndex("_extramembersuuids"));

                String isAdminEnable = cursor.getString(cursor.getColumnIndex("_adminmodeenable"));
                LogWriter.log(Log.DEBUG,"isAdminEnable for changeConfigValue : "+isAdminEnable);

                Config.setString("familyid", newFamilyId);
                Config.setString("familyname", tempFamilyName);
                Config.setString("emailid", tempEmailId);
                Config.setString("invitationcode", tempInvCode);
                Config.setString("paymenttypefp", paymentType);
                Config.setString("expiryfp", expiryTime);
                Config.setString("alerthistoryfp", alertHistoryDays);
                Config.setString("maxmemberfp", maxMembers);
                Config.setString("geoplacelimitfp", geoPlaceLimit);
                Config.setString("extramembersuuid", extraMembers);
                Config.setBoolean("isadminmodeenable", isAdminEnable.equals("true"));

                // The previous toast is cancelled first, so quick successive switches show only
                // the newest family name.
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(FamilyContant.appContext,
                        FamilyContant.appContext.getString(R.string.lbltoast3)+' '+tempFamilyName,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
        return true;
    }

    /**
     * Closes a cursor if there is one and swallows errors; used in finally blocks so that a
     * cleanup failure never replaces the method's result.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The argument order is table, bound values, WHERE clause, which differs from
     * SQLiteDatabase.delete; the values fill the ? placeholders. Returns the number of deleted
     * rows, or 0 on error.
     */
    public static int deleteRows(String dbTable, String values[], String whereClause) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows = 0;
        try {
            rows = db.delete(dbTable, whereClause, values);
        } catch (Exception e) {
            if (LogWriter.isLoggable(Log.ERROR))
                LogWriter.logException(e);
            rows = 0;
        }
        return rows;
    }

    /**
     * Removes feedback rows of every family, whatever their _type.
     */
    public static void deleteAllFeedback(){
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        int numDeleted = 0;
        try {
            whereClause = "_msgtype= 'feedback'";

            numDeleted = dbInterface.deleteRows("SMSHISTORY", null, whereClause);

            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG, "deleteAllFeedback count : " + numDeleted);

        } catch (Exception exception) {
            LogWriter.logException(exception);
        }
    }

    /**
     * Deletes the private rows of one conversation in the active family, excluding alert
     * categories and group messages. When num is the active family id, it first deletes that
     * family's group ('all') rows.
     */
    public static void deleteAllByNumber(String num)
    {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        String whereSpeedClause = null;
        int numDeleted = 0;
        // Here the family id is wrapped in quotes; rows whose _msgtype is NULL fail every != test
        // and are kept.
        String historyDelPrivate = "_familyid='" + Config.getFamilyId()
                + "' and (_msgtype!= 'in' and _msgtype!= 'out' and _msgtype!= 'all' and _msgtype!= 'Panic' and _msgtype!= 'checkin' and _msgtype!= 'speed')";
        String historyDelAll = "_familyid='" + Config.getFamilyId() + "' and (_msgtype= 'all')";

        num = Helper.formatAbbreviatedId(num);
        try
        {
            if(num.equals(Config.getFamilyId())) {
                // This delete's count is not logged; numDeleted reports only the private-row
                // delete below.
                whereSpeedClause = historyDelAll;
                dbInterface.deleteRows("SMSHISTORY", null, whereSpeedClause);
            }
            // As in the count methods, a % in num switches to a LIKE match, and the value is
            // always bound.
            if(num.contains("%")) {
                whereClause = "_number LIKE ? and " +historyDelPrivate;
                String[] selectionArgs = { num };

                numDeleted = dbInterface.deleteRows("SMSHISTORY", selectionArgs, whereClause);
            }
            else {
                whereClause = "_number= ? and " +historyDelPrivate;

                String[] selectionArgs = { num };

                numDeleted = dbInterface.deleteRows("SMSHISTORY", selectionArgs, whereClause);
            }
            if(LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG,"deleteAllFromPrivate count : "+numDeleted);
        }
        catch(Exception exception)
        {
            LogWriter.logException(exception);
        }
    }

    /**
     * alertType picks the category to clear for the active family: 0 in/out, 1 speed, 2 checkin, 4
     * Panic. Any other value, for example 3, leaves the clause empty and returns without deleting.
     */
    public static synchronized void deleteGeofenceHistory(int alertType) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = "";

        if (alertType == 0)
            whereClause ="_familyid=" + Config.getFamilyId() + " and ( _msgtype= 'in' or _msgtype= 'out' )";
        else if (alertType == 1)
            whereClause ="_familyid=" + Config.getFamilyId() + " and ( _msgtype= 'speed' )";
        else if(alertType == 2)
            whereClause ="_familyid=" + Config.getFamilyId() + " and ( _msgtype= 'checkin' )";
        else if(alertType == 4)
            whereClause ="_familyid=" + Config.getFamilyId() + " and ( _msgtype= 'Panic' )";
        if (TextUtils.isEmpty(whereClause))
            return;


        // The result is the deleted count or 0, and 0 also covers an SQL error.
        int rows = dbInterface.deleteRows("SMSHISTORY", null, whereClause);
        if (rows > 0) {
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Geofence History reocord deleted. : " + rows);
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "Failed to delete geofence history");
    }

    /**
     * Deletes every LOCATION row of a family; a null or empty id deletes nothing.
     */
    public static void deleteFamilyLocations(String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        int rows = 0;
        if(!TextUtils.isEmpty(familyId))
        {
            // Only reached for a non-empty id; otherwise rows stays 0 and the failure line is
            // logged.
            whereClause = "_familyid=" + familyId;
            rows = dbInterface.deleteRows("LOCATION", null, whereClause);
        }
        if (rows > 0) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Location reocrd delete.. : " + rows);
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "fail to delete location for.. :");
    }

    /**
     * Performs the same LOCATION deletion as deleteFamilyLocations.
     */
    public static void deleteLocationRecords(String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        int rows = 0;
        if(!TextUtils.isEmpty(familyId))
        {
            whereClause = "_familyid=" + familyId;
            rows = dbInterface.deleteRows("LOCATION", null, whereClause);
        }
        if (rows > 0) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Quicknote delete.. : " + rows);
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "fail to delete for.. :");
    }

    /**
     * Deletes rows of the active family outside the in, out, checkin and speed categories that are
     * not from the number "TiQuery", so group 'all' and Panic rows go as well. Rows whose _msgtype
     * or _number is NULL fail the != tests and remain.
     */
    public static synchronized void deleteOtherSms() {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        whereClause = "_familyid=" + Config.getFamilyId()
                + " and _msgtype!= 'in' and _msgtype!= 'out' and _msgtype!= 'checkin' and _msgtype!= 'speed' and _number != 'TiQuery'";
        int rows = dbInterface.deleteRows("SMSHISTORY", null, whereClause);
        if (rows > 0) {
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "SMS reocrd delete.. : " + rows);
        }
        else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "fail to delete for.. :");
    }
    /**
     * Removes the whole message history of one family; a null or empty id skips the delete.
     */
    public static synchronized void deleteSmsByFamily(String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        int rows = 0;
        if(!TextUtils.isEmpty(familyId))
        {
            whereClause = "_familyid=" + familyId;
            rows = dbInterface.deleteRows("SMSHISTORY", null, whereClause);
        }
        if (rows > 0) {
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "SMS reocrd delete.. : " + rows);
        }
        else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "fail to delete for.. :");
    }

    /**
     * Deletes only the FAMILY row; its messages and locations are removed by deleteSmsByFamily and
     * deleteFamilyLocations.
     */
    public static void deleteFamily(String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        int rows = 0;

        if(!TextUtils.isEmpty(familyId))
        {
            whereClause = "_familyid=" + familyId;
            rows = dbInterface.deleteRows("FAMILY", null, whereClause);
        }

        if (rows > 0) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Family reocrd delete.. : " + rows);
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "fail to delete family for.. :");
    }

    /**
     * Deletes by row id alone, across all families, with the id bound as a string argument.
     */
    public static void deleteSmsById(long id) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = null;
        try {
            String selectionArgs[] = new String[]{"" + id};
            whereClause = "_id= ?";
            int numDeleted = dbInterface.deleteRows("SMSHISTORY", selectionArgs, whereClause);
            if(LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG,"deleteFromPrivate count : "+numDeleted);
        } catch (Exception exception) {
            LogWriter.logException(exception);
        }
    }
    /**
     * Removes the in/out alerts tied to one place of a family; a placeId of 0 or less returns
     * without deleting.
     */
    public static synchronized void deleteGeofenceHistoryByPlace(int placeId,String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String whereClause = placeId > 0
                ? "_familyid=" + familyId + " and _placeid = " + placeId + " and ( _msgtype= 'in' or _msgtype= 'out' )"
                : "";
        if (TextUtils.isEmpty(whereClause))
            return;

        int rows = dbInterface.deleteRows("SMSHISTORY", null, whereClause);
        if (rows > 0) {
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Geofence History reocord deleted. : " + rows);
            System.out.println("Geofence History reocord deleted for placeid : "+placeId+" is "+rows);
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "Failed to delete geofence history");
    }

    /**
     * Deletes in/out alerts whose _placeid matches none of the places currently known for any
     * family; each Place contributes its address field as the id to keep. Example: places 5 and 7
     * give "_placeid != 5 and _placeid != 7 and ( _msgtype= 'in' or _msgtype= 'out' )". With no
     * places at all, every in/out alert of every family is deleted.
     */
    public static synchronized void deleteGeofenceHistoryOtherPlaces() {
        // getFamilyList(1) returns family ids; null or empty entries are skipped below.
        ArrayList<String> familyList = getFamilyList(1);
        String placeSelection = "";
        int placeCount = 0;
        for(int i = 0; i < familyList.size(); i++){
            String familyId = familyList.get(i);

            if (!TextUtils.isEmpty(familyId)) {
                ArrayList<Place> placeList = GetPlaces.getPlaces(familyId);
                if (placeList != null) {
                    for (int j = 0; j < placeList.size(); j++) {
                        Place tempPlace = placeList.get(j);
                        if (tempPlace != null) {
                            // The first place starts the clause and later ones are joined with "
                            // and ", so the clause never begins with a dangling "and".
                            if (++placeCount == 1)
                                placeSelection = "_placeid != " + tempPlace.address;
                            else
                                placeSelection = placeSelection + " and _placeid != " + tempPlace.address;
                        }
                    }
                }
            }
        }
        String whereClause = null;
        // With at least one place, the filter of kept places is placed in front of the in/out
        // filter.
        if(placeCount > 0)
            whereClause = placeSelection + " and ( _msgtype= 'in' or _msgtype= 'out' )";
        else
            whereClause = "( _msgtype= 'in' or _msgtype= 'out' )";

        if(LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "total place : " + placeCount + " , placeSelection : " + whereClause);
        DatabaseInterface dbInterface = getInstance();
        int rows = dbInterface.deleteRows("SMSHISTORY", null, whereClause);
        if (rows > 0) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Geofence History other reocord deleted. : " + rows);
        } else if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "Failed to delete geofence history");
    }

    /**
     * Check Family state that family has Admin Mode enable or disable
     *
     * @param familyId family id
     * @return Boolean
     */
    public static synchronized Boolean isAdminMode(String familyId) {
        Boolean isAdminMode = Boolean.FALSE;
        DatabaseInterface dbInterface = getInstance();
        String selection = null;
        String columns[] = {"_adminmodeenable"};
        String sortOrder = null;
        String selectionArgs[] = null;
        Cursor cursor = null;
        try {
            selection = "_familyid = " + familyId;
            // If several rows carry the id, only the first in _id order decides.
            cursor = dbInterface.query("FAMILY", columns, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                String adminMode = cursor.getString(0);
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "isAdmin : " + adminMode);
                }
                // Compared ignoring case, so "TRUE" also enables it; a family that is not found
                // stays FALSE.
                if (adminMode.equalsIgnoreCase("true"))
                    isAdminMode = Boolean.TRUE;
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "Admin mode enable : " + isAdminMode);
        return isAdminMode;
    }

    /**
     * Returns the number of check-in messages of type 2 of a family.
     *
     * @param familyId family id
     * @return Count of messages
     */
    public static synchronized int getCheckinCount(String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String[] columns = {"_id"};
        Cursor cursor = null;
        int count = 0;

        try {
            // Only type 2 rows count, so check-ins already set to 0 by setAllCheckinRead are left
            // out.
            String s2 = "_familyid=" + familyId + " and _type=2 and (_msgtype = 'checkin' )";

            cursor = dbInterface.query("SMSHISTORY",
                    columns, s2, null, null);
            if (cursor != null)
                count = cursor.getCount();
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            closeCursor(cursor);
        }

        return count;
    }

    /**
     * Returns the family names, ids or invitation codes of all families
     *
     * @param type 0 for names, 1 for ids, 2 for invitation codes
     */
    public static synchronized ArrayList getFamilyList(int type) {
        ArrayList<String> topicList = new ArrayList<String>();
        DatabaseInterface dbInterface = getInstance();
        Cursor cursor = null;
        try {
            String selection = null;
            String selectionArgs[] = null;
            String columns[] = null;
            // Null columns selects every column, which the getColumnIndex lookups below rely on.
            cursor = dbInterface.query("FAMILY", columns, selection, selectionArgs, null);
            String tempFamilyName = "";
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Any type other than 0, 1 or 2 leaves tempFamilyName at "" and adds one empty
                    // string per family, so the list length always equals the number of families.
                    if (type == 0)
                        tempFamilyName = cursor.getString(cursor.getColumnIndex("_familyname"));
                    else if (type == 1)
                        tempFamilyName = cursor.getString(cursor.getColumnIndex("_familyid"));
                    else if (type == 2)
                        tempFamilyName = cursor.getString(cursor.getColumnIndex("_familyicode"));
                    topicList.add(tempFamilyName);
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
        return topicList;
    }

    /**
     * Returns the first family expiry time that lies between the last payment update and now, or 0
     *
     * @return expiry time
     */
    public static synchronized Long getFamilyExpiryTime() {
        // Reads the stored time of the last payment-details update; only expiry times after it and
        // before now qualify.
        long preUpdateTime = Config.getLong2("paymentdetailsupdatetimeFP");
        DatabaseInterface dbInterface = getInstance();
        String columns[] = {"_expirytime", "_familyid"};
        Cursor cursor = null;
        long expiryTime = 0;
        long systemTime = 0;
        try {
            cursor = dbInterface.query("FAMILY", columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Read once before the loop, so every row is compared with the same "now".
                systemTime = System.currentTimeMillis();
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "getFamilyExpiryTime - family count : " + cursor.getCount() +" , systemTime : "+systemTime+" , preUpdateTime : "+preUpdateTime);
                }
                do{
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "getFamilyExpiryTime - expiry time of family : " + cursor.getLong(1) + " is " + cursor.getLong(0));
                    }
                    // Rows come in _id order, and the first qualifying one wins. Example: with
                    // preUpdateTime 1000, now 5000 and expiry values -1, 3000 and 4000, the result
                    // is 3000.
                    if(cursor.getLong(0) > preUpdateTime && cursor.getLong(0) < systemTime) {
                        expiryTime = cursor.getLong(0);
                        break;
                    }
                }while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "getFamilyExpiryTime -  for check payment details : " + expiryTime);
        return expiryTime;
    }

    /**
     * Returns a field of a family
     *
     * @param type 0 for the name, 1 for the id, 3 for the email
     */
    public static synchronized String getFamilyField(int type, String fId) {
        // Type 2 is not handled here, unlike in getFamilyList, and like any unknown type or
        // missing family it yields "".
        String columnFoundValue = "";
        DatabaseInterface dbInterface = getInstance();
        Cursor cursor = null;
        try {
            String selection = "_familyid=" + fId;
            String columns[] = null;
            // All columns are selected, so the column for any supported type can be looked up.
            cursor = dbInterface.query("FAMILY", columns, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                if (type == 0)
                    columnFoundValue = cursor.getString(cursor.getColumnIndex("_familyname"));
                else if (type == 1)
                    columnFoundValue = cursor.getString(cursor.getColumnIndex("_familyid"));
                else if (type == 3)
                    columnFoundValue = cursor.getString(cursor.getColumnIndex("_familyemail"));
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
        return columnFoundValue;
    }

    /**
     * Returns a FamilyData whose precision holds _maxmember and whose frequency holds
     * _geoplacelimit; it is never null and keeps its defaults when the family is missing.
     */
    public static synchronized FamilyData getFamilyPaymentData(String familyName) {
        DatabaseInterface dbInterface = getInstance();
        String selection = null;
        String selectionArgs[] = null;
        String sortOrder = null;
        FamilyData famillyData = new FamilyData();
        selection = "_familyid=" + familyName;
        Cursor cursor = null;
        try {
            cursor = dbInterface.query("FAMILY", null, selection,
                    selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                String tempFamilyName = cursor.getString(cursor.getColumnIndex("_familyname"));
                String tempEmailId = cursor.getString(cursor.getColumnIndex("_familyemail"));
                String paymentType = cursor.getString(cursor.getColumnIndex("_paymenttype"));
                String nextExpiry = cursor.getString(cursor.getColumnIndex("_expirytime"));
                String ads = cursor.getString(cursor.getColumnIndex("_adsvisible"));
                String alertHistoryday = cursor.getString(cursor.getColumnIndex("_alerthistoryday"));
                String maxMember = cursor.getString(cursor.getColumnIndex("_maxmember"));
                String geoPlaceLimit = cursor.getString(cursor.getColumnIndex("_geoplacelimit"));

                famillyData.familyName = familyName;
                famillyData.precision = maxMember;
                famillyData.frequency = geoPlaceLimit;
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        } finally {
            closeCursor(cursor);
        }
        return famillyData;
    }

    /**
     * Returns count of unread feedback messages
     *
     * @return Count of feedback messages
     */
    public static synchronized int getFeedbackCount() {
        DatabaseInterface dbInterface = getInstance();
        String[] columns = {"_id"};
        Cursor cursor = null;
        int count = 0;

        try {
            // Counts across every family, because feedback rows are not filtered by _familyid.
            String s = "_msgtype='feedback' and _type=2";
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.INFO, "Query : " + s);
            cursor = dbInterface.query("SMSHISTORY",
                    columns, s, null, null);
            if (cursor != null)
                count = cursor.getCount();
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            closeCursor(cursor);
        }

        return count;
    }

    /**
     * Returns the number of unread geofence alerts of a family
     *
     * @param familyId family id
     * @return Count of alerts
     */
    public static synchronized int getGeofenceUnreadCount(String familyId) {
        DatabaseInterface dbInterface = getInstance();
        String[] columns = {"_id"};
        Cursor cursor = null;
        int count = 0;

        try {
            // Type 9 marks alerts not yet read; setAllGeofenceRead sets them to 10, which drops
            // them from this count.
            String s2 = "_familyid=" + familyId + " and _type=9 and (_msgtype = 'in' or _msgtype = 'out' )";
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG, "getGeofenceUnreadCount query : " + s2);
            cursor = dbInterface.query("SMSHISTORY", columns, s2, null, null);
            if (cursor != null)
                count = cursor.getCount();
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            closeCursor(cursor);
        }

        return count;
    }
}
