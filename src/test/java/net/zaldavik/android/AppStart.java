package net.zaldavik.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.zaldavik.stub.server.ZaldaVikServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: Robolectric is the app's host. It starts the replacement server, launches the
 * app as Android would (the launcher activity resolved from the manifest), and follows each
 * activity the app starts, printing its name and texts and saving a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ZaldaVikServer server = ZaldaVikServer.start(0);
        System.setProperty("zaldavik.server", server.baseUrl());
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0);
            launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
            File dir = new File("target/screens");
            dir.mkdirs();
            for (int screen = 1; launch != null && screen <= 10; screen++) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
                launch = null;
                for (long end = System.currentTimeMillis() + 10000; launch == null && System.currentTimeMillis() < end; ) {
                    ShadowLooper.idleMainLooper();
                    launch = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    if (launch == null) {
                        Thread.sleep(100);
                    }
                }
                Activity activity = controller.get();
                View root = activity.getWindow().getDecorView();
                List<String> texts = new ArrayList<>();
                collectTexts(root, texts);
                System.out.println("SCREEN " + screen + ": " + cls.getName() + (activity.isFinishing() ? " (finished)" : ""));
                System.out.println("  texts: " + texts);
                save(root, new File(dir, String.format("%02d-%s.png", screen, cls.getSimpleName())));
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    List<String> dialogTexts = new ArrayList<>();
                    collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
                    System.out.println("  dialog: " + dialogTexts);
                    save(dialog.getWindow().getDecorView(), new File(dir, String.format("%02d-%s-dialog.png", screen, cls.getSimpleName())));
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
