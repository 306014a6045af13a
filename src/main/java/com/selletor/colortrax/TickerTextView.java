package com.selletor.colortrax;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// scrolling ticker TextView - a click closes the help panel or toggles the ticker format

public class TickerTextView extends AppCompatTextView   implements View.OnClickListener
{
    private static final String LOG_TAG = ":::TickerTextView";

    /**
     * Static: every new instance replaces this builder and the laps list, so all instances share
     * whichever pair was created last.
     */
    private static SpannableStringBuilder tickerBuilder;
    private static List<Lap> laps;
    private final Context context;

    private static CharSequence message;


    /**
     * Each constructor registers the view as its own click listener before initView runs.
     */
    public TickerTextView(Context context)                          {   super(context);    super.setOnClickListener(this);
                                                                        this.context = context; initView(); }
    public TickerTextView(Context context, AttributeSet attrs)      {   super(context, attrs); super.setOnClickListener(this);
                                                                        this.context = context; initView(); }
    public TickerTextView(Context context, AttributeSet attrs, int defStyle)
                                                                    {   super(context, attrs, defStyle); super.setOnClickListener(this);
                                                                        this.context = context; initView(); }


    // initialize the TextView appearance
    //  - selects a TypeFace for ticker font
    //  - creates the SpannableStringBuilder which is updated each tick time with race status + scores.
    private void initView()
    {
        AppGlobals.logDebug(LOG_TAG, "init ticker font size:" + getTextSize() );
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-BoldItalic.ttf");
        setTypeface(typeface);
        this.setTextColor(Color.WHITE);
        tickerBuilder = new SpannableStringBuilder();
        laps = new ArrayList<>(24);
    }


    // Display ONE racers ticker - the most recent laps, newest first

    @SuppressLint("DefaultLocale")
    private void showSingleRacerTicker()
    {
        // Only reached with exactly one racer in the race, so the first value is that racer.
        Racer racer = AppGlobals.currentRace.racers.values().iterator().next();   // get single racer in Race

        // The racer's own list, not a copy; the shared laps list is left to the multi-racer ticker.
        List<Lap> laps = racer.laps;

        tickerBuilder.clear();
        tickerBuilder.append( Main3Activity.buildSpannedLabel(racer.name,  racer.code, racer.color) );

        // With fewer than two laps, a zero placeholder is shown instead of times.
        if ( laps.size() < 2 )
        {
            tickerBuilder.append(  "  L0 - 00:00.00        "  );
        }
        else
        {
            int start = laps.size() -1;    // newest lap first
            // The loop stops before end, so at most three laps show and index 0 never does. With
            // 10 laps, j runs 9, 8, 7.
            int end = Math.max( 0, laps.size() - 4 );   // limit number of laps to report through ticker

            for (int j = start; j > end; j--)
            {
                Lap lap = laps.get(j);
                if (lap.laptime == 0) continue;  // skip laps without a lap time

                tickerBuilder.append(  "  L" ).append( Integer.toString(lap.position) ).append( " - "  );
                tickerBuilder.append( Main3Activity.formatTime( lap.laptime ) );

                // speed is shown as kph. Multiplying by 0.621371 gives mph, so 100 shows as
                // 62.1. The format uses the default locale, so the decimal separator can be a
                // comma.
                if ( lap.speed > 0)
                {
                    if ( AppGlobals.isUsCountry)
                        tickerBuilder.append( String.format( "  @  %02.1f mph", (double) ( lap.speed * 0.621371 ) ) );  // show speed kph or mph
                    else
                        tickerBuilder.append( String.format( "  @  %02.1f kph", lap.speed  ) );
                }

                tickerBuilder.append(  "      "  );   // add some extra spacing between characters
            }
        }
    }


    // Ticker text with the current lap of each racer, newest first
    //
    //  - tickerFormat selects lap time (0) or time behind the leader (1)
    //
    @SuppressLint("DefaultLocale")
    private void showMultiRacerTicker()
    {
        try
        {
            if ( AppGlobals.currentRace.racers.size() == 0 ) return;

            // collect the current lap of each active racer
            laps.clear();
            for ( Racer racer : AppGlobals.currentRace.racers.values() )
            {
                if ( racer.currentLap == null) continue;
                laps.add( racer.currentLap );
            }
            // With no current laps the builder is not cleared, so the previous ticker text stays.
            if ( laps.size() == 0 ) return;

            // sort laps by time of arrival, latest first
            Collections.sort( laps, new Comparator<Lap>()
                    {
                        public int compare(Lap lap1, Lap lap2)
                        {
                            return ( (int)(lap2.endTime - lap1.endTime) );
                        }
                    });

            Lap lastLap = null;
            // Gaps are measured against this reference lap: the leader's current lap, or
            // laps.get(0) when there is no leader.
            if ( AppGlobals.currentRace.leader != null )
            {
                lastLap = AppGlobals.currentRace.leader.currentLap;
            }
            else
            {
                lastLap = AppGlobals.currentRace.laps.get(0);
            }

            //add the laps to the ticker
            tickerBuilder.clear();
            for ( Lap lap : laps )
            {
                //add racer + color
                tickerBuilder.append( Main3Activity.buildSpannedLabel(lap.racerName, lap.racerCode, lap.racerColor ) );

                // Format 0 shows lap times for everyone. In format 1, a lap whose endTime equals
                // the reference lap's still shows its lap time, since its gap would be zero.
                if ( Main3Activity.tickerFormat == 0  || lap.endTime == lastLap.endTime )   //If leader lap...always show last lap time
                {
                    tickerBuilder.append( "  L" ).append( Integer.toString(lap.position) ).append( " - "  );
                    tickerBuilder.append( Main3Activity.formatTime( lap.laptime ) );

                    if ( lap.speed > 0  && lap.laptime > 0)
                    {
                        if ( AppGlobals.isUsCountry)
                            tickerBuilder.append( String.format( "  @  %02.1f mph", (double) ( lap.speed * 0.621371 ) ) );  // show speed kph or mph
                        else
                            tickerBuilder.append( String.format( "  @  %02.1f kph", lap.speed  ) );
                    }

                    tickerBuilder.append(  "          "  );     // add some extra spacing between characters

                }
                else
                {
                    tickerBuilder.append(  "  L" ).append( Integer.toString(lap.position) ).append( " - "  );
                    // The gap is the reference end time minus this lap's end time. With 61200 and
                    // 60000, formatTime gets 1200.
                    tickerBuilder.append( Main3Activity.formatTime( lastLap.endTime - lap.endTime) );   // time behind the leader

                    if ( lap.speed > 0  && lap.laptime > 0)
                    {
                        if ( AppGlobals.isUsCountry)
                            tickerBuilder.append( String.format( "  @  %02.1f mph", (double) ( lap.speed * 0.621371 ) ) );  // show speed kph or mph
                        else
                            tickerBuilder.append( String.format( "  @  %02.1f kph", lap.speed  ) );
                    }

                    tickerBuilder.append(  "          "  );     // add some extra spacing between characters

                }
            }
        }
        catch (Exception e)
        {
            // After a failure, whatever was already appended stays in the builder.
            AppGlobals.reportException(e);
        }
    }



    // showPreRace()
    //
    //    racer names with zero times before the race starts
    //

    private void showPreRace()
    {   AppGlobals.logDebug(LOG_TAG, "showPreRace()");

        // traditional tickertape style
        tickerBuilder.clear();

        // add the racer names
        for (Racer racer : AppGlobals.currentRace.racers.values())
        {
            //add the race name to ticker, get Code + color
            tickerBuilder.append( Main3Activity.buildSpannedLabel( racer.name, racer.code, racer.color ) );
            tickerBuilder.append( "   00:00.00           " );
        }
    }



    // current lap of each racer, sorted by position, then by end time
    //
    public static List<Lap> getMultiTickerData_orig()
    {
        List<Lap> tickerlaps = new ArrayList<>(4);
        for ( Racer racer : AppGlobals.currentRace.racers.values() )
        {
            if ( racer.laps.size() == 0 ) continue;
            // lapNumber must be a valid index into the racer's laps. Only empty lists are skipped.
            tickerlaps.add( racer.laps.get( racer.lapNumber ) );
        }
        // sort laps
        Collections.sort( tickerlaps, new Comparator<Lap>()
        {
            public int compare(Lap lap1, Lap lap2)
            {
                long pos = lap2.position - lap1.position;
                if (pos == 0)
                    return (int)(lap1.endTime - lap2.endTime);
                else
                    return (int)(pos);
            }
        });
        return tickerlaps;
    }



    private void showRace()
    {
        AppGlobals.logDebug(LOG_TAG, "showRace()");
        try
        {
            // With no racers only showLastRace runs, because the two checks below then fail.
            if ( AppGlobals.currentRace.racers.size() == 0 )  showLastRace();

            if ( AppGlobals.currentRace.racers.size() == 1 )  showSingleRacerTicker();
            if ( AppGlobals.currentRace.racers.size() > 1  )  showMultiRacerTicker();

        }
        catch (Exception e)  {
            AppGlobals.reportException(e);
        }
    }



    // updates the TextView-ticker contents for the current app state, with an optional message in front
    public void updateTicker( String msg  )
    {
        try
        {
            // Reset on every call so an earlier message never carries over.
            message = "";
            if (msg != null ) {  message = "     ...  " + msg + "  ...     ";  }
            // Dimmed to 0.4 while idle, 0.8 in every other state.
            this.setAlpha(0.8f);

            switch( Main3Activity.appState )
            {
                case state_idle:
                    this.setAlpha(0.4f);
                    if (AppGlobals.currentRace.racers.size() == 0)
                        showLastRace();
                    else
                        showPreRace();
                    break;

                case state_countdown:      showPreRace();
                    break;

                case state_running:
                    showRace();
                    break;

                default:
                    showLastRace();
                    break;
            }

            //add optional MESSAGE
            message = TextUtils.concat(message, SpannableString.valueOf( tickerBuilder ));

            this.setText( message );
            // TextView marquee scrolling runs only while the view is selected or focused.
            // Selecting it keeps it scrolling without taking focus.
            this.setSelected(true);
            this.setFocusable(false);

        } catch (Exception e) { AppGlobals.reportException(e); }
    }



    // all laps of one racer in the given race
    @SuppressLint("DefaultLocale")
    private void showRacerLaps(long raceID, String racer)
    {
        // Replaces laps with the query result.
        laps = AppGlobals.database.getLapDao().getLapsAfterByName(raceID, racer);

        tickerBuilder.clear();

        // An empty query result throws at get(0). showLastRace catches and reports it.
        tickerBuilder.append(Main3Activity.buildSpannedLabel(laps.get(0).racerName, laps.get(0).racerCode, laps.get(0).racerColor));
        for (Lap lap : laps)
        {

            if (lap.laptime == 0) continue;  // skip laps without a lap time

            tickerBuilder.append("  L").append(Integer.toString(lap.position)).append(" - ");
            tickerBuilder.append(Main3Activity.formatTime(lap.laptime));

            if (lap.speed > 0) {
                if (AppGlobals.isUsCountry)
                {
                    tickerBuilder.append(String.format("  @  %02.1f mph", (double) (lap.speed * 0.621371)));  // show speed kph or mph
                } else
                    tickerBuilder.append(String.format("  @  %02.1f kph", lap.speed));
            }

            tickerBuilder.append("      ");   // add some extra spacing between characters

        }
    }


    // results of the current race or of the latest saved race
    public void showLastRace()
    {   AppGlobals.logDebug(LOG_TAG, "showLastRace()");

        try
        {
            tickerBuilder.clear();

            long race;
            // The current race is used only with an id above 0 and more than two laps. Otherwise
            // the value of getLatestRaceStart() is used as the race id.
            if ( AppGlobals.currentRace.startTime > 0  &&  AppGlobals.currentRace.laps.size() > 2 )      // use the current race if it has laps
                race = AppGlobals.currentRace.startTime;
            else
                race = AppGlobals.database.getLapDao().getLatestRaceStart();                            // otherwise the latest saved race

            List<Lap> raceLaps = AppGlobals.database.getLapDao().getLapsFrom( race );

            // single racer: list that racer's laps
            if ( raceLaps.size() == 1)
            {
                showRacerLaps( race, raceLaps.get(0).racerName );
                return;
            }

            List<Lap> results = AppGlobals.database.getLapDao().getLapsAfterLimit( race, -1 );
            // With fewer than two results the builder stays cleared, so only the message is shown.
            if ( results == null || results.size() < 2 )
                return;


            // Rows are taken in query order. The first row's position is the one to reach, and any
            // lower position marks a DNF. place counts every racer, DNF racers included.
            int firstPos = results.get(0).position;    // lap count of the winner
            int place = 1;                          // maintain place#  order of finish
            List<String> placed = new ArrayList<>();

            for ( Lap lap : results)
            {
                // each racer once, at its last lap: the rows hold every lap, most laps first
                if ( placed.contains( lap.racerName ) ) continue;
                placed.add( lap.racerName );
                SpannableString span;
                if ( lap.position < firstPos )                         // DNF
                    span =  new SpannableString( "  -  "  );
                else
                    span =  new SpannableString( " #" + place + "  " );

                // Both label strings are at least 5 characters, so 0..5 is in range. From place 10
                // on the label is 6 characters, and its last space is not highlighted.
                span.setSpan( new BackgroundColorSpan( Color.WHITE ), 0, 5, 0 );
                span.setSpan( new ForegroundColorSpan( Color.BLACK ), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

                tickerBuilder.append( span  );
                tickerBuilder.append( Main3Activity.buildSpannedLabel( lap.racerName, lap.racerCode, lap.racerColor )  );
                tickerBuilder.append(  "   T - " );
                // The time shown is the row's endTime minus its timestamp.
                tickerBuilder.append( Main3Activity.formatTime( lap.endTime - lap.timestamp )  );

                if ( lap.position < firstPos )                         // DNF
                   tickerBuilder.append( "  (DNF)" );

                tickerBuilder.append(  "           "  );
                place++;
            }
        }
        catch (Exception e)
        {
            AppGlobals.reportException(e);
            Main3Activity.showError("ERROR: loading race results");

         }
    }



    @Override
    public void onClick( View v )
    {
        Main3Activity.playBeep();
        // While the help panel is visible, a click only closes it (and opens the race dialog if no
        // run mode is chosen). It does not toggle the format.
        if ( Main3Activity.aboutHelpPanel.getVisibility() == View.VISIBLE)
        {
            Main3Activity.aboutHelpPanel.setVisibility(View.GONE);

            if ( Main3Activity.runMode == Main3Activity.RunMode.mode_unselected )
                Main3Activity.controllers.raceDialog.showModeSelectDialog();
            return;
        }

        // otherwise toggle format
        if (Main3Activity.tickerFormat == 0)   Main3Activity.tickerFormat = 1;   else    Main3Activity.tickerFormat = 0;
        // Redraws with the toggled format and no message, which drops any message shown before.
        updateTicker( null  );
    }



}
