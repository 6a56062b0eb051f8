package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.work.WorkInfo;

import net.zaldavik.android.BackgroundFixture.OtherPhone;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.core.MemberSetting;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.protocol.FamilyData;
import net.zaldavik.android.workers.GetLocationWorker;
import net.zaldavik.android.workers.RegistrarWorker;
import net.zaldavik.stub.server.ZaldaVikServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B3/B11 periodic sync and B4 location fetch, run by WorkManager against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    @Rule
    public AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    private String familyId;

    @Before
    public void ownFamily() {
        BackgroundFixture.startProcess();
        familyId = BackgroundFixture.createOwnFamily("anna@example.com", "Anna");
    }

    private static void sync() throws Exception {
        BackgroundFixture.sync();
    }

    @Test
    public void periodicSyncStoresTheFamilyAndItsMembersAndSchedulesTheLocationFetch() throws Exception {
        sync();

        ZaldaVikServer.Family family = rule.server.family(familyId);
        assertTrue(DatabaseInterface.hasFamily(familyId));
        assertEquals("Family Anna", DatabaseInterface.getFamilyField(0, familyId));
        assertEquals(1, GetFamilyMembers.getMemberList(familyId).size());
        FamilyData row = DatabaseInterface.getFamilyData(familyId);
        assertEquals(String.valueOf(family.membersVer), row.memberStatus);
        assertEquals(String.valueOf(family.placesVer), row.placeStatus);
        assertEquals(String.valueOf(family.settingsVer), row.alertStatus);
        assertEquals("900", Config.getString2("getlocationreqtimefp"));
        assertTrue(Config.getLongSafe("last_sync_time") > 0);
        assertNotNull("the location fetch is scheduled", BackgroundFixture.uniqueWork("GetLocationWorker"));
    }

    @Test
    public void movedCountersRefetchMembersPlacesAndSettings() throws Exception {
        sync();
        OtherPhone bob = OtherPhone.join(rule.server, familyId, "bob-device", "Bob");
        String placeId = bob.addPlace(familyId, "School", 52.52, 13.40);
        bob.call("/family/api/setting/update", new JSONObject().put("uuid", Config.getString2("uuidFP"))
                .put("familyid", familyId).put("speedlimit", "55"));

        sync();

        ZaldaVikServer.Family family = rule.server.family(familyId);
        FamilyData row = DatabaseInterface.getFamilyData(familyId);
        assertEquals(String.valueOf(family.membersVer), row.memberStatus);
        assertEquals(String.valueOf(family.placesVer), row.placeStatus);
        assertEquals(String.valueOf(family.settingsVer), row.alertStatus);
        assertEquals(2, GetFamilyMembers.getMemberList(familyId).size());
        assertEquals("School", GetPlaces.findPlace(placeId, familyId).name);
        assertEquals(55, MemberSetting.settingsByUuid.get(Config.getString2("uuidFP")).speedLimit);
    }

    @Test
    public void aFamilyGoneFromTheServerIsRemovedHere() throws Exception {
        // Dora makes her own family, this phone joins it by its code, and later Dora removes it.
        JSONObject other = BackgroundFixture.post(rule.server, "/family/api/authorize?type=1", new JSONObject()
                .put("emailid", "dora@example.com").put("password", "pw").put("deviceid", "dora-device")
                .put("familyname", "Dora's").put("isfirst", "true"));
        String otherId = other.getString("familyid");
        OtherPhone dora = new OtherPhone(rule.server, other.getString("authid"), other.getString("uuid"));
        assertEquals(200, new net.zaldavik.android.core.InvitationCode(rule.server.family(otherId).icode).submitInvitationCode());
        sync();
        assertTrue(DatabaseInterface.hasFamily(otherId));

        dora.call("/family/api/deviceprofile/deletemember", new JSONObject().put("familyid", otherId)
                .put("uuid", new JSONArray().put(Config.getString2("uuidFP"))));
        sync();

        assertFalse(DatabaseInterface.hasFamily(otherId));
        assertTrue(DatabaseInterface.hasFamily(familyId));
        assertEquals(familyId, Config.getFamilyId());
    }

    @Test
    public void locationFetchStoresOnlyFixesNewerThanTheLastOne() throws Exception {
        OtherPhone bob = OtherPhone.join(rule.server, familyId, "bob-device", "Bob");
        long now = System.currentTimeMillis();
        bob.uploadFix(now - 60000, 52.50, 13.30);
        sync();
        assertEquals(WorkInfo.State.ENQUEUED, BackgroundFixture.runUniqueWork("GetLocationWorker").getState());
        assertEquals(String.valueOf(now - 60000), GetLocationWorker.getLastReceivedTime(bob.uuid));

        bob.uploadFix(now - 30000, 52.51, 13.31);
        BackgroundFixture.runUniqueWork("GetLocationWorker");

        assertEquals(String.valueOf(now - 30000), GetLocationWorker.getLastReceivedTime(bob.uuid));
        Cursor rows = DatabaseInterface.query("LOCATION", new String[] {"_latitude"}, "_memberid=?", new String[] {bob.uuid}, "_time");
        assertEquals("each fix is stored once", 2, rows.getCount());
        rows.moveToLast();
        assertEquals(52.51, rows.getDouble(0), 0);
        rows.close();
    }
}
