/*
 * Boots Main3Activity through Robolectric's whole start-up and checks what start-up left behind:
 * three locations found by name and two races in AppGlobals.database, and a showing dialog that
 * holds the manual-mode button. When the shot system property names a file, it paints the
 * activity's window, a dark wash and the centred dialog into one bitmap and saves that as a PNG.
 * The activity is then paused, stopped and destroyed, and queued work is flushed before the test
 * returns.
 */
package com.selletor.colortrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.QueuedWork;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would and, with -Dshot=FILE, writes a PNG of its first screen (real
 * pixels need StartShot's native graphics).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startSeedsDatabaseAndShowsModeDialog() throws Exception {
        ActivityController<Main3Activity> controller = Robolectric.buildActivity(Main3Activity.class).setup();
        // Runs what was posted to the main looper during setup, so the database reads and the
        // dialog lookup below see that work done.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(AppGlobals.database.getLocationDao().getLocationByName("manual-race", "manual"));
        assertNotNull(AppGlobals.database.getLocationDao().getLocationByName("motion-race", "motion"));
        assertNotNull(AppGlobals.database.getLocationDao().getLocationByName("quick-race", "circuit"));
        assertEquals(2, AppGlobals.database.getRaceDao().findSince(0).size());

        // the layouts are built for portrait: turning the phone does not make the Activity again
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getPackageManager()
                .getActivityInfo(controller.get().getComponentName(), 0).screenOrientation);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.button_mode_manual));

        String shot = System.getProperty("shot");
        // An unset or empty property skips all drawing, so a plain test run writes no file.
        if (shot != null && !shot.isEmpty()) {
            View root = controller.get().getWindow().getDecorView().getRootView();
            // The root has a laid-out size because setup() made the window visible; a width or
            // height of 0 would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            // The dialog has its own window, so the root's drawing leaves it out; the activity is
            // first dimmed with alpha 128 black, then the dialog is painted over it.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            View dialogView = dialog.getWindow().getDecorView();
            // Centres the dialog, e.g. a 1080x1920 root and a 900x600 dialog give a shift of (90,
            // 660).
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        controller.pause().stop().destroy();
        // Blocks until work queued with QueuedWork, such as SharedPreferences apply() writes, has
        // finished, so none of it runs on into the next test.
        QueuedWork.waitToFinish();  // as in AppTest.stopApp
    }
}
