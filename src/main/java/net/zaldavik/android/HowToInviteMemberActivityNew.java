/*
 * Shows an invitation screen with the invitation code, a Branch short link as text and as a QR
 * image, buttons to copy either one, and a menu action that sends the message and link through a
 * system chooser. onCreate fills the fields and then requests the link. The link listener stores
 * inviteLink and, once a QR bitmap exists, replaces the progress bar with it. copyInvite and the
 * menu action read those fields later. When Branch's tracking-state preference is set, the link is
 * built with getShortUrl and passed to the listener directly; otherwise generateShortUrl delivers
 * it through the same listener. Until a successful callback, inviteLink stays null.
 */
package net.zaldavik.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.BranchShortLinkBuilder;
import io.branch.referral.PrefHelper;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.util.HashMap;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;

public class HowToInviteMemberActivityNew extends BaseAppCompatActivity {

  public BranchUniversalObject branchObject;
  public LinkProperties linkProperties;
  /**
   * Set only by a link callback with no error; copyInvite with isCopyLink true copies whatever
   * this holds at tap time.
   */
  public String inviteLink;
  public ImageView qrCodeView;
  public TextView linkView;
  public ProgressBar progressBar;

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_how_to_invite_member_new);
    // Status bar styling is applied only from API 23 on, where light status-bar icons are
    // honoured; older devices keep the theme's bar.
    if (Build.VERSION.SDK_INT >= 23) {
      final Window window = getWindow();
      View decorView = window.getDecorView();
      new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(
          true);
      window.setStatusBarColor(
          getResources().getColor(R.color.colorPrimary));
    }
    MaterialToolbar toolbar =
        (MaterialToolbar) findViewById(R.id.toolbar);
    // A MaterialShapeDrawable tinted with the primary colour serves as the toolbar background,
    // matching the status bar colour set above.
    MaterialShapeDrawable toolbarBackground = new MaterialShapeDrawable();
    toolbarBackground.setTint(getResources().getColor(R.color.colorPrimary));
    toolbar.setNavigationIcon(
        ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_24px));
    toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    toolbar.setBackground(toolbarBackground);
    setSupportActionBar(toolbar);
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setTitle(Helper.getFamilyNameById(Config.getFamilyId()));
    qrCodeView = findViewById(R.id.qrCode);
    linkView = findViewById(R.id.link);
    progressBar = findViewById(R.id.progressBar);
    // The code button and the link icon share copyInvite and differ only in the isCopyLink flag
    // they pass.
    MaterialButton copyCode = (MaterialButton) findViewById(R.id.copy_code);
    copyCode.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        copyInvite(HowToInviteMemberActivityNew.this, false);
      }
    });
    ImageView copyLink = (ImageView) findViewById(R.id.copy_link);
    copyLink.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        copyInvite(HowToInviteMemberActivityNew.this, true);
      }
    });
    TextView txtInvitationCode = (TextView) findViewById(R.id.invitationcode);
    txtInvitationCode.setText(Config.getString2("invitationcode"));
    // The metadata keys are member_id, family_id and invitation_code, taken from Config at
    // creation.
    ContentMetadata contentMetadata = new ContentMetadata();
    String memberId = Config.getString2("uuidFP");
    HashMap customMetadata = contentMetadata.getCustomMetadata();
    customMetadata.put("member_id", memberId);
    customMetadata.put("family_id", Config.getFamilyId());
    customMetadata.put("invitation_code",
        Config.getString2("invitationcode"));
    BranchUniversalObject universalObject = new BranchUniversalObject();
    universalObject.setTitle("Family Safety and Locator");
    universalObject.setContentDescription("Bring your family together");
    universalObject.setContentImageUrl("http://brand.example/images/logo.png");
    universalObject.setContentMetadata(contentMetadata);
    branchObject = universalObject;
    universalObject.registerView();
    branchObject.listOnGoogleSearch(this);
    // These link properties are kept in a field so the menu's invite action builds its link with
    // the same "invite" feature.
    LinkProperties properties = new LinkProperties();
    properties.setFeature("invite");
    linkProperties = properties;
    Branch.BranchLinkCreateListener linkCreateListener =
        new Branch.BranchLinkCreateListener() {
          @Override
          public void onLinkCreate(String url, BranchError error) {
            // On success the URL is shown as text even when no QR image can be made. A null URL or
            // a failed encoding leaves the QR view hidden and the progress bar showing. On error
            // only a log entry is written, and inviteLink keeps its previous value.
            if (error == null) {
              inviteLink = url;
              linkView.setText(url);
              Bitmap bitmap = url != null ? encodeQrImageFull(url) : null;
              if (bitmap != null) {
                qrCodeView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                qrCodeView.setImageBitmap(bitmap);
              }
            } else {
              Log.e("BranchError", error.getMessage());
            }
          }
        };
    // With the tracking state flag set, the built link goes straight to the listener.
    if (PrefHelper.getInstance(this).getBool("bnc_tracking_state")) {
      linkCreateListener.onLinkCreate(branchObject.getShortUrl(this, properties), null);
    } else {
      // Otherwise Branch builds the link itself and later calls the same listener with the URL or
      // an error.
      branchObject.generateShortUrl(this, properties, linkCreateListener);
    }
    AnalyticsHelper.setCurrentScreen2(this, "HowToInviteMemberActivityNew");
  }

  @Override public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_how_to_invite_member, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public final boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case R.id.action_invite:
        // The link is requested again synchronously rather than reusing inviteLink. A null result
        // shows a toast and opens no chooser.
        String shareUrl =
            branchObject.getShortUrl(HowToInviteMemberActivityNew.this, linkProperties);
        if (shareUrl == null) {
          Toast.makeText(HowToInviteMemberActivityNew.this,
              "Error occurred while processing your request. \\n\\nPlease try again.",
              Toast.LENGTH_SHORT).show();
        } else {
          Uri url = Uri.parse(shareUrl);
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          String shareSubject = "Family Safety and Locator";
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
          // The message resource has its "xxxxxx" marker replaced with the code. With a code of
          // ABC123 and a link L, EXTRA_TEXT becomes the substituted message, a space, then L.
          String shareText = getResources().getString(R.string.message)
              .replace("xxxxxx", Config.getString2("invitationcode"));
          shareIntent.putExtra(Intent.EXTRA_TEXT,
              shareText + " " + url.toString());
          // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
          startActivity(Intent.createChooser(shareIntent, "Kinlink"));
        }
        break;
      case android.R.id.home:
        finish();
        break;
    }
    // True is returned for every item, including ids that match no case.
    return true;
  }

  /**
   * The method is static and takes the activity explicitly to reach its inviteLink field and its
   * system services. isCopyLink picks the stored link; otherwise the code is read from Config.
   * Whichever value is copied is also logged as invite_code in an Invite_Member analytics event.
   */
  public static void copyInvite(
      HowToInviteMemberActivityNew invite, boolean isCopyLink) {
    String invitationCode = isCopyLink ? invite.inviteLink
        : Config.getString2("invitationcode");
    ClipboardManager clipboard =
        (ClipboardManager) invite.getSystemService(CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("", invitationCode);
    clipboard.setPrimaryClip(clip);
    Toast.makeText(invite, R.string.clipboard_message, Toast.LENGTH_SHORT)
        .show();
    Bundle bundle = new Bundle();
    bundle.putString("invite_code", invitationCode);
    AnalyticsHelper.logEvent2(invite, "Invite_Member", bundle);
  }

  private static Bitmap encodeQrImageFull(String url) {
    Bitmap bmp = null;
    try {
      // A 500×500 image is requested. Width and height are read back from the matrix instead of
      // being assumed, so the pixel array always matches the matrix.
      BitMatrix result =
          new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, 500, 500);
      int w = result.getWidth();
      int h = result.getHeight();
      int[] pixels = new int[w * h];
      // Each matrix cell becomes one pixel in row-major order: set cells are black and the rest
      // white. For w = 500, cell (3, 2) lands at index 2 × 500 + 3 = 1003.
      for (int y = 0; y < h; y++) {
        int offset = y * w;
        for (int x = 0; x < w; x++) {
          pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
        }
      }

      // ARGB_8888 uses four bytes per pixel, so a 500×500 code takes 1,000,000 bytes.
      bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

      // A stride of w matches the row layout of the pixel array filled above.
      bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    } catch (WriterException x) {
      // No QR image when encoding fails.
    }
    // Null is returned when encoding throws, and the link listener treats that as having no QR
    // image.
    return bmp;
  }
}
