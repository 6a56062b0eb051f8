package net.zaldavik.android;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.MMSHelper;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.zoomimage.ViewImages;
import net.zaldavik.android.util.ScreenBars;

/**
 * Photos of one member (extra "UUID"): the chat images received from that member in the active
 * family and kept on this device, newest first, in a grid. The family id as "UUID" (the "All
 * member" row of the member list) shows the images received in the family chat. The rows and
 * thumbnails are loaded in the background; a tap opens the image in ViewImages.
 */
public class GalleryImagesofMemberAsysc extends BaseAppCompatActivity {

    public String memberUuid = "";
    public RecyclerView recyclerView;
    public TextView emptyView;
    public final ArrayList<SMSData> images = new ArrayList<SMSData>();
    public final ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
    public GalleryAdapter adapter;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_images_of_member);

        ScreenBars.lightStatusBar(this, R.color.md_theme_surfaceContainer);

        final Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("UUID") != null) {
            memberUuid = extras.getString("UUID");
        }
        final String familyId = Config.getFamilyId();
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "GalleryImagesofMemberAsysc UUID : " + memberUuid);
        }

        final MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        String title = memberUuid.equals(familyId)
                ? Helper.getFamilyNameById(familyId)
                : GetFamilyMembers.getMemberName(memberUuid, familyId);
        actionBar.setTitle(TextUtils.isEmpty(title) ? getString(R.string.gallery_title) : title);

        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_ios_24));
        ScreenBars.roundedBackground(toolbar, R.color.md_theme_surfaceContainer);

        emptyView = (TextView) findViewById(R.id.gallery_empty_view);
        recyclerView = (RecyclerView) findViewById(R.id.gallery_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);

        new LoadImages().execute();
        AnalyticsHelper.setCurrentScreen2(this, "GalleryImagesofMemberAsysc");
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * The received image messages of the member, or of the family chat for the family id, that
     * are downloaded (types 131 and 132), newest first.
     */
    public static ArrayList<SMSData> getImageMessages(String uuid, String familyId) {
        ArrayList<SMSData> list = new ArrayList<SMSData>();
        String[] columns = {"_id", "_number", "_text", "_type", "_file", "_mmsct", "_msgtype", "time"};
        String selection;
        String[] selectionArgs;
        if (uuid.equals(familyId)) {
            selection = "_familyid = ? AND _msgtype = 'all'";
            selectionArgs = new String[]{familyId};
        } else {
            selection = "_familyid = ? AND _number = ?";
            selectionArgs = new String[]{familyId, uuid};
        }
        selection = selection + " AND _mmsct LIKE 'image/%' AND (_type = 131 OR _type = 132)";
        Cursor cursor = null;
        try {
            DatabaseInterface.getInstance();
            cursor = DatabaseInterface.query("SMSHISTORY", columns, selection, selectionArgs, "time DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SMSData data = new SMSData(cursor.getLong(7), cursor.getString(2), cursor.getInt(3));
                    data.messageId = cursor.getLong(0);
                    data.contact = cursor.getString(1);
                    data.sender = cursor.getString(4);
                    data.subject = cursor.getString(5);
                    data.subType = MMSHelper.getMediaTypeFromMime(data.subject);
                    String msgType = cursor.getString(6);
                    data.attachment = msgType == null ? "" : msgType;
                    list.add(data);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            DatabaseInterface.closeCursor(cursor);
        }
        return list;
    }

    /**
     * Reads the image messages and their thumbnails off the main thread. Images whose file is no
     * longer on the device give no thumbnail and are left out.
     */
    public class LoadImages extends AsyncTask<Void, Void, Integer> {
        public final ArrayList<SMSData> loadedImages = new ArrayList<SMSData>();
        public final ArrayList<Bitmap> loadedThumbnails = new ArrayList<Bitmap>();

        @Override
        protected Integer doInBackground(Void... params) {
            ArrayList<SMSData> messages = getImageMessages(memberUuid, Config.getFamilyId());
            for (SMSData data : messages) {
                Bitmap thumbnail = MMSHelper.getMmsImage(GalleryImagesofMemberAsysc.this, data, true);
                if (thumbnail != null) {
                    loadedImages.add(data);
                    loadedThumbnails.add(thumbnail);
                }
            }
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "gallery images : " + messages.size() + ", shown : " + loadedImages.size());
            }
            return loadedImages.size();
        }

        @Override
        protected void onPostExecute(Integer count) {
            if (Helper.isActivityGone(GalleryImagesofMemberAsysc.this)) {
                return;
            }
            images.clear();
            thumbnails.clear();
            images.addAll(loadedImages);
            thumbnails.addAll(loadedThumbnails);
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ImageHolder> {

        @NonNull
        @Override
        public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_image_item, parent, false);
            return new ImageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
            holder.imageView.setImageBitmap(thumbnails.get(position));
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        public class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final ImageView imageView;

            public ImageHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.gallery_image);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The viewer pages through the conversation the image came from.
                SMSData data = images.get(position);
                Intent intent = new Intent(GalleryImagesofMemberAsysc.this, ViewImages.class);
                intent.putExtra("msgID", data.messageId);
                intent.putExtra("msgSender", data.contact);
                intent.putExtra("msgType", data.attachment);
                startActivity(intent);
            }
        }
    }
}
