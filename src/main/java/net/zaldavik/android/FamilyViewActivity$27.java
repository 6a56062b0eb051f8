/*
 * Branch link-share listener whose four callbacks all do nothing, so the share-dialog launch, its
 * dismissal, channel selection and the share result, including any BranchError, are ignored.
 */
package net.zaldavik.android;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

class FamilyViewActivity$27 implements Branch.BranchLinkShareListener {
   @Override
   public final void onShareLinkDialogLaunched() {
   }

   @Override
   public final void onShareLinkDialogDismissed() {
   }

   @Override
   public final void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {
   }

   @Override
   public final void onChannelSelected(String channelName) {
   }
}
