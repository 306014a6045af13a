package com.selletor.colortrax;

import java.util.Iterator;

// presence detection
// multiple racers / colors

public class ColorDetector
{
    private static final String LOG_TAG = ":::ColorDetector";

    private Racer backgroundRacer;
    /**
     * Both maps are 64 x 64, indexed by color A then B after quantize(…, 2). That result is always
     * 0..63, so any byte pair is a valid index.
     */
    public Racer[][] backgroundMap;
    private Racer[][] raceMap;
    public int testCount;

    public  ColorDetector()
    {
        // Used until registerBackground builds a new map.
        raceMap = new Racer[64][64];   // 1/4 rez, A x B
    }


    /**
     * Only logs its arguments.
     */
    public void init( int width, int height, int lumaSize)
    {   AppGlobals.logDebug(LOG_TAG, "colordetector.init: " + width + " / " + height + " / " + lumaSize);
    }


    public void removeRacerFromMap( Racer racer, int spread)
    {
        int ba = quantize( racer.groupIndex, 2 );  // quantize A,B to 1/4 w x h = 64x64
        int bb = quantize( racer.pitIndex, 2 );
        AppGlobals.logDebug(LOG_TAG, "removeRacerFromRaceMap quant: " + ba + " : " + bb);

        // Same bounds as reserveRacerArea, so this clears the cells it marked. Upper bounds are
        // exclusive: with ba = 10 and spread 2, rows 8 to 11.
        int mina = Math.max( 0, ba - spread );     // limit masking to avoid buffer overrun in color map
        int maxa = Math.min( 64 -1, ba + spread );    // define limits using previous quantized value as CENTER of mask area

        int minb = Math.max( 0, bb - spread );     // limit masking to avoid buffer overrun in color map
        int maxb = Math.min( 64 -1, bb + spread );    // define limits using previous quantized value as CENTER of mask area

        for ( int v = mina; v < maxa; v++)    // clear the racer's area
        {
            for (int u = minb; u < maxb; u++)
            {
                raceMap[v][u] = null;
            }
        }
    }



    // test mode: counts a racer entering and then leaving the frame, up to 3 passes
    public void updateRacerPresence( byte[] frame, long now, Racer racer )
    {
        // Frames are ignored until totalTime, which the last exit set to the exit time plus
        // minLapMillis.
        if ( now < racer.totalTime  ) return;

        // racer enters the frame
        if ( !racer.running.get() && matchesRacerColor( frame, racer ))
        {
            // running marks the racer as inside the frame; elapsed keeps the entry time.
            racer.running.set(true);
            racer.elapsed = now;
            AppGlobals.logDebug(LOG_TAG, "test racer ENTER frame");
            return;
        }

        // racer leaves the frame at least 100 ms after entering
        if ( racer.running.get() && !matchesRacerColor( frame, racer  ) && now > (racer.elapsed + 100) )
        {
            // Exit needs the color gone and more than 100 past the entry time, so a flicker right
            // after entering does not count.
            AppGlobals.logDebug(LOG_TAG, "test racer EXIT frame");
            racer.running.set(false);
            racer.timeStamp = now;             // use timeStamp for event value...
            // Sets the lock-out that is checked at the top.
            racer.totalTime = racer.timeStamp + Main3Activity.minLapMillis;

            // testCount is not reset here. The posted runnable reads it when it runs, so it can
            // show a later count.
            testCount++;
            Main3Activity.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Main3Activity.setTopMessage(Main3Activity.appContext.getString(R.string.text_test_detection) + testCount + "/3" );
                    Main3Activity.acceptButton.setAlpha( 1.0f );
                }
            });
            // Only the third pass returns to idle and saves the color. Later passes only update
            // the message.
            if ( testCount == 3 )  {
                Main3Activity.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Main3Activity.playBeep();
                        Main3Activity.changeState(Main3Activity.AppState.state_idle);
                        Main3Activity.setSelectedColor( Main3Activity.cameraView.currentColorAlt, racer.pitIndex, racer.groupIndex );
                    }
                });
            }
        }
    }


    // true if the racer's quantized color appears anywhere in the frame

    private boolean matchesRacerColor( byte[] frame, Racer racer )
    {
        // get info to navigate in byte[] array
        CameraSurfaceView cam = Main3Activity.cameraView;
        // Bytes from lumaSize on are read as A,B pairs. Skipping previewWidth*3 bytes at each end
        // keeps p + 1 inside the frame.
        final int y_start = (int) ( cam.previewWidth * 3 ) + cam.lumaSize;   //skip first 3 rows of image
        final int y_limit = (int) (frame.length - (cam.previewWidth * 3 ));  // skip last 3 rows of image

        for (int p = y_start; p < y_limit; p += 2)
        {
            // get the color from image...
            int ba = quantize( frame[ p ], 2 );
            int bb = quantize( frame[ p + 1 ], 2 );

            if (ba == quantize(racer.groupIndex, 2) && bb == quantize(racer.pitIndex, 2) )  {     // check if color AB detected
                Main3Activity.playDetectionBeep();
                return true;            }
        }
        return false;
    }



    // returns the channel mask bits of all racers detected in the frame
    //    - colorClusterLevel requires neighbouring pixels of the same racer

    public int collectRacerBits( byte[] frame, long now )
    {
        Racer racer = null;
        int racerBits = 0;              // will remember ALL active racers touched in frame
        int quant_a = 0, quant_b = 0;

        // get info to navigate in byte[] array
        CameraSurfaceView cam = Main3Activity.cameraView;
        // Cluster checks read up to two_rows + 3 bytes ahead. Skipping the last three rows keeps
        // those reads in range: with previewWidth 640, 1920 bytes are skipped and the farthest
        // read is i + 1283.
        final int two_rows = cam.previewWidth * 2;       // offset of the pixel two rows below
        final int y_skip = cam.previewWidth * 3;         // skip first and last 3 rows of image

        int i = cam.lumaSize + y_skip;

        try
        {
            for (; i < frame.length - y_skip; i += 2)
            {
                // get the color from image...
                quant_a = quantize(frame[i], 2);
                quant_b = quantize(frame[i + 1], 2);

                if ( raceMap[ quant_a ][ quant_b] == null )  { continue; }       // no match
                racer = raceMap[ quant_a ][ quant_b];
                // Background colors never count.
                if ( racer == backgroundRacer )  continue;
                // lastPassTime == now means this racer was already counted in this frame, so each
                // racer's bit is set once per frame.
                if ( racer.lastPassTime.get() == now ) continue;                    // don't double count "single" bits of color


                if ( Main3Activity.colorClusterLevel == 0  )                                        // no cluster check
                {
                    racer.lastPassTime.set( now );                                  // consume frame, mark pass
                    racerBits |= racer.channelMask;
                }


                // Level 1 needs the same racer at the next pair, one row down, and diagonally.
                // Level 2 also needs the pair after next and both pairs two rows down.
                if ( Main3Activity.colorClusterLevel > 0  )                                  // cluster level = 1
                {
                    quant_a = quantize(frame[i + 2], 2);          // next pixel in THIS row
                    quant_b = quantize(frame[i + 3], 2);
                    if ( raceMap[ quant_a ][ quant_b]  != racer  )  continue;


                    quant_a = quantize(frame[i + cam.previewWidth], 2);          // same pixel in NEXT row
                    quant_b = quantize(frame[i + 1 + cam.previewWidth], 2);
                    if ( raceMap[ quant_a ][ quant_b]  != racer  )  continue;


                    quant_a = quantize(frame[i + 2 + cam.previewWidth], 2);      // next pixel in NEXT row
                    quant_b = quantize(frame[i + 3 + cam.previewWidth], 2);
                    if ( raceMap[quant_a][quant_b] == racer )
                    {
                       if ( Main3Activity.colorClusterLevel > 1  )
                       {
                           quant_a = quantize(frame[i + 4], 2);       // second next pixel in THIS row
                           quant_b = quantize(frame[i + 5], 2);
                           if ( raceMap[ quant_a ][ quant_b]  != racer  )  continue;

                           quant_a = quantize(frame[i + two_rows], 2);        // same pixel two rows below
                           quant_b = quantize(frame[i + 1 + two_rows], 2);
                           if ( raceMap[ quant_a ][ quant_b]  != racer  )  continue;

                           quant_a = quantize(frame[i + 2 + two_rows], 2);        // next pixel two rows below
                           quant_b = quantize(frame[i + 3 + two_rows], 2);
                           if ( raceMap[ quant_a ][ quant_b]  != racer  )  continue;
                       }
                       // cluster match
                       racer.lastPassTime.set( now );                                  // mark the pass
                       racerBits |= racer.channelMask;
                    }

                }
            }
        }
        catch (Exception e)
        {
            AppGlobals.reportException( e );
            AppGlobals.logMessage("racer:" + racer.name + "  loop: " + i + "  dv/du:" + quant_a + "/"+quant_b);
        }

        // Returns 0 when no racer is seen.
        return racerBits;
    }



    // register all colors of the background image as a non-racer mask,
    // then re-register the racers; racers whose color is in the background are removed

    public void registerBackground( byte[] frame )
    {   AppGlobals.logDebug(LOG_TAG, "_registerBackground(): " + Main3Activity.cameraView.lumaSize );


        // Both maps are rebuilt from empty, so raceMap loses every racer area. That is why each
        // racer is reserved again below.
        backgroundRacer = new Racer();
        backgroundRacer.name = "background";
        backgroundMap = new Racer[64][64];
        raceMap = new Racer[64][64];

        // Skips one row at each end of the frame.
        int y_start_skip = (int) ( Main3Activity.cameraView.lumaSize + Main3Activity.cameraView.previewWidth );     //skip first row of image
        int y_limit_skip = (int) (frame.length - ( Main3Activity.cameraView.previewWidth ) );

        int count = 0, ba, bb;
        for (int i = y_start_skip; i < y_limit_skip; i += 2)
        {
            // get the color from image...
            ba = quantize( frame[ i ], 2 );
            bb = quantize( frame[ i + 1 ], 2 );

            if ( ba < 64 && bb < 64 )
            {
                // Each distinct color is counted once.
                if (backgroundMap[ba][bb] == null)
                {
                    ++count;
                    backgroundMap[ba][bb] = backgroundRacer;
                    raceMap[ba][bb] = backgroundRacer;
                    AppGlobals.logDebug(LOG_TAG, "backgroundMap #" + count + " : " + ba + "/" + bb + " : " + backgroundMap[ba][bb].name);
                }
            }
        }

        Main3Activity.showMessage( "background registered" );

        //re-reserve  area of frame in raceMap for each registered racer, AFTER re-setting raceMap
        Iterator<Racer> iterator = AppGlobals.currentRace.racers.values().iterator();
        // Removal goes through the iterator so the loop keeps walking the same map.
        while ( iterator.hasNext() )
        {
            Racer racer = iterator.next();
            AppGlobals.logDebug(LOG_TAG, "re-register: " + racer.name );

            // A racer is removed if its area or the one-cell margin around it touches any occupied
            // cell, background included.
            if ( !reserveRacerArea(racer, 2) )
            {
                Main3Activity.playErrorSound();
                Main3Activity.showMessage( racer.name + " removed from race, color in background" );
                iterator.remove();

                // Re-draw raceDialog here if racer removed
                if ( RaceDialog.racersDialog != null &&  RaceDialog.racersDialog.isShowing() )
                    Main3Activity.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main handler, like the other UI updates here.
                            RaceDialog.racersDialog.dismiss();
                            Main3Activity.controllers.raceDialog.showSelectRacersDialog();
                        }
                    });
            }
        }

        //clear the Leader if in chrono view
        Main3Activity.mainHandler.post( Main3Activity.controllers.chronoFragment.clearMarkersTask );
    }



    // reserves the area around the racer's color in raceMap if it is free
    public  boolean reserveRacerArea( Racer racer, int spread)
    {
        if ( raceMap == null )
        {
            Main3Activity.showError("racemap empty");
            return false;
        }

        // isAreaFree checks one cell beyond the band marked below.
        if ( isAreaFree(raceMap, racer.groupIndex, racer.pitIndex, spread ) )
        {
            int ba = quantize( racer.groupIndex, 2);  // quantize A,B to 1/4 w x h = 64x64
            int bb = quantize( racer.pitIndex, 2 );

            // Marks rows ba-spread up to ba+spread, exclusive and clamped. This is the same band
            // that removeRacerFromMap and clearArea clear.
            int mina = Math.max( 0, ba - spread );     // limit masking to avoid buffer overrun in color map
            int maxa = Math.min( 64 -1, ba + spread );    // define limits using previous quantized value as CENTER of mask area

            int minb = Math.max( 0, bb - spread );     // limit masking to avoid buffer overrun in color map
            int maxb = Math.min( 64 -1, bb + spread );    // define limits using previous quantized value as CENTER of mask area

            for ( int v = mina; v < maxa; v++)    // mark the racer's area
            {
                for (int u = minb; u < maxb; u++)
                {
                    raceMap[ v ][ u ] = racer;
                }
            }
            return true;
        }
        return false;
    }



    public  boolean isAreaFree(Racer[][] map, byte a, byte b, int spread )
    {
        if ( map == null ) { Main3Activity.showError("colormap is null"); return false; }

        int ba = quantize( a, 2);  // quantize A,B to 1/4 w x h = 64x64
        int bb = quantize( b, 2 );

        // Checks one more cell on each side than reserveRacerArea marks. With ba = 10 and spread 2
        // it checks rows 7 to 12; the marked rows are 8 to 11.
        int mina = Math.max( 0, ba - spread - 1 );       // limit overrun in quantized colormap [64][64]
        int maxa = Math.min( 64 -1, ba + spread + 1 );   // left + right spreadSize
        int minb = Math.max( 0, bb - spread - 1 );
        int maxb = Math.min( 64 -1, bb + spread + 1 );

        AppGlobals.logDebug(LOG_TAG, "check: " + ba + " / " + bb + "  spread: " + spread );


        for (int v = mina; v < maxa; v++)               // area must be unoccupied to register new racer in colormap
        {
            for (int u = minb; u < maxb; u++)
            {
                AppGlobals.logDebug(LOG_TAG, "checking: " + v + " / " + u);
                if ( map[ v ][ u ] != null )  return false;
            }
        }
        return true;
    }


    /**
     * Same bounds as removeRacerFromMap, but takes the color pair directly.
     */
    public void clearArea( byte a, byte b, int spread)
    {
        int ba = quantize( a, 2);  // quantize A,B to 1/4 w x h = 64x64
        int bb = quantize( b, 2 );
        AppGlobals.logDebug(LOG_TAG, "removeRacerFromRaceMap quant: " + ba + " : " + bb);

        int mina = Math.max( 0, ba - spread );     // limit masking to avoid buffer overrun in color map
        int maxa = Math.min( 64 -1, ba + spread );    // define limits using previous quantized value as CENTER of mask area

        int minb = Math.max( 0, bb - spread );     // limit masking to avoid buffer overrun in color map
        int maxb = Math.min( 64 -1, bb + spread );    // define limits using previous quantized value as CENTER of mask area

        for ( int v = mina; v < maxa; v++)    // clear the area
        {
            for (int u = minb; u < maxb; u++)
            {
                raceMap[v][u] = null;
            }
        }
    }



    public void assignInternalIds()
    {

        int id2 = 1;
        for ( Racer racer : AppGlobals.currentRace.racers.values() )
        {
            // Ids start at 1, so masks are 2, 4, 8, and bit 0 is never assigned. Bits follow the
            // map's iteration order.
            racer.channelMask = (int) (Math.pow(2, id2));    // allow mask bit set for that racer
            AppGlobals.logDebug(LOG_TAG, "updateRacerInternalIDs: " + id2 + " : " + racer.name + " intID: " + racer.channelMask);
            id2++;
        }
    }



    // unsigned channel value shifted right by decimate bits
    public static int quantize(final byte color_channel, final int decimate )
    {
        // & 0xff reads the byte as unsigned before shifting: 0x80 gives 128 >> 2 = 32, and 0xFF
        // gives 63.
        int color = (int)( ( color_channel & 0xff ) >> decimate);
        return color;
    }

}
