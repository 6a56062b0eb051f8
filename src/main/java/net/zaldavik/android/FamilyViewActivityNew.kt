/*
 * Hosts the family screen: a navigation host fragment driven by a bottom navigation bar, plus a
 * floating button that opens the panic alert screen. onCreate may switch the active family from
 * the "FAMILY_ID" extra, collects files shared in through ACTION_SEND or ACTION_SEND_MULTIPLE, and
 * picks the starting tab. Shared files wait in sharedFiles until ChatFragment reports itself
 * visible through onFragmentVisible, and are then handed over once and cleared.
 * onNavigationItemSelected maps each tab to a destination with the back stack cleared, and
 * updateIcons swaps active and inactive drawables. onBackPressed first returns to the home tab,
 * and on home lets HomeFragment dismiss its own UI before the activity closes.
 */
package net.zaldavik.android

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList

import net.zaldavik.android.core.Authorize
import net.zaldavik.android.core.DatabaseInterface
import net.zaldavik.android.fragments.ChatFragment
import net.zaldavik.android.fragments.HomeFragment
import net.zaldavik.android.monitor.util.Config
import net.zaldavik.android.monitor.util.Helper
import net.zaldavik.android.monitor.util.LogWriter

class FamilyViewActivityNew : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener,
    ChatFragment.OnFragmentInteractionListener {
    /**
     * Tab to open at start, from the "FRAGMENT" extra or forced to "chat_fragment" when files were
     * shared; only "alert_fragment", "chat_fragment" and "profile_fragment" map to tabs, so any
     * other non-empty value selects no tab.
     */
    private var fragmentName: String? = null
    /**
     * Last item handled by onNavigationItemSelected, used there to ignore a tap on the tab already
     * shown.
     */
    private var selectedItem // previous selected item
            : MenuItem? = null

    private var navController: NavController? = null
    private var bottomNavView: BottomNavigationView? = null
    /**
     * Files waiting for the chat screen; null means nothing is pending.
     */
    private var sharedFiles: ArrayList<Parcelable?>? =
        null

    /**
     * Only a ChatFragment triggers the handover of shared files.
     */
    override fun onFragmentVisible(fragment: Fragment?) {
        if (fragment is ChatFragment) {
            receiveSharedFiles(fragment)
        }
    }
    override fun onBackPressed() {
        // On home, back is first spent dismissing home UI; on any other destination it returns to
        // home instead of leaving.
        if(navController!!.currentDestination?.id == R.id.homeFragment) {
             val navHostFragment = supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)

            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "onBackPressed navHostFragment... :: " + navHostFragment)
            }
            if (navHostFragment is NavHostFragment) {
                // Takes the first child of the nav host's fragment manager as the fragment on
                // screen.
                var navFragment = navHostFragment.childFragmentManager.fragments[0]
                if (navFragment is HomeFragment) {
                    // flag records whether HomeFragment used the back press. Example: with member
                    // details shown and the sheet fully open, the first back hides the details,
                    // the second half-expands the sheet, and the third closes the activity.
                    var flag = false
                    if (navFragment.toolbar.visibility == View.VISIBLE) {
                        navFragment.hideMemberDetails()
                        flag = true
                    } else if (navFragment.pendingSheetState != BottomSheetBehavior.STATE_HALF_EXPANDED) {
                        navFragment.halfExpandSheet()
                        flag = true
                    }
                    if (!flag) {
                        finish()
                        super.onBackPressed()
                        if (LogWriter.isLoggable(Log.INFO)) {
                            LogWriter.log(
                                Log.INFO,
                                "onBackPressed HomeFragment... :: "
                            )
                        }
                    }
                } else {
                    super.onBackPressed()
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(
                            Log.INFO,
                            "onBackPressed HomeFragment else... :: "
                        )
                    }
                }
            }
        }else{
            // onNavigationItemSelected clears the whole back stack on each tab change, so this pop
            // finds home only if it is on the stack; setting the home tab below runs
            // onNavigationItemSelected, which navigates to home and updates icons and
            // selectedItem.
            navController!!.popBackStack(R.id.homeFragment, false)
            bottomNavView?.selectedItemId = R.id.menu_bar_home
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(
                    Log.INFO,
                    "onBackPressed... :: "
                )
            }
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family_view_new)
        // Set before the listener is registered, since onNavigationItemSelected and onBackPressed
        // use it with !!.
        navController = Navigation.findNavController(this, R.id.main_nav_host_fragment)
        bottomNavView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        //making background transparent for adjust space for FAB
        bottomNavView?.background = ColorDrawable(Color.TRANSPARENT)
        if (intent.extras != null) {
            if (intent.extras!!.containsKey("FAMILY_ID")) {
                val familyId = intent.extras!!.getString("FAMILY_ID")

                if (!TextUtils.isEmpty(familyId)) {
                    // && runs the limit check only after changeActiveFamily returns true, so the
                    // premium dialog needs both a switch and a reached limit.
                    if (DatabaseInterface.changeActiveFamily(familyId) && Helper.isFamilyLimitReached("should")) {
                        Helper.showPremiumDialog(
                            this,
                            R.drawable.family_illustration,
                            resources.getString(R.string.member_limit_reached)
                        )
                    }

                }
                HomeFragment.locationDialogShown = true
            }
            if (intent.extras!!.containsKey("FRAGMENT")) {
                fragmentName = intent.extras!!.getString("FRAGMENT")
            }
        }
        // Without authentication or an added member the user is sent to
        // CreateJoinFamilyActivityNew; finish() does not return, so the bottom bar set-up below
        // still runs.
        if (Authorize.isAuthenticated() && Config.getBoolean("ismemberadded")) {
            // Files shared into the app are handed over to the chat screen
            if (Intent.ACTION_SEND == intent.action && intent.hasExtra(Intent.EXTRA_STREAM)) {
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(
                        Log.DEBUG,
                        "Parcelable data : " + intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
                    )
                }
                // A single shared stream becomes a one-element list so the chat screen always gets
                // a list.
                sharedFiles = ArrayList()
                sharedFiles!!.add(intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM))
                Toast.makeText(this, R.string.share_single_file, Toast.LENGTH_LONG).show()
            } else if (Intent.ACTION_SEND_MULTIPLE == intent.action && intent.hasExtra(Intent.EXTRA_STREAM)) {
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(
                        Log.DEBUG,
                        "Parcelable Array : " + intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
                    )
                }
                sharedFiles = ArrayList()
                // Replaces the empty list just created with the list of streams from the intent.
                sharedFiles = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
                // Five files or fewer are accepted. Example: six files show the limit toast and
                // close the activity, yet sharedFiles stays non-null.
                if (sharedFiles!!.size <= 5) {
                    Toast.makeText(this, R.string.share_multiple_files, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, R.string.share_files_limit, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
            // Any pending files force the chat tab, overriding a "FRAGMENT" extra.
            if (sharedFiles != null) {
                fragmentName = "chat_fragment"
            }
        } else {
            startActivity(Intent(this, CreateJoinFamilyActivityNew::class.java))
            finish()
            Toast.makeText(this, R.string.some_error_try_again, Toast.LENGTH_LONG).show()
        }
        // Both the unchecked state (negative attribute) and the checked state tint with
        // color_primary, so selection shows only through the drawables swapped in updateIcons.
        val iconColorstate = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
            ),
            intArrayOf(
                getResources().getColor(R.color.color_primary),
                getResources().getColor(R.color.color_primary)
            )
        )
        // Labels use bottom_nav_text_color when unchecked and color_primary when checked.
        val textColorState = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
            ),
            intArrayOf(
                getResources().getColor(R.color.bottom_nav_text_color),
                getResources().getColor(R.color.color_primary)
            )
        )
        bottomNavView?.setItemIconTintList(iconColorstate)
        bottomNavView?.setItemTextColor(textColorState)
        // Registered before the starting tab is set so that selection goes through
        // onNavigationItemSelected and navigates.
        bottomNavView?.setOnNavigationItemSelectedListener(this)
        if (!TextUtils.isEmpty(fragmentName)) {
            if ("alert_fragment" == fragmentName) {
                bottomNavView?.selectedItemId = R.id.menu_bar_alerts
            } else if ("chat_fragment" == fragmentName) {
                bottomNavView?.selectedItemId = R.id.menu_bar_chats
            } else if ("profile_fragment" == fragmentName) {
                bottomNavView?.selectedItemId = R.id.menu_bar_profile

            }
        } else {
            bottomNavView?.selectedItemId = R.id.menu_bar_home
        }
        // The floating button opens PanicAlertActivity on top of this screen.
        var floatingActionButtonPanic : FloatingActionButton = findViewById(R.id.fab)!!

        floatingActionButtonPanic.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                var intent = Intent(this@FamilyViewActivityNew,PanicAlertActivity::class.java)
                startActivity(intent)
            }

        })
        AnalyticsHelper.setCurrentScreen2(this,"FamilyViewActivityNew")
    }
    /**
     * Clearing after the handover stops the same files from being given to the chat screen again
     * when it becomes visible later.
     */
    private fun receiveSharedFiles(fragment: ChatFragment) {
        if (sharedFiles != null) {
            fragment.sharedFiles = sharedFiles!!
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "receiveSharedFiles :: >>>  " + fragment.sharedFiles)
            }
            sharedFiles = null
        }
    }
    companion object {
        /**
         * Start index for the menu loop in updateIcons.
         */
        const val zero = 0

    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(
                Log.INFO,
                "onNavigationItemSelected ... :: " + item.itemId
            )
        }
        //Checking  same selection
        if (selectedItem != null && selectedItem!!.itemId == item.itemId) {
            // Returning false leaves the bar as it is and skips navigation.
            return false
        }
        // Unknown menu ids map to -1, which is passed to navigate as is.
        val id = when (item.itemId) {
            R.id.menu_bar_alerts -> R.id.panicAlerts
            R.id.menu_bar_chats -> R.id.chatFragment
            R.id.menu_bar_home -> R.id.homeFragment
            R.id.menu_bar_profile -> R.id.profile
            else -> -1
        }
        val builder = NavOptions.Builder()
        // Single top stops a second copy of the destination from being stacked on itself.
        builder.setLaunchSingleTop(true)
        // Popping up to and including the graph id empties the back stack, so each tab change
        // leaves only the new destination on it.
        builder.setPopUpTo(navController!!.graph.id, true)
        navController!!.navigate(id, null,builder.build())
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(
                Log.INFO,
                "updateIcons ... :: " + item.itemId
            )
        }
        // Runs after navigation, with selectedItem still the previous item until the line after.
        updateIcons(item)
        selectedItem = item
        return true
    }

    /**
     * Called for updating icons by changing color according to the selection.
     *
     * @param item Updating icon corresponding to this.
     */
    private fun updateIcons(item: MenuItem) {
        // Walks every menu item, resetting all icons so only the chosen tab shows its active
        // drawable.
        val menuView: Menu = bottomNavView!!.menu
        // Checking previous selected menu item and assigning default color
        // icon.

        for (i in zero until menuView.size()) {
            val menuItem: MenuItem = menuView.getItem(i)
            var iconResource = 0
            var activeResource = 0
            when (menuItem.itemId) {
                R.id.menu_bar_home -> {
                    iconResource = R.drawable.ic_img_home
                    activeResource = R.drawable.ic_img_home_active
                }
                R.id.menu_bar_alerts -> {
                    iconResource = R.drawable.ic_img_alerts
                    activeResource = R.drawable.ic_img_alerts_active
                }
                R.id.menu_bar_chats -> {
                    iconResource = R.drawable.ic_img_chats
                    activeResource = R.drawable.ic_img_chats_active
                }
                R.id.menu_bar_profile -> {
                    iconResource = R.drawable.ic_img_profile
                    activeResource = R.drawable.ic_img_profile_active
                }
                else -> {
                    // Items outside the four tabs keep their current icon and are skipped.
                    menuItem.icon = menuItem.icon
                    continue
                }
            }
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(
                    Log.INFO,
                    "updateIcons ... :: " + activeResource + " menuitem :: " + menuItem.itemId
                )
            }
            // Example: choosing chats gives the chats item ic_img_chats_active while home, alerts
            // and profile get their plain drawables.
            if (menuItem.itemId == item.itemId) {

                menuItem.icon = ContextCompat.getDrawable(this, activeResource)
            } else {

                menuItem.icon = ContextCompat.getDrawable(this, iconResource)
            }
        }

    }

}
