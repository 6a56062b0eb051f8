/*
 * Shows one family member's profile photo full screen in a zoomable view, and offers sharing and
 * saving once a fresh copy is ready. onCreate shows the photo held by the Member object, then
 * either loads the stored photo file at once or starts an UploadProfilePic task. While the
 * activity is resumed, its handler is installed as SmsBroadcastReceiver.handler; messages 71, 73
 * and 68 show, hide and finish a progress dialog, and 68 also reloads the image and enables the
 * menu items. Saving goes through the system document picker (request 205, completed in
 * onActivityResult) up to Android 10 and writes straight into the image directory above that.
 * Sharing writes a copy into the cache and sends it with ACTION_SEND.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.util.ImageCompression;
import net.zaldavik.android.util.TouchImageView;
import net.zaldavik.android.util.UploadProfilePic;

/**
 * 
 * Description: This class should be used to view profile image
 * 
 */
public class ProfileImageActivity extends BaseAppCompatActivity {
  public TouchImageView imageView;
  public Bitmap profileBitmap;
  public String memberId;
  /**
   * Both come from the launching intent's extras. If showTempImage is true or needToDownload is
   * false, onCreate loads the stored photo instead of starting a download.
   */
  public Boolean needToDownload = true , showTempImage = false;
  public ProgressDialog progressDialog;
  /**
   * Set only by handler message 68; it controls whether the share and save menu items are visible.
   */
  public boolean imageReady = false;

  /* For image sharing / saving */
  public Uri imageUri = null;
  /**
   * Set by saveImage before the picker opens and read again in onActivityResult to name the
   * temporary cache file.
   */
  public String fileName = null;

  /**
   * Permission request code that, once granted, loads the stored photo and starts a download if
   * needed; codes 201 and 202 retry sharing and saving.
   */
  public static final int noRequest = 0;

  /**
   * Read, and its value discarded, by ProfileImageScanListener when a scan completes.
   */
  public static int scanState;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    // Handles only a successful return, with a chosen location, from the document picker that
    // saveImage starts. The current profileBitmap is written as PNG into the chosen document; the
    // quality argument of 100 has no effect on lossless PNG.
    if ((requestCode == 205) && (resultCode == Activity.RESULT_OK) && resultData != null
        && resultData.getData() != null) {
      imageUri = resultData.getData();
      File dir = new File(getCacheDir() + "/temp");
      File file = new File(dir, fileName);
      try {
        Context context = FamilyContant.appContext;
        ContentResolver contentResolver = context.getContentResolver();
        OutputStream wr = contentResolver.openOutputStream(imageUri);
        profileBitmap.compress(Bitmap.CompressFormat.PNG, 100, wr);
        wr.flush();
        wr.close();
      } catch (Exception e) {
        LogWriter.logException(e);
      }
      // After the write, the temporary cache file named like the document is passed to the media
      // scanner and then deleted; the scan callback only logs.
      MediaScannerConnection.scanFile(this, new String[] {file.toString()},
          null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
              if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "MediaScanner : ExternalStorage Scanned, " + path
                    + ":" + " -> uri=" + uri);
            }
          });
      file.delete();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.entire_screen_image);
    Toolbar toolbar = (Toolbar) this.findViewById(R.id.action_bar);

    setSupportActionBar(toolbar);
    Objects.requireNonNull(this.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    this.getSupportActionBar().setHomeButtonEnabled(true);

    imageView = (TouchImageView) findViewById(R.id.imageview);

    Bundle extras = this.getIntent().getExtras();
    if (extras != null) {
      this.memberId = extras.getString("memberID");
      // Each flag keeps its default unless its extra is present.
      if(extras.containsKey("needToStartDownload"))
      needToDownload = extras.getBoolean("needToStartDownload");

      if(extras.containsKey("showTempImage"))
        showTempImage = extras.getBoolean("showTempImage");
    }

    Member member = GetFamilyMembers.findMember(memberId, Config.getFamilyId());
    // With no matching member in the current family, nothing is shown and no download starts.
    if (member != null) {
      this.profileBitmap = member.getPhoto();

      getSupportActionBar().setTitle(member.name);
      imageView.setImageBitmap(profileBitmap);
      if(showTempImage|| !needToDownload) {
        loadImage();
      } else { new UploadProfilePic(null, 1, memberId).execute(); }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.map_new, menu);

    // These items share the photo and save it (see onOptionsItemSelected). They are visible only
    // while imageReady is true; invalidateOptionsMenu in onResume and after message 68 reruns this
    // check.
    MenuItem markerMode = (MenuItem) menu.findItem(R.id.menu_share_location);
    MenuItem hereAndNow = (MenuItem) menu.findItem(R.id.menu_share_location_now);
    markerMode.setVisible(imageReady );
    hereAndNow.setVisible(imageReady );

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops the field after destruction; onPause has already removed it from SmsBroadcastReceiver
    // if it was still installed there.
    handler = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        this.onBackPressed();
        break;
      case R.id.menu_share_location:
        shareImage();
        break;
      case R.id.menu_share_location_now:
        saveImage();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregisters only if the receiver still points at this activity's handler, so a handler
    // installed later by another screen is left in place.
    if(this.handler.equals(SmsBroadcastReceiver.handler)) SmsBroadcastReceiver.handler = null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
     @NonNull int[] grantResults) {

    // A result of 0 is PackageManager.PERMISSION_GRANTED and any other value counts as denied. An
    // empty result array counts as granted, because the loop never runs.
    boolean allGranted = true;

    for (int grantResult : grantResults) {
      if (grantResult != 0) {
        allGranted = false;
        break;
      }
    }

    if (allGranted) {
      if (requestCode == noRequest) {
        loadImage();
        if(needToDownload) new UploadProfilePic(null, 1, memberId).execute();
      } else if(requestCode == 201) {
        shareImage();
      } else if(requestCode == 202){
        saveImage();
      }
    } else {
      // If the permission has not been granted.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

  }

  @Override
  public void onResume() {
    super.onResume();
    // Installs this handler as the receiver's target for as long as the activity is in the
    // foreground, then re-evaluates the menu items.
    SmsBroadcastReceiver.handler = handler;
    invalidateOptionsMenu();
  }

  /**
   * Saves the profile image, through the document picker up to Android 10,
   * otherwise directly into the image directory.
   */
  public final void saveImage(){
    Toast.makeText(this,"Saving image...",Toast.LENGTH_SHORT).show();
    // The saved name uses the member's display name, e.g. a member named X becomes
    // "profile_X.jpg".
    String name = "profile_"+GetFamilyMembers.getMemberName(memberId,Config.getFamilyId())+".jpg";
    // Build.VERSION_CODES.Q is API 29. At or below it, the user picks the target through
    // ACTION_CREATE_DOCUMENT, with a FileProvider uri for a cache file under "temp" suggested as
    // the starting location, and onActivityResult writes the bitmap.
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
      fileName = name;

      Context context = this;

      File dir = new File(this.getCacheDir() + "/temp");

      final File file = new File(dir, fileName);
      imageUri = FileProvider.getUriForFile(context, "net.zaldavik.android.provider", file);
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_TITLE, fileName);
      // Optionally, specify a URI for the directory that should be opened in the system
      // file picker before your app creates the document.
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, imageUri);
      startActivityForResult(intent, 205);
    } else {
      // Above API 29, an existing file of the same name is deleted and replaced; the bitmap is
      // written as PNG and the directory is rescanned.
      DocumentFile shareFile = Helper.getImageDirectory().findFile(name);
      if(shareFile!=null)shareFile.delete();
      shareFile = Helper.getImageDirectory().createFile("image/*",name);
      Helper.saveBitmapAsPng(profileBitmap,shareFile);
      Helper.scanMediaFiles(Helper.getImageDirectory());
    }
  }

  /**
   * Reads the member's stored photo from the profile photo directory through ImageCompression and
   * shows it. If the file is missing or decoding yields null, the bitmap already on screen stays.
   */
  public final void loadImage(){
    final String imageFileName = "profile_" + memberId + ".jpg";
    final String torename = "profile.jpg";
    // For the own member, prefer profile.jpg if it exists
    String displayeImage = (memberId.equals(Config.getString2("uuidFP")) &&
        Helper.getProfilePhotoDirectory().findFile(torename) != null &&
        Helper.getProfilePhotoDirectory().findFile(torename).exists()) ? torename : imageFileName;
    DocumentFile img = Helper.getProfilePhotoDirectory().findFile(displayeImage);
    if (img != null && img.exists()) {
      ImageCompression compression = new ImageCompression(this, false);
      Bitmap bm = compression.compressImage(img.getUri());
      if (bm != null) {
        profileBitmap = bm;
        imageView.setImageBitmap(profileBitmap);
      }
    }
  }

  /**
   * Copies the stored photo into the cache file "zaldavik_<memberId>.png" and shares it through
   * the "<package>.provider" authority. If that file cannot be created, no share is sent.
   */
  public final void shareImage(){
    // The share copy is created in the app cache; out stays null if opening its stream fails.
    OutputStream out = null;
    DocumentFile profile = null;
    try {
      Handler helperHandler = Helper.mainHandler;
      DocumentFile dir = DocumentFile.fromFile(FamilyContant.appContext.getCacheDir());
      profile = dir.createFile("image/*","zaldavik_"+memberId+".png");
      out = getContentResolver().openOutputStream(profile.getUri());
    } catch (IOException e) {
      // ignored
    }
    String imageFileName = "profile_" + memberId + ".jpg";
    final String torename = "profile.jpg";
    // For the own member, prefer profile.jpg if it exists
    String displayeImage =
        (memberId.equals(Config.getString2("uuidFP"))
            && Helper.getProfilePhotoDirectory().findFile(torename) != null
            && Helper.getProfilePhotoDirectory().findFile(torename).exists()) ? torename
            : imageFileName;
    DocumentFile img = Helper.getProfilePhotoDirectory().findFile(displayeImage);
    if (img != null) {
      ImageCompression compression = new ImageCompression(this, false);
      Bitmap bm = compression.compressImage(img.getUri());
      if (bm != null) {
        // The stored photo is re-read and written as JPEG into the cache copy; profileBitmap is
        // not used for sharing.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
      }
    }
    if (profile != null) {
      Context context = getApplicationContext();
      String authority = context.getPackageName() + ".provider";
      File tmpFile = new File(profile.getUri().getPath());
      Uri uri = FileProvider.getUriForFile(this, authority, tmpFile); {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.setType(profile.getType());
        intent.putExtra(Intent.EXTRA_STREAM,uri);
        // A chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(intent,"Share using"));
      }
    }
  }

  /**
   * Static so the handler can call it with the outer activity. The dialog is dismissed only while
   * the activity is alive and the dialog is showing, and the field is cleared in finally even if
   * dismiss throws.
   */
  public static void dismissProgressDialog(ProfileImageActivity activity) {
    try {
      if (!Helper.isActivityGone(activity)) {
        if (activity.progressDialog!=null && activity.progressDialog.isShowing())
          activity.progressDialog.dismiss();
      }
    } catch (Exception ex) {
      LogWriter.logException(ex);
    } finally {
      activity.progressDialog = null;
    }
  }

  /**
   * Created with the no-argument constructor while the activity is being constructed, so it runs
   * on the main thread's looper. Message 71 opens a cancelable progress dialog and 73 closes it.
   * Message 68 closes it, reloads the photo from storage, sets imageReady and rebuilds the menu so
   * sharing and saving become available.
   */
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

      if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.INFO, "BlockedSMSLogListView: Handler Msg: " + msg.what);


      switch (msg.what) {
        case 68:
          if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.INFO, "STOP_PROGRESS_DIALOG");
          dismissProgressDialog(ProfileImageActivity.this);
          loadImage();
          imageReady = true;
          invalidateOptionsMenu();
          break;
        case 71:
          if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.INFO, "START_PROGRESS_DIALOG");
          progressDialog = Helper.createProgressDialog(ProfileImageActivity.this);
          progressDialog.setCancelable(true);
          if (progressDialog!=null && !progressDialog.isShowing())
            progressDialog.show();
          break;
        case 73:
          if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.INFO, "STOP_PROGRESS_DIALOG");
          dismissProgressDialog(ProfileImageActivity.this);
          break;
      }
    }
  };

}
