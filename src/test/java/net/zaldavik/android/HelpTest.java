package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zaldavik.android.msg.ui.MessengerConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The help screen (U41) as the old main screen's menu opens it: each entry opens what the code opens. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /** Clicks the entry with this key in the help list, as a tap on its row does; returns the next screen. */
    private static Intent tap(HelpActivity help, String key) {
        ListView list = help.getListView();
        PreferenceScreen screen = help.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + key);
    }

    @Test
    public void eachHelpEntryOpensItsTarget() {
        // The Play Store is a host app; it is here only so that "Rate us" has something to open.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, market);

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)).setup().get();

        List<String> keys = new ArrayList<>();
        for (int i = 0; i < help.getPreferenceScreen().getPreferenceCount(); i++) {
            keys.add(help.getPreferenceScreen().getPreference(i).getKey());
        }
        assertEquals(List.of("key_faq", "key_app_tour", "key_rate_us", "key_feedback_help", "contact_us_pref", "key_about_us"), keys);

        Intent faq = tap(help, "key_faq");
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(Uri.parse("http://support.example/knowledgebase"), faq.getData());

        Intent tour = tap(help, "key_app_tour");
        assertEquals(ApplicationTour.class.getName(), tour.getComponent().getClassName());
        assertEquals("help", tour.getStringExtra("TYPE"));

        Intent rate = tap(help, "key_rate_us");
        assertEquals(Uri.parse("market://details?id=net.zaldavik.android"), rate.getData());
        assertEquals("com.android.vending", rate.getPackage());

        Intent feedback = tap(help, "key_feedback_help");
        assertEquals(MessengerConversationActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("TiQuery", feedback.getStringExtra("sms_number"));

        assertEquals(ContactUsActivity.class.getName(), tap(help, "contact_us_pref").getComponent().getClassName());

        Intent about = tap(help, "key_about_us");
        assertEquals(AboutZaldaVikActivity.class.getName(), about.getComponent().getClassName());
        AboutZaldaVikActivity aboutScreen = Robolectric.buildActivity(AboutZaldaVikActivity.class, about).setup().get();
        assertEquals("Version 1.1.44_08Aug24", ((TextView) aboutScreen.findViewById(R.id.about_version)).getText().toString());
        assertEquals(help.getPreferenceScreen().findPreference("key_about_us").getSummary(), "1.1.44_08Aug24");
        assertFalse(help.isFinishing());
    }

    @Test
    public void rateUsWithoutThePlayStoreOpensNothing() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)).setup().get();

        assertNull(tap(help, "key_rate_us"));
        assertTrue(!help.isFinishing());
    }
}
