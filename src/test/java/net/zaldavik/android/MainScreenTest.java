package net.zaldavik.android;

import static net.zaldavik.android.MainScreenFixture.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import java.util.Map;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.zaldavik.android.fragments.AlertFragment;
import net.zaldavik.android.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The main screen: its tabs, the family's members on the map and in the lists, the member sheet. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MomsFamily {

    /** The main screen as the splash screen starts it. */
    private static FamilyViewActivityNew openMainScreen() {
        ActivityController<FamilyViewActivityNew> c = Robolectric.buildActivity(FamilyViewActivityNew.class,
                new Intent(app(), FamilyViewActivityNew.class)).setup();
        AppTestSupport.idleUntil(() -> false, 300);
        return c.get();
    }

    private static Fragment shownTab(FamilyViewActivityNew screen) {
        NavHostFragment host = (NavHostFragment) screen.getSupportFragmentManager().findFragmentById(R.id.main_nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void mainScreenShowsHomeSwitchesTabsAndOpensPanic() {
        FamilyViewActivityNew screen = openMainScreen();
        assertTrue(shownTab(screen) instanceof HomeFragment);
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Smiths"));

        BottomNavigationView nav = screen.findViewById(R.id.bottomNavigationView);
        nav.findViewById(R.id.menu_bar_alerts).performClick();
        AppTestSupport.idleUntil(() -> shownTab(screen) instanceof AlertFragment, 3000);
        assertTrue(shownTab(screen) instanceof AlertFragment);

        screen.findViewById(R.id.fab).performClick();
        assertEquals(PanicAlertActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void withoutBackgroundLocationHomeExplainsItAndOkAsksForIt() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        FamilyViewActivityNew screen = openMainScreen();
        shownDialog().findViewById(R.id.bg_location_ok_button).performClick();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(screen).getLastRequestedPermission();
        assertNotNull("OK asked for a permission", request);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void homesPlaceButtonAndTheAlertsBannerOpenThePlacesList() {
        FamilyViewActivityNew screen = openMainScreen();
        screen.findViewById(R.id.geofence).performClick();
        assertEquals(GeofenceGridActivityNew.class.getName(), nextStarted().getComponent().getClassName());

        // With no places and no alerts yet, the Alerts tab offers to create a place.
        screen.findViewById(R.id.bottomNavigationView).findViewById(R.id.menu_bar_alerts).performClick();
        AppTestSupport.idleUntil(() -> shownTab(screen) instanceof AlertFragment, 3000);
        screen.findViewById(R.id.bannerButton).performClick();
        Intent places = nextStarted();
        assertEquals(GeofenceGridActivityNew.class.getName(), places.getComponent().getClassName());
        assertEquals("AlertHistory", places.getStringExtra("fromWhere"));
    }

    @Test
    public void filesSharedIntoTheAppLandInTheChatsTab() {
        android.net.Uri photo = android.net.Uri.parse("content://media/external/images/media/7");
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app(), FamilyViewActivityNew.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
        FamilyViewActivityNew screen = Robolectric.buildActivity(FamilyViewActivityNew.class, share).setup().get();
        AppTestSupport.idleUntil(() -> shownTab(screen) instanceof net.zaldavik.android.fragments.ChatFragment, 3000);

        net.zaldavik.android.fragments.ChatFragment chats = (net.zaldavik.android.fragments.ChatFragment) shownTab(screen);
        assertEquals(R.id.menu_bar_chats, ((BottomNavigationView) screen.findViewById(R.id.bottomNavigationView)).getSelectedItemId());
        assertEquals(java.util.Collections.singletonList(photo), chats.sharedFiles);
    }

    @Test
    public void homeListsTheMembersWithTheirLocationsAndRefreshShowsANewMember() throws Exception {
        String dad = dadReportsAndThisPhoneSyncs(5 * 60 * 1000);
        FamilyViewActivityNew screen = openMainScreen();
        View root = screen.getWindow().getDecorView();
        assertTrue(AppTestSupport.idleUntil(() -> texts(root).contains("80%"), 5000));
        assertTrue(texts(root).containsAll(java.util.Arrays.asList("Mom", "Dad", "Last seen 5 min ago")));

        otherPhoneJoins(rule.server, familyId, "phone-kid", "Kid");
        screen.findViewById(R.id.arrow_refresh).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> texts(root).contains("Kid"), 5000));
    }

    /** The Home tab with its map delivered, as on a phone with Play services. */
    private static HomeFragment homeWithMap(FamilyViewActivityNew screen) throws Exception {
        HomeFragment home = (HomeFragment) shownTab(screen);
        PlayServicesMap.deliver(home.getChildFragmentManager().findFragmentById(R.id.fragmentMap));
        return home;
    }

    /** Taps the member's row in the Home list once its location has loaded. */
    private static void tapMember(FamilyViewActivityNew screen, String name) {
        View root = screen.getWindow().getDecorView();
        assertTrue(AppTestSupport.idleUntil(() -> viewWithText(root, name) != null && texts(root).contains("80%"), 5000));
        rowOf(viewWithText(root, name)).performClick();
        letAnimationsRun();
    }

    /** The list row that holds the view. */
    private static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Runs the main looper's clock on past the screen's animations. */
    private static void letAnimationsRun() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }

    private List<Map<String, Object>> messagesOnServer() {
        return rule.server.family(familyId).messages;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> msg(Map<String, Object> envelope) {
        return (Map<String, Object>) envelope.get("msg");
    }

    @Test
    public void memberSheetRequestsAnInstantLocationAndSendsAQuickNote() throws Exception {
        String dad = dadReportsAndThisPhoneSyncs(5 * 60 * 1000);
        FamilyViewActivityNew screen = openMainScreen();
        HomeFragment home = homeWithMap(screen);
        tapMember(screen, "Dad");
        assertEquals("Dad", screen.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.bottombar).getVisibility());

        home.instantLocationButton.performClick();
        shownAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> messagesOnServer().size() == 1, 5000));
        assertEquals(uuidOf(rule.server, dad), messagesOnServer().get(0).get("to"));
        assertEquals("locationrequest", msg(messagesOnServer().get(0)).get("msgtype"));

        rowOf(viewWithText(home.quickNotesList, "I am here.")).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> messagesOnServer().size() == 2, 5000));
        assertEquals("I am here.", msg(messagesOnServer().get(1)).get("body"));
    }

    private static android.app.Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> cls = (Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName());
        android.app.Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        AppTestSupport.idleUntil(() -> false, 200);
        return a;
    }

    @Test
    public void removingAMemberNeedsTheAdminPasswordAndTakesItOffTheServerAndTheList() throws Exception {
        String dad = dadReportsAndThisPhoneSyncs(5 * 60 * 1000);
        FamilyViewActivityNew screen = openMainScreen();
        homeWithMap(screen);
        tapMember(screen, "Dad");
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.action_delete);
        android.widget.EditText password = shownAlert().findViewById(R.id.inputPlace);
        password.setText("wrong");
        shownAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> false, 2000);
        assertEquals(2, rule.server.family(familyId).members.size());

        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.action_delete);
        ((android.widget.EditText) shownAlert().findViewById(R.id.inputPlace)).setText("secret1");
        shownAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> rule.server.family(familyId).members.size() == 1, 5000));
        letAnimationsRun();
        View root = screen.getWindow().getDecorView();
        screen.findViewById(R.id.arrow_refresh).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> viewWithText(root, "Mom") != null && viewWithText(root, "Dad") == null, 5000));
    }

    @Test
    public void leavingMyFamilyTakesMeBackToCreateOrJoin() throws Exception {
        FamilyViewActivityNew screen = openMainScreen();
        homeWithMap(screen);
        View root = screen.getWindow().getDecorView();
        assertTrue(AppTestSupport.idleUntil(() -> texts(root).contains("No location yet"), 5000));
        rowOf(viewWithText(root, "Mom")).performClick();
        shownAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        letAnimationsRun();
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.action_delete);
        shownAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = nextStarted();
        assertEquals(CreateJoinFamilyActivityNew.class.getName(), next.getComponent().getClassName());
        assertTrue(rule.server.family(familyId).members.isEmpty());
        assertTrue(screen.isFinishing());
        assertTrue(net.zaldavik.android.core.DatabaseInterface.getFamilyList(1).isEmpty());
    }

    @Test
    public void inviteShowsTheFamilyCodeCopiesItAndWithoutTheBranchLinkSharingSaysSo() throws Exception {
        FamilyViewActivityNew screen = openMainScreen();
        View root = screen.getWindow().getDecorView();
        assertTrue(AppTestSupport.idleUntil(() -> viewWithText(root, "Invite member") != null, 5000));
        rowOf(viewWithText(root, "Invite member")).performClick();
        Intent next = nextStarted();
        assertEquals(HowToInviteMemberActivityNew.class.getName(), next.getComponent().getClassName());

        android.app.Activity invite = start(next);
        String code = rule.server.family(familyId).icode;
        assertEquals(code, ((android.widget.TextView) invite.findViewById(R.id.invitationcode)).getText().toString());
        invite.findViewById(R.id.copy_code).performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // No network here: the Branch link asked for never comes (no QR code), and sharing only says so.
        assertNotEquals(View.VISIBLE, invite.findViewById(R.id.qrCode).getVisibility());
        assertNotNull(org.robolectric.Shadows.shadowOf(invite).getOptionsMenu().findItem(R.id.action_invite));
        org.robolectric.Shadows.shadowOf(invite).clickMenuItem(R.id.action_invite);
        assertEquals("Error occurred while processing your request. \\n\\nPlease try again.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(AppTestSupport.nextStartedActivity(200));

    }

    @Test
    public void staleMemberOffersTroubleshootingAndSupportGetsTheDeviceDetails() throws Exception {
        String dad = dadReportsAndThisPhoneSyncs(25 * 3600 * 1000L);
        FamilyViewActivityNew screen = openMainScreen();
        tapMember(screen, "Dad");
        shownAlert().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent troubleshoot = nextStarted();
        assertEquals(TroubleshootActivityNew.class.getName(), troubleshoot.getComponent().getClassName());
        assertEquals("Dad", troubleshoot.getStringExtra("member_name"));

        start(troubleshoot).findViewById(R.id.contact_support).performClick();
        Intent contact = nextStarted();
        assertEquals(ContactUsActivityNew.class.getName(), contact.getComponent().getClassName());
        android.app.Activity contactUs = start(contact);
        ((android.widget.EditText) contactUs.findViewById(R.id.support_subject)).setText("Dad not updating");
        ((android.widget.EditText) contactUs.findViewById(R.id.support_message)).setText("Since yesterday");
        contactUs.findViewById(R.id.send_btn).performClick();
        Intent mail = ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals("Dad not updating", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Support Information"));
    }

    @Test
    public void familyListSwitchesWithinThePlanAndOffersTheUpgradeBeyondIt() throws Exception {
        // Grandma's phone has a family; this phone joins it by its code (two families, the plan allows one).
        JSONObject gran = post(rule.server, "/family/api/authorize?type=1", new JSONObject().put("deviceid", "phone-gran")
                .put("emailid", "gran@example.com").put("password", "pw").put("familyname", "Grans").put("isfirst", "true"));
        post(rule.server, "/family/api/authorize/invitationcode", new JSONObject()
                .put("icode", rule.server.family(gran.getString("familyid")).icode)
                .put("deviceid", net.zaldavik.android.monitor.util.Helper.getImei(app())));
        assertEquals(200, net.zaldavik.android.core.Authorize.authorize(3, false));
        assertEquals(200, net.zaldavik.android.workers.RegistrarWorker.sendRegisterRequest());
        assertEquals(gran.getString("familyid"), net.zaldavik.android.monitor.util.Config.getFamilyId());

        FamilyViewActivityNew screen = openMainScreen();
        HomeFragment home = (HomeFragment) shownTab(screen);
        screen.findViewById(R.id.linearLayout1).performClick();
        AppTestSupport.idleUntil(() -> home.familyList.getChildCount() == 2, 3000);
        home.familyList.getChildAt(0).performClick();
        assertEquals(familyId, net.zaldavik.android.monitor.util.Config.getFamilyId());
        assertEquals("Smiths", home.familyNameText.getText().toString());

        screen.findViewById(R.id.linearLayout1).performClick();
        AppTestSupport.idleUntil(() -> home.familyList.getChildCount() == 2, 3000);
        home.familyList.getChildAt(1).performClick();
        assertNotNull(shownDialog());
        assertEquals(familyId, net.zaldavik.android.monitor.util.Config.getFamilyId());
    }

    @Test
    public void atTheMemberLimitInviteOffersTheUpgradeInstead() throws Exception {
        otherPhoneJoins(rule.server, familyId, "phone-dad", "Dad");
        otherPhoneJoins(rule.server, familyId, "phone-kid", "Kid");
        net.zaldavik.android.workers.RegistrarWorker.sendRegisterRequest();
        FamilyViewActivityNew screen = openMainScreen();
        View root = screen.getWindow().getDecorView();
        assertTrue(AppTestSupport.idleUntil(() -> viewWithText(root, "Kid") != null, 5000));
        ((HomeFragment) shownTab(screen)).memberHorizontalList.scrollToPosition(3);
        assertTrue(AppTestSupport.idleUntil(() -> viewWithText(root, "Invite member") != null, 3000));
        rowOf(viewWithText(root, "Invite member")).performClick();
        assertNotNull(shownDialog());
        assertNull(AppTestSupport.nextStartedActivity(500));
    }

    @Test
    public void anUnknownAuthidOnRefreshSignsThePhoneOut() {
        FamilyViewActivityNew screen = openMainScreen();
        net.zaldavik.android.monitor.util.Config.setString("authid", "0123456789abcdef0123456789abcdef");
        screen.findViewById(R.id.arrow_refresh).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> !net.zaldavik.android.core.Authorize.isAuthenticated()
                && net.zaldavik.android.monitor.util.Config.getFamilyId().isEmpty(), 5000));
    }
}
