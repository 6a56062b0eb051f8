package net.zaldavik.android;

import static net.zaldavik.android.MainScreenFixture.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.zaldavik.android.core.DatabaseInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The old twins of the main screen's jobs, reached as the running app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class OldMainScreenTest extends MomsFamily {

    private static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        AppTestSupport.idleUntil(() -> false, 200);
        return a;
    }

    private static List<String> storedNotes() {
        List<String> notes = new ArrayList<>();
        try (Cursor c = DatabaseInterface.getInstance().query("QUICKNOTE", null, null, null, null)) {
            while (c.moveToNext()) {
                notes.add(c.getString(c.getColumnIndex("_notelist")));
            }
        }
        return notes;
    }

    @Test
    public void quickNotesAreEditedAddedAndSaved() throws Exception {
        DatabaseInterface.insertDefaultQuickNotes();
        // As the old main screen's menu (action_quick_note) starts it: that screen itself needs Play services' map views.
        EditQuickNoteActivity editor = (EditQuickNoteActivity) start(new Intent(app(), EditQuickNoteActivity.class));
        LinearLayout rows = editor.findViewById(R.id.noteContainer);
        assertEquals(5, rows.getChildCount());
        ((EditText) rows.getChildAt(1).findViewById(R.id.noteEditText)).setText("Running 10 min late.");
        editor.findViewById(R.id.save_Button).performClick();
        ((EditText) rows.getChildAt(4).findViewById(R.id.noteEditText)).setText("On my way.");
        rows.getChildAt(0).findViewById(R.id.itemDelete).performClick();
        Shadows.shadowOf(editor).clickMenuItem(R.id.item_save);

        assertEquals(java.util.Arrays.asList("Running 10 min late.", "How about dinner?", "Lots of love.", "On my way."), storedNotes());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void familyInformationRenamesTheFamilyOnTheServer() throws Exception {
        // Nothing in the build starts it; the old main screen's drawer (FamilyViewActivity$5$1, out of the build) did so.
        // Its family list in the action bar selects as a phone's spinner does (Robolectric's own re-fires on the same item).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            Activity info = start(new Intent(app(), FamilyInformationActivity.class));
            info.findViewById(R.id.img_edit_familyname).performClick();
            ((EditText) shownAlert().findViewById(R.id.familyname)).setText("Smith-Jones");
            shownAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppTestSupport.idleUntil(() -> "Smith-Jones".equals(rule.server.family(familyId).name)
                    && "Smith-Jones".equals(net.zaldavik.android.monitor.util.Config.getString("familyname")), 5000));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void oldTroubleshootLeadsToContactUsWhoseMailCarriesTheDeviceDetails() throws Exception {
        // As the Home sheet's member list (HomeVerticalAdapter) starts it for a stale member; that list is never shown.
        Intent troubleshoot = new Intent(app(), TroubleshootActivity.class).putExtra("member_uuid",
                net.zaldavik.android.monitor.util.Config.getString2("uuidFP")).putExtra("member_name", "Mom");
        start(troubleshoot).findViewById(R.id.contact_support).performClick();
        Intent contact = nextStarted();
        assertEquals(ContactUsActivity.class.getName(), contact.getComponent().getClassName());
        Activity contactUs = start(contact);
        ((EditText) contactUs.findViewById(R.id.subject_text)).setText("Mom not updating");
        ((EditText) contactUs.findViewById(R.id.message_text)).setText("Since yesterday");
        contactUs.findViewById(R.id.send_feedback_button).performClick();
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mom not updating", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Support Information"));
    }

    @Test
    public void memberInformationShowsTheMemberAnAlertsDetailOpens() throws Exception {
        String dad = dadReportsAndThisPhoneSyncs(5 * 60 * 1000);
        // As AlertInfoActivityNew's member photo starts it.
        Activity info = start(new Intent(app(), MemberInformationActivity.class).putExtra("MEMBER_UUID", uuidOf(rule.server, dad))
                .putExtra("CURRENT_LNG", 13.41).putExtra("CURRENT_LAT", 52.51));
        assertEquals("Dad", ((android.widget.TextView) info.findViewById(R.id.name)).getText().toString());
    }
}
