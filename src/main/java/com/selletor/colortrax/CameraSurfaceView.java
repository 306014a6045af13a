/*
 * Shows the camera preview and turns each preview frame into race events. getCamera reads the
 * preview size, derives the luma-plane and frame sizes, queues eight frame buffers and starts the
 * preview. Each delivered frame is stored in frameData and handed to AppGlobals.executor, where
 * processPreviewFrame picks a path from Main3Activity.appState, runMode and detectionMode. Those
 * paths sample colors for setup (getCurrentPixel, quantizeRect), check readiness before a race
 * (checkPreRace), or time laps by color (trackRects, handleRaceChange) or by motion
 * (handleMotionDetect). Results reach the UI as runnables posted to Main3Activity.mainHandler, and
 * the processing paths end by handing the buffer back to the camera with addCallbackBuffer so it
 * can be refilled.
 */
package com.selletor.colortrax;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * getCamera sets the preview dimensions and lumaSize = previewWidth * previewHeight; lumaSize
     * is also the byte offset where the interleaved chroma pairs begin in each frame.
     */
    public int previewWidth, lumaSize;
    /**
     * targetX/targetY is the pixel sampled while choosing a color; surfaceChanged centres it at
     * 320/240, and a targetX of -1 stops sampling. currentColor and currentColorAlt both receive
     * the same RGB value from getCurrentPixel.
     */
    public int targetX, targetY, currentColor, currentColorAlt;
    public byte pixelValueH, pixelValueI, pixelValueJ;
    public boolean triggered;
    private boolean frameMatched;
    /**
     * Number of upcoming frames to skip: processPreviewFrame counts it down by one per frame and
     * returns each skipped buffer unprocessed. It is static, so all instances share it.
     */
    public static int debounceFrames;
    private int previewHeight;
    private int detectedRacers;
    /**
     * Last detection result seen by the frame paths: a racer bit set from collectRacerBits in
     * color modes, or 0/1 (a racer number before a race) in motion mode. A change against it is
     * what triggers ready checks and lap events.
     */
    public final AtomicInteger lastDetected;
    public byte lumaSample, chromaUSample, chromaVSample;
    /**
     * Most recent frame delivered by the camera, read by getCurrentPixel and quantizeRect. It is
     * one of the queued callback buffers, so its contents change once that buffer is handed back
     * and refilled.
     */
    private byte[] frameData;
    private int frameSize;
    /**
     * Countdown shared by handleScrapbook and trackRects to decide which frames are saved as
     * snapshots.
     */
    private final AtomicInteger scrapbookCounter;
    public final SparseIntArray quantizedCounts;
    private SurfaceHolder surfaceHolder;
    public boolean enabled = false;

    /**
     * Both constructors do the same setup: they register this view for surface callbacks, so that
     * surfaceChanged later sets up the camera, and they create the counters and the count map.
     */
    public CameraSurfaceView(Context context) {
        super(context);
        scrapbookCounter = new AtomicInteger(0);
        lastDetected = new AtomicInteger();
        triggered = false;
        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        quantizedCounts = new SparseIntArray();

    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrapbookCounter = new AtomicInteger(0);
        lastDetected = new AtomicInteger();
        triggered = false;
        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        quantizedCounts = new SparseIntArray();
    }


    /**
     * Registers the buffered preview callback and starts the preview on AppGlobals.camera. The
     * camera must already exist, and frames only arrive while buffers are queued; getCamera queues
     * them before calling here.
     */
    private void startPreview() {

        final Camera.PreviewCallback c = new Camera.PreviewCallback() {


            // Runs once per delivered frame. The heavy work goes to the executor so the camera
            // callback returns quickly, and the buffer stays out of the camera's pool until the
            // processing path returns it.
            public void onPreviewFrame(final byte[] data, Camera camera) {
                try {
                        frameData = data;

                        AppGlobals.executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                processPreviewFrame(data, System.currentTimeMillis());
                            }
                        });
                }
                catch(Exception e) {
                    // If dispatch fails, the buffer is returned here; otherwise it would never be
                    // refilled and the pool of eight buffers would shrink.
                    AppGlobals.reportException(e);
                    if(AppGlobals.camera != null)
                        AppGlobals.camera.addCallbackBuffer(data);
                }
            }
        };

        try {
            AppGlobals.camera.setPreviewDisplay(surfaceHolder);
            // With buffers, the camera only fills buffers passed to addCallbackBuffer and drops a
            // frame when none is free, so slow processing lowers the frame rate instead of piling
            // up work.
            AppGlobals.camera.setPreviewCallbackWithBuffer(c);
            AppGlobals.camera.startPreview();
        } catch (IOException e) {
            AppGlobals.reportException(e);
            Main3Activity.showError("ERROR: cannot start camera preview");
        }
    }

    /**
     * Arms a one-shot background capture: the next frame processed in this state becomes the
     * background, and the state then returns to idle.
     */
    public static void registerBackground() {
        Main3Activity.appState = Main3Activity.AppState.state_registerBackground;
    }

    private void processPreviewFrame(byte[] data, long timestamp) {

        // Skipped frames still go back to the camera; without addCallbackBuffer they would be lost
        // from the buffer pool.
        if(debounceFrames > 0) {
            debounceFrames--;
            AppGlobals.logDebug(":::CameraSV::", "debounce_framecount: " + debounceFrames);
            AppGlobals.camera.addCallbackBuffer(data);
            return;
        }

        switch(Main3Activity.appState) {

            case state_registerBackground: {
                AppGlobals.logDebug(":::CameraSV::", "doPreviewCallback: state_registerBackground");
                // The state is set to idle at once on the worker thread, so a following frame
                // already queued on the executor does not register the background a second time;
                // the posted changeState then updates the UI side.
                Main3Activity.appState = Main3Activity.AppState.state_idle;
                // init sizes the detector to the current preview before the background frame is
                // stored.
                AppGlobals.colorDetector.init(previewWidth, previewHeight, lumaSize);
                AppGlobals.colorDetector.registerBackground(data);
                AppGlobals.camera.addCallbackBuffer(data);
                Main3Activity.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Main3Activity.changeState(Main3Activity.AppState.state_idle);
                    }
                });
                return;
            }

            case state_adjust_motion: {
                if(AppGlobals.motionDetector.detectMotion(timestamp, data, previewWidth, previewHeight)) {
                    Main3Activity.playDetectionBeep();
                }
                if (AppGlobals.camera != null) {
                    AppGlobals.camera.addCallbackBuffer(data);
                }
                return;
            }

            case state_selectcolor: {
                handleSelectColor(data);
                return;
            }

            case state_pre_race:

                // In motion mode, motion makes the detector's racer ready and sets detectedRacers
                // to that racer's number; a frame without motion keeps the previous value, so
                // checkPreRace only reacts when it differs from lastDetected.
                if(Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect) {

                    if(AppGlobals.motionDetector.detectMotion(timestamp, data, previewWidth, previewHeight)) {

                        Main3Activity.playDetectionBeep();
                        Main3Activity.playDetectionBeep();
                        AppGlobals.motionDetector.racer.running.set(true);
                        detectedRacers = AppGlobals.motionDetector.racer.number;
                    }
                }
                else {
                    // In color mode, collectRacerBits returns the bit set of racers seen in this
                    // frame, which checkPreRace tests against each racer's channelMask.
                    detectedRacers = AppGlobals.colorDetector.collectRacerBits(data, timestamp);
                }

                checkPreRace(detectedRacers);
                lastDetected.set(detectedRacers);
                AppGlobals.camera.addCallbackBuffer(data);
                return;

            // Only the motion-mode false-start check is handled here. Otherwise break leaves the
            // switch and the countdown frame goes on into the lap paths below, as do states that
            // have no case.
            case state_countdown:

                if(Main3Activity.controllers.raceOptionsFragment.falseStartOn &&
                        Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect) {

                    handleMotionTrigger(data);
                    AppGlobals.camera.addCallbackBuffer(data);
                    return;
                }
                break;
            case state_verifycolor: {
                AppGlobals.colorDetector.updateRacerPresence(data, timestamp, Main3Activity.selectedRacer);
                AppGlobals.camera.addCallbackBuffer(data);
                return;
            }
        }

        // With no racers there is nothing to time, so the frame is only returned.
        if(AppGlobals.currentRace.racers.size() == 0) {
            if(AppGlobals.camera != null)
                AppGlobals.camera.addCallbackBuffer(data);
            return;
        }

        if (Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect) {
            handleMotionDetect(timestamp, data);
            if (AppGlobals.camera != null) {
                AppGlobals.camera.addCallbackBuffer(data);
            }
            return;
        }

        // 1: race-wide change detection, 0: per-racer tracking
        int detectionMode = Main3Activity.detectionMode;
        if (detectionMode == 1) {

            handleRaceChange(data, timestamp);
            if (AppGlobals.camera != null) {
                AppGlobals.camera.addCallbackBuffer(data);
            }
            return;
        }

        // A detectionMode other than 0 or 1 skips tracking and only returns the buffer.
        if(detectionMode == 0) {
            trackRects(data, timestamp);
        }
        if (AppGlobals.camera != null) {
            AppGlobals.camera.addCallbackBuffer(data);
        }
    }

    /**
     * Each frame with any racer bit beeps and advances the scrapbook counter. Only a change of the
     * bit set against lastDetected posts raceChangeRunnable and restarts the scrapbook countdown
     * at 2.
     */
    private void handleRaceChange(byte[] data, long timestamp) {

        detectedRacers = AppGlobals.colorDetector.collectRacerBits(data, timestamp);

        if(detectedRacers > 0) {
            Main3Activity.playDetectionBeep();
            handleScrapbook(timestamp, data, 0);
        }

        if(lastDetected.get() != detectedRacers) {
            lastDetected.set(detectedRacers);
            AppGlobals.logDebug(":::CameraSV::", "change Detected: " + detectedRacers);

            if(detectedRacers > 0 ) {
                // With scrapbook_enabled, the counter becomes 2 and this call drops it to 1, so
                // the snapshot is taken at the next detection frame, when the counter reaches 0.
                handleScrapbook(timestamp, data, 2);
            }
            Main3Activity.mainHandler.post(Main3Activity.raceChangeRunnable);
        }
    }

    /**
     * triggered latches, so falseStartTask is posted once until something sets triggered back to
     * false.
     */
    private void handleMotionTrigger(byte[] data) {
        if (triggered) {
            return;
        }
            if(AppGlobals.motionDetector.detectMotion(System.currentTimeMillis(), data, previewWidth, previewHeight)) {
                triggered = true;
                Main3Activity.mainHandler.post(Main3Activity.controllers.chronoFragment.falseStartTask);
            }
    }

    /**
     * Acts only when the detected bit set differs from lastDetected. A racer becomes ready once
     * every bit of its channelMask is present: mask 0b0101 passes with 0b0111 but not with 0b0110,
     * and a mask of 0 passes on any change. Ready racers stay running. When all racers are
     * running, or there are none, and the state is still pre-race, the countdown starts.
     */
    private void checkPreRace(int nowdetected) {
        AppGlobals.logDebug(":::CameraSV::", "detectPreRace nowdetected / detectedRacers: " + nowdetected + " / " + lastDetected.get());
        boolean all_ready = true;

        if(lastDetected.get() != nowdetected) {
            int mask;
            AppGlobals.logDebug(":::CameraSV::", "detectPreRace change detected");
            for (Racer racer : AppGlobals.currentRace.racers.values()) {
                mask = racer.channelMask;

            if ((!racer.running.get()) && (((mask & nowdetected) == mask)))
                {
                    Main3Activity.playBeep();
                    Main3Activity.showMessage(racer.name + " ready ... ");
                    Main3Activity.controllers.remoteLink.sendCommandAll("SAY::" + racer.name + " ready", 0);
                    racer.running.set(true);
                }
                if (!racer.running.get()) {
                    all_ready = false;
                }
            }

            lastDetected.set(nowdetected);
            Main3Activity.mainHandler.post(Main3Activity.tickerUpdater);
            if(!all_ready || Main3Activity.appState != Main3Activity.AppState.state_pre_race) return;

            // The state is switched before the speech, so later frames no longer take the pre-race
            // path, and the countdown is started once, from the speakThen callback.
            Main3Activity.appState = Main3Activity.AppState.state_countdown;
            Main3Activity.speakThen("All racers ready", new Runnable() {
                @Override
                public void run() {
                    Main3Activity.controllers.remoteLink.sendCommandAll("SAY::all racers ready", 0L);
                    Main3Activity.startCountdown();
                }
            });
        }
        return;
    }

    /**
     * Counts the colors in the 64x64 block whose top-left corner is (x, y) in the last frame.
     * Pixels with luma above 64 are grouped by their two quantized chroma bytes, and the groups,
     * most frequent first, become selectedRacer.quantizedColors. Indexes are not checked, so the
     * block must lie inside the preview.
     */
    public void quantizeRect(int x, int y) {
        int x2 = x + 64;
        int y2 = y + 64;
        quantizedCounts.clear();

        AppGlobals.logDebug(":::CameraSV::", "multi rect: " + x + "/" + y + " -  "  + x2 + "/" + y2);

        Map<Integer, Integer> mm = new HashMap<>();
        for(; y < y2; y++) {
            for(int i = x; i < x2; ++i) {

                lumaSample = frameData[(previewWidth * y) + i];
                // Each chroma row holds previewWidth bytes of pairs and covers two luma rows, so
                // pixel (i, y) uses the pair at row y>>1 and column i rounded down to even; for
                // (5, 3) that is lumaSize + previewWidth + 4.
                byte chromaUSample = frameData[lumaSize + ((y>>1)*previewWidth+(i & ~1)) + 0];
                byte chromaVSample = frameData[lumaSize + ((y>>1)*previewWidth+(i & ~1)) + 1];
// Pixels with luma of 64 or less are skipped. After an increment, breaking out of the labeled
// block avoids the put that would restart the color at 1.
region:         if((0xFF & lumaSample) > 64) {
                    // Key layout: the quantized first chroma byte sits in bits 8 and up, the
                    // quantized second byte in the low byte.
                    int color_code = (ColorDetector.quantize(chromaUSample, 2) << 8) | ColorDetector.quantize(chromaVSample, 2);
                    if(mm.containsKey(color_code)) {
                        mm.put(color_code, mm.get(color_code) + 1);
                        break region;
                    }
                    mm.put(color_code, 1);
                }
            }
        }

        Set<Map.Entry<Integer, Integer>> set = mm.entrySet();
        ArrayList<Map.Entry<Integer, Integer>> list = new ArrayList<>(set);
        // most frequent colors first
        Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>()
        {
            @Override
            public int compare(Map.Entry<Integer, Integer> o1,
                               Map.Entry<Integer, Integer> o2) {
                return (o2.getValue()).compareTo(o1.getValue());
            }

        });
        // Colors with equal counts keep the HashMap iteration order, because Collections.sort is
        // stable.
        Main3Activity.selectedRacer.quantizedColors = list;
        Main3Activity.logDebug("temp_racer.quantizedColors.size: " + Main3Activity.selectedRacer.quantizedColors.size());
        }

    /**
     * Saves snapshots only in the running state with scrapbooking on. A nonzero p restarts the
     * counter at p, while p = 0 just advances it. In scrapbook_burst, each call saves while the
     * counter is above -5, so after a restart at 2 the restarting call and the six after it save
     * (2 down to -4). In scrapbook_enabled, the counter counts down and one snapshot is saved on
     * the call that reaches 0.
     */
    private void handleScrapbook(long timestamp, byte[] data, int p) {

        if(Main3Activity.appState != Main3Activity.AppState.state_running)
            return;

        if(AppGlobals.scrapbookMode == AppGlobals.ScrapbookMode.scrapbook_disabled)
            return;

        if(p != 0) scrapbookCounter.set(p);

        if(AppGlobals.scrapbookMode == AppGlobals.ScrapbookMode.scrapbook_burst) {
            if(scrapbookCounter.get() > -5) {
                AppGlobals.logDebug(":::CameraSV::", "handleScrapbook() burst: " + scrapbookCounter.get());
                scrapbookCounter.decrementAndGet();
                ScrapbookFragment.saveSnapshot(data, timestamp, previewWidth, previewHeight);
            }
            }
        if(AppGlobals.scrapbookMode == AppGlobals.ScrapbookMode.scrapbook_enabled && (scrapbookCounter.get() > 0)) {
            AppGlobals.logDebug(":::CameraSV::", "handleScrapbook(): " + scrapbookCounter.get());
            if(scrapbookCounter.decrementAndGet() == 0) {
                ScrapbookFragment.saveSnapshot(data, timestamp, previewWidth, previewHeight);
            }
        }

    }

    /**
     * Samples the target pixel of the latest frame for color selection; a targetX of -1 disables
     * sampling, and the buffer goes back either way.
     */
    private void handleSelectColor(byte[] data) {
        if(targetX != -1)
            getCurrentPixel(targetX, targetY);
        AppGlobals.camera.addCallbackBuffer(data);
    }

    /**
     * Times laps per racer by color. A racer is skipped while hidden or while the frame is earlier
     * than racer.totalTime, which after each exit holds the end of the minimum-lap lockout. The
     * racer's pitIndex and groupIndex serve as the two chroma bytes to look for: a
     * colorClusterLevel above 0 requires a block of matching pairs, otherwise a count of single
     * pairs.
     */
    private void trackRects(byte[] data, long timestamp) {
        // A ConcurrentModificationException, raised when the racers map changes during the loop,
        // abandons the remaining racers for this frame.
        try {
            for (Racer racer : AppGlobals.currentRace.racers.values()) {

                if (racer.hidden || timestamp < racer.totalTime) {
                    continue;
                }

                if(Main3Activity.colorClusterLevel > 0) {
                    frameMatched = matchesColorBlock(data, racer.pitIndex, racer.groupIndex);
                }
                else {
                    frameMatched = matchesColorCount(data, racer.pitIndex, racer.groupIndex);
                }

                if (frameMatched) {
                    racer.lastPassTime.set(timestamp);
                }

                // The exit check below also runs on an enter frame, but lastPassTime was just set
                // to timestamp, so it cannot pass then.
                if (racer.running.get() != frameMatched) {

                    if (frameMatched) {
                        AppGlobals.logDebug(":::CameraSV::", "enter frame: " + timestamp);
                        racer.elapsed = timestamp;
                        if(AppGlobals.scrapbookMode == AppGlobals.ScrapbookMode.scrapbook_enabled &&
                                Main3Activity.appState == Main3Activity.AppState.state_running)
                            scrapbookCounter.set(0);
                        racer.running.set(true);
                    }

                    // Exit needs more than 100 ms without a match. With a last match at 1000 ms,
                    // an unmatched frame at 1050 changes nothing; one at 1120 records the pass at
                    // 1020 and locks the racer out until 1120 + minLapMillis.
                    if (timestamp > (racer.lastPassTime.get() + 100L)) {
                        AppGlobals.logDebug(":::CameraSV::", "exit frame: " + timestamp);
                        racer.timeStamp = timestamp - 100L;
                        racer.totalTime = timestamp + Main3Activity.minLapMillis;
                        racer.running.set(false);
                        // The lap and the blinker are posted only in the running state; in other
                        // states the running flag and the lockout still update.
                        if (Main3Activity.appState == Main3Activity.AppState.state_running) {
                            Main3Activity.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Main3Activity.postNewLap(racer);
                                }
                            });
                            Main3Activity.mainHandler.post(racer.blinker);
                        }
                    }
                    // Posted on every enter or exit, and also on unmatched frames inside the 100
                    // ms grace, since running then still differs from frameMatched.
                    Main3Activity.mainHandler.post(Main3Activity.tickerUpdater);
                }

                // The counter is reset to 0 on entry and then counts matched frames, so a value of
                // 2 saves on the second matched frame. Burst mode saves every matched frame.
                if(frameMatched && Main3Activity.appState == Main3Activity.AppState.state_running
                        && AppGlobals.scrapbookMode != AppGlobals.ScrapbookMode.scrapbook_disabled) {

                    if(AppGlobals.scrapbookMode == AppGlobals.ScrapbookMode.scrapbook_enabled)
                        scrapbookCounter.incrementAndGet();

                    if(AppGlobals.scrapbookMode == AppGlobals.ScrapbookMode.scrapbook_burst || (scrapbookCounter.get() == 2)) {
                        ScrapbookFragment.saveSnapshot(data, timestamp, previewWidth, previewHeight);
                    }
                }
            }
        }
        catch(ConcurrentModificationException e) {
            // the caller hands the buffer back to the camera
            return;
        }
    }

    /*
     * checks 2x2 chroma pairs (more with a higher cluster level) around each position
     */
    private boolean matchesColorBlock(byte[] data, byte uPixel, byte vPixel) {

        // Scans chroma pairs from lumaSize in steps of 2 and returns true at the first position
        // where every checked pair passes isInFrame, with the odd byte compared to uPixel and the
        // even byte to vPixel. Level 1 checks pairs i and i+2 on this chroma row and the same two
        // on the next row (offset previewWidth). Level 2 adds i+4 and two pairs two rows down;
        // level 3 adds i+6 and two pairs three rows down.
        int stride2 = previewWidth * 2;
        int stride3 = previewWidth * 3;

        // The loop stops stride3 + 3 bytes before the end, so the farthest read, i + stride3 + 3,
        // stays inside the array.
        for(int i = lumaSize; i < data.length - stride3 - 3; i+=2) {

            if(!isInFrame(Math.abs(data[i+1] - uPixel),
                    Math.abs(data[i] - vPixel), AppGlobals.colorPadding, AppGlobals.motionPadding)) {
                continue;
            }
            if(!isInFrame(Math.abs(data[i+3] - uPixel),
                    Math.abs(data[i+2] - vPixel), AppGlobals.colorPadding, AppGlobals.motionPadding)) {
                continue;
            }
            if(!isInFrame(Math.abs(data[i+previewWidth+1] - uPixel),
                    Math.abs(data[i + previewWidth] - vPixel), AppGlobals.colorPadding, AppGlobals.motionPadding)) {
                continue;
            }
            if(!isInFrame(Math.abs(data[i + previewWidth+3] - uPixel),
                    Math.abs(data[i+previewWidth+2] - vPixel), AppGlobals.colorPadding, AppGlobals.motionPadding)) {
                continue;
            }
            if(Main3Activity.colorClusterLevel > 1) {
                if(!isInFrame(Math.abs(data[i + 5] - uPixel),
                        Math.abs(data[i + 4] - vPixel), AppGlobals.colorPadding, AppGlobals.motionPadding)) {
                    continue;
                }
                if(!isInFrame(Math.abs(data[i + stride2 + 1] - uPixel),
                        Math.abs(data[i + stride2] - vPixel), AppGlobals.colorPadding, AppGlobals.motionPadding)) {
                    continue;
                }
                if(!isInFrame(Math.abs(data[i + stride2 + 3] - uPixel),
                        Math.abs(data[i + stride2 + 2] - vPixel), AppGlobals.colorPadding, AppGlobals.motionPadding)) {
                    continue;
                }
            }
            if(Main3Activity.colorClusterLevel > 2) {
                if(!isInFrame(Math.abs(data[i + 7] - uPixel),
                        Math.abs(data[i + 6] - vPixel), AppGlobals.colorPadding, AppGlobals.motionPadding)) {
                    continue;
                }
                if(!isInFrame(Math.abs(data[i + stride3 + 1] - uPixel),
                        Math.abs(data[i + stride3] - vPixel), AppGlobals.colorPadding, AppGlobals.motionPadding)) {
                    continue;
                }
                if(!isInFrame(Math.abs(data[i + stride3 + 3] - uPixel),
                        Math.abs(data[i + stride3 + 2] - vPixel), AppGlobals.colorPadding, AppGlobals.motionPadding)) {
                    continue;
                }
            }
            // A match beeps as a side effect, once per racer per matching frame.
            Main3Activity.playDetectionBeep();
            return true;
        }
        return false;
    }

    /**
     * Times laps for a single racer from motion. With no motion racer set, it only beeps on
     * motion. Otherwise detectedRacers is 1 on a frame with motion and 0 without, and a change
     * against lastDetected is an enter or an exit.
     */
    private void handleMotionDetect(long timestamp, byte[] data) {
        if(AppGlobals.camera == null) return;
        detectedRacers = 0;
        if(AppGlobals.motionDetector.racer == null) {
            if(AppGlobals.motionDetector.detectMotion(timestamp, data, previewWidth, previewHeight)) {
                Main3Activity.playDetectionBeep();
            }
            return;
        }

        if(AppGlobals.motionDetector.detectMotion(timestamp, data, previewWidth, previewHeight)) {
            detectedRacers = 1;
            AppGlobals.motionDetector.racer.lastPassTime.set(timestamp);
            Main3Activity.playDetectionBeep();
            handleScrapbook(timestamp, data, 0);
        }

        if(detectedRacers != lastDetected.get()) {
            if(detectedRacers == 1) {
                // Entry is accepted only after the lockout in totalTime. lastDetected is updated
                // only when entry is accepted, so motion during the lockout is checked again on
                // each following frame.
                if(timestamp > AppGlobals.motionDetector.racer.totalTime) {
                    AppGlobals.motionDetector.racer.totalTime = timestamp + Main3Activity.minLapMillis;
                    AppGlobals.logDebug(":::CameraSV::", "enter frame: " + timestamp);
                    AppGlobals.motionDetector.racer.elapsed = timestamp;

                    AppGlobals.motionDetector.racer.running.set(true);
                    lastDetected.set(detectedRacers);

                    Main3Activity.mainHandler.post(Main3Activity.motionLapRunnable);

                    handleScrapbook(timestamp, data, 2);
                }
            }
            else {
                // Exit waits more than 100 ms past the last motion frame, records the pass at that
                // last motion time, and starts a new minLapMillis lockout from now.
                if(timestamp > (AppGlobals.motionDetector.racer.lastPassTime.get() + 100)) {
                    AppGlobals.logDebug(":::CameraSV::", "exit frame: " + timestamp);
                    AppGlobals.motionDetector.racer.timeStamp = AppGlobals.motionDetector.racer.lastPassTime.get();
                    AppGlobals.motionDetector.racer.totalTime = timestamp + Main3Activity.minLapMillis;
                    AppGlobals.motionDetector.racer.running.set(false);
                    lastDetected.set(detectedRacers);
                    Main3Activity.playBackgroundAudio("exitframe", timestamp, AppGlobals.motionDetector.racer);
                    Main3Activity.mainHandler.post(Main3Activity.motionLapRunnable);
                }
            }
        }
    }

    /**
     * Converts the pixel at (x, y) of the latest frame to RGB, each channel clamped to 0..255,
     * then posts frameUpdater so the UI redraws. Red gains from the first chroma byte and blue
     * from the second; luma 128 with both chroma bytes at 128 gives grey (128, 128, 128).
     */
    public void getCurrentPixel(int x, int y) {
        int red, green, blue;
        AppGlobals.logDebug(":::CameraSV::", "getCurrentPixel");

        // luma plane first, then interleaved chroma pairs for every 2x2 block
        lumaSample = frameData[(previewWidth * y) + x];
        chromaUSample = frameData[lumaSize + ((y >> 1) * previewWidth + (x & ~1))];
        chromaVSample = frameData[lumaSize + ((y >> 1) * previewWidth + (x & ~1)) + 1];
        red = (int) Math.max(0, Math.min(255, ((0xFF & lumaSample) + (1.4075 * ((0xFF & chromaUSample) - 128)))));
        green = (int) Math.max(0, Math.min(255, ((0xFF & lumaSample) - (0.3455 * ((0xFF & chromaVSample) - 128)) - (0.7169 * ((0xFF & chromaUSample) - 128)))));
        blue = (int) Math.max(0, Math.min(255, (0xFF & lumaSample) + (1.779 * ((0xFF & chromaVSample) - 128))));
        currentColor = Color.argb(0xff, red, green, blue);
        currentColorAlt = Color.argb(0xff, red, green, blue);
        Main3Activity.mainHandler.post(Main3Activity.frameUpdater);
    }

    /**
     * Counts single chroma pairs anywhere in the frame that pass isInFrame (odd byte against u,
     * even byte against v) and returns true as soon as the count exceeds 4, that is at the fifth
     * match, beeping once.
     */
    private boolean matchesColorCount(byte[] data, byte u, byte v) {

        int u_count = 0;
        int cd;
        for (int ii = lumaSize; ii < data.length; ii+=2) {

            cd = Math.abs(data[ii] - v);
            if(isInFrame(Math.abs(data[ii+1] - u), cd,
                    AppGlobals.colorPadding, AppGlobals.motionPadding)) {
                u_count++;
            }

            if (u_count > 4) {
                Main3Activity.playDetectionBeep();
                return true;
            }
        }
        return false;
    }

    /**
     * Passes when both differences are under activeColorPadding, or one is under
     * activeColorPadding and the other under activeMotionPadding. For example, with 10 and 20, (5,
     * 15) passes and (15, 15) fails. Callers pass AppGlobals.colorPadding and
     * AppGlobals.motionPadding.
     */
    private boolean isInFrame(int cd, int pd, int activeColorPadding, int activeMotionPadding) {
        return ((pd < activeColorPadding) && (cd < activeColorPadding)) ||
                ((pd < activeColorPadding) && (cd < activeMotionPadding)) ||
                ((pd < activeMotionPadding) && (cd < activeColorPadding));
    }

    /**
     * Freezing shows the swatch and stops frames entirely; unfreezing hides it and registers the
     * callback again through startPreview.
     */
    public void freezePreview(boolean toFreeze) {
        AppGlobals.logDebug(":::CameraSV::", "freezePreview: " + toFreeze);
        if(toFreeze) {
            Main3Activity.swatchView.setVisibility(View.VISIBLE);
            AppGlobals.camera.stopPreview();
        }
        else {
            Main3Activity.swatchView.setVisibility(View.GONE);
            startPreview();
        }
    }

    /**
     * Reads the preview size and sizes frames as a full luma plane plus half as many chroma bytes,
     * so 640x480 gives lumaSize 307200 and frameSize 460800. Eight buffers are queued, so up to
     * eight frames can be out for processing before new frames are dropped.
     */
    private void getCamera() {
        AppGlobals.logDebug(":::CameraSV::", "getCamera");
        if(AppGlobals.camera == null) {
            Main3Activity.showError("ERROR: cannot connect to camera");
            Main3Activity.controllers.raceDialog.close();
            return;
        }

        try {

            Camera.Parameters parameters = AppGlobals.camera.getParameters();

            previewHeight = parameters.getPreviewSize().height;
            previewWidth = parameters.getPreviewSize().width;
        }
        catch(RuntimeException e) {
            AppGlobals.reportException(e);
            Main3Activity.showError("ERROR: cannot initialize camera");
            Main3Activity.changeMode(Main3Activity.RunMode.mode_unselected);
            Main3Activity.controllers.raceDialog.close();
            return;
        }
        lumaSize = previewHeight * previewWidth;
        frameSize = (previewHeight*previewWidth) * 3/2;

        for(int i = 0; i < 8; i++) {
            AppGlobals.camera.addCallbackBuffer(new byte[frameSize]);
        }

        byte[] temp = new byte[frameSize];
        startPreview();
        AppGlobals.logDebug(":::CameraSV::", "getcamera done");
    }

    /**
     * Forces a 640x480 surface and centres the color target. Outside a race, it stops the preview
     * and sets the camera up again through getCamera, so the frame sizes and buffers follow the
     * current parameters.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppGlobals.logDebug(":::CameraSV::", "surfaceChanged: " + width + "/" + height);
        surfaceHolder = holder;
        surfaceHolder.setFixedSize(640, 480);
        targetX = 320;
        targetY = 240;
        try {
            // leave a running preview alone while a race is under way
            if (AppGlobals.camera != null && (Main3Activity.appState == Main3Activity.AppState.state_running
                    || Main3Activity.appState == Main3Activity.AppState.state_countdown)) {
                return;
            }
            if (AppGlobals.camera != null) {
                AppGlobals.camera.stopPreview();
                getCamera();
            }
            if (AppGlobals.camera == null) {
                Main3Activity.showError("surfaceChanged: cannot connect to camera");
                AppGlobals.logMessage("surfaceChanged: cannot connect to camera, camera = null");
            }
        } catch (Exception e) {
            Main3Activity.showError("surfaceChanged: cannot connect to camera");
            AppGlobals.reportException(e);
        }
    }

    /**
     * Only fixes the surface size; camera setup waits for surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppGlobals.logDebug(":::CameraSV::", "surfaceCreated");
        holder.setFixedSize(640, 480);
    }

    /**
     * Detaches the preview display and callback from the camera without releasing it, and resets
     * the motion detector.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppGlobals.logDebug(":::CameraSV::", "surfaceDestroyed");
        try {
            if (AppGlobals.camera != null) {
                AppGlobals.camera.stopPreview();
                AppGlobals.camera.setPreviewCallback(null);
                AppGlobals.camera.setPreviewDisplay(null);
            }
            AppGlobals.motionDetector.reset();
        } catch (Exception e) {
            AppGlobals.reportException(e);
        }
    }
}
