package net.zaldavik.android;

import android.content.Intent;

import java.util.function.BooleanSupplier;

import net.zaldavik.android.core.AddFamilyMember;
import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.core.ZaldaVikRegistrar;
import net.zaldavik.stub.server.ZaldaVikServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** What the job tests share: the replacement server, and waiting for the app's background work. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** A fresh replacement server for each test, with the app pointed at it. */
    public static final class ServerRule extends ExternalResource {
        public ZaldaVikServer server;

        @Override
        protected void before() throws Throwable {
            server = ZaldaVikServer.start(0);
            System.setProperty("zaldavik.server", server.baseUrl());
        }

        @Override
        protected void after() {
            System.clearProperty("zaldavik.server");
            server.stop();
        }
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results to it),
     * for at most the given time; returns whether it held.
     */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Waits for the next screen the app starts, or null when none starts in time. */
    public static Intent nextStartedActivity(long millis) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** The family e-mail and password signUp creates. */
    public static final String FAMILY_EMAIL = "ann@example.com";
    public static final String FAMILY_PASSWORD = "secret1";

    /**
     * This phone creates a family as its create and profile screens do (the app's own requests:
     * authorize type 1, add member "Ann") and syncs it, so the app is signed in as its admin.
     */
    public static void signUp() {
        Config.setString("emailid", FAMILY_EMAIL);
        Config.setString("password", FAMILY_PASSWORD);
        Config.setString("familyname", "Smiths");
        Config.setString("memberName", "Ann");
        org.junit.Assert.assertEquals(200, Authorize.authorize(1, true));
        org.junit.Assert.assertEquals(200, AddFamilyMember.addMember());
        org.junit.Assert.assertEquals(200, new ZaldaVikRegistrar().registerWithServer());
    }
}
