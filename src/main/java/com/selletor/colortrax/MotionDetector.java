/*
 * Detects motion in camera frames by comparing coarse brightness grids between successive calls.
 * detectMotion sums the first width×height bytes of each frame, one per pixel, into a 10×8 grid of
 * 64×64-pixel cells, compares each cell with the previous frame's grid, counts cells whose
 * neighbours also changed, and reports motion when that count falls inside a window. start must
 * run before detectMotion, because it sets the thresholds, creates the heatmap and creates the
 * counter that detectMotion writes. The heatmap shows per-cell levels only while the app is in the
 * motion-adjust state.
 */
package com.selletor.colortrax;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.atomic.AtomicInteger;

class MotionDetector {

    private SensorManager sensorManager = null;
    private final Sensor accelSensor = null;
    private final Sensor gyroSensor = null;
    private SensorEventListener listener;
    private AtomicInteger motionCount;
    public int frameIndex;
    /**
     * Minimum change in a scaled cell sum for a cell to count as changed; start lowers it to 32.
     */
    public int pixelThreshold = 64;
    public int threshold;
    /**
     * The changed-cell count must exceed this before detectMotion reports motion.
     */
    public int minMotionCells;
    public Racer racer;
    public Bitmap heatmap;
    private int[][] previousFrame;

    MotionDetector() {
        frameIndex = 0;
    }

    public void stop() {
        if (sensorManager != null) {
            AppGlobals.logDebug(":::MotionDetect","unreg sensorMgr");
            sensorManager.unregisterListener(listener, accelSensor);
            sensorManager.unregisterListener(listener, gyroSensor);
            sensorManager = null;
        }
    }

    /**
     * Forgets the previous frame, so the next detectMotion call has nothing to compare.
     */
    public void reset() {
        previousFrame = null;
    }


    /**
     * Resets the tuning values on every start, overriding any earlier changes, and keeps one 10×8
     * heatmap with one pixel per grid cell across restarts.
     */
    public void start() {
        pixelThreshold = 32;
        threshold = 25;
        minMotionCells=8;

        if( heatmap == null) {
            heatmap = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888 );
        }
        Main3Activity.motionImage.setImageBitmap(heatmap);

        // The progress bar is scaled to 35 cells, just above the 32-cell upper limit on motion.
        Main3Activity.controllers.chronoFragment.motionProgress.setMax(35);
        motionCount = new AtomicInteger(0);

        Main3Activity.motionImage.setImageBitmap(heatmap);


    }

    public boolean detectMotion(long ts, byte[] data, int width, int height) {
        boolean ourMotion = false;
        int v = 0;
        int i = 0;

        // Shifting coordinates right by 6 maps pixels to 64-pixel cells, so frames must be at most
        // 640 wide and 512 high; a larger frame would index past this grid.
        int [][] f = new int[10][8];
        // build cell motionCheckGrid: sum of each 64x64 pixel block

        for (int y = 0; y < height; y++) {
            i = y * width;
            final int cellY = y >> 6;
            for (int x = 0; x < width; x++) {
                final int cellX = x >> 6;
                // Masking with 0xFF turns the signed byte into a brightness from 0 to 255.
                v = 0xFF & data[i + x];
                // On emulators, bytes equal to the characters 'F' or 'u' are replaced with a
                // random value from 0 to 7.
                if( AppGlobals.isEmulator && (v == 'F' || v=='u')) {
                    v = (int) (Math.random() * 8.0);
                }

                f[cellX][cellY] = f[cellX][cellY] + v;
            }
        }
        int count = 0;

        // The first frame after start or reset has no previous grid, so count stays 0 and no
        // motion is reported.
        if (previousFrame != null ) {

            int y = 0;
            int x = 0;
            try {
                // Only cells up to x=8 and y=6 are tested, because cellMotionLevel also reads the
                // cell to the right and the cell below; this gives at most 63 counted cells.
                for (; y < 7; y++) {
                    for (x = 0; x < 9; x++) {
                        int marked = cellMotionLevel(f, x, y);
                        // Only level 2 or higher counts (the cell and its right neighbour both
                        // changed), so an isolated changed cell shows yellow on the heatmap but
                        // adds nothing.
                        if ((marked > 1)) {
                            count++;
                            if( Main3Activity.appState == Main3Activity.AppState.state_adjust_motion ) {
                                heatmap.setPixel(x, y, Color.GREEN);
                            }
                        } else if(marked == 1){
                            if( Main3Activity.appState == Main3Activity.AppState.state_adjust_motion ) {
                                heatmap.setPixel(x, y, Color.YELLOW);
                            }
                        } else {
                            if( Main3Activity.appState == Main3Activity.AppState.state_adjust_motion ) {
                                heatmap.setPixel(x, y, Color.TRANSPARENT);
                            }
                        }
                    }
                }
                if( Main3Activity.appState == Main3Activity.AppState.state_adjust_motion ) {

                }
            } catch (Exception ex) {
                Main3Activity.playErrorSound();
                AppGlobals.logDebug(":::MotionDetect","** exception: " + x + " / " + y + " = " + v);
                motionCount.set(0);
            }
        }
        motionCount.set(count);
        // The current grid becomes the baseline for the next call, so motion is always measured
        // against the immediately preceding frame.
        previousFrame = f;

        Main3Activity.controllers.chronoFragment.motionProgress.setProgress(count);
        if( Main3Activity.appState == Main3Activity.AppState.state_adjust_motion ) {
            Main3Activity.motionImage.postInvalidate();
        }
        // With minMotionCells at 8, motion needs 9 to 31 changed cells; a count of 32 or more,
        // such as a change across the whole scene, is rejected.
        if (count > minMotionCells && count < 32) {
            // found some movement,ok
            ourMotion = true;
        }

        return ourMotion;
    }

    private int cellDifference(int[][] f, int x, int y) {
        // Each 4096-pixel cell sum is at most 1,044,480, and shifting by 11 scales it to 0–510. A
        // difference above 32 therefore means the cell's average brightness moved by more than 16
        // levels.
        return Math.abs((previousFrame[x][y] >> 11) - (f[x][y] >> 11));
    }

    /**
     * Level 1 means this cell changed, level 2 means the cell to its right also changed, and level
     * 3 means the cell below changed as well; a neighbour is checked only when the previous test
     * passed.
     */
    private int cellMotionLevel(int[][] f, int x, int y) {
        int level = 0;
        if (cellDifference(f, x, y) > pixelThreshold) {
            level = 1;
            if (cellDifference(f, x+1, y) > pixelThreshold) {
                level = 2;
                if (cellDifference(f, x, y+1) > pixelThreshold) {
                    level = 3;
                }
            }
        }
        return level;
    }
}
