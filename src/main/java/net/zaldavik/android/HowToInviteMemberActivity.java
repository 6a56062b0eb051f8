/*
 * Shows the current family's invitation screen. The toolbar is titled with the family's name, and
 * the invitation code from Config is displayed and copied to the clipboard on a long press of its
 * card. Both the invite button and the toolbar's invite action open a Branch share sheet. onCreate
 * builds a BranchUniversalObject carrying member, family and code metadata and stores it in
 * branchObject. shareInvite later reads that field, so it relies on onCreate having run first.
 */
package net.zaldavik.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import java.util.HashMap;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;

public class HowToInviteMemberActivity extends BaseAppCompatActivity {

  public final static int defaultFlag = 0;

  /**
   * Assigned once near the end of onCreate and read by every shareInvite call; it stays null until
   * that assignment.
   */
  public BranchUniversalObject branchObject;

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_how_to_invite_member);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setIcon(R.drawable.ic_logo);
    // The title is looked up by family id through Helper, so it follows whichever family Config
    // currently holds.
    actionBar.setTitle(Helper.getFamilyNameById(Config.getFamilyId()));
    Button btnInvite = (Button) findViewById(R.id.btn_invite);
    btnInvite.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        shareInvite();
      }
    });
    CardView cardInviteCode = (CardView) findViewById(R.id.card_invite_code);
    cardInviteCode.setOnLongClickListener(new View.OnLongClickListener() {
      // Returning true consumes the long press, so the card does not also handle it as an ordinary
      // click.
      @Override public boolean onLongClick(View v) {
        ClipboardManager clipboard =
            (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The code is read from Config again at press time, so the copied value can differ from
        // the text set on the screen at creation. The clip label is left empty.
        ClipData clip =
            ClipData.newPlainText("", Config.getString2("invitationcode"));
        clipboard.setPrimaryClip(clip);
        Toast.makeText(HowToInviteMemberActivity.this,
            R.string.clipboard_message, Toast.LENGTH_SHORT).show();
        return true;
      }
    });
    TextView txtInvitationCode = (TextView) findViewById(R.id.invitationcode);
    txtInvitationCode.setText(Config.getString2("invitationcode"));
    // These three keys are attached to the universal object as custom metadata and travel with
    // every link Branch builds from it.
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
    // The view is registered and the object is listed for search once per onCreate, so recreating
    // the activity repeats both calls.
    universalObject.registerView();
    branchObject.listOnGoogleSearch(this);
    AnalyticsHelper.setCurrentScreen2(this, "HowToInviteMemberActivity");
  }

  @Override public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_how_to_invite_member, menu);
    // Passes on the superclass result after adding the invite menu items.
    return super.onCreateOptionsMenu(menu);
  }

  @Override public final boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case R.id.action_invite:
        shareInvite();
        break;
      case android.R.id.home:
        finish();
        break;
    }
    // True is returned for every item, even ids that match no case, so each selection counts as
    // handled here.
    return true;
  }

  public final void shareInvite() {
    LinkProperties linkProperties = new LinkProperties();
    linkProperties.setFeature("invite");
    // The message resource has its "xxxxxx" marker replaced with the current invitation code
    // before it is used as the share sheet body.
    ShareSheetStyle ss = new ShareSheetStyle(this, "Family Safety and Locator",
        getResources().getString(R.string.message)
            .replace("xxxxxx", Config.getString2("invitationcode")));
    ss.setSharingTitle(getResources().getString(R.string.invite_from_button));
    ss.setAsFullWidthStyle(true);
    // The copy-link entry and the "Show more" entry use stock platform icons and fixed captions.
    ss.setCopyUrlStyle(getResources().getDrawable(android.R.drawable.ic_menu_send), "Copy link", "Link added to clipboard!");
    ss.setMoreOptionStyle(getResources().getDrawable(android.R.drawable.ic_menu_search), "Show more");
    // The preferred channels are listed first, in the order they are added.
    ss.addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK);
    ss.addPreferredSharingOption(SharingHelper.SHARE_WITH.WHATS_APP);
    ss.addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL);
    ss.addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE);
    ss.addPreferredSharingOption(SharingHelper.SHARE_WITH.TWITTER);
    // All four listener callbacks are empty, so the share outcome, the chosen channel and any
    // BranchError are not acted on by this activity.
    branchObject.showShareSheet(this, linkProperties, ss,
        new Branch.BranchLinkShareListener() {
          @Override public void onShareLinkDialogLaunched() {
          }

          @Override
          public void onLinkShareResponse(String sharedLink, String sharedChannel,
              BranchError error) {
          }

          @Override public void onChannelSelected(String channelName) {
          }

          @Override public void onShareLinkDialogDismissed() {
          }
        });
  }
}
