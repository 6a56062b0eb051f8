package net.zaldavik.android.messages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import net.zaldavik.android.R;
import net.zaldavik.android.com.monitor.chat.media.AudioRecorder;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.ui.MessengerConversationActivityNew;
import net.zaldavik.android.util.PermissionManager;

/**
 * The attachment choices of the conversation screen. Each choice starts the picker or recorder
 * whose result the activity's onActivityResult handles (request codes 1 photo, 8 recorded video,
 * 4 gallery image, 9 gallery video, 2 recorded audio, 5 picked audio, 6 contact, 7 file). While
 * the keyboard is open the popup is docked over it; otherwise it floats above the input bar.
 */
public class AttachmentPopup extends PopupWindow implements View.OnClickListener {

    public final MessengerConversationActivityNew activity;
    public final View popupView;
    /**
     * The conversation container; the floating popup takes its width less horizontalMargin.
     */
    public final View anchorView;
    /**
     * The input bar and the ad footer below it; the floating popup is placed above both.
     */
    public final View inputContainer;
    public final View footerView;
    public final AppCompatEditText messageInput;
    public final int horizontalMargin;
    public final int verticalOffset;
    /**
     * True while the keyboard is open, when the popup replaces it at dockedHeight, its height.
     */
    public boolean isDocked;
    public int dockedHeight;

    public AttachmentPopup(MessengerConversationActivityNew activity, LinearLayout container, AppCompatEditText messageInput,
                           View inputContainer, RelativeLayout footer) {
        super(activity);
        this.activity = activity;
        this.anchorView = container;
        this.messageInput = messageInput;
        this.inputContainer = inputContainer;
        this.footerView = footer;
        this.horizontalMargin = Helper.dpToPx(16);
        this.verticalOffset = Helper.dpToPx(8);
        this.popupView = LayoutInflater.from(activity).inflate(R.layout.popup_attachment, (ViewGroup) null, false);
        setContentView(popupView);
        int[] choices = {R.id.attach_camera, R.id.attach_record_video, R.id.attach_gallery, R.id.attach_video,
                R.id.attach_record_audio, R.id.attach_audio, R.id.attach_contact, R.id.attach_file};
        for (int id : choices) {
            popupView.findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * Shows the popup, or dismisses it when it is showing.
     */
    public void show() {
        if (isShowing()) {
            dismiss();
            return;
        }
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(messageInput);
        isDocked = insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
        if (isDocked) {
            dockedHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        }
        View anchor = anchorView;
        if (!isDocked) {
            // Content height, centred, its bottom above the input bar, the footer, the vertical
            // offset and a further 25 px.
            setFocusable(true);
            setWidth(anchor.getWidth() - horizontalMargin);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupView.measure(0, 0);
            int measuredHeight = popupView.getMeasuredHeight();
            Rect rect = new Rect();
            anchor.getWindowVisibleDisplayFrame(rect);
            showAtLocation(anchor, Gravity.TOP, 0, rect.bottom - measuredHeight - verticalOffset
                    - inputContainer.getHeight() - footerView.getHeight() - 25);
        } else {
            // Full width over the keyboard; not focusable, so the keyboard stays open.
            setFocusable(false);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(dockedHeight);
            showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onClick(View view) {
        dismiss();
        int id = view.getId();
        if (id == R.id.attach_camera) {
            // Without camera permission this tap only asks for it.
            if (PermissionManager.hasCameraPermission(activity)) {
                activity.takePicture();
            } else {
                PermissionManager.requestCameraPermission(activity);
            }
        } else if (id == R.id.attach_record_video) {
            if (PermissionManager.hasCameraPermission(activity)) {
                recordVideo();
            } else {
                PermissionManager.requestCameraPermission(activity);
            }
        } else if (id == R.id.attach_gallery) {
            pick("image/*", null, 4);
        } else if (id == R.id.attach_video) {
            pick("video/*", null, 9);
        } else if (id == R.id.attach_audio) {
            pick("audio/*", "Select Audio", 5);
        } else if (id == R.id.attach_file) {
            pick("application/*", "Select File", 7);
        } else if (id == R.id.attach_record_audio) {
            // A granted request (code 1) opens the recorder from the activity.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                PermissionManager.requestAudioPermission(activity);
            } else {
                try {
                    activity.startActivityForResult(new Intent(FamilyContant.appContext, AudioRecorder.class), 2);
                } catch (Exception e) {
                    Toast.makeText(FamilyContant.appContext, R.string.attach_no_recorder, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.attach_contact) {
            // A granted request (code 3) opens the contact picker from the activity.
            if (!PermissionManager.hasContactsPermission(activity)) {
                PermissionManager.requestContactsPermission(activity);
            } else {
                try {
                    activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 6);
                } catch (Exception e) {
                    Toast.makeText(FamilyContant.appContext, R.string.attach_no_contact_app, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Opens a content picker for the MIME type, through a chooser when title is given.
     */
    private void pick(String mimeType, String title, int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            activity.startActivityForResult(title == null ? intent : Intent.createChooser(intent, title), requestCode);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Starts the camera in video mode with a new file in the videos dir as output, kept in the
     * activity's outputFile because the result may carry no URI. Clips are limited to 25 s, the
     * limit the gallery video path applies.
     */
    private void recordVideo() {
        DocumentFile newFile = net.zaldavik.android.msg.Helper.getVideosDir()
                .createFile("video/mp4", "TiVideo_" + System.currentTimeMillis());
        if (newFile == null) {
            return;
        }
        Uri videoUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider",
                new File(newFile.getUri().getPath()));
        activity.outputFile = videoUri.toString();

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 25);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, 8);
        }
    }
}
