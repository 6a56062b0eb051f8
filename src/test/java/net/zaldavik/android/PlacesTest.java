package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Collections;

import net.zaldavik.android.core.AddFamilyMember;
import net.zaldavik.android.core.AddPlace;
import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.core.ZaldaVikRegistrar;
import net.zaldavik.android.geofences.Constants;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.stub.server.ZaldaVikServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Places (geofences): the list, the editor with its settings, delete, the overview and all places
 * on one map, as a non-admin parent of a family on the free plan (two places) runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Rule
    public final AppTestSupport.ServerRule serverRule = new AppTestSupport.ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private String familyId;

    /** A family just created on this phone, registered, as the app's own classes do it. */
    @Before
    public void signIn() {
        // The app's caches outlive one test in this JVM; each test starts from a new phone.
        GetPlaces.placesResponse = null;
        GetFamilyMembers.memberResponse = null;
        DatabaseInterface.instance = null;
        DatabaseInterface.dbHelper = null;
        Constants.registry.clear();

        Config.setString("emailid", "parent@example.com");
        Config.setString("password", "secret1");
        Config.setString("familyname", "Smiths");
        Config.setString("memberName", "Mum");
        assertEquals(200, Authorize.authorize(1, true));
        assertEquals(200, AddFamilyMember.addMember());
        // The app's sync: the family's row, members and (no) places.
        new ZaldaVikRegistrar().registerWithServer();
        familyId = Config.getFamilyId();
        assertEquals(Collections.singletonList(familyId), DatabaseInterface.getFamilyList(1));
    }

    /** Puts a place on the server, as another parent's phone leaves it. */
    private void placeOnServer(String name, String lat, String lng, String range) {
        Place p = new Place();
        p.familyId = familyId;
        p.name = name;
        p.latitude = lat;
        p.longitude = lng;
        p.range = range;
        p.direction = "0";
        p.members = new ArrayList<>();
        assertEquals(200, new AddPlace(p, 1).sendPlaceRequest(familyId));
    }

    /** The places fetch the app's sync runs when the server says the places changed. */
    private void sync() {
        assertEquals(200, GetPlaces.sendPlacesRequest(new ArrayList<>(Collections.singletonList(familyId))));
    }

    private ZaldaVikServer.Family family() {
        return serverRule.server.family(familyId);
    }

    private GeofenceGridActivityNew openPlacesList() {
        return Robolectric.buildActivity(GeofenceGridActivityNew.class, new Intent(app, GeofenceGridActivityNew.class))
                .setup().get();
    }

    /** The tile at that position, laid out as on a phone. */
    private static View tile(GeofenceGridActivityNew grid, int position) {
        RecyclerView list = grid.placesList;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String tileName(GeofenceGridActivityNew grid, int position) {
        return ((TextView) tile(grid, position).findViewById(R.id.place_name)).getText().toString();
    }

    /** The view with that id in the dialog the app shows last. */
    private static <T extends View> T inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Types the admin password into the app's password dialog and submits it. */
    private static void enterPassword(int fieldId, int submitId, String password) {
        ((EditText) inDialog(fieldId)).setText(password);
        inDialog(submitId).performClick();
    }

    private static GeofenceEditPlaceActivity openEditor(Intent intent) {
        assertEquals(GeofenceEditPlaceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GeofenceEditPlaceActivity.class, intent).setup().get();
    }

    /** The user moves the radius bar by the given number of key steps (negative: to the left). */
    private static void moveRadius(GeofenceEditPlaceActivity editor, int steps) {
        SeekBar bar = editor.findViewById(R.id.place_radius_seekbar);
        int key = steps < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        for (int i = 0; i < Math.abs(steps); i++) {
            bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    private static void saveAndWait(GeofenceEditPlaceActivity editor) {
        editor.findViewById(R.id.btn_save_place).performClick();
        assertTrue(AppTestSupport.idleUntil(editor::isFinishing, 10000));
    }

    private static Geofence geofenceOf(String placeId) {
        for (Geofence g : Helper.buildGeofencingRequest().getGeofences()) {
            if (g.getRequestId().equals(placeId)) {
                return g;
            }
        }
        return null;
    }

    @Test
    public void placesListShowsTheFamilysPlacesFromTheServer() {
        placeOnServer("Home", "52.52", "13.40", "150");
        sync();
        GeofenceGridActivityNew grid = openPlacesList();
        assertEquals(View.VISIBLE, grid.findViewById(R.id.alternate_panel).getVisibility());
        assertEquals(2, grid.placesList.getAdapter().getItemCount());
        assertEquals("Home", tileName(grid, 0));

        // Another parent adds a place; the refresh button fetches it.
        placeOnServer("School", "52.53", "13.41", "300");
        assertTrue(Shadows.shadowOf(grid).clickMenuItem(R.id.menu_place_refresh));
        assertTrue(AppTestSupport.idleUntil(() -> grid.placesList.getAdapter().getItemCount() == 3, 10000));
        assertEquals("School", tileName(grid, 1));
        assertEquals(View.VISIBLE, tile(grid, 2).findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void addPlaceWithNameRadiusAndMembersSavesItOnTheServer() {
        GeofenceGridActivityNew grid = openPlacesList();
        grid.findViewById(R.id.addplace).performClick();
        enterPassword(R.id.txtAuthorizationPassword, R.id.btnPopupSubmit, "secret1");
        GeofenceEditPlaceActivity editor = openEditor(AppTestSupport.nextStartedActivity(10000));

        // An empty name is refused before anything is sent.
        editor.findViewById(R.id.btn_save_place).performClick();
        assertEquals(app.getString(R.string.enter_place_name), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.place_name_input)).setText("Home");
        moveRadius(editor, 1);
        assertEquals("Radius: 247 m", ((TextView) editor.findViewById(R.id.place_radius_text)).getText().toString());

        // PlaceSettings: whose alerts the place watches.
        editor.findViewById(R.id.btn_place_settings).performClick();
        ShadowActivity.IntentForResult forResult = Shadows.shadowOf(editor).getNextStartedActivityForResult();
        PlaceSettings settings = Robolectric.buildActivity(PlaceSettings.class, forResult.intent).setup().get();
        Shadows.shadowOf((ListView) settings.findViewById(android.R.id.list)).performItemClick(2);
        AlertDialog whose = (AlertDialog) ShadowDialog.getLatestDialog();
        whose.getListView().performItemClick(null, 0, 0);
        whose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        settings.onBackPressed();
        Shadows.shadowOf(editor).receiveResult(forResult.intent, Shadows.shadowOf(settings).getResultCode(),
                Shadows.shadowOf(settings).getResultIntent());

        saveAndWait(editor);
        assertEquals(1, family().places.size());
        ZaldaVikServer.Place saved = family().places.get(0);
        assertEquals("Home", saved.name);
        assertEquals("247", saved.range);
        assertEquals(Collections.singletonList(Config.getString("uuidFP")), saved.members);
        assertEquals("Home", GetPlaces.findPlace(saved.id, familyId).name);
    }

    @Test
    public void theAddTileOfAListWithoutPlacesOpensAnEmptyEditor() {
        GeofenceGridActivityNew grid = openPlacesList();
        assertEquals(1, grid.placesList.getAdapter().getItemCount());
        tile(grid, 0).performClick();
        enterPassword(R.id.txtAuthorizationPassword, R.id.btnPopupSubmit, "secret1");
        GeofenceEditPlaceActivity editor = openEditor(AppTestSupport.nextStartedActivity(10000));
        assertEquals("", ((EditText) editor.findViewById(R.id.place_name_input)).getText().toString());
    }

    @Test
    public void editPlaceFromItsOverviewUpdatesThePlaceAndItsGeofence() {
        placeOnServer("Home", "52.52", "13.40", "150");
        sync();
        String id = family().places.get(0).id;
        assertEquals(150f, geofenceOf(id).getRadius(), 0f);

        GeofenceGridActivityNew grid = openPlacesList();
        tile(grid, 0).performClick();
        Intent overviewIntent = AppTestSupport.nextStartedActivity(5000);
        assertEquals(GeofencePlaceOverviewActivityNew.class.getName(), overviewIntent.getComponent().getClassName());
        GeofencePlaceOverviewActivityNew overview = Robolectric.buildActivity(GeofencePlaceOverviewActivityNew.class, overviewIntent)
                .setup().get();
        assertEquals("Home", overview.getSupportActionBar().getTitle().toString());
        assertEquals(150, overview.radius);

        Shadows.shadowOf(overview).clickMenuItem(R.id.menu_edit);
        enterPassword(R.id.password_edit_text, R.id.btn_dialog_positive, "secret1");
        GeofenceEditPlaceActivity editor = openEditor(AppTestSupport.nextStartedActivity(10000));
        assertTrue(overview.isFinishing());
        assertEquals("Home", ((EditText) editor.findViewById(R.id.place_name_input)).getText().toString());
        moveRadius(editor, 1);
        saveAndWait(editor);

        assertEquals(1, family().places.size());
        assertEquals("245", family().places.get(0).range);
        assertEquals("52.52", family().places.get(0).lat);
        // What the app hands Play services to register once the old fences are removed.
        Geofence fence = geofenceOf(id);
        assertEquals(245f, fence.getRadius(), 0f);
        assertEquals(52.52, fence.getLatitude(), 1e-9);
    }

    @Test
    public void deletePlaceFromTheListAsksTheAdminPassword() {
        placeOnServer("Home", "52.52", "13.40", "150");
        placeOnServer("School", "52.53", "13.41", "300");
        sync();
        GeofenceGridActivityNew grid = openPlacesList();

        Toolbar menu = tile(grid, 1).findViewById(R.id.geofence_toolbar);
        menu.getMenu().performIdentifierAction(R.id.delete_place_menu, 0);
        assertEquals(app.getString(R.string.delete_place_confirmation_text_need_pass),
                ((TextView) inDialog(R.id.popupMessageTxt)).getText().toString());
        enterPassword(R.id.txtAuthorizationPassword, R.id.btnPopupSubmit, "wrong");
        assertTrue(AppTestSupport.idleUntil(() -> grid.getString(R.string.unknown_error).equals(latestDialogMessage()), 10000));
        assertEquals(2, family().places.size());

        menu = tile(grid, 1).findViewById(R.id.geofence_toolbar);
        menu.getMenu().performIdentifierAction(R.id.delete_place_menu, 0);
        enterPassword(R.id.txtAuthorizationPassword, R.id.btnPopupSubmit, "secret1");
        assertTrue(AppTestSupport.idleUntil(() -> grid.placesList.getAdapter().getItemCount() == 2, 10000));
        assertEquals(1, family().places.size());
        assertEquals("Home", family().places.get(0).name);
        assertEquals("Home", tileName(grid, 0));
    }

    private static String latestDialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void deletePlaceFromItsOverview() {
        placeOnServer("Home", "52.52", "13.40", "150");
        sync();
        String id = family().places.get(0).id;
        GeofencePlaceOverviewActivityNew overview = Robolectric.buildActivity(GeofencePlaceOverviewActivityNew.class,
                new Intent(app, GeofencePlaceOverviewActivityNew.class).putExtra("placeid", id)).setup().get();

        Shadows.shadowOf(overview).clickMenuItem(R.id.menu_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        enterPassword(R.id.password_edit_text, R.id.btn_dialog_positive, "secret1");

        assertTrue(AppTestSupport.idleUntil(overview::isFinishing, 10000));
        assertTrue(family().places.isEmpty());
        assertTrue(GetPlaces.getPlaces(familyId).isEmpty());
    }

    @Test
    public void allPlacesMapOpensFromTheList() {
        placeOnServer("Home", "52.52", "13.40", "150");
        placeOnServer("School", "52.53", "13.41", "300");
        sync();
        GeofenceGridActivityNew grid = openPlacesList();
        assertEquals(View.VISIBLE, grid.findViewById(R.id.places_linear_layout).getVisibility());

        grid.findViewById(R.id.btnOpenMap).performClick();
        Intent mapIntent = AppTestSupport.nextStartedActivity(5000);
        assertEquals(AllGeofencesOnMapActivityNew.class.getName(), mapIntent.getComponent().getClassName());
        AllGeofencesOnMapActivityNew map = Robolectric.buildActivity(AllGeofencesOnMapActivityNew.class, mapIntent).setup().get();
        ShadowLooper.idleMainLooper();
        // Without Play services the map never becomes ready: no markers, no icon strip.
        assertNotNull(map.getSupportFragmentManager().findFragmentById(R.id.geofence_map));
        assertFalse(map.mapReady);
        assertFalse(map.isFinishing());
    }

    @Test
    public void pastThePlaceLimitTheUpgradeDialogOpensInsteadOfTheEditor() {
        assertEquals("2", Config.getString("geoplacelimitfp"));
        placeOnServer("Home", "52.52", "13.40", "150");
        placeOnServer("School", "52.53", "13.41", "300");
        sync();
        GeofenceGridActivityNew grid = openPlacesList();

        tile(grid, 2).performClick();
        assertEquals(grid.getString(R.string.geofence_place_limit_alert_msg),
                ((TextView) inDialog(R.id.tvInstruction)).getText().toString());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        // The server keeps the same limit.
        Place third = new Place();
        third.name = "Work";
        third.latitude = "52.5";
        third.longitude = "13.3";
        third.range = "200";
        third.members = new ArrayList<>();
        assertEquals(486, new AddPlace(third, 1).sendPlaceRequest(familyId));
    }

    @Test
    public void radiusKeepsTheEditorsBoundsAndOnlyAPositiveRadiusIsRegistered() {
        placeOnServer("Home", "52.52", "13.40", "0");
        placeOnServer("School", "52.53", "13.41", "300");
        sync();
        String id = family().places.get(0).id;
        assertNull(geofenceOf(id));
        assertNotNull(geofenceOf(family().places.get(1).id));

        GeofenceEditPlaceActivity editor = openEditor(new Intent(app, GeofenceEditPlaceActivity.class).putExtra("placeid", id));
        // A stored radius outside the bar's bounds stays until the bar is moved; then it keeps them.
        assertEquals(0, editor.radius);
        moveRadius(editor, 1);
        moveRadius(editor, -5);
        assertEquals(GeofenceEditPlaceActivity.MIN_RADIUS, editor.radius);
        moveRadius(editor, 30);
        assertEquals(GeofenceEditPlaceActivity.MAX_RADIUS, editor.radius);
        Config.setString("adminpassword", "secret1");
        saveAndWait(editor);

        assertEquals("2000", family().places.get(0).range);
        assertEquals(2000f, geofenceOf(id).getRadius(), 0f);
    }

    @Test
    public void olderPlacesScreensListAPlaceAndOpenItsOverviewAndTheMap() {
        placeOnServer("Home", "52.52", "13.40", "150");
        placeOnServer("School", "52.53", "13.41", "300");
        sync();
        // As FamilyViewActivity's geofence button starts it.
        GeofenceGridActivity grid = Robolectric.buildActivity(GeofenceGridActivity.class,
                new Intent(app, GeofenceGridActivity.class)).setup().get();
        RecyclerView list = grid.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(3, list.getAdapter().getItemCount());

        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent overviewIntent = AppTestSupport.nextStartedActivity(5000);
        assertEquals(GeofencePlaceOverviewActivity.class.getName(), overviewIntent.getComponent().getClassName());
        GeofencePlaceOverviewActivity overview = Robolectric.buildActivity(GeofencePlaceOverviewActivity.class, overviewIntent)
                .setup().get();
        assertEquals("Home", overview.getSupportActionBar().getTitle().toString());

        grid.findViewById(R.id.button_map).performClick();
        Intent mapIntent = AppTestSupport.nextStartedActivity(5000);
        assertEquals(AllGeofencesOnMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(AllGeofencesOnMapActivity.class, mapIntent).setup().get().isFinishing());
    }
}
