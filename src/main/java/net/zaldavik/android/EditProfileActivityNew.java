/*
 * Lets the user edit a member's name, optional email and profile photo, then submits the member
 * details through an AsyncTask. A photo comes from the camera (request 0) or the gallery (request
 * 1), is cropped square by UCrop into a working "profile.jpg" in the profile photo directory, and
 * is previewed when the crop result arrives. On submit a valid working file is renamed to
 * memberPhotoFileName and uploaded first, and sendAddMemberRequest runs only after messageHandler
 * receives success code 68; without an upload it runs at once. The handler is published as
 * SmsBroadcastReceiver.handler only between onResume and onPause, and it also finishes the photo
 * download that onCreate may start. onDestroy deletes the working file and the camera output.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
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
import android.os.Build;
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
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;

import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.core.AddFamilyMember;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.ImageCompression;
import net.zaldavik.android.util.PermissionManager;
import net.zaldavik.android.util.UploadProfilePic;
import net.zaldavik.android.workers.GetLocationWorker;

/**
 * One onClick serves the submit button, the photo, the edit icon and the remove text, and it
 * dispatches on the view id.
 */
public class EditProfileActivityNew extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * This member's photo file name, from the uuidFP value in Config; taken again in onCreate, as
     * uuidFP may have changed since the class was initialised.
     */
    public static String memberPhotoFileName = "profile_" + Config.getString("uuidFP") + ".jpg";
    /**
     * Read once at construction from FamilyContant.appContext, so that context must be set before
     * this activity is created.
     */
    private final Resources resources = FamilyContant.appContext.getResources();
    /**
     * memberId comes from the "uuId" extra and stays null when the activity starts without extras;
     * accountType keeps "Login" unless an extra overrides it, and only "Member Info" takes the
     * profile-updated path after a 200 result.
     */
    private String memberId, accountType = "Login";
    private EditText nameInput, emailInput;
    private ImageView profileImage;
    /**
     * Set to true each time a new photo or the default picture is chosen; submitMemberRequest
     * writes isprofilecompleted only while this is true.
     */
    private boolean profileCompleted = false;
    /**
     * Base64 form of the member photo, read from Config "memberImage" in onCreate and rewritten on
     * submit; a non-empty value turns canUploadPhoto off at startup.
     */
    private String encodedImage;
    /**
     * showTempImage is passed to ProfileImageActivity; while isDefaultPhoto is true, tapping the
     * photo opens nothing.
     */
    private boolean showTempImage = false, isDefaultPhoto = false;
    /**
     * Starts true, is cleared by onCreate when a stored encoded image exists, and is set again by
     * every new photo or default choice; submit touches the photo only while it is true.
     */
    private boolean canUploadPhoto = true;
    /**
     * downloadPending marks a download started by loadMemberPhotoIfNeeded and is cleared by
     * handler codes 68 and 73; uploadingPhoto marks an upload started by submit and decides
     * whether those same codes finish an upload or a download.
     */
    private boolean downloadPending = false, uploadingPhoto = false;
    /**
     * Created on handler code 71 and nulled by dismissProgressDialog, so each upload gets a fresh
     * dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Content URI string of the camera output file, set when Take Photo launches the camera; it
     * stays empty when the camera is never used, and onActivityResult code 0 and onDestroy both
     * read it.
     */
    private String uploadFilePath = "";

    /**
     * Removes the working crop file "profile.jpg" if present; it is static, so it needs no
     * activity instance.
     */
    public static void deleteTempProfileFile() {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "deleteTempFile -> ");
        }
        DocumentFile profileTempFile = Helper.getProfilePhotoDirectory().findFile("profile.jpg");
        if (profileTempFile != null && profileTempFile.exists())
            profileTempFile.delete();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "onActivityResult : request Code : " + requestCode + " resultCode : " + resultCode + " data : " + data);
        }

        // Only successful results are handled, so a cancelled camera, gallery or crop leaves the
        // preview and the flags unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // Camera result: the camera wrote straight to the URI passed as EXTRA_OUTPUT, so data
            // is not read and the crop source is uploadFilePath.
            if (requestCode == 0) {
                try {

                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "onActivityResult : uploadFilePathString : " + uploadFilePath);
                    }

                    Uri uri1 = Uri.parse(uploadFilePath);
                    // A new profile.jpg is created as UCrop's output; the REQUEST_CROP branch
                    // later finds the cropped image again by that name.
                    Uri uri2 = Helper.getProfilePhotoDirectory().createFile("image/*", "profile.jpg").getUri();
                    UCrop uCrop = UCrop.of(uri1, uri2);
                    // A 1:1 ratio makes the crop square, which suits the rounded preview.
                    uCrop.withAspectRatio(1, 1);
                    uCrop.start(EditProfileActivityNew.this);
                } catch (Exception e) {
                    LogWriter.logException(e);
                }
            } else if (requestCode == 1) {
                Uri picUri = data.getData();
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "picUri camera : " + picUri);
                }
                Uri uri2 = Helper.getProfilePhotoDirectory().createFile("image/*", "profile.jpg").getUri();
                UCrop uCrop = UCrop.of(picUri, uri2);
                uCrop.withAspectRatio(1, 1);
                uCrop.start(EditProfileActivityNew.this);
            }
            //Callback from UCROP
            else if (requestCode == UCrop.REQUEST_CROP) {
                DocumentFile tempFile = Helper.getProfilePhotoDirectory().findFile("profile.jpg");
                if (tempFile != null) {
                    ImageCompression imageCompression = new ImageCompression(this, true);
                    Bitmap compressedImage = imageCompression.compressImage(tempFile.getUri());
                    ((RequestBuilder) Glide.with(profileImage)
                            .asBitmap()
                            .transform(new RoundedCorners(310)))
                            .load(compressedImage)
                            .into(profileImage);
                    // These flags mark a new local photo: canUploadPhoto makes submit process the
                    // file even when a stored image disabled it in onCreate, and showTempImage
                    // tells the full-screen viewer to use the local copy.
                    canUploadPhoto = true;
                    profileCompleted = true;
                    showTempImage = true;
                    isDefaultPhoto = false;
                }

            } else if (requestCode == 2) {
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "CROP_PIC data : " + data);
                }
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "CROP_PIC extras : " + extras);
                    }
                    if (extras != null) {
                        Bitmap thePic = extras.getParcelable("data");
                        int height = 150;
                        int width = 150;
                        // Both sides are 150, so the order of the width and height arguments makes
                        // no difference here.
                        Bitmap smallPic = Bitmap.createScaledBitmap(thePic, height, width, true);

                        profileImage.setImageBitmap(smallPic);
                    } else {
                        DocumentFile mediaFile = Helper.getProfilePhotoDirectory().findFile("profile.jpg");
                        System.out.println("path " + mediaFile.getUri().getPath());
                        try {
                            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(mediaFile.getUri(), "r");
                            Bitmap btMap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                            profileImage.setImageBitmap(btMap);
                        } catch (FileNotFoundException e) {
                        }
                    }
                    canUploadPhoto = true;
                    profileCompleted = true;
                    showTempImage = true;
                    isDefaultPhoto = false;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.tv_submit:
                // Trimming makes a name made only of spaces count as empty and be rejected below.
                String memberName = nameInput.getText().toString().trim();
                String emailId = emailInput.getText().toString().trim();

                if (memberName.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.enter_member_name), Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(emailId) && !emailId.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$")) {
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                } else {
                    Bitmap btMap = null;
                    // With canUploadPhoto false, only the name and email are saved and submitted,
                    // and the photo is left as stored.
                    if (canUploadPhoto) {
                        DocumentFile profileImageFile = Helper.getProfilePhotoDirectory().findFile("profile.jpg");
                        String fileName = memberPhotoFileName;
                        // A working profile.jpg that validateImage accepts is shrunk with the 150
                        // limits set before compressImage runs, then renamed for upload, and
                        // uploadingPhoto makes the member request wait for the upload.
                        if (profileImageFile != null && profileImageFile.exists()) {
                            ImageCompression imageCompression = new ImageCompression(EditProfileActivityNew.this, true);
                            if(imageCompression.validateImage(profileImageFile)) {
                                imageCompression.maxHeight = 150;
                                imageCompression.maxWidth = 150;
                                btMap = imageCompression.compressImage(profileImageFile.getUri());
                                // The upload below looks the file up under this new name.
                                profileImageFile.renameTo(fileName);
                                uploadingPhoto = true;
                            } else {
                                // When the working file fails validation, the drawable now shown
                                // is drawn at its intrinsic size into a new bitmap so Config still
                                // gets the visible image, but nothing is uploaded.
                                Drawable lastOrNull = profileImage.getDrawable();
                                if (lastOrNull != null) {
                                    btMap = Bitmap.createBitmap(
                                            lastOrNull.getIntrinsicWidth(),
                                            lastOrNull.getIntrinsicHeight(),
                                            Bitmap.Config.ARGB_8888
                                    );
                                    Canvas canvas = new Canvas(btMap);
                                    lastOrNull.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                    lastOrNull.draw(canvas);
                                }
                            }
                        } else {
                            // With no working file, for example after Make Default, the shown
                            // drawable is rendered the same way.
                            Drawable lastOrNull = profileImage.getDrawable();
                            if (lastOrNull != null) {
                                btMap = Bitmap.createBitmap(
                                        lastOrNull.getIntrinsicWidth(),
                                        lastOrNull.getIntrinsicHeight(),
                                        Bitmap.Config.ARGB_8888
                                );
                                Canvas canvas = new Canvas(btMap);
                                lastOrNull.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                lastOrNull.draw(canvas);
                            }
                        }
                        LogWriter.log(Log.DEBUG, "on submit -> Bitmap : " + btMap);
                        if (btMap != null) {
                            // Storing the Base64 image as "memberImage" means the next onCreate
                            // shows it and starts with canUploadPhoto false.
                            encodedImage = Helper.bitmapToBase64(btMap);
                            Config.setString("memberImage", encodedImage);
                        }

                        // The upload runs on its own; the member request is sent later from
                        // handler code 68, or not at all on code 73.
                        if(uploadingPhoto) {
                            // 2 = upload the member photo
                            new UploadProfilePic(Helper.getProfilePhotoDirectory().findFile(fileName), 2, Config.getString("uuidFP")).execute();
                        }
                    }

                    // Name and email are saved before either branch, so they are in Config both
                    // for the immediate request and for the one sent after an upload.
                    Config.setString("memberName", memberName);
                    Config.setString("memberEmailID", emailId);

                    // Without an upload in progress the request goes out now; otherwise
                    // messageHandler sends it on success.
                    if(!uploadingPhoto) {
                        submitMemberRequest();
                    }
                }
                break;

            case R.id.ivProfile:
                showFullScreenImage();
                break;

            // Both the edit icon and the remove text fall through to the same photo chooser.
            case R.id.ivEdit:
            case R.id.tv_remove:
                breif();
        }
    }

    private void showFullScreenImage() {
        // Opens only for a non-default photo of a member given by the "uuId" extra;
        // needToStartDownload is false while this activity's own download is still pending.
        if (!isDefaultPhoto && !TextUtils.isEmpty(memberId)) {
            Intent intent = new Intent(EditProfileActivityNew.this, ProfileImageActivity.class);
            intent.putExtra("memberID", memberId);
            intent.putExtra("needToStartDownload", !downloadPending);
            intent.putExtra("showTempImage", showTempImage);
            startActivity(intent);
        }
    }

    /**
     * The chooser matches the tapped entry by its text, not its index, so the items array can be
     * reordered without changing what each entry does.
     */
    private void breif() {
        CharSequence[] items = {
                resources.getString(R.string.take_photo),
                resources.getString(R.string.choose_from_library),
                resources.getString(R.string.make_default),
                resources.getString(R.string.cancel)

        };

        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this);
        alertBuilder.setTitle(resources.getString(R.string.add_photo));

        alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals(resources.getString(R.string.take_photo))) {
                    // Without camera permission only the request is made; the user must pick Take
                    // Photo again once it is granted.
                    if (!PermissionManager.hasCameraPermission(EditProfileActivityNew.this)) {
                        PermissionManager.requestCameraPermission(EditProfileActivityNew.this);
                    } else {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The output file goes in the image directory, and its path is turned into
                        // a FileProvider URI whose authority is the package name followed by
                        // ".provider".
                        DocumentFile photoFile = Helper.getImageDirectory().createFile(MimeTypeMap.getSingleton().getMimeTypeFromExtension(".jpg"), "IMG_FOR_CROP_TEMP.jpg.jpg");

                        final String providerAuthority = getApplicationContext().getPackageName() + ".provider";
                        Uri uri = FileProvider.getUriForFile(EditProfileActivityNew.this, providerAuthority, new File(photoFile.getUri().getPath()));
                        String photoURI = uri.toString();
                        // The camera returns no URI in its result, so it is kept here for
                        // onActivityResult code 0 and for cleanup in onDestroy.
                        uploadFilePath = photoURI;
                        if (LogWriter.isLoggable(Log.INFO)) {
                            LogWriter.log(Log.DEBUG, "Take Photo : " + uploadFilePath);
                        }

                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        if (LogWriter.isLoggable(Log.INFO)) {
                            LogWriter.log(Log.DEBUG, "Take Photo : " + cameraIntent.resolveActivity(getPackageManager()));
                        }
                        // The camera starts only when some app can handle the capture intent;
                        // otherwise the tap does nothing.
                        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(cameraIntent, 0);
                        }
                    }


                } else if (items[item].equals(resources.getString(R.string.choose_from_library))) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);

                } else if (items[item].equals(resources.getString(R.string.make_default))) {

                    // Make Default shows the bundled outline icon and sets the same flags as a new
                    // photo; submit encodes this drawable only when no working profile.jpg exists.
                    if (!Helper.isActivityGone(EditProfileActivityNew.this)) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        RequestBuilder builder = (RequestBuilder) Glide.with(profileImage)
                                .asBitmap()
                                .transform(new RoundedCorners(310));
                        builder.load(R.drawable.ic_profile_outline)
                                .into(profileImage);
                        canUploadPhoto = true;
                        profileCompleted = true;
                        showTempImage = true;
                        isDefaultPhoto = false;
                    }

                } else if (items[item].equals(resources.getString(R.string.cancel))) {
                    if (!Helper.isActivityGone(EditProfileActivityNew.this)) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }
            }
        });
        alertBuilder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Recomputed here because uuidFP may have changed since the static field was first set.
        memberPhotoFileName = "profile_" + Config.getString("uuidFP") + ".jpg";
        setContentView(R.layout.activity_edit_profile);

        // On API 23 and up the status bar takes the navbar colour with dark icons.
        if (Build.VERSION.SDK_INT >= 23) {
            Window window = this.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(getWindow(), decorView);
            wic.setAppearanceLightStatusBars(true);

            getWindow().setStatusBarColor(getResources().getColor(R.color.global_navbar));
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The toolbar background gets bottom corners of radius 40 with corner family 0, which is
        // the rounded family in Material shapes.
        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable();
        shapeDrawable.setTint(getResources().getColor(R.color.global_navbar));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_baseline_arrow_back_ios_new_24));
        ShapeAppearanceModel shapeAppearanceModel = shapeDrawable.getShapeAppearanceModel()
                .toBuilder().setBottomRightCorner(0, 40)
                .setBottomLeftCorner(0, 40)
                .build();
        shapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
        toolbar.setBackground(shapeDrawable);

        nameInput = findViewById(R.id.et_member_name);
        emailInput = findViewById(R.id.etEmail);


        Button tvSubmit = findViewById(R.id.tv_submit);
        profileImage = findViewById(R.id.ivProfile);
        ImageView ivEdit = findViewById(R.id.ivEdit);
        TextView tvRemove = findViewById(R.id.tv_remove);
        tvSubmit.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        ivEdit.setOnClickListener(this);
        tvRemove.setOnClickListener(this);


        // The email field is prefilled only when a stored email is non-empty.
        if (!TextUtils.isEmpty(Config.getPrefString("memberEmailID"))) {
            emailInput.setText(Config.getPrefString("memberEmailID"));
        }

        Bundle extras = getIntent().getExtras();

        // With extras, an existing member is edited: name and photo come from the member found by
        // memberId in the current family, and both fields stay blank if no member is found.
        if (extras != null) {
            memberId = extras.getString("uuId");
            accountType = extras.getString(FamilyContant.tag, accountType);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "uuid :  " + memberId + ", type : " + accountType);
            }

            Member member = GetFamilyMembers.findMember(memberId, Config.getFamilyId());

            if (member != null) {
                String memberName = member.name;
                nameInput.setText(memberName);
                actionBar.setTitle(memberName);
                encodedImage = Config.getString("memberImage");
                ((RequestBuilder) Glide.with(profileImage)
                        .asBitmap()
                        .transform(new RoundedCorners(360)))
                        .load(member.getPhoto())
                        .into(profileImage);
            }

        } else {

            // Without extras the stored name and image are shown; an empty name titles the screen
            // with the member label and the family name, and the button text is changed to match.
            nameInput.setText(Config.getString("memberName"));

            if (Config.getString("memberName").isEmpty()) {
                actionBar.setTitle(getResources().getString(R.string.member) + " " + Helper.getFamilyNameById(Config.getFamilyId()));
                tvSubmit.setText(getResources().getString(R.string.member));
            } else actionBar.setTitle(Config.getString("memberName"));


            encodedImage = Config.getString("memberImage");
            ((RequestBuilder) Glide.with(profileImage)
                    .asBitmap()
                    .transform(new RoundedCorners(360)))
                    .load(Helper.decodeBase64BitmapOrDefault(encodedImage))
                    .into(profileImage);
        }

        // Runs after the Glide loads above, so a local member photo file replaces them in the same
        // view; otherwise a download is started.
        loadMemberPhotoIfNeeded();
        // A stored image means there is nothing new to upload until the user picks a photo again.
        if (!TextUtils.isEmpty(encodedImage)) {
            canUploadPhoto = false;
        }
        AnalyticsHelper.setCurrentScreen2(EditProfileActivityNew.this, "EditProfileActivityNew");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deleting the working crop file keeps a stale photo from being treated as a new one by
        // the next editing session.
        deleteTempProfileFile();

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "deleteUploadedFile -> " + uploadFilePath);
        }

        // The camera output is removed too, using the URI saved when the camera launched.
        DocumentFile uploadedFile = DocumentFile.fromSingleUri(this, Uri.parse(uploadFilePath));

        if (uploadedFile.exists()) {
            uploadedFile.delete();
        }
        messageHandler = null;
    }

    /**
     * Created on the main thread by the activity field initialiser, so handleMessage runs there
     * and may touch views; codes 71, 68 and 73 each check uploadingPhoto to tell an upload from a
     * download.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "EditProfileActivity: Handler Msg: " + msg.what);
            }

            switch (msg.what) {
                // start progress dialog
                case 71: {
                    // The progress dialog is shown only for an upload; a download runs without
                    // one.
                    if (uploadingPhoto) {
                        if (LogWriter.isLoggable(Log.INFO)) {
                            LogWriter.log(Log.INFO, "START_PROGRESS_DIALOG");
                        }
                        progressDialog = Helper.createProgressDialog(EditProfileActivityNew.this);
                        if(!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                }
                break;

                // profile picture action succeeded
                case 68: {
                    dismissProgressDialog();
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.INFO, "PROFILE_PICTURE_ACTION_CALLBACK_SUCCESS");
                    }
                    // After a successful upload the member request is sent; after a successful
                    // download the new file is shown and the pending mark is cleared.
                    if(uploadingPhoto) {
                        submitMemberRequest();
                        uploadingPhoto = false;
                    } else {
                        loadProfileImage();
                        downloadPending = false;
                    }
                }
                break;

                // profile picture action failed
                case 73:
                    dismissProgressDialog();
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.INFO, "PROFILE_PICTURE_ACTION_CALLBACK_FAIL");
                    }
                    // A failed upload shows an alert and sends no member request, though name and
                    // email are already in Config; a failed download still shows whatever local
                    // file exists.
                    if(uploadingPhoto) {
                        uploadingPhoto = false;
                        Helper.showAlertDialog(resources.getString(R.string.app_name),
                                getResources().getString(R.string.failed_details_update),
                                EditProfileActivityNew.this,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    } else {
                        loadProfileImage();
                        downloadPending = false;
                    }
                    break;
            }

        }

    };

    private void dismissProgressDialog() {
        try {
            // Dismissing is skipped once the activity is gone, exceptions are logged, and the
            // finally block always clears the reference.
            if (!Helper.isActivityGone(EditProfileActivityNew.this)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            progressDialog = null;
        }
    }

    private void submitMemberRequest() {
        // With no connection, only a settings dialog is shown and nothing is sent, so the user
        // must submit again.
        if (Connectivity.isConnected(EditProfileActivityNew.this)) {
            if(profileCompleted){
                // The flag is only ever set to "true" here, never cleared.
                Config.setString("isprofilecompleted", "true");
            }
            new sendAddMemberRequest().execute();

        } else {
            Helper.showSettingsDialog(EditProfileActivityNew.this);
        }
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
    protected void onPause() {
        super.onPause();
        // The static handler is cleared only if it still points at this activity's handler, so a
        // handler registered by another screen is left alone.
        if (messageHandler.equals(SmsBroadcastReceiver.handler)) {
            SmsBroadcastReceiver.handler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on every resume makes this handler the published one while the activity is
        // in front.
        SmsBroadcastReceiver.handler = messageHandler;
        invalidateOptionsMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Permission counts as granted only if every result is granted; an empty results array
        // also counts as granted.
        boolean permissionGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                break;
            }
        }
        switch (requestCode) {
            // camera permission request
            case 0: {
                if (permissionGranted) {
                    // Request 0 reruns loadMemberPhotoIfNeeded, which downloads the member photo
                    // if no local file exists.
                    loadMemberPhotoIfNeeded();
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows a progress dialog, runs AddFamilyMember.addMember on a background thread, and handles
     * result 200 or 409 on the main thread; any other result only closes the dialog.
     */
    class sendAddMemberRequest extends AsyncTask<Void, Void, Integer> {

        AlertDialog alertDialog;

        @Override
        protected void onPreExecute() {
            alertDialog = CustomProgressDialog.showProgressDialog(EditProfileActivityNew.this, resources.getString(R.string.enter_name_for_address));
        }

        @Override
        protected Integer doInBackground(Void... params) {

            new AddFamilyMember();
            int result = AddFamilyMember.addMember();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result : " + result);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Integer result) {

            // The dialog is dismissed only while the activity is alive, since dismissing it after
            // destruction can throw.
            if (!Helper.isActivityGone(EditProfileActivityNew.this)) {
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
            }
            if (result == 200) {
                // "Member Info" mode shows a toast, calls GetLocationWorker.getLatLng for the
                // member and reopens the family view on its profile fragment.
                if (accountType.equalsIgnoreCase("Member Info")) {
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.profile_updated), Toast.LENGTH_LONG).show();
                    GetLocationWorker.getLatLng(memberId);
                    Intent intent = new Intent(EditProfileActivityNew.this, FamilyViewActivityNew.class);
                    intent.putExtra("FRAGMENT", "profile_fragment");
                    startActivity(intent);
                    finish();
                } else {
                    //message Notification
                    long timeInMilliseconds = System.currentTimeMillis();
                    SMSData smsData = new SMSData(timeInMilliseconds, "Hey, I have joined our family now.", 1);
                    smsData.type = 3;
                    smsData.contact = Config.getString("familyid");
                    smsData.status = 3;
                    smsData.attachment = "all";
                    smsData.text = "Hey, I have joined our family now.";
                    // The message is stored locally first, and its row id is attached before it
                    // is handed to SendMsg.
                    long id = SmsBroadcastReceiver.addMessageInDatabase(smsData);
                    smsData.messageId = id;
                    new SendMsg(smsData).execute();

                    // Both success paths finish this activity after starting the family view.
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.family_joined), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(EditProfileActivityNew.this, FamilyViewActivityNew.class);
                    startActivity(intent);
                    finish();
                }
            } else if (result == 409) {

                LayoutInflater inflater = LayoutInflater.from(EditProfileActivityNew.this);
                View dialogLayout = inflater.inflate(R.layout.full_screen_warning, null);

                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(EditProfileActivityNew.this);
                dialog.setView(dialogLayout);
                final AlertDialog alertDialog = dialog.create();
                alertDialog.show();

                // The warning's views are looked up after show(), because an AlertDialog builds
                // its content only then; OK finishes this activity.
                TextView warning_msg = alertDialog.findViewById(R.id.tv_warning_message);
                warning_msg.setText(R.string.member_exist);

                Button ok_button = alertDialog.findViewById(R.id.btnCancelPfWarning);
                ok_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view1) {
                        finish();
                        alertDialog.cancel();
                    }
                });

            }
        }
    }

    /**
     * Sends one message through HTTPTransport on a background thread; the result only reaches
     * onPostExecute, which does nothing with it.
     */
    private class SendMsg extends AsyncTask<Void, Void, Boolean> {
        private SMSData message = null;

        SendMsg(SMSData smsData) {
            message = smsData;
        }

        @Override
        protected Boolean doInBackground(final Void... arg0) {
            boolean isSentToServer = new HTTPTransport(EditProfileActivityNew.this).sendSmsData(message);
            return isSentToServer;
        }

        @Override
        protected void onPostExecute(final Boolean booleanObjec) {

            super.onPostExecute(booleanObjec);

        }

    }

    private void loadProfileImage() {
        // The working profile.jpg comes first; otherwise the downloaded file is shown and also
        // saved as profile.jpg, so later calls find it there, a submit with canUploadPhoto true
        // treats it as a new photo, and onDestroy deletes it.
        DocumentFile actualProfile = Helper.getProfilePhotoDirectory().findFile("profile.jpg");
        DocumentFile downloadedTempProfile = Helper.getProfilePhotoDirectory().findFile(memberPhotoFileName);
        ImageCompression imageCompression = new ImageCompression(this, true);
        if (actualProfile != null && actualProfile.exists()) {
            Bitmap bitmap = imageCompression.compressImage(actualProfile.getUri());
            ((RequestBuilder) Glide.with(profileImage)
                    .asBitmap()
                    .transform(new RoundedCorners(360)))
                    .load(bitmap)
                    .into(profileImage);
        } else if (downloadedTempProfile != null && downloadedTempProfile.exists()) {
            Bitmap bitmap = imageCompression.compressImage(downloadedTempProfile.getUri());
            ((RequestBuilder) Glide.with(profileImage)
                    .asBitmap()
                    .transform(new RoundedCorners(360)))
                    .load(bitmap)
                    .into(profileImage);

            try {
                Helper.saveBitmapAsPng(bitmap, Helper.getProfilePhotoDirectory().createFile("image/*", "profile.jpg"));
                // The media scan runs after the save so the new file is indexed; a failure is
                // logged and the image stays shown.
                Helper.scanMediaFiles(Helper.getProfilePhotoDirectory());
            } catch (Exception exception) {
                LogWriter.logException(exception);
            }

        }
    }

    private void loadMemberPhotoIfNeeded() {
        // A local file for this member is shown straight away; otherwise a type 1 download is
        // started and downloadPending stays true until handler code 68 or 73 arrives.
        DocumentFile file = Helper.getProfilePhotoDirectory().findFile(memberPhotoFileName);
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "setMemberPhotoDownloadIfNeed : file : " + file);
        }

        if (file != null && file.exists()) {
            ImageCompression imageCompression = new ImageCompression(this, true);
            Bitmap bitmap = imageCompression.compressImage(file.getUri());
            ((RequestBuilder) Glide.with(profileImage)
                    .asBitmap()
                    .transform(new RoundedCorners(360)))
                    .load(bitmap)
                    .into(profileImage);
        } else {
            // 1 = download the member photo
            new UploadProfilePic(null, 1, Config.getString("uuidFP")).execute();
            downloadPending = true;
        }
    }
}
