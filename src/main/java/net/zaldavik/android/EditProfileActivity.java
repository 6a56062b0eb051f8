/*
 * Lets the user edit a name, an optional email and a profile photo, then sends the member record
 * to the server. A photo comes from the camera (request 0) or the gallery (request 1) and is
 * cropped square by UCrop into profile.jpg in the profile photo directory; the crop result (69)
 * shows a compressed preview and sets the flags the submit button reads. On submit, a valid
 * cropped image is shrunk, renamed to PROFILE_PICTURE_FILE_NAME, stored as base64 in preferences
 * and uploaded with UploadProfilePic, and the member request waits until the handler receives
 * message 68. The handler is published through SmsBroadcastReceiver.handler only while the
 * activity is resumed, and onDestroy deletes the temporary image files.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.core.AddFamilyMember;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetLocations;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.ImageCompression;
import net.zaldavik.android.util.UploadProfilePic;

public class EditProfileActivity extends BaseAppCompatActivity {

    /**
     * Built once when the class is initialised, from the "uuidFP" preference, so a later change to
     * that preference does not alter this name.
     */
    public static final String PROFILE_PICTURE_FILE_NAME = "profile_" + Config.getPrefStringValue("uuidFP") + ".jpg";
    /**
     * Taken from the application context when the activity object is constructed, before onCreate
     * runs.
     */
    public final Resources resources = FamilyContant.appContext.getResources();
    public EditText nameInput;
    public EditText emailInput;
    public String memberUuid;
    /**
     * Defaults to "Login" and is replaced by the FamilyContant.tag extra; onPostExecute compares
     * it with "Member Info" to choose where to go after a successful save.
     */
    public String memberType = "Login";
    public ImageView profileImage;
    public String memberImage;
    /**
     * Set only when a new crop is shown; submitMember then marks the profile as completed in
     * preferences.
     */
    public boolean profileChanged = false;
    /**
     * Passed to ProfileImageActivity so it can show the unsaved crop instead of the stored photo.
     */
    public boolean showTempImage = false;
    /**
     * Starts true, is cleared in onCreate when a stored image exists, and is set again after a
     * crop; the submit handler rebuilds and uploads the image only while it is true.
     */
    public boolean useDefaultImage = true;
    /**
     * Set when downloadMemberPhotoIfNeeded starts a download; its negation is sent to
     * ProfileImageActivity as needToStartDownload.
     */
    public boolean photoDownloadStarted = false;
    /**
     * True from the moment submit starts an upload until the handler gets message 68 or 73; while
     * it is set, submitMember is deferred to the handler.
     */
    public boolean pendingUpload = false;
    public ProgressDialog progressDialog;
    /**
     * Holds the FileProvider URI of the camera output; it stays empty until the camera option is
     * chosen and is read by request 0 and by onDestroy.
     */
    public String uploadFileUri = "";

    /**
     * Static so the handler can call it with the activity; the finally block clears the field even
     * if dismiss throws, so the next message 71 builds a fresh dialog.
     */
    public static void dismissProgressDialog(final EditProfileActivity activity) {
        try {
            if (!Helper.isActivityGone(activity)) {
                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            activity.progressDialog = null;
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the activity; onResume shares it through SmsBroadcastReceiver.handler.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.INFO, "EditProfileActivity: Handler Msg: " + msg.what);
            switch (msg.what) {
                // Logged as a callback success: a pending upload goes on to send the member
                // record, while otherwise the preview is reloaded from the downloaded file.
                case 68: {
                    dismissProgressDialog(EditProfileActivity.this);
                    if (LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.INFO, "PROFILE_PICTURE_ACTION_CALLBACK_SUCCESS");
                    if (pendingUpload) {
                        submitMember(EditProfileActivity.this);
                        pendingUpload = false;
                    } else {
                        refreshProfileImage(EditProfileActivity.this);
                        photoDownloadStarted = false;
                    }
                    break;
                }
                // Logged as a callback failure: a pending upload is dropped with an alert and no
                // member request is sent, while otherwise the preview is still refreshed.
                case 73: {
                    dismissProgressDialog(EditProfileActivity.this);
                    if (LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.INFO, "PROFILE_PICTURE_ACTION_CALLBACK_FAIL");
                    if (pendingUpload) {
                        pendingUpload = false;
                        Helper.showAlertDialog(resources.getString(R.string.failed),
                                getResources().getString(R.string.id_failed_upload_picture), EditProfileActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        refreshProfileImage(EditProfileActivity.this);
                        photoDownloadStarted = false;
                    }
                    break;
                }
                // Shows the progress dialog only while an upload is pending; in every other state
                // the message is ignored.
                case 71: {
                    if (pendingUpload) {
                        if (LogWriter.isLoggable(Log.INFO))
                            LogWriter.log(Log.INFO, "START_PROGRESS_DIALOG");
                        progressDialog = Helper.createProgressDialog(EditProfileActivity.this);
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Without a connection it only opens the settings dialog and sends nothing; with one it runs
     * sendAddMemberRequest, which shows its own progress dialog.
     */
    public static void submitMember(EditProfileActivity activity) {
        boolean conAvailable;
        conAvailable = Connectivity.isConnectionAvailable(activity);
        if (conAvailable) {
            if (activity.profileChanged)
                Config.setPrefValue("isprofilecompleted", "true");
            activity.new sendAddMemberRequest().execute();
        } else {
            Helper.showSettingsDialog(activity);
        }
    }

    /**
     * Prefers profile.jpg, the unsaved crop, over the downloaded PROFILE_PICTURE_FILE_NAME; if
     * neither exists, the current preview stays as it is.
     */
    public static void refreshProfileImage(EditProfileActivity activity) {
        DocumentFile profileTempFile = Helper.getProfilePhotoDirectory().findFile("profile.jpg");
        DocumentFile uploadedProfilePictureTempFile = Helper.getProfilePhotoDirectory().findFile(PROFILE_PICTURE_FILE_NAME);
        ImageCompression imageCompression = new ImageCompression(activity, true);

        if (profileTempFile != null && profileTempFile.exists()) {
            Bitmap mCompressedBitmap = imageCompression.compressImage(profileTempFile.getUri());
            activity.profileImage.setImageBitmap(mCompressedBitmap);
        } else if (uploadedProfilePictureTempFile != null && uploadedProfilePictureTempFile.exists()) {
            Bitmap mCompressedBitmap = imageCompression.compressImage(uploadedProfilePictureTempFile.getUri());
            activity.profileImage.setImageBitmap(mCompressedBitmap);
            try {
                // Writes the compressed download back as profile.jpg, so the next refresh and the
                // submit path, when useDefaultImage is true, find it under the crop name.
                DocumentFile pickedDir = Helper.getProfilePhotoDirectory();
                DocumentFile newTemporaryProfile = pickedDir.createFile("image/*", "profile.jpg");
                Helper.saveBitmapAsPng(mCompressedBitmap, newTemporaryProfile);
                Helper.scanMediaFiles(Helper.getProfilePhotoDirectory());
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "onActivityResult : " + "request Code : " + requestCode + " resultCode : " + resultCode + " data : " + data);
        // Only successful results are handled; a cancelled camera, gallery or crop screen leaves
        // the preview and the flags unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // The camera wrote its photo to uploadFileUri, so the crop reads from there and writes
            // a square image to a new profile.jpg.
            if (requestCode == 0) {
                try {
                    if (LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG, "onActivityResult : " + "uploadFilePathString : " + uploadFileUri);
                    Uri mCropImageUri = Uri.parse(uploadFileUri);
                    DocumentFile pickedDir = Helper.getProfilePhotoDirectory();
                    DocumentFile newTemporaryProfile = pickedDir.createFile("image/*", "profile.jpg");
                    Uri destinationUri = newTemporaryProfile.getUri();
                    UCrop uCrop = UCrop.of(mCropImageUri, destinationUri);
                    uCrop.withAspectRatio(1, 1);
                    uCrop.start(this);
                } catch (Exception e) {
                    LogWriter.logException(e);
                }
            } else if (requestCode == 1) {//retrieve file details
                // The gallery returns the chosen image as the intent's data URI, which becomes the
                // crop source.
                Uri picUri = data.getData();
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "picUri camera : " + picUri);

                DocumentFile pickedDir = Helper.getProfilePhotoDirectory();
                DocumentFile newTemporaryProfile = pickedDir.createFile("image/*", "profile.jpg");
                Uri destinationUri = newTemporaryProfile.getUri();
                UCrop uCrop = UCrop.of(picUri, destinationUri);
                uCrop.withAspectRatio(1, 1);
                uCrop.start(this);
            } else if (requestCode == 69) {
                // result of the crop screen
                DocumentFile profileTempFile = Helper.getProfilePhotoDirectory().findFile("profile.jpg");
                // If the crop left no profile.jpg, the flags stay as they were and the preview is
                // not replaced.
                if (profileTempFile != null) {
                    ImageCompression imageCompression = new ImageCompression(this, true);
                    Bitmap mCompressedBitmap = imageCompression.compressImage(profileTempFile.getUri());
                    profileImage.setImageBitmap(mCompressedBitmap);
                    // Forcing useDefaultImage back to true makes submit process the new crop even
                    // when the member already had a stored image.
                    useDefaultImage = true;
                    profileChanged = true;
                    showTempImage = true;
                }
            } else if (requestCode == 2) {//this will get result for cropped image

                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "CROP_PIC data : " + data);
                // A result with a "data" bitmap extra is scaled to 150×150; without extras the
                // image is read from profile.jpg instead.
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "CROP_PIC extras : " + extras);
                    if (extras != null) {
                        int size = 150;
                        Bitmap pic = extras.getParcelable("data");
                        pic = Bitmap.createScaledBitmap(pic, size, size, true);
                        profileImage.setImageBitmap(pic);
                    } else {
                        DocumentFile profileTempFile = Helper.getProfilePhotoDirectory().findFile("profile.jpg");
                        System.out.println("path " + profileTempFile.getUri().getPath());
                        try {
                            ParcelFileDescriptor parcelFileDescriptor =
                                    getContentResolver().openFileDescriptor(profileTempFile.getUri(), "r");
                            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                            profileImage.setImageBitmap(image);
                        } catch (FileNotFoundException e) {
                        }
                    }
                    useDefaultImage = true;
                    profileChanged = true;
                    showTempImage = true;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        nameInput = (EditText) findViewById(R.id.name);
        emailInput = (EditText) findViewById(R.id.email);
        Button submit = (Button) findViewById(R.id.submit);
        profileImage = (ImageView) findViewById(R.id.profile_picture);
        FloatingActionButton camera_button = (FloatingActionButton) findViewById(R.id.camera_button);

        Member member;
        // The email field is prefilled from preferences in both branches below.
        if (!TextUtils.isEmpty(Config.getPrefString("memberEmailID"))) {
            emailInput.setText(Config.getPrefString("memberEmailID"));
        }
        Bundle bundle = getIntent().getExtras();
        // With extras, the activity edits the member whose uuId is given, looked up in the current
        // family; without them it shows the user's own name and image from preferences.
        if (bundle != null) {
            memberUuid = bundle.getString("uuId");
            memberType = bundle.getString(FamilyContant.tag, memberType);
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "uuid :  " + memberUuid + ", type : " + memberType);
            member = GetFamilyMembers.findMember(memberUuid, Config.getFamilyId());
            if (member != null) {
                String memberName = member.name;
                nameInput.setText(memberName);
                getSupportActionBar().setTitle(memberName);
                // The stored image is read from the user's own preferences even when another
                // member is being edited.
                memberImage = Config.getPrefStringValue("memberImage");
                profileImage.setImageBitmap(member.getPhoto());
            }
        } else {
            nameInput.setText(Config.getPrefStringValue("memberName"));
            getSupportActionBar().setTitle(Config.getPrefStringValue("memberName"));
            memberImage = Config.getPrefStringValue("memberImage");
            profileImage.setImageBitmap(Helper.decodeBase64BitmapOrDefault(memberImage));
        }

        downloadMemberPhotoIfNeeded();

        // A stored image means submit keeps it unless a new crop sets useDefaultImage again.
        if (!TextUtils.isEmpty(memberImage))
            useDefaultImage = false;

        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so a name of only spaces counts as empty and is
                // rejected.
                String nameValue = nameInput.getText().toString().trim();
                String emailValue = emailInput.getText().toString().trim();
                if (nameValue.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.id_name_validation), Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(emailValue) && !emailValue.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$")) {
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.id_wrong_email), Toast.LENGTH_SHORT).show();
                } else {
                    if (useDefaultImage) {
                        DocumentFile profileTempFile = Helper.getProfilePhotoDirectory().findFile("profile.jpg");
                        Bitmap bitmap;
                        if (profileTempFile != null && profileTempFile.exists()) {
                            ImageCompression imageCompression = new ImageCompression(EditProfileActivity.this, true);
                            // If profile.jpg fails validation, the image currently on screen is
                            // saved instead and nothing is uploaded.
                            boolean isImageOkay = imageCompression.validateImage(profileTempFile);
                            if (isImageOkay) {
                                // Caps the compressed image at 150 pixels on each side before it
                                // is stored and uploaded.
                                float size = 150.0F;
                                imageCompression.maxHeight = size;
                                imageCompression.maxWidth = size;
                                Bitmap mCompressedBitmap = imageCompression.compressImage(profileTempFile.getUri());
                                // After the rename, profile.jpg no longer exists, so
                                // refreshProfileImage and onDestroy see only the upload file.
                                profileTempFile.renameTo(PROFILE_PICTURE_FILE_NAME);
                                pendingUpload = true;
                                bitmap = mCompressedBitmap;
                            } else {
                                Drawable drawable = profileImage.getDrawable();
                                // Renders the current drawable at its intrinsic size, so the
                                // stored base64 image matches the preview.
                                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                        drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                drawable.draw(canvas);
                            }
                        } else {
                            Drawable drawable = profileImage.getDrawable();
                            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            drawable.draw(canvas);
                        }

                        LogWriter.log(Log.DEBUG, "on submit -> Bitmap : " + bitmap);
                        if (bitmap != null) {
                            // Saved under "memberImage", which onCreate decodes the next time the
                            // activity opens.
                            memberImage = Helper.bitmapToBase64(bitmap);
                            Config.setPrefValue("memberImage", memberImage);
                        }
                        if (pendingUpload) {
                            DocumentFile uploadedProfilePictureFile = Helper.getProfilePhotoDirectory().findFile(PROFILE_PICTURE_FILE_NAME);
                            new UploadProfilePic(uploadedProfilePictureFile, 2, Config.getPrefStringValue("uuidFP")).execute();
                        }
                    }
                    // Name and email go into preferences before any request starts, whether or not
                    // an upload is pending.
                    Config.setPrefValue("memberName", nameValue);
                    Config.setPrefValue("memberEmailID", emailValue);
                    // When an upload was started, submission is left to the handler's message 68
                    // so it follows the picture upload.
                    if (!pendingUpload) {
                        submitMember(EditProfileActivity.this);
                    }
                }
            }
        });

        camera_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The chosen item is matched by its text, so these three strings must stay
                // distinct.
                final CharSequence[] items = {resources.getString(R.string.capture_photo), resources.getString(R.string.id_choose_from_library), resources.getString(R.string.cancel)};

                AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                builder.setTitle(resources.getString(R.string.id_add_photo));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (items[which].equals(resources.getString(R.string.capture_photo))) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            DocumentFile pickedDir = Helper.getImageDirectory();
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(".jpg");
                            DocumentFile newTemporaryCameraImage = pickedDir.createFile(mimeType, "IMG_FOR_CROP_TEMP.jpg" + ".jpg");
                            String authority = getApplicationContext().getPackageName() + ".provider";
                            // Wraps the new file's path in a FileProvider URI under the app's
                            // ".provider" authority; the intent grants the camera app permission
                            // to read and write it.
                            Uri uriForFile = FileProvider.getUriForFile(EditProfileActivity.this, authority, new File(newTemporaryCameraImage.getUri().getPath()));
                            uploadFileUri = uriForFile.toString();
                            if (LogWriter.isLoggable(Log.INFO))
                                LogWriter.log(Log.DEBUG, "Take Photo : " + uploadFileUri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
                            if (LogWriter.isLoggable(Log.INFO))
                                LogWriter.log(Log.DEBUG, "Take Photo : " + intent.resolveActivity(getPackageManager()));
                            // If no app can handle image capture, nothing happens and no result
                            // arrives.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(intent, 0);
                            }
                        } else if (items[which].equals(resources.getString(R.string.id_choose_from_library))) {
                            // Any openable image may be chosen; the result comes back as request
                            // 1.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            startActivityForResult(intent, 1);
                        } else if (items[which].equals(resources.getString(R.string.cancel))) {
                            if (!Helper.isActivityGone(EditProfileActivity.this) && dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                });

                builder.show();
            }
        });

        profileImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only works when a specific member is being edited; needToStartDownload tells the
                // viewer to fetch the photo when this activity has not started that download.
                if (!TextUtils.isEmpty(memberUuid)) {
                    Intent intent = new Intent(EditProfileActivity.this, ProfileImageActivity.class);
                    intent.putExtra("memberID", memberUuid);
                    boolean needToStartDownload = !photoDownloadStarted;
                    intent.putExtra("needToStartDownload", needToStartDownload);
                    intent.putExtra("showTempImage", showTempImage);
                    startActivity(intent);
                }
            }
        });

        AnalyticsHelper.setCurrentScreen2(this, "EditProfileActivity");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "deleteTempFile -> ");
        // Deletes an unsubmitted crop so it cannot appear the next time the activity opens.
        DocumentFile profileTempFile = Helper.getProfilePhotoDirectory().findFile("profile.jpg");
        if (profileTempFile != null && profileTempFile.exists()) {
            profileTempFile.delete();
        }
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "deleteUploadedFile -> " + uploadFileUri);
        // Removes the camera output recorded in uploadFileUri.
        DocumentFile uploadedFile = DocumentFile.fromSingleUri(this, Uri.parse(uploadFileUri));
        if (uploadedFile.exists()) {
            uploadedFile.delete();
        }

        // Cleared after the static reference is released in onPause.
        handler = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the shared reference only if it still points to this handler, so a handler set by
        // another activity is left in place.
        if(handler.equals(SmsBroadcastReceiver.handler)) {
            SmsBroadcastReceiver.handler = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Any denied permission fails the check; an empty grantResults array leaves it true
        // because the loop never runs.
        boolean isPermitted = true;
        for (int i : grantResults) {
            if(i != PackageManager.PERMISSION_GRANTED) {
                isPermitted = false;
                break;
            }
        }
        switch(requestCode) {
            // Request 0 retries the photo download once permission is granted; other codes go to
            // the superclass.
            case 0: {
                if (isPermitted)
                    downloadMemberPhotoIfNeeded();
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets messages from SmsBroadcastReceiver reach this activity while it is in the
        // foreground.
        SmsBroadcastReceiver.handler = handler;
        invalidateOptionsMenu();
    }

    /**
     * A locally saved PROFILE_PICTURE_FILE_NAME is shown at once; otherwise UploadProfilePic
     * starts without a file, and the flag records that a download began.
     */
    public final void downloadMemberPhotoIfNeeded() {
        DocumentFile file = Helper.getProfilePhotoDirectory().findFile(PROFILE_PICTURE_FILE_NAME);
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "setMemberPhotoDownloadIfNeed : file : " + file);
        if (file != null && file.exists()) {
            ImageCompression imageCompression = new ImageCompression(this, true);
            Bitmap mCompressedBitmap = imageCompression.compressImage(file.getUri());
            profileImage.setImageBitmap(mCompressedBitmap);
        } else {
            new UploadProfilePic(null, 1, Config.getPrefStringValue("uuidFP")).execute();
            photoDownloadStarted = true;
        }
    }

    /**
     * Sends one message through HTTPTransport off the main thread; the returned Boolean is not
     * used.
     */
    public class SendMsg extends AsyncTask<Void, Void, Boolean> {

        public SMSData smsData = null;

        public SendMsg(SMSData smsData) {
            this.smsData = smsData;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HTTPTransport httpTransport = new HTTPTransport(EditProfileActivity.this);
            return httpTransport.sendSmsData(smsData);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Shows a non-cancellable dialog, calls AddFamilyMember.addMember in the background and acts
     * on the returned status code.
     */
    public class sendAddMemberRequest extends AsyncTask<Void, Void, Integer> {

        public final ProgressDialog progressDialog = new ProgressDialog(EditProfileActivity.this);

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle(resources.getString(R.string.processing));
            progressDialog.setMessage(resources.getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result;
            AddFamilyMember mbr = new AddFamilyMember();
            result = mbr.addMember();
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "result : " + result);
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismisses the dialog only if the activity is still alive, which avoids touching a
            // window that has gone.
            if (!Helper.isActivityGone(EditProfileActivity.this)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // On 200, "Member Info" opens that screen, and any other type posts a join message and
            // opens the family view.
            if(result == 200){
                if (memberType.equalsIgnoreCase("Member Info")) {
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.id_add_member_success), Toast.LENGTH_LONG).show();
                    LatLng latLng = GetLocations.findLastLatLng(memberUuid);

                    // Defaults to 0,0 when no last location is known for the member.
                    double lat = 0;
                    double lng = 0;

                    if (latLng != null) {
                        lat = latLng.latitude;
                        lng = latLng.longitude;
                    }

                    Intent i = new Intent(EditProfileActivity.this, MemberInformationActivity.class);
                    // Passes the user's own uuidFP rather than memberUuid.
                    i.putExtra("MEMBER_UUID", Config.getPrefStringValue("uuidFP"));
                    i.putExtra("CURRENT_LNG", lng);
                    i.putExtra("CURRENT_LAT", lat);
                    startActivity(i);
                    finish();
                } else {
                    long dateTime = System.currentTimeMillis();
                    SMSData smsData = new SMSData(dateTime, "Hey, I have joined our family now.", 1);
                    smsData.status = 3;
                    smsData.contact = Config.getPrefStringValue("familyid");
                    smsData.type = 3;
                    smsData.attachment = "all";
                    smsData.text = "Hey, I have joined our family now.";
                    // Stores the message locally first so it has a messageId before SendMsg sends
                    // it to the family.
                    smsData.messageId = SmsBroadcastReceiver.addMessageInDatabase(smsData);
                    new SendMsg(smsData).execute();
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.id_add_family_member_success), Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(EditProfileActivity.this, FamilyViewActivity.class);
                    startActivity(i);
                    finish();
                }
            }else if(result == 409){
                LayoutInflater li = LayoutInflater.from(EditProfileActivity.this);
                View duplicateUserView = li.inflate(R.layout.duplicate_user_dialog, null);
                final AlertDialog duplicateUserDialog = new AlertDialog.Builder(EditProfileActivity.this).create();
                duplicateUserDialog.setView(duplicateUserView);
                duplicateUserDialog.show();
                TextView cmn_dilog_text_title = duplicateUserDialog.findViewById(R.id.cmn_dilog_text_title);
                cmn_dilog_text_title.setText(R.string.duplicate_user_msg);

                Button title_left = duplicateUserDialog.findViewById(R.id.title_left);
                title_left.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        duplicateUserDialog.cancel();
                    }
                });
            }
        }
    }
}
