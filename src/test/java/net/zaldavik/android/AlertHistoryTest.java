package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** U24 (old twin): AlertHistoryActivity's panic tab pages its history with the load-more row. */
@RunWith(RobolectricTestRunner.class)
public class AlertHistoryTest {

    @Rule
    public AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    @Test
    public void loadMoreRowAppendsTheOlderPanicAlerts() throws Exception {
        AppTestSupport.Family family = AppTestSupport.Family.create(rule.server);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 25; i++) {
            // Panic alerts as the app stores them for the family.
            SMSData panic = new SMSData(now - i * 60_000L, "I need help! " + i, 3);
            panic.contact = family.familyId;
            panic.attachment = "Panic";
            SmsBroadcastReceiver.addMessageInDatabase(panic);
        }
        AlertHistoryActivity history = Robolectric.buildActivity(AlertHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlertHistoryActivity.class).putExtra("TAB_INDEX", 2))
                .setup().get();
        PanicAlertHistoryFragment[] panicTab = new PanicAlertHistoryFragment[1];
        assertTrue(AppTestSupport.idleUntil(() -> {
            for (Fragment f : history.getSupportFragmentManager().getFragments()) {
                if (f instanceof PanicAlertHistoryFragment && ((PanicAlertHistoryFragment) f).adapter != null) {
                    panicTab[0] = (PanicAlertHistoryFragment) f;
                }
            }
            return panicTab[0] != null && panicTab[0].adapter.getItemCount() == 21;
        }, 5000));
        PanicAlertHistoryFragment tab = panicTab[0];

        // The last row is the footer; its button loads the next (older) page.
        tab.recyclerView.scrollToPosition(20);
        AppTestSupport.idleUntil(() -> tab.recyclerView.findViewHolderForAdapterPosition(20) != null, 2000);
        View footer = tab.recyclerView.findViewHolderForAdapterPosition(20).itemView;
        footer.findViewById(R.id.load_more).performClick();

        assertTrue(AppTestSupport.idleUntil(() -> tab.adapter.getItemCount() == 25, 5000));
        assertEquals(25, tab.adapter.alertList.size());
    }
}
