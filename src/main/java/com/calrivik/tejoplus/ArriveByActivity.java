/*
 * Shows, for one trip and a target arrival time taken from the launching intent, which scheduled
 * boats get there by that time. showBoatsArriving loads the trip's rows into timesMap through
 * populateMap, computes each arrival with getArrival, and splits the map's keys into reachable and
 * unreachable lists. showGoodResults then adds up to three reachable rows to the table, and
 * showBadResults adds one unreachable row after them. timesMap is the shared state: its keys are
 * consecutive row positions, and every reader takes departure, notes and duration from positions
 * 0, 1 and 2 of each value. Tapping a reachable row hands its departure to the application object
 * and brings TimerActivity forward.
 */
package com.calrivik.tejoplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class ArriveByActivity extends BaseActivity
{
    /**
     * Log tag joining the application class name and this class name, passed to MyLog.
     */
    private static final String TAG = TejoPlusApplication.class.getSimpleName() + "/" + ArriveByActivity.class.getSimpleName();
    private static final String SCREEN_NAME = ArriveByActivity.class.getSimpleName();

    // Map to store all scheduled departure times with their "notes" marker and duration
    Map<Integer, ArrayList<String>> timesMap;
    /**
     * Table that receives one inflated row per shown time; addView appends each row after whatever
     * the layout already holds.
     */
    TableLayout tableLayout;
    /**
     * Trip id read from a long extra and narrowed to int; populateMap queries with it, and the row
     * click listener copies it into the application object.
     */
    int tripId;
    /**
     * Header line showing the trip label and the chosen time; showGoodResults appends a newline to
     * it.
     */
    TextView text1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_arriveby);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        tableLayout = (TableLayout) findViewById(R.id.arriveByTableLayout);

        TextView textView1 = (TextView) findViewById(R.id.arriveByTextViewTableHeader1);
        TextView textView2 = (TextView) findViewById(R.id.arriveByTextViewTableHeader2);
        TextView textView3 = (TextView) findViewById(R.id.arriveByTextViewTableHeader3);

        textView1.setText(R.string.arriveByDepart);
        textView2.setText(R.string.arriveByArrival);
        textView3.setText(R.string.arriveByDuration);

        Bundle bundle = getIntent().getExtras();
        // The extras are read without a null check, so the starting intent must carry
        // spinner_tripId, spinner_tripString and timepicker_time. Every later time check is a
        // string comparison, which orders times correctly only in zero-padded HH:mm form, e.g.
        // "09:00" < "10:30".
        tripId = (int) bundle.getLong("spinner_tripId");
        String spinnerString = bundle.getString("spinner_tripString");
        String timepickerString = bundle.getString("timepicker_time");

        text1 = (TextView) findViewById(R.id.arriveByText1);
        text1.setText(spinnerString + " / " + timepickerString);

        // Table rows are built only here; onResume does not rebuild them.
        showBoatsArriving(timepickerString);
        
        loadAdFooter();

        MyLog.send(TAG, "onCreate'd");
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports a screen view to the analytics tracker on every resume, not just on creation.
        mTracker.setScreenName(SCREEN_NAME);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        loadAdFooter();
    }


    private void showBoatsArriving(String timepickerString)
    {
        // Current time in the same HH:mm form, so it can be compared to the picked time as a
        // string.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String currentTime = sdf.format(Calendar.getInstance().getTime());

        // Chooses the second argument passed to getTimes: 1 only when the picked time is not later
        // than now and is after 04:00, otherwise 0. Example: with the clock at 15:00, a pick of
        // 10:00 gives 1, and a pick of 02:00 or 18:00 gives 0.
        if (timepickerString.compareTo(currentTime) <= 0)
        {
            if (timepickerString.compareTo("04:00") > 0)
                populateMap(tripId, 1);
            else
                populateMap(tripId, 0);
        }
        else
            populateMap(tripId, 0);

        // good collects keys of departures counted as reaching the destination in time; bad
        // collects the rest.
        ArrayList<Integer> good = new ArrayList<Integer>();
        ArrayList<Integer> bad = new ArrayList<Integer>();

        // Iterate through all elements in the Map and split their keys into reachable and unreachable times
        int count = 0;
        // count mirrors the key because populateMap used 0, 1, 2… as keys and the TreeMap iterates
        // them in ascending order.
        for (Map.Entry<Integer, ArrayList<String>> mapEntry : timesMap.entrySet())
        {
            ArrayList<String> nextDepartAndNotesAndDuration = mapEntry.getValue();

            // An arrival no later than the picked time is good. A later arrival is good only when
            // the picked time is before 04:00 and the boat has not left yet; otherwise it is bad.
            // Example with a pick of 09:00: depart 08:30 plus 25 arrives 08:55, good; depart 08:45
            // plus 25 arrives 09:10, bad.
            String nextDepart       = nextDepartAndNotesAndDuration.get(0);

            // Arrival wraps past midnight, e.g. 23:50 plus 20 minutes gives "00:10", which then
            // compares as earlier than most picked times.
            String nextArrive = getArrival(nextDepart, nextDepartAndNotesAndDuration.get(2));

            // Lists containing Maps' keys of boat times to be displayed. This is necessary to NOT add rows to the TableLayout on the go
            if (nextArrive.compareTo(timepickerString) > 0)                                   //nextArrive > time chosen
                if (nextArrive.compareTo(timepickerString) > 0 && timepickerString.compareTo("04:00") < 0 && nextDepart.compareTo(currentTime) >= 0)
                    good.add(count);
                else
                    bad.add(count);

            else
                good.add(count);

            count ++;
        }

        // When the pick is before 04:00 and also earlier than now, sortTimes moves the leading
        // pre-04:00 departures to the end of good. Those departures then fall in the tail of the
        // list, which is the part showGoodResults displays.
        if (timepickerString.compareTo(currentTime) < 0 && timepickerString.compareTo("04:00") < 0)
            showGoodResults(sortTimes(good), false);
        else
            showGoodResults(good, false);

        // Called after showGoodResults, so the unreachable row sits below the reachable ones; both
        // calls here pass false for highlight.
        showBadResults(bad, false);
    }


    /*
     * Returns arrival time based on depart time and duration
     */
    private String getArrival(String depart, String duration)
    {
        // Parsed times land on the epoch day, so only hour and minute survive the format back to
        // HH:mm.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();
        String arrival = null;

        try
        {
            calendar.setTime(sdf.parse(depart));
            // duration is a count of minutes held as a string; a non-numeric value throws
            // NumberFormatException, which the catch below does not handle.
            calendar.add(Calendar.MINUTE, Integer.parseInt(duration));
            arrival = sdf.format(calendar.getTime());
            return arrival;
        }
        catch (ParseException e)
        {
            // An unparseable depart yields null here.
            return arrival;
        }
    }


    /*
     * Populates this.timesMap with all scheduled times for the given trip
     */
    private void populateMap(int tripId, int pad)
    {
        // Replaced on every call, so entries from an earlier trip never mix in. On a null or empty
        // cursor the map stays empty, and showBoatsArriving then adds no rows.
        timesMap = new TreeMap<Integer, ArrayList<String>>();
        // pad is passed through unchanged to the database query.
        Cursor cursor = app.databaseData.getTimes(tripId, pad);

        if (cursor == null)
            Toast.makeText(this, R.string.toastPleaseUpdateTimetables2, Toast.LENGTH_LONG).show();
        else
        {
            startManagingCursor(cursor);

            if (cursor.getCount() == 0)
            {
                Toast.makeText(this, R.string.toastPleaseUpdateTimetables2, Toast.LENGTH_LONG).show();
                return;
            }

            cursor.moveToFirst();
            cursor.getInt(cursor.getColumnIndexOrThrow("weekdayRefId"));

            int i = 0;

            cursor.moveToFirst();

            while ( ! cursor.isAfterLast())
            {
                ArrayList<String> nextDepartAndNotesAndDuration = new ArrayList<String>();
                // The list goes into the map before it is filled. Positions 0, 1 and 2 hold time,
                // notes and duration, the order every reader of timesMap relies on.
                timesMap.put(i, nextDepartAndNotesAndDuration);
                nextDepartAndNotesAndDuration.add (cursor.getString(cursor.getColumnIndexOrThrow("time")));

                String notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
                // Notes are upper-cased, and a null note still takes position 1, so duration stays
                // at position 2.
                if (notes != null)
                    nextDepartAndNotesAndDuration.add(notes.toUpperCase());
                else
                    nextDepartAndNotesAndDuration.add(null);

                nextDepartAndNotesAndDuration.add (cursor.getString(cursor.getColumnIndexOrThrow("duration")));

                cursor.moveToNext();
                i ++;
            }

            // Stopping management before the explicit close keeps the activity from later acting
            // on a cursor that is already closed.
            stopManagingCursor(cursor);
            cursor.close();
        }
    }


    /*
     * Populates TableLayout with the last (up to three) reachable times
     */
    private void showGoodResults(ArrayList<Integer> good, boolean highlight)
    {
        TableRow tempRow;

        // Runs on every call, even when good is empty.
        text1.append("\n");

        int total = good.size();
        int start;

        // start keeps only the last three keys. Example: five good keys give start 2, so indexes
        // 2, 3 and 4 are shown; two keys give start 0.
        if (total != 0)
        {
            if (total >= 3)
                start = total - 3;
            else
                start = 0;

            int counter = 0;
            float fontSize = 18f;
            for (int i = start; i < total; i ++)
            {
                // These locals are final so the click listener below can capture them.
                final int key = good.get(i);
                final ArrayList<String> departAndNotesAndDuration = timesMap.get(key);

                final String departTime = departAndNotesAndDuration.get(0);
                String arrivalTime = getArrival(departTime, departAndNotesAndDuration.get(2));
                tempRow = (TableRow) getLayoutInflater().inflate(R.layout.arriveby_tablerow, tableLayout, false);
                tempRow.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The selection is stored on the shared application object; only the
                        // userSelectedTime flag travels in the intent.
                        app.userSelected = true;
                        app.tripId = tripId;
                        app.nextDepart = departTime;    // This won't be the same as next arrive time!

                        MyLog.send(TAG, "(user clicked on a time) app.userSelected: " + app.userSelected);
                        MyLog.send(TAG, "(user clicked on a time) app.tripId: " + app.tripId);
                        MyLog.send(TAG, "(user clicked on a time) app.nextDepart: " + app.nextDepart);

                        // Bring TimerActivity to the front with the selected time
                        Intent intent = new Intent(ArriveByActivity.this, TimerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // With the reorder flag set above, an existing TimerActivity in the task
                        // is moved to the front instead of a new one being created.
                        intent.putExtra("userSelectedTime", true);
                        startActivity(intent);
                    }
                });

                TextView textview1 = (TextView) tempRow.findViewById(R.id.arrivebyTableRowTextView1);
                TextView textview2 = (TextView) tempRow.findViewById(R.id.arrivebyTableRowTextView2);
                TextView textview3 = (TextView) tempRow.findViewById(R.id.arrivebyTableRowTextView3);

                textview1.setTextColor(getResources().getColor(R.color.boat_available));
                textview2.setTextColor(getResources().getColor(R.color.boat_available));
                textview3.setTextColor(getResources().getColor(R.color.boat_available));

                // Font size grows per row so the last row is largest: 18, 20 and 22 sp with three
                // rows, 20 and 22 with two, and 22 with one.
                if (total >= 3)
                {
                    if (counter == 0)
                        fontSize = 18f;
                    else if (counter == 1)
                        fontSize = 20f;
                    else if (counter == 2)
                        fontSize = 22f;
                }
                else if (total == 2)
                {
                    if (counter == 0)
                        fontSize = 20f;
                    else if (counter == 1)
                        fontSize = 22f;
                }
                else if (total == 1)
                {
                    fontSize = 22f;
                }

                textview1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                textview2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                textview3.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                // highlight adds a "* " prefix to the departure.
                if (highlight)
                    textview1.setText("* " + departTime);
                else
                    textview1.setText(departTime);

                textview2.setText(arrivalTime);
                // Third column shows the raw duration string from the database.
                textview3.setText(departAndNotesAndDuration.get(2));

                tableLayout.addView(tempRow);
                counter ++;
            }
        }
    }


    /*
     * Adds the first unreachable time to the TableLayout
     */
    private void showBadResults(ArrayList<Integer> bad, boolean highlight)
    {
        TableRow tempRow;

        // Only bad.get(0), the earliest unreachable entry in map order, is shown. Unlike reachable
        // rows, it has no click listener and uses the unavailable colour.
        if (bad.size() != 0)
        {
            int key = bad.get(0);
            final ArrayList<String> departAndNotesAndDuration = timesMap.get(key);

            final String departTime = departAndNotesAndDuration.get(0);
            String arrivalTime = getArrival(departTime, departAndNotesAndDuration.get(2));
            tempRow = (TableRow) getLayoutInflater().inflate(R.layout.arriveby_tablerow, tableLayout, false);

            TextView textview1 = (TextView) tempRow.findViewById(R.id.arrivebyTableRowTextView1);
            TextView textview2 = (TextView) tempRow.findViewById(R.id.arrivebyTableRowTextView2);
            TextView textview3 = (TextView) tempRow.findViewById(R.id.arrivebyTableRowTextView3);

            textview1.setTextColor(getResources().getColor(R.color.boat_unavailable));
            textview2.setTextColor(getResources().getColor(R.color.boat_unavailable));
            textview3.setTextColor(getResources().getColor(R.color.boat_unavailable));

            if (highlight)
                textview1.setText("* " + departTime);
            else
                textview1.setText(departTime);

            textview2.setText(arrivalTime);
            textview3.setText(departAndNotesAndDuration.get(2));

            tableLayout.addView(tempRow);
        }
    }


    /*
     * Moves the leading times before 04:00 to the end of the list
     */
    private ArrayList<Integer> sortTimes(ArrayList<Integer> good)
    {
        // An empty list is returned as is.
        int total = good.size();
        if (total == 0)
            return good;

        ArrayList<String> nextDepartAndNotesAndDuration;
        int count=0;
        int i;
        int j;

        // Each leading key whose departure is before 04:00 is appended to the end, and the loop
        // stops at the first departure at or after 04:00; the same number of keys is then removed
        // from the front. Example: keys [0, 1, 5, 6] departing 00:30, 01:00, 06:00 and 07:00
        // become [0, 1, 5, 6, 0, 1], then [5, 6, 0, 1]. The bound uses the original size, so
        // appended keys are never revisited.
        for (i = 0; i < total; i ++)
        {
            int key = good.get(i);
            nextDepartAndNotesAndDuration = timesMap.get(key);

            String nextDepart = nextDepartAndNotesAndDuration.get(0);

            if (nextDepart.compareTo("04:00") >= 0)
                break;

            good.add(key);

            count ++;
        }

        for (j = 0; j < count; j ++)
            good.remove(0);

        return good;
    }

    
    /**
     * getInstance creates the shared footer only on its first call anywhere in the app. setFooter
     * then detaches the one AdView from its previous footer and adds it to this activity's footer,
     * which is why this runs again in onResume when returning from another screen.
     */
    private void loadAdFooter()
	{
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayoutFooterAds);
        CommonAdFooter mySingleFooter = CommonAdFooter.getInstance(this, frameLayout);
        mySingleFooter.setFooter(this);
	}
}
