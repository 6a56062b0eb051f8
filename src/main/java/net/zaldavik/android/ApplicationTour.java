/*
 * Shows an auto-advancing carousel of illustrated cards and, when the action button is pressed,
 * decides which screen comes next. onCreate reads the launch type and referral extras from the
 * intent, picks eight cards or five (five only for the "splashscreen" type), and schedules a timer
 * that moves the ViewPager every three seconds. HelpViewPagerAdapter builds one
 * ApplicationTourFragment per page from the shared iconResIds and pageCount fields. On
 * "splashscreen" launches the button checks permissions, local family codes and the connection,
 * and may start sendInvitedCode, which submits the code off the UI thread and then routes;
 * getNextIntent picks the default target from the authentication state. onDestroy cancels the
 * timer so it stops posting page changes.
 */
package net.zaldavik.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.InvitationCode;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.util.CirclePageIndicator;
import net.zaldavik.android.util.PermissionManager;

public class ApplicationTour extends FragmentActivity {
    // ViewPager acts like a carousel
    public ViewPager pager;
    public static final int initialIndex = 0;

    /**
     * Overwritten in onCreate with iconResIds.length before the adapter is attached. The adapter's
     * page count and the timer's wrap point both come from this field.
     */
    public int pageCount = 1;
    
    public CirclePageIndicator pageIndicator;
    /**
     * Drawable ids of the cards in page order. HelpViewPagerAdapter indexes it by page position,
     * so it must hold at least pageCount entries.
     */
    public int[] iconResIds;
    public String[] titles;
    /**
     * Only the timer's tick changes this value. The tick counts from its own last value, not from
     * the page currently shown after a swipe.
     */
    public int currentPage = 0;
    public AppCompatButton actionButton;
    /**
     * Runs its task on its own background thread, so the task has to hop to the UI thread before
     * it touches the pager.
     */
    private Timer timer;
    /**
     * Kept as "splashscreen" when the intent carries no TYPE extra. The value chooses both the
     * card set and what the action button does.
     */
    public String launchType = "splashscreen";

    /**
     * These start empty so the TextUtils.isEmpty checks and the log concatenation work when the
     * referral extras are absent.
     */
    public String referredMemberId = "", referredFamilyId = "", referredInvitationCode = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The light status-bar icon appearance needs API 23, so older devices keep the default
        // status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Window window = this.getWindow();
            View decor = window.getDecorView();
            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, decor);
            windowInsetsController.setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(R.color.dark_white));
        }

        setContentView(R.layout.activity_application_tour);

        // Each key is checked separately, so any extra that is missing leaves that field at its
        // default.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("TYPE")) {
                launchType = bundle.getString("TYPE");
            }
            if (bundle.containsKey("referred_family_id")) {
                referredFamilyId = bundle.getString("referred_family_id");
            }
            if (bundle.containsKey("referred_member_id")) {
                referredMemberId = bundle.getString("referred_member_id");
            }
            if (bundle.containsKey("referred_invitation_code")) {
                referredInvitationCode = bundle.getString("referred_invitation_code");
            }
            if (LogWriter.isLoggable(Log.INFO)) LogWriter.log(Log.DEBUG,"type :: " + launchType +
                    " , referredFamilyID: [" + referredFamilyId + 
                    "], referredInvitationCode: [" + referredInvitationCode + 
                    "], referredMemberID: [" + referredMemberId + "]");
        }

        actionButton = findViewById(R.id.startFamiliApp);

        // Any launch type other than "splashscreen" gets all eight cards. The splashscreen gets
        // only the first five.
        if (!launchType.equals("splashscreen")) {
            iconResIds = new int[]{
                    R.drawable.card_ic_1,
                    R.drawable.card_ic_2,
                    R.drawable.card_ic_3,
                    R.drawable.card_ic_4,
                    R.drawable.card_ic_5,
                    R.drawable.card_ic_6,
                    R.drawable.card_ic_7,
                    R.drawable.card_ic_8
            };
            titles = new String[]{
                    getResources().getString(R.string.card1_title),
                    getResources().getString(R.string.card2_title),
                    getResources().getString(R.string.card3_title),
                    getResources().getString(R.string.card4_title),
                    getResources().getString(R.string.card5_title),
                    getResources().getString(R.string.card6_title),
                    getResources().getString(R.string.card7_title),
                    getResources().getString(R.string.card8_title)
            };
        } else {
            iconResIds = new int[]{
                    R.drawable.card_ic_1,
                    R.drawable.card_ic_2,
                    R.drawable.card_ic_3,
                    R.drawable.card_ic_4,
                    R.drawable.card_ic_5
            };
            titles = new String[]{
                    getResources().getString(R.string.card1_title),
                    getResources().getString(R.string.card2_title),
                    getResources().getString(R.string.card3_title),
                    getResources().getString(R.string.card4_title),
                    getResources().getString(R.string.card5_title)
            };
        }

        // This is 8 or 5, depending on which array was built above.
        pageCount = iconResIds.length;

        // The first tick comes after 3000 ms and then repeats every 3000 ms. Example with five
        // cards: currentPage 4 is incremented to 5, which is at least pageCount 5, so it resets to
        // 0 and the carousel wraps to the first card.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // UI changes must run on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (++currentPage >= pageCount) {
                            currentPage = 0;
                        }
                        // pager is assigned further down in onCreate. The first tick fires three
                        // seconds later, so the field is set by the time this line runs.
                        pager.setCurrentItem(currentPage, true);
                    }
                });
            }
        }, 3000, 3000);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a splashscreen launch runs the routing below. Any other type simply
                // finishes this activity.
                if (launchType.equals("splashscreen")) {

                    String enablenewfaceprofile = "getstartedfeaturefp";
                    // The flag is written before any routing, so it is set whichever screen comes
                    // next.
                    Config.setBoolean(enablenewfaceprofile, true);

                    // When permissions are still needed, everything below is skipped. The user
                    // goes to AllowPermissionActivityNew, and the referral extras are forwarded
                    // only when a code exists.
                    if (!PermissionManager.needsPermissionRequest()) {
                        if (!TextUtils.isEmpty(referredInvitationCode)) {
                            String invitedCode = referredInvitationCode;

                            // Only a six-character code is processed. A code of any other length
                            // leaves the activity open with no further action.
                            if (invitedCode.length() == 6) {
                                // The codes fetched here are matched to family ids by position in
                                // getFamilyList(1). The two lists must therefore have the same
                                // order and length.
                                ArrayList<String> listFamilyCode = DatabaseInterface.getFamilyList(2);
                                if (LogWriter.isLoggable(Log.INFO)) {
                                    LogWriter.log(Log.DEBUG, "fCode size : " + listFamilyCode.size() + " , " + listFamilyCode);
                                }

                                // The limit comes from config as a string. A value that is not
                                // numeric makes parseInt throw NumberFormatException.
                                int maxfamilylimit = Integer.parseInt(Config.getString2("maxfamilyfp"));
                                // Example with a limit of 3: with 3 local families, a known code
                                // can still switch the active family, but a new code is refused at
                                // the size-below-limit check. With 4 families, the else branch at
                                // the bottom sends the user on with reached_max_family_limit.
                                if (listFamilyCode.size() <= maxfamilylimit) {

                                    if (LogWriter.isLoggable(Log.INFO)) {
                                        LogWriter.log(Log.DEBUG, "invitedCode : " + invitedCode + " , isContain : " + listFamilyCode.contains(invitedCode.toUpperCase()));
                                    }
                                    // The code is upper-cased before matching, so the stored codes
                                    // are compared in upper case.
                                    if (listFamilyCode.size() > 0 && listFamilyCode.contains(invitedCode.toUpperCase())) {
                                        // When the user is not authenticated, a matching code
                                        // leads to no action and the activity stays open.
                                        if (Authorize.isAuthenticated()) {
                                            String familyIdFromFC = "";

                                            ArrayList<String> listFamilyId = DatabaseInterface.getFamilyList(1);
                                            int indexInviteCode = listFamilyCode.indexOf(invitedCode.toUpperCase());
                                            familyIdFromFC = listFamilyId.get(indexInviteCode);

                                            if (LogWriter.isLoggable(Log.INFO)) {
                                                LogWriter.log(Log.DEBUG, "Familyid of Invitation code " + invitedCode + " is " + familyIdFromFC);
                                            }

                                            // The active family is switched only when a non-empty
                                            // id was found at the matching index.
                                            if (!TextUtils.isEmpty(familyIdFromFC)) {
                                                DatabaseInterface.changeActiveFamily(familyIdFromFC);
                                            }

                                            Intent intent = getNextIntent();
                                            startActivity(intent);
                                            finish();
                                        }
                                    } else {
                                        // Joining needs room for one more family, so the count
                                        // must be strictly below the limit.
                                        if (listFamilyCode.size() < maxfamilylimit) {
                                            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                                            // The server is contacted only when a connection is
                                            // active or being made. Otherwise a settings dialog is
                                            // shown and the user stays on this screen.
                                            boolean isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());
                                            if (isConnected) {
                                                sendInvitedCode invite = new sendInvitedCode(invitedCode);
                                                invite.execute();
                                            } else {
                                                Helper.showSettingsDialog(ApplicationTour.this);
                                            }
                                        } else {
                                            startActivity(getNextIntent().putExtra("reached_max_family_limit", true));
                                            finish();
                                        }
                                    }
                                } else {
                                    startActivity(getNextIntent().putExtra("reached_max_family_limit", true));
                                    finish();
                                }
                            }
                        } else {
                            // With no referral code, the user goes straight to
                            // CreateJoinFamilyActivityNew, tagged as coming from the splashscreen.
                            Intent intent = new Intent(getApplicationContext(), CreateJoinFamilyActivityNew.class);
                            intent.putExtra(FamilyContant.tag, "splashscreen");
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(getApplicationContext(), AllowPermissionActivityNew.class);
                        intent.putExtra(FamilyContant.tag, "splashscreen");
                        if (!TextUtils.isEmpty(referredInvitationCode)) {
                            intent.putExtra("referred_member_id", referredMemberId);
                            intent.putExtra("referred_family_id", referredFamilyId);
                            intent.putExtra("referred_invitation_code", referredInvitationCode);
                        }
                        startActivity(intent);
                        finish();
                    }

                } else {
                    finish();
                }
            }
        });

        // Circle PageIndicator
        pageIndicator = findViewById(R.id.indicator);
        // The ViewPager is responsible for sliding pages (fragments) in and out upon user input
        this.pager = findViewById(R.id.pager);
        // Attach the page adapter to the viewpager to populate views
        pager.setAdapter(new HelpViewPagerAdapter(getSupportFragmentManager()));

        // Attach CirclePageIndicator to ViewPager
        pageIndicator.setViewPager(pager);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * FragmentStatePagerAdapter creates page fragments on demand and may destroy off-screen ones
     * while keeping their saved state. Its page count follows pageCount.
     */
    public class HelpViewPagerAdapter extends FragmentStatePagerAdapter {

        public HelpViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(final int position) {
            // This method will be invoked when a page is requested to create

            Fragment fragment = ApplicationTourFragment.newInstance(iconResIds[0], getResources().getString(R.string.card1_title));
            // Each case reads iconResIds at its own position, so with the five-card set only
            // positions 0 to 4 are requested, because getCount returns 5. A position not listed
            // keeps the first-card fragment built above.
            switch (position) {
                case 0:
                    fragment = ApplicationTourFragment.newInstance(iconResIds[0], getResources().getString(R.string.card1_title));
                    break;
                case 1:
                    fragment = ApplicationTourFragment.newInstance(iconResIds[1], getResources().getString(R.string.card2_title));
                    break;
                case 2:
                    fragment = ApplicationTourFragment.newInstance(iconResIds[2], getResources().getString(R.string.card3_title));
                    break;
                case 3:
                    fragment = ApplicationTourFragment.newInstance(iconResIds[3], getResources().getString(R.string.card4_title));
                    break;
                case 4:
                    fragment = ApplicationTourFragment.newInstance(iconResIds[4], getResources().getString(R.string.card5_title));
                    break;
                case 5:
                    fragment = ApplicationTourFragment.newInstance(iconResIds[5], getResources().getString(R.string.card6_title));
                    break;
                case 6:
                    fragment = ApplicationTourFragment.newInstance(iconResIds[6], getResources().getString(R.string.card7_title));
                    break;
                case 7:
                    fragment = ApplicationTourFragment.newInstance(iconResIds[7], getResources().getString(R.string.card8_title));
                    break;
            }

            return fragment;
        }
    }

    /**
     * Runs in three steps. onPreExecute shows a blocking dialog on the UI thread, doInBackground
     * submits the code and authorizes off it, and onPostExecute chooses the next screen.
     */
    public class sendInvitedCode extends AsyncTask<Void, Void, Integer> {
        /**
         * The dialog is bound to this activity instance, which is why it is dismissed at the end
         * of onPostExecute.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(ApplicationTour.this);
        public String invitationCode ="";
        public sendInvitedCode(String invitationCode){
            this.invitationCode = invitationCode;
        }
        protected void onPreExecute() {
            progressDialog.setTitle(getResources().getString(R.string.just_a_minute));
            progressDialog.setMessage(getResources().getString(R.string.wait_for_retrive_data));
            progressDialog.setIndeterminate(true);
            // The dialog cannot be cancelled, so the user cannot leave during the network calls.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Integer doInBackground(Void... args) {
            InvitationCode invite = new InvitationCode(invitationCode);
            int result = invite.submitInvitationCode();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result invite : " + result);
            }
                                                
            // Authorization runs only after a 200 from the submission. Its own status then
            // replaces the result, so a failed authorization reaches onPostExecute as that failure
            // code.
            if (result == 200) {
                result = Shortcuts.authorize(3, false);
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "result auth : " + result);
                }
            }
            return result;
        }

        protected void onProgressUpdate(Void... args) {
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            // A full success adds the default quick notes and opens the profile editor for the new
            // member.
            if (statusCode == 200) {
                DatabaseInterface.insertDefaultQuickNotes();
                Intent intent = new Intent(ApplicationTour.this, EditProfileActivity.class);
                startActivity(intent);
                finish();
                AnalyticsHelper.logEvent2(ApplicationTour.this, "Join_Family", null);
            } else {
                int result = initialIndex;
                String key = FamilyContant.tag;
                // Every failure returns to getNextIntent's target tagged "splashscreen". The
                // extras added below tell that screen why: 409 marks an invalid code, 486 a full
                // family, and 500 shows a toast first. Any other code adds no reason.
                Intent intent = getNextIntent().putExtra(key, "splashscreen");
                if (statusCode == 409) {
                    intent.putExtra("invalid_invitation_code", true);
                } else if (statusCode == 486) {
                    intent.putExtra("reached_max_member_limit", true);
                } else if (statusCode == 500) {
                    Toast.makeText(ApplicationTour.this, R.string.edit_profile_tourr, Toast.LENGTH_LONG).show();
                }
                startActivity(intent);
                finish();
            }
            // finish() has already been called in both branches above; a finishing activity
            // still dismisses its dialog until it is destroyed.
            if (!ApplicationTour.this.isDestroyed() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Chooses among three screens. An authenticated user with "ismemberadded" set goes to the
     * family view; an authenticated user without it goes to the profile editor; anyone else goes
     * to CreateJoinFamilyActivity. Callers may add extras to the returned intent before starting
     * it.
     */
    public final Intent getNextIntent(){
        Intent intent;
        if (Authorize.isAuthenticated()) {
            if (Config.getBoolean2("ismemberadded")) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Already isAuthenticated");
                }
                intent = new Intent(this, FamilyViewActivity.class);
            } else {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Already isAuthenticated but add member");
                }
                intent = new Intent(this, EditProfileActivity.class);
            }
        } else {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "Not isAuthenticated");
            }
            intent = new Intent(this, CreateJoinFamilyActivity.class);
        }
        return intent;
    }
}
