package net.zaldavik.android.zoomimage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import net.zaldavik.android.BaseAppCompatActivity;
import net.zaldavik.android.R;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.Helper;
import net.zaldavik.android.msg.MMSHelper;
import net.zaldavik.android.msg.SMSData;

/**
 * Pages through the images and videos of one conversation that are on this device, starting at
 * the tapped message. Extras: "msgID" (the message id), "msgSender" (its _number) and "msgType"
 * (its _msgtype; "all" is the family conversation). Images show in an ImageFragment, videos in a
 * VideoFragment. The static methods copy a message's media for opening, sharing and saving.
 */
public class ViewImages extends BaseAppCompatActivity {

    /**
     * Read by VideoFragment: true starts a video as soon as it is prepared, false waits for a tap
     * on the play icon. Set when the viewer opens: true when the tapped message is a video.
     */
    public static boolean autoPlay;

    /**
     * Message ids of the pages, as strings (ImageFragment's "listOfId").
     */
    public final ArrayList<String> idList = new ArrayList<String>();
    /**
     * The file Uri string and MIME type of each page, same order as idList.
     */
    public final ArrayList<String> pathList = new ArrayList<String>();
    public final ArrayList<String> mimeList = new ArrayList<String>();
    /**
     * The page of the tapped message.
     */
    public int currentIndex;
    public ViewPager pager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_images);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");

        long msgId = 0L;
        String msgSender = "";
        String msgType = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            msgId = extras.getLong("msgID");
            msgSender = extras.getString("msgSender");
            msgType = extras.getString("msgType");
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "ViewImages msgID : " + msgId + ", msgSender : " + msgSender + ", msgType : " + msgType);
        }
        loadMedia(msgId, msgSender, msgType);

        autoPlay = currentIndex < mimeList.size() && MMSHelper.getMediaTypeFromMime(mimeList.get(currentIndex)) == 3;

        pager = (ViewPager) findViewById(R.id.media_pager);
        pager.setAdapter(new MediaPagerAdapter(getSupportFragmentManager()));
        pager.setCurrentItem(currentIndex);
    }

    /**
     * Fills the page lists, oldest first, with the image and video messages of the conversation
     * that are on this device (not the undownloaded types 133 and 134), the same rows the
     * conversation shows. When the tapped message is not among them, it is shown alone.
     */
    public final void loadMedia(long msgId, String msgSender, String msgType) {
        String familyId = Config.getFamilyId();
        String selection;
        String[] selectionArgs;
        if ("all".equals(msgType)) {
            selection = "_familyid=? AND _msgtype='all'";
            selectionArgs = new String[]{familyId};
        } else {
            selection = "_number=? AND _familyid=? AND _msgtype!='all'";
            selectionArgs = new String[]{msgSender == null ? "" : msgSender, familyId};
        }
        selection = selection + " AND (_mmsct LIKE 'image/%' OR _mmsct LIKE 'video/%') AND _type!=133 AND _type!=134";

        Cursor cursor = null;
        try {
            DatabaseInterface dbInterface = DatabaseInterface.getInstance();
            cursor = dbInterface.query("SMSHISTORY", new String[]{"_id", "_file", "_mmsct"}, selection, selectionArgs, "time");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    if (id == msgId) {
                        currentIndex = idList.size();
                    }
                    idList.add(String.valueOf(id));
                    pathList.add(cursor.getString(1));
                    mimeList.add(cursor.getString(2));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            DatabaseInterface.closeCursor(cursor);
        }

        if (!idList.contains(String.valueOf(msgId))) {
            idList.clear();
            pathList.clear();
            mimeList.clear();
            currentIndex = 0;
            SMSData data = DatabaseInterface.getMessageById(familyId, msgId);
            if (data != null) {
                idList.add(String.valueOf(data.messageId));
                pathList.add(data.sender);
                mimeList.add(data.subject);
            }
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "ViewImages pages : " + idList.size() + ", current : " + currentIndex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The legacy constructor keeps setUserVisibleHint calls, which VideoFragment uses to start
     * and stop its player when its page shows or hides.
     */
    public class MediaPagerAdapter extends FragmentStatePagerAdapter {

        public MediaPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            Fragment fragment;
            if (MMSHelper.getMediaTypeFromMime(mimeList.get(position)) == 3) {
                fragment = new VideoFragment();
                args.putString("videoPath", pathList.get(position));
                args.putInt("currentVideoIndex", currentIndex);
                args.putInt("position", position);
            } else {
                fragment = new ImageFragment();
                args.putStringArrayList("listOfId", idList);
                args.putInt("pos", position);
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return idList.size();
        }
    }

    /**
     * The media of a message as a file on this device, for opening it through the FileProvider:
     * a file Uri gives its file; a content Uri, which has no file path, gives a copy in the cache
     * (exportMmsImage). Null when there is no media or it cannot be read.
     */
    public static DocumentFile getMediaFile(Context context, SMSData data) {
        if (data == null || TextUtils.isEmpty(data.sender)) {
            return null;
        }
        Uri uri = Uri.parse(data.sender);
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.exists() ? DocumentFile.fromFile(file) : null;
        }
        return exportMmsImage(context, data);
    }

    /**
     * Copies the media of a message into the "temp" folder of the cache, for sharing. Null when
     * the copy fails.
     */
    public static DocumentFile exportMmsImage(Context context, SMSData data) {
        DocumentFile cacheDir = DocumentFile.fromFile(FamilyContant.appContext.getCacheDir());
        DocumentFile tempFolder = cacheDir.findFile("temp");
        if (tempFolder == null) {
            tempFolder = cacheDir.createDirectory("temp");
        }
        return exportMedia(data, context, false, tempFolder);
    }

    /**
     * Copies the media of a message (SMSData.sender, MIME type SMSData.subject). With toPublic
     * it goes through MediaStore (API 29 and up) into Pictures, Movies, Music or Download under
     * "ZaldaVik", and a toast says it was saved; otherwise into folder, replacing a file of the
     * same name. Returns the copy, or null when there is nothing to copy or the copy fails.
     */
    public static DocumentFile exportMedia(SMSData data, Context context, boolean toPublic, DocumentFile folder) {
        if (data == null || TextUtils.isEmpty(data.sender)) {
            return null;
        }
        Uri source = Uri.parse(data.sender);
        String mimeType = TextUtils.isEmpty(data.subject) ? "application/octet-stream" : data.subject;
        String fileName = source.getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) {
            fileName = "ZaldaVik_" + data.time;
        }
        try {
            if (toPublic) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return null;
                }
                Uri collection;
                String directory;
                int mediaType = MMSHelper.getMediaTypeFromMime(data.subject);
                if (mediaType == 1) {
                    collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    directory = Environment.DIRECTORY_PICTURES;
                } else if (mediaType == 3) {
                    collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    directory = Environment.DIRECTORY_MOVIES;
                } else if (mediaType == 2) {
                    collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    directory = Environment.DIRECTORY_MUSIC;
                } else {
                    collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    directory = Environment.DIRECTORY_DOWNLOADS;
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/ZaldaVik");
                Uri target = context.getContentResolver().insert(collection, values);
                if (target == null) {
                    return null;
                }
                Helper.copyUri(source, target);
                Toast.makeText(context, R.string.media_saved, Toast.LENGTH_SHORT).show();
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "exportMedia saved : " + target);
                }
                return DocumentFile.fromSingleUri(context, target);
            }

            if (folder == null) {
                return null;
            }
            // createFile adds the extension of the MIME type, so the name goes in without one. A
            // file folder hands back an existing file of that name, and the copy overwrites it.
            int dot = fileName.lastIndexOf('.');
            String baseName = dot > 0 ? fileName.substring(0, dot) : fileName;
            DocumentFile target = folder.createFile(mimeType, baseName);
            if (target == null) {
                return null;
            }
            Helper.copyUri(source, target.getUri());
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "exportMedia copied : " + target.getUri());
            }
            return target;
        } catch (Exception e) {
            LogWriter.logException(e);
            return null;
        }
    }
}
