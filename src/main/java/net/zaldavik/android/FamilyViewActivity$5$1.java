/*
 * Runs the action chosen in the navigation drawer after the drawer has been told to close.
 * FamilyViewActivity$5 posts one instance per tap, and run() switches on the tapped item's id.
 * Fixed ids open screens, dialogs, external pages or the store listing. Any other id is treated as
 * a family entry. Entries whose order is below the Config value maxfamilyfp become the active
 * family and refresh the member views; the rest open the upgrade dialog for that family.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;

import java.util.ArrayList;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

/**
 * Holds the listener and the tapped item so run() can still read the item's id and order when the
 * delayed post fires.
 */
class FamilyViewActivity$5$1 implements Runnable {
    /**
     * Every screen launch, dialog and view update below goes through this listener's activity
     * field.
     */
    public final FamilyViewActivity$5 outer;
    public final MenuItem menuItem;

    public FamilyViewActivity$5$1(FamilyViewActivity$5 familyViewActivity$5, MenuItem menuItem) {
        this.outer = familyViewActivity$5;
        this.menuItem = menuItem;
    }

    @Override
    public final void run() {
        Intent localIntent2;
        boolean bool3;
        // Each case compares against one fixed menu item id; any id not listed falls to default,
        // which handles family entries.
        switch (this.menuItem.getItemId()) {
            case 2131362507: {
                this.outer.activity.startActivity(new Intent(this.outer.activity, AlertHistoryActivity.class));
                break;
            }

            case 2131362508: {
                this.outer.activity.showSetupDialog();
                break;
            }

            case 2131362506: {
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "isMoreThenFamilyLimit : " + Helper.isFamilyLimitReached("MUST") + "\nMAX_FAMILY_FP : " + Config.getString2("maxfamilyfp"));
                }
                // The limit is checked before the create dialog, so that dialog is reached only
                // while Helper.isFamilyLimitReached("MUST") returns false.
                if (Helper.isFamilyLimitReached("MUST")) {
                    Helper.showPremiumDialog(this.outer.activity, 2131231130, this.outer.activity.getResources().getString(2131951938));
                } else {
                    this.outer.activity.showCreateFamilyDialog();
                }
                break;
            }
            case 2131362522: {
                this.outer.activity.startActivity(new Intent(this.outer.activity, CommonSettingsActivity.class));
                break;
            }

            case 2131362511: {
                try {
                    // The app link is tried first; if startActivity throws, for instance because
                    // no installed app handles that scheme, the catch builds the web intent
                    // instead.
                    this.outer.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("fb://page/000000000000000")));
                    break;
                } catch (Exception e) {
                    localIntent2 = new Intent("android.intent.action.VIEW");
                    localIntent2.setData(Uri.parse("https://www.facebook.com/examplefamilyapp"));
                    // The fallback starts only if some installed activity resolves it, so with no
                    // handler the tap does nothing and nothing is thrown.
                    if (localIntent2.resolveActivity(this.outer.activity.getPackageManager()) != null) {
                        this.outer.activity.startActivity(localIntent2);
                    }
                }
                break;
            }

            case 2131362523: {
                // Open the Twitter app when it is installed, otherwise the web profile
                try {
                    // getPackageInfo throws when the package is not installed, which sends control
                    // to the catch and the web URL.
                    this.outer.activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
                    localIntent2 = new Intent("android.intent.action.VIEW");
                    localIntent2.setData(Uri.parse("twitter://user?user_id=0000000000"));
                    localIntent2.addFlags(268435456);
                } catch (Exception e) {
                    localIntent2 = new Intent("android.intent.action.VIEW");
                    localIntent2.setData(Uri.parse("https://twitter.com/examplefamilyapp"));
                }
                // Both branches meet here, and whichever intent was built is started only when it
                // resolves to an activity.
                if (localIntent2.resolveActivity(this.outer.activity.getPackageManager()) != null) {
                    this.outer.activity.startActivity(localIntent2);
                }
                break;
            }

            case 2131362517: {
                this.outer.activity.startActivity(new Intent(this.outer.activity, MembersListMultipurposeActivity.class));
                break;
            }

            case 2131362512: {
                this.outer.activity.startActivity(new Intent(this.outer.activity, FamilyInformationActivity.class));
                break;
            }

            case 2131362513: {
                this.outer.activity.startActivity(new Intent(this.outer.activity, GeofenceGridActivity.class));
                break;
            }

            case 2131362518: {
                this.outer.activity.startActivity(new Intent(this.outer.activity, MessengerActivity.class));
                break;
            }

            case 2131362515: {
                this.outer.activity.shareApp(this.outer.activity.appResources.getString(2131951618), this.outer.activity.appResources.getString(2131952414));
                break;
            }

            case 2131362521: {
                // The rating event is logged on every tap, even when no store app is present to
                // open.
                AnalyticsHelper.logEvent2(this.outer.activity, "Rating_Event", null);
                Intent local4 = new Intent(new Intent("android.intent.action.VIEW"));
                local4.setData(Uri.parse("market://details?id=net.zaldavik.android"));
                // Pinning the intent to one package means it resolves only where that store app is
                // installed; otherwise the check below skips the launch.
                local4.setPackage("com.android.vending");
                if (local4.resolveActivity(this.outer.activity.getPackageManager()) != null) {
                    this.outer.activity.startActivity(local4);
                }
                break;
            }

            case 2131362519: {
                this.outer.activity.startActivity(new Intent(this.outer.activity, InAppBillingActivity.class));
                break;
            }

            case 2131362520: {
                // Same target as the previous case, so both menu ids open the billing screen.
                this.outer.activity.startActivity(new Intent(this.outer.activity, InAppBillingActivity.class));
                break;
            }

            case 2131362514: {
                this.outer.activity.startActivity(new Intent(this.outer.activity, HelpActivity.class));
                break;
            }

            // The item's order is compared with the parsed limit: with maxfamilyfp "2", orders 0
            // and 1 switch families and order 2 or higher takes the else branch. The Config value
            // must be a decimal integer, or parseInt throws.
            default: {
                // Family entries beyond the allowed count lead to the upgrade dialog
                if (this.menuItem.getOrder() < Integer.parseInt(Config.getString2("maxfamilyfp"))) {
                    // The flag is cleared first, so toggleMenu always starts from false here.
                    this.outer.activity.menuCollapsed = false;
                    this.outer.activity.toggleMenu();
                    // The item id, as a string, names the family to activate; the boolean result
                    // later decides whether the premium dialog may show and whether the member
                    // views are reloaded.
                    bool3 = DatabaseInterface.changeActiveFamily(String.valueOf(this.menuItem.getItemId()));
                    this.menuItem.setCheckable(true);
                    // The action bar selection follows the family id now held in Config, using its
                    // index in the list returned for argument 1.
                    int size = DatabaseInterface.getFamilyList(1).indexOf(Config.getFamilyId());
                    this.outer.activity.getSupportActionBar().setSelectedNavigationItem(size);
                    // Both must hold: the switch returned true, and the "should" limit check
                    // reports the limit reached.
                    if ((bool3) && (Helper.isFamilyLimitReached("should"))) {
                        Helper.showPremiumDialog(this.outer.activity, 2131231130, this.outer.activity.getResources().getString(2131951938));
                    }
                    // Visibility 0 is View.VISIBLE, so an open slide panel is hidden after a
                    // switch; a null panel is skipped.
                    if ((this.outer.activity.slidePanel != null) && (this.outer.activity.slidePanel.getVisibility() == 0)) {
                        FamilyViewActivity.hidePanel(this.outer.activity.slidePanel);
                    }
                    if (bool3) {
                        if (LogWriter.isLoggable(Log.DEBUG)) {
                            LogWriter.log(Log.DEBUG, "navigationItemDefaultSelection updateMemberLocation");
                        }
                        this.outer.activity.updateMemberLocation();
                        // The layout is emptied first, so updateMemberList starts from a layout
                        // with no child views.
                        this.outer.activity.memberListLayout.removeAllViews();
                        this.outer.activity.updateMemberList();
                    }
                } else {
                    // Over-limit entries are made non-checkable, so they cannot show a checked
                    // state.
                    this.menuItem.setCheckable(false);
                    ArrayList localArrayList1 = DatabaseInterface.getFamilyList(1);
                    String message = this.outer.activity.getResources().getString(2131951938);
                    // The order indexes the family list and that entry is parsed as an int: for
                    // order 3 the fourth element is used. The list must hold more entries than the
                    // order, and that element must be numeric.
                    Helper.showUpgradeToPremiumDialog(this.outer.activity, message, 2131231130, 2, Config.getString2("uuidFP"), Integer.parseInt((String) localArrayList1.get(this.menuItem.getOrder())));
                }
            }
        }
    }
}
