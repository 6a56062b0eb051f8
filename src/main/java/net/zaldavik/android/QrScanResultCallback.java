package net.zaldavik.android;

import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.journeyapps.barcodescanner.ScanIntentResult;

/**
 * The QR scan result handler of JoinFamilyByCodeActivityNew. The scanned code goes into the six
 * boxes and is submitted as if typed: through the screen's submit button, which builds
 * invitedCode and asks for confirmation.
 */
public final class QrScanResultCallback implements ActivityResultCallback<ScanIntentResult> {

    public final JoinFamilyByCodeActivityNew activity;

    public QrScanResultCallback(JoinFamilyByCodeActivityNew activity) {
        this.activity = activity;
    }

    /**
     * No contents means the scan was cancelled. A scanned link carries the code as its first path
     * segment, as the links the screen is opened with do; any other text is the code itself.
     */
    @Override
    public void onActivityResult(ScanIntentResult result) {
        String contents = result.getContents();
        if (contents == null) {
            return;
        }
        String code = contents.trim();
        Uri uri = Uri.parse(code);
        if (uri.getScheme() != null && !uri.getPathSegments().isEmpty()) {
            code = uri.getPathSegments().get(0);
        }
        if (code.length() != 6) {
            Toast.makeText(activity, activity.resources.getString(R.string.lbl_invitation_code_length_error), Toast.LENGTH_SHORT).show();
            return;
        }
        activity.digitInput1.setText(code.substring(0, 1));
        activity.digitInput2.setText(code.substring(1, 2));
        activity.digitInput3.setText(code.substring(2, 3));
        activity.digitInput4.setText(code.substring(3, 4));
        activity.digitInput5.setText(code.substring(4, 5));
        activity.digitInput6.setText(code.substring(5, 6));
        activity.findViewById(R.id.btn_submit_code).performClick();
    }
}
