/*
 * Checks the scrapbook under Robolectric. It covers the chrono page's button that switches
 * snapshots on, off and into burst, the JPEG files saved when a racer passes the camera in colour
 * or motion mode, and the gallery page that lists, enlarges, selects, reverses and deletes them.
 * Camera tests build NV21 preview frames by hand and push them through the camera shadow's preview
 * callback, with AppGlobals.executor swapped for a direct executor. Gallery tests write small
 * JPEGs straight into Main3Activity.storagePath and identify each thumbnail by its tag, which
 * holds the file path. State is read back from static fields of Main3Activity and AppGlobals after
 * each step.
 */
package com.selletor.colortrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The scrapbook from the started app: the chrono page's scrapbook button, snapshots saved from
 * NV21 preview frames made here during a camera-colour race, and the gallery page.
 */
@Config(instrumentedPackages = "com.selletor.colortrax")
public class ScrapbookTest extends AppTest {

    /**
     * NV21 sizes follow from these: W*H = 307200 luma bytes, then W*H/2 = 153600 chroma bytes, so
     * a frame is 460800 bytes.
     */
    static final int W = 640, H = 480;
    /** The racer's chroma pair, far from the grey background's (128, 128). */
    static final byte RACER_A = (byte) 0x40, RACER_B = (byte) 0xE0;
    /**
     * ViewPager indices that showGallery turns to; the chrono page is visited first so the
     * scrapbook page is entered afresh.
     */
    static final int PAGE_CHRONO = 1, PAGE_SCRAPBOOK = 3;

    /**
     * Runs before every test, so the camera modes open the camera without the enable-camera dialog
     * that SetupFlowTest checks for.
     */
    @Before
    public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    // ---------------------------------------------------------------- camera race

    /** A grey frame; with racer, every chroma pair is the racer's colour. */
    static byte[] frame(boolean racer) {
        // Sized as W*H*3/2: one luma byte per pixel plus one interleaved chroma pair per 2x2 pixel
        // block.
        byte[] f = new byte[W * H * 3 / 2];
        // Luma is 100 in both kinds of frame, so racer and background frames differ only in their
        // chroma bytes.
        Arrays.fill(f, 0, W * H, (byte) 100);
        // Steps two bytes at a time through the chroma plane; its length, 153600, is even, so f[i
        // + 1] always stays in range.
        for (int i = W * H; i < f.length; i += 2) {
            // 128 is the neutral chroma value, which makes a non-racer frame plain grey.
            f[i] = racer ? RACER_A : (byte) 128;
            f[i + 1] = racer ? RACER_B : (byte) 128;
        }
        return f;
    }

    /** Hands a frame to the camera's preview callback, 5 ms on the app's (looper) clock after the last. */
    static void feed(boolean racer) {
        // Advancing the clock before each frame gives consecutive frames distinct, increasing
        // times that the pass and lap timing below depend on.
        wait(5);
        // Analysis handed to the direct executor runs inside this call, before it returns.
        shadowOf(AppGlobals.camera).invokePreviewCallback(frame(racer));
        // Runs the main-looper work the frame queued, such as laps, saves and toasts, so the
        // caller's next assertion sees its effects.
        idle();
    }

    /** The racer passes the camera: three frames in view, then gone for more than 100 ms. */
    static void pass() {
        // Three racer frames 5 ms apart; the 120 ms wait then exceeds the 100 ms gap, so the
        // following grey frame ends the pass.
        feed(true);
        feed(true);
        feed(true);
        wait(120);
        feed(false);
    }

    /**
     * Camera-colour mode at the quick-race location with the camera's surface up, the exposure
     * accepted and the background registered; a racer of the test's colour stands at the location.
     */
    void cameraIdle() {
        // Replacing the executor has to follow start() and come before any frame is fed.
        start();
        // frames are analysed on the executor; run that work as it is handed over
        AppGlobals.executor = MoreExecutors.newDirectExecutorService();
        chooseMode(R.id.button_mode_colortrax);
        setLocation("quick-race");
        // surfaceCreated is delivered by hand to every callback registered on the fake holder,
        // then surfaceChanged with the W by H frame size, which lets the camera preview begin.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(Main3Activity.cameraView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, W, H);
        idle();
        // Passes the same two chroma bytes that frame(true) writes, so racer frames carry this
        // racer's colour; Color.RED is the colour given separately.
        AppGlobals.currentLocation.registerRacer(new Racer("Red", "R1", Color.RED, RACER_B, RACER_A, AppGlobals.currentLocation.id));
        // Accepting the exposure ends the exposure step; the single grey frame fed after it comes
        // before any racer frame.
        Main3Activity.acceptButton.performClick();
        idle();
        feed(false);
    }

    /** From cameraIdle: the racer in the line-up, then the race started from the chrono. */
    static void startRace() {
        // Puts the first listed racer into the first slot, and the dialog's positive button
        // confirms the line-up.
        pickRacer(0, FIRST_RACER_POSITION);
        button(RaceDialog.racersDialog, AlertDialog.BUTTON_POSITIVE);
        // Tapping the chrono time starts the race; the 20 s wait runs the start sequence on the
        // looper clock before the running state is checked.
        Main3Activity.controllers.chronoFragment.chronoTime.performClick();
        idle();
        wait(20000);
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
    }

    static MyImageButton scrapbookButton() {
        return Main3Activity.controllers.chronoFragment.scrapbookButton;
    }

    static void longPress(View v) {
        v.performLongClick();
        idle();
    }

    static void tap(View v) {
        v.performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * listFiles gives null when the folder is absent or is a plain file, which becomes an empty
     * list, so counting works before any snapshot exists.
     */
    static List<File> snapshots() {
        File[] files = new File(Main3Activity.storagePath).listFiles();
        return files == null ? Collections.<File>emptyList() : Arrays.asList(files);
    }

    // ---------------------------------------------------------------- gallery

    static File makeFile(String name) throws IOException {
        // The folder is made here so gallery tests need no camera run to create it.
        File dir = new File(Main3Activity.storagePath);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 blank bitmap compressed at quality 90 gives a small but valid JPEG for the
            // gallery to load.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static View scrapbookPage() {
        return Main3Activity.controllers.scrapbookFragment.getView();
    }

    /** Turns to the gallery page (from the chrono page) and lets it lay out. */
    static RecyclerView showGallery() {
        // Without first moving to another page, a second call after new files are added might not
        // show them; galleryListsSnapshots relies on the second call listing both files.
        Main3Activity.viewPager.setCurrentItem(PAGE_CHRONO);
        idle();
        Main3Activity.viewPager.setCurrentItem(PAGE_SCRAPBOOK);
        // The 100 ms lets the page and its RecyclerView lay out before the grid is returned.
        wait(100);
        return scrapbookPage().findViewById(R.id.recyclerview);
    }

    static ImageView thumbnail(RecyclerView grid, int position) {
        // Only laid-out positions have a view holder; for any other position this call throws a
        // NullPointerException.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.snapshot_imageview);
    }

    static List<String> shownPaths(RecyclerView grid) {
        List<String> paths = new ArrayList<>();
        // Reads each adapter position's tag in order, so every item must be on screen; the grids
        // used here are small enough for that.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) paths.add((String) thumbnail(grid, i).getTag());
        return paths;
    }

    static View closeup() {
        return scrapbookPage().findViewById(R.id.closeup_view);
    }

    static void confirmDelete() {
        // Taps delete, accepts the confirmation dialog, then waits 100 ms so the files are removed
        // and the grid refreshed before assertions.
        tap(scrapbookPage().findViewById(R.id.button_scrapbook_delete));
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        wait(100);
    }

    // ---------------------------------------------------------------- 1. enable and burst

    @Test
    public void scrapbookButtonEnablesOnLongPressAndTogglesBurstOnTap() throws Exception {
        cameraIdle();
        MyImageButton button = scrapbookButton();
        // While disabled, a short tap only shows the hint and leaves the mode unchanged.
        tap(button);
        assertEquals("long-click to enable or disable", toast());
        assertEquals(AppGlobals.ScrapbookMode.scrapbook_disabled, AppGlobals.scrapbookMode);

        longPress(button);
        assertEquals("scrapbook enabled", toast());
        assertEquals(AppGlobals.ScrapbookMode.scrapbook_enabled, AppGlobals.scrapbookMode);
        // The green tint marks the enabled state; 0 further down means no tint once it is
        // disabled.
        assertEquals(Color.GREEN, button.tintColor);

        // Once enabled, each tap toggles between enabled and burst.
        tap(button);
        assertEquals(AppGlobals.ScrapbookMode.scrapbook_burst, AppGlobals.scrapbookMode);
        tap(button);
        assertEquals(AppGlobals.ScrapbookMode.scrapbook_enabled, AppGlobals.scrapbookMode);

        // Enters burst first, so the long press is tested from burst rather than from enabled.
        tap(button);
        longPress(button);  // burst included, a long press switches it off
        assertEquals("scrapbook disabled", toast());
        assertEquals(AppGlobals.ScrapbookMode.scrapbook_disabled, AppGlobals.scrapbookMode);
        assertEquals(0, button.tintColor);
    }

    @Test
    public void longPressAsksForMissingStorageAccessAndIsRefusedWhileRacing() throws Exception {
        cameraIdle();
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to Q makes the long press ask for local storage access; the finally
        // block restores the real value so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            longPress(scrapbookButton());
            TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
            assertEquals(activity.getString(R.string.text_enable_local_storage), title.getText().toString());
            assertEquals(AppGlobals.ScrapbookMode.scrapbook_disabled, AppGlobals.scrapbookMode);
            // The neutral button is pressed on the storage dialog, and the mode stays disabled.
            button(dialog(), AlertDialog.BUTTON_NEUTRAL);

            // With write access granted, the same long press now enables the scrapbook directly.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            longPress(scrapbookButton());
            assertEquals(AppGlobals.ScrapbookMode.scrapbook_enabled, AppGlobals.scrapbookMode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // Once the race is running, a long press is refused with a toast and the enabled mode is
        // kept.
        startRace();
        longPress(scrapbookButton());
        assertEquals("not available during race", toast());
        assertEquals(AppGlobals.ScrapbookMode.scrapbook_enabled, AppGlobals.scrapbookMode);
    }

    // ---------------------------------------------------------------- 2. snapshots

    @Test
    public void passesInACameraRaceSaveOneSnapshotEachOrSeveralInBurst() throws Exception {
        cameraIdle();
        longPress(scrapbookButton());
        startRace();
        // A single pass in enabled mode gives one lap and one file named
        // colortrax-snapshot-<digits>.jpg.
        pass();
        assertEquals(1, AppGlobals.currentRace.laps.size());
        List<File> saved = snapshots();
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getName().matches("colortrax-snapshot-\\d+\\.jpg"));

        tap(scrapbookButton());  // burst
        // Waiting minLapMillis lets the next pass count as a lap; in burst it adds three files,
        // giving 1 + 3.
        wait((int) Main3Activity.minLapMillis);  // past the lap lock-out
        pass();
        assertEquals(1 + 3, snapshots().size());

        // the snapshots are what the gallery page shows
        assertEquals(4, showGallery().getAdapter().getItemCount());
    }

    @Test
    public void disabledScrapbookSavesNothingWhileTheSpeechEngineIsUp() throws Exception {
        cameraIdle();
        // as on a device, whose speech engine has started (Robolectric has none)
        Main3Activity.ttsReady = true;
        // With the scrapbook still disabled, the pass is timed as a lap but no file is written.
        startRace();
        pass();
        assertEquals(1, AppGlobals.currentRace.laps.size());
        assertTrue(snapshots().isEmpty());
    }

    @Test
    public void aSnapshotThatCannotBeSavedIsReported() throws Exception {
        cameraIdle();
        longPress(scrapbookButton());
        // a plain file stands where the snapshot folder should be made
        new File(Main3Activity.storagePath).getParentFile().mkdirs();
        assertTrue(new File(Main3Activity.storagePath).createNewFile());
        startRace();
        // Two racer frames after the start reach the save, which fails because a file occupies the
        // folder's path; the failure is reported by toast.
        feed(true);
        feed(true);
        assertEquals("Error saving snapshot", toast());
    }

    /** A motion frame: grey level 10, with a 320x192 block at level 100 when moved. */
    static byte[] motionFrame(boolean moved) {
        // Chroma bytes are left at 0 in both kinds of frame, so only luma changes between still
        // and moved frames.
        byte[] f = new byte[W * H * 3 / 2];
        // The moved block is 320*192 = 61440 pixels, a fifth of the 307200 in the frame.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) f[y * W + x] = (byte) (moved && x < 320 && y < 192 ? 100 : 10);
        return f;
    }

    /**
     * Same timing as feed: 5 ms on the clock, then the frame, then the queued work.
     */
    static void feedMotion(boolean moved) {
        wait(5);
        shadowOf(AppGlobals.camera).invokePreviewCallback(motionFrame(moved));
        idle();
    }

    @Test
    public void motionRacePassSavesOneSnapshotWhenEnabledAndSeveralInBurst() throws Exception {
        // Motion mode registers no coloured racer; only surfaceChanged is emitted before the
        // exposure is accepted.
        start();
        AppGlobals.executor = MoreExecutors.newDirectExecutorService();
        chooseMode(R.id.button_mode_motiondetect);
        setLocation("motion-race");
        shadowOf(Main3Activity.cameraView).getFakeSurfaceHolder().emitSurfaceChanged(0, W, H);
        idle();
        Main3Activity.acceptButton.performClick();
        idle();
        // The racers dialog is accepted as it opens, and the scrapbook is enabled before the race
        // starts.
        button(RaceDialog.racersDialog, AlertDialog.BUTTON_POSITIVE);
        longPress(scrapbookButton());
        Main3Activity.controllers.chronoFragment.chronoTime.performClick();
        wait(20000);
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);

        // A still frame first, then the block appears, a still frame follows within the pass, and
        // after 120 ms a still frame ends it, giving one lap and one file.
        feedMotion(false);
        feedMotion(true);   // enters
        feedMotion(false);  // still moving
        wait(120);
        feedMotion(false);  // left
        assertEquals(1, AppGlobals.currentRace.laps.size());
        assertEquals(1, snapshots().size());

        tap(scrapbookButton());  // burst
        wait((int) Main3Activity.minLapMillis);
        // Moved, still, moved frames 5 ms apart after the lock-out; burst must add at least three
        // files to the first one.
        feedMotion(true);
        feedMotion(false);
        feedMotion(true);
        assertTrue(snapshots().size() >= 1 + 3);
    }

    // ---------------------------------------------------------------- 3. gallery page

    @Test
    public void galleryListsSnapshotsShowsCloseUpAndSelectsOnLongClick() throws Exception {
        start();
        RecyclerView grid = showGallery();
        // With no files the grid is empty and the empty-gallery text is visible; after two files
        // are added the text is hidden.
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, scrapbookPage().findViewById(R.id.gallery_textview_empty).getVisibility());

        File a = makeFile("colortrax-snapshot-1.jpg");
        File b = makeFile("colortrax-snapshot-2.jpg");
        grid = showGallery();
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, scrapbookPage().findViewById(R.id.gallery_textview_empty).getVisibility());
        List<String> shown = shownPaths(grid);
        // Sorted so that only the set of paths is compared, not the grid's order.
        Collections.sort(shown);
        assertEquals(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()), shown);

        ImageView first = thumbnail(grid, 0);
        // A tap opens the close-up with the thumbnail's path as its tag; tapping the close-up
        // hides it again.
        tap(first);
        assertEquals(View.VISIBLE, closeup().getVisibility());
        assertEquals(first.getTag(), closeup().getTag());
        tap(closeup());
        assertEquals(View.GONE, closeup().getVisibility());

        // A long press toggles selection, which shows as a colour filter on the thumbnail; a
        // second long press clears it.
        longPress(first);
        assertNotNull(first.getColorFilter());
        longPress(first);
        assertNull(first.getColorFilter());
    }

    @Test
    public void galleryListsOnlyTheJpegsOfTheSnapshotFolder() throws Exception {
        start();
        File jpeg = makeFile("colortrax-snapshot-1.jpg");
        makeFile("chart.png");
        makeFile("notes.txt");
        // A copy of the JPEG placed in the parent folder, together with the .png and .txt files,
        // shows that only .jpg files directly in the snapshot folder are listed.
        File elsewhere = new File(new File(Main3Activity.storagePath).getParentFile(), "photo.jpg");
        Files.copy(jpeg.toPath(), elsewhere.toPath());
        assertEquals(Collections.singletonList(jpeg.getAbsolutePath()), shownPaths(showGallery()));
    }

    // ---------------------------------------------------------------- 4. delete and reverse

    @Test
    public void deleteRemovesTheSelectedFilesAndReverseFlipsTheOrder() throws Exception {
        start();
        makeFile("colortrax-snapshot-1.jpg");
        makeFile("colortrax-snapshot-2.jpg");
        makeFile("colortrax-snapshot-3.jpg");
        RecyclerView grid = showGallery();
        // With nothing selected, delete only shows a hint toast.
        tap(scrapbookPage().findViewById(R.id.button_scrapbook_delete));
        assertEquals("Long-click to select images to delete", toast());

        List<String> before = shownPaths(grid);
        // Reverse must give exactly the reversed order of the paths listed just before.
        tap(scrapbookPage().findViewById(R.id.button_scrapbook_reverse));
        wait(100);
        List<String> reversed = new ArrayList<>(before);
        Collections.reverse(reversed);
        assertEquals(reversed, shownPaths(grid));

        // Selects the first and last of the reversed order; after confirming, only the middle file
        // remains, on disk and in the grid.
        longPress(thumbnail(grid, 0));
        longPress(thumbnail(grid, 2));
        confirmDelete();
        assertFalse(new File(reversed.get(0)).exists());
        assertFalse(new File(reversed.get(2)).exists());
        assertTrue(new File(reversed.get(1)).exists());
        assertEquals(Collections.singletonList(reversed.get(1)), shownPaths(grid));
    }

    @Test
    public void aSelectedThumbnailShownAgainForAnotherImageIsNoLongerSelected() throws Exception {
        start();
        // Forty files, numbered 10 to 49, are more than fit on screen, so scrolling makes the
        // RecyclerView rebind the first holder's ImageView to another image.
        for (int i = 10; i < 50; i++) makeFile("colortrax-snapshot-" + i + ".jpg");
        RecyclerView grid = showGallery();
        ImageView first = thumbnail(grid, 0);
        String path = (String) first.getTag();
        longPress(first);
        // Scrolls one thumbnail height at a time, at most 12 times, until the selected ImageView's
        // tag shows a different path.
        for (int i = 0; i < 12 && path.equals(first.getTag()); i++) {
            grid.scrollBy(0, first.getHeight());
            idle();
        }
        assertFalse(path.equals(first.getTag()));
        // The rebound view no longer counts as selected: delete gives the hint toast and all 40
        // files remain.
        tap(scrapbookPage().findViewById(R.id.button_scrapbook_delete));
        assertEquals("Long-click to select images to delete", toast());
        assertEquals(40, snapshots().size());
    }

    @Test
    public void deleteTakesOnlyTheCloseUpOrNothingWhenRefused() throws Exception {
        start();
        makeFile("colortrax-snapshot-1.jpg");
        makeFile("colortrax-snapshot-2.jpg");
        RecyclerView grid = showGallery();
        List<String> paths = shownPaths(grid);

        // Selects the first thumbnail, taps delete and refuses with the negative button, so the
        // file stays.
        longPress(thumbnail(grid, 0));
        tap(scrapbookPage().findViewById(R.id.button_scrapbook_delete));
        button(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(paths.get(0)).exists());

        tap(thumbnail(grid, 1));  // the close-up drops the thumbnail selection
        // After the close-up of the second image is opened, delete removes only that image, hides
        // the close-up and leaves the first image as the grid's only entry.
        confirmDelete();
        assertTrue(new File(paths.get(0)).exists());
        assertFalse(new File(paths.get(1)).exists());
        assertEquals(View.GONE, closeup().getVisibility());
        assertEquals(Collections.singletonList(paths.get(0)), shownPaths(grid));
    }
}
