package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The tours (U42): each pages its slides and ends where the code sends it. */
@RunWith(RobolectricTestRunner.class)
public class ToursTest {

    private static Intent nextScreen() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void appTourFromHelpPagesItsEightCardsAndTheButtonClosesIt() {
        // The intent HelpActivity's "App tour" entry builds.
        Intent fromHelp = new Intent(RuntimeEnvironment.getApplication(), ApplicationTour.class).putExtra("TYPE", "help");
        ApplicationTour tour = Robolectric.buildActivity(ApplicationTour.class, fromHelp).setup().get();
        ViewPager pager = tour.findViewById(R.id.pager);

        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(tour.getString(R.string.card1_title), ((TextView) pager.findViewById(R.id.fragment_project_tour_title)).getText().toString());
        // The carousel turns by itself every three seconds.
        assertTrue(AppTestSupport.idleUntil(() -> pager.getCurrentItem() == 1, 5000));

        tour.findViewById(R.id.startFamiliApp).performClick();

        assertTrue(tour.isFinishing());
        assertNull(nextScreen());
    }

    @Test
    public void tabTourSkipsAndStepsBackWithinItsSixImages() {
        ActivityController<ZaldaVikTourNew> controller = Robolectric.buildActivity(ZaldaVikTourNew.class).setup();
        ZaldaVikTourNew tour = controller.get();
        ViewPager pager = tour.findViewById(R.id.tab_view_pager);
        View skip = tour.findViewById(R.id.skip);

        for (int i = 0; i < 6; i++) {
            skip.performClick();
        }
        assertEquals("skip stops on the last of the six images", 5, pager.getCurrentItem());
        tour.findViewById(R.id.back_to_map).performClick();
        assertEquals(4, pager.getCurrentItem());
        for (int i = 0; i < 5; i++) {
            tour.findViewById(R.id.back_to_map).performClick();
        }
        assertEquals(0, pager.getCurrentItem());
        assertFalse(tour.isFinishing());
        assertNull(nextScreen());
    }

    @Test
    public void featureTourEndsInFamilySetup() {
        ZaldavikFeatures features = Robolectric.buildActivity(ZaldavikFeatures.class).setup().get();
        ViewPager pager = features.findViewById(R.id.feature_view_pager);
        Button next = features.findViewById(R.id.feature_bottom_button);

        for (int page = 1; page <= 5; page++) {
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(features.getString(R.string.get_started_done), next.getText().toString());
        assertEquals(View.VISIBLE, features.findViewById(R.id.feature_dot5).getVisibility());
        assertNull(nextScreen());

        next.performClick();

        Intent setup = nextScreen();
        assertEquals(CreateJoinFamilyActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("splashscreen", setup.getStringExtra(FamilyContant.tag));
        assertTrue(Config.getBoolean("getstartedfeaturefp"));
        assertTrue(features.isFinishing());
    }
}
