/*
 * Shows a countdown to the next boat departure of the selected trip as six animated digits, along
 * with the last and next departure times, an estimated arrival time and the terminal status.
 * onCreate binds the widgets, fills the trip spinner from the application's shared adapter and
 * loads the day's times into timesMap. onResume reads the notification preferences, syncs the
 * spinner with app.tripId and calls updateAllValues. updateAllValues works out the departures,
 * stores them in the application object, refreshes the labels and terminal status and starts the
 * shared MyTimer. notifyCounterTick turns a remaining-milliseconds value into digits, colors and
 * an optional one-time warning, and notifyCounterFinished zeroes the digits and recomputes the
 * next departure.
 */
package com.calrivik.tejoplus;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.HitBuilders;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class TimerActivity extends BaseActivity implements
        ViewSwitcher.ViewFactory {

    /**
     * Gates every MyLog.send call in this class, including those in the spinner listener.
     */
    private static final boolean localDebug = true;
    private static final String TAG = TejoPlusApplication.class.getSimpleName()
            + "/" + TimerActivity.class.getSimpleName();
    private static final String SCREEN_NAME = TimerActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this activity and by stopCounter; it is
     * assigned only in onCreate.
     */
    private static MyTimer counter;
    /**
     * Cleared on the first tick, which sets all six digits without animation and only then
     * installs the slide animations.
     */
    private boolean firstTime = true;
    /**
     * A single LayoutParams object shared by the status text; each status update changes its
     * margins and then reassigns it to the view.
     */
    private LinearLayout.LayoutParams llp = new
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Produces zero-padded 24-hour strings such as 09:05, so the string comparisons against
     * departure times follow clock order for times in the same format.
     */
    private final DateFormat dfHHmm = new SimpleDateFormat("HH:mm");
    private final DateFormat dfHHmmss = new SimpleDateFormat("HH:mm:ss");
    /**
     * Digit indexes used by updateDigitColor; H, M and S are hours, minutes and seconds, with 1
     * the tens digit and 2 the units digit.
     */
    private final int DIGIT_H1 = 0;
    private final int DIGIT_H2 = 1;
    private final int DIGIT_M1 = 2;
    private final int DIGIT_M2 = 3;
    private final int DIGIT_S1 = 4;
    private final int DIGIT_S2 = 5;
    /**
     * Color codes passed to updateGlobalColor and remembered in lastColor.
     */
    private final int COLOR_RED = 0;
    private final int COLOR_GREEN = 1;
    private final int COLOR_BLUE = 2;
    private final int COLOR_YELLOW = 3;
    /**
     * 300000 ms is 5 minutes and 1800000 ms is 30 minutes; notifyCounterTick uses these as the red
     * and yellow thresholds.
     */
    private final int fiveMinutesMilis = 300000;
    private final int tenMinutesMilis = 600000;
    private final int thirtyMinutesMilis = 1800000;
    /**
     * Key is the row's position in the database cursor (0, 1, 2, ...), so the TreeMap iterates in
     * cursor order. Each value is a three-item list: [time, notes in upper case or null, duration
     * in minutes as text].
     */
    private Map<Integer, ArrayList<String>> timesMap;
    private Spinner spinnerTrips;
    private TextSwitcher textSwitcherH1;
    private TextSwitcher textSwitcherH2;
    private TextSwitcher textSwitcherM1;
    private TextSwitcher textSwitcherM2;
    private TextSwitcher textSwitcherS1;
    private TextSwitcher textSwitcherS2;
    private TextView textSwitcherH1Text1;
    private TextView textSwitcherH1Text2;
    private TextView textSwitcherH2Text1;
    private TextView textSwitcherH2Text2;
    private TextView textSwitcherM1Text1;
    private TextView textSwitcherM1Text2;
    private TextView textSwitcherM2Text1;
    private TextView textSwitcherM2Text2;
    private TextView textSwitcherS1Text1;
    private TextView textSwitcherS1Text2;
    private TextView textSwitcherS2Text1;
    private TextView textSwitcherS2Text2;
    private TextView textLastDepart;
    private TextView textNextDepart;
    private TextView textNextDepartETA;
    private TextView textWeekday;
    private TextView textViewTerminalStatus;
    private TextView textViewTerminalLounge;
    private TextView textViewTerminalTouchToUpdate;
    /**
     * Shared scratch values written by both notifyCounterTick and getTimeStringFromMilis.
     */
    private int auxtime;
    private int remainingMins;
    private int remainingSecs;
    private String remainingTimeString;
    private int remainingHours;
    /**
     * Digits of the current tick; the prevAux fields hold the previous tick's digits so only
     * changed switchers get new text.
     */
    private int auxH1;
    private int prevAuxH1;
    private int auxH2;
    private int prevAuxH2;
    private int auxM1;
    private int prevAuxM1;
    private int auxM2;
    private int prevAuxM2;
    private int auxS1;
    private int prevAuxS1;
    private int auxS2;
    private int prevAuxS2;
    /**
     * Current color for significant digits and for leading zeros; updateGlobalColor sets them and
     * updateDigitColor applies them.
     */
    private int argbNormal;
    private int argbWeaker;
    private int argbFinal;
    /**
     * -1 matches no COLOR_ constant, so the first tick always applies a color.
     */
    private int lastColor = -1;
    private View buttonTimetables;
    private View buttonRefreshTerminalStatus;
    private ImageButton imageButtonHome;
    private ImageButton imageButtonShare;
    private MySpinnerOnItemSelectedListener spinnerListener;
    /**
     * Set from preferences in onResume; when true, notifyCounterTick posts a warning
     * warnTimeMinutes before departure, labelled with selectedTripName.
     */
    private boolean notifyUser = false;
    private int warnTimeMinutes;
    private String selectedTripName;
    /**
     * Negative left margin in pixels, applied when the status text shows a leading icon; computed
     * in onCreate from -12 dp.
     */
    private int minus12dpMargin = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_timer);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run first: setupTripsSpinner, populateTimesMap and the refresh handler all use the
        // widget fields set here.
        setWidgetReferences();

        // setup the spinner
        setupTripsSpinner();

        // Obtained before populateTimesMap and before any updateAllValues call, because
        // updateAllValues calls counter.myStart().
        counter = MyTimer.getInstance(this);

        // Also sets the weekday label from the first row, so textWeekday must already be bound.
        populateTimesMap();

        // Create the required layout parameters for the icon used in the
        // terminal status
        minus12dpMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -12,
                getResources().getDisplayMetrics());

        loadAdFooter();
    }

    @Override
    protected void onResume() {
        if (localDebug) {
            MyLog.send(TAG, "onResume [start]");
        }

        super.onResume();

        mTracker.setScreenName(SCREEN_NAME);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // was this activity called when the user clicked a notification?
        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // dismiss the notification
            if (localDebug) {
                MyLog.send(TAG, "dismissing the notification");
            }
            // Reads the ID the notification was posted with, so that same notification is removed
            // from the status bar.
            int ID = extras.getInt("notificationID");

            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(ID);
        }

        // let's get preferences to see if we need to notify the user about the
        // time of the next boat
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Both preferences are read on every resume, so changes made in a settings screen apply
        // the next time this activity comes to the front.
        notifyUser = prefs.getBoolean("boatNotificationEnabled", false);
        int notificationTime = prefs.getInt("notificationTime", -1);
        // -1 means the time was never stored and 0 means no warning. In both cases notifyUser is
        // turned off, and warnTimeMinutes and selectedTripName keep their earlier values.
        if (notifyUser && (notificationTime != -1) && (notificationTime != 0)) {
            // see what we selected in the spinner
            this.selectedTripName = getSelectedTripName();
            this.warnTimeMinutes = notificationTime;

            if (localDebug) {
                MyLog.send(TAG, "notifyUser is true");
                MyLog.send(TAG, "warnTimeMinutes " + warnTimeMinutes);
            }
        } else {
            notifyUser = false;
        }

        if (localDebug) {
            MyLog.send(TAG, "app.tripId: " + app.tripId);
            MyLog.send(TAG, "spinner, selected: "
                    + spinnerTrips.getSelectedItemPosition());
        }

        // app.tripId is shared across activities; if another screen changed it, the spinner still
        // shows the old trip and its times must be reloaded.
        if (app.tripId != app.commonSpinnerAdapter.getItemId(spinnerTrips
                .getSelectedItemPosition())) {
            // we've chosen another trip in another activity, so let's update in
            // this one too
            if (localDebug) {
                MyLog.send(TAG, "new trip");
            }

            // let's update the spinner to match the trip which we chose
            int spinnerCount = spinnerTrips.getCount();
            // Finds the spinner row whose adapter id equals app.tripId; if none matches, the
            // selection stays unchanged.
            for (int i = 0; i < spinnerCount; i++) {
                if (app.tripId == app.commonSpinnerAdapter.getItemId(i)) {
                    spinnerTrips.setSelection(i);
                    break;
                }
            }

            // true makes updateAllValues rebuild timesMap for the new trip before computing
            // departures.
            updateAllValues(true);
        } else {
            if (localDebug) {
                MyLog.send(TAG, "same trip");
            }
            // the time is already set, don't change it
            updateAllValues(false);
        }
        // Runs on every resume, after the values have been refreshed.
        app.registerActivity(this);

        if (localDebug) {
            MyLog.send(TAG, "onResume [end]");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.itemShare:
                // Shares the trip name and the current next-departure line as plain text; if no
                // trip is selected, the name part is the text "null".
                String selectedItemTripName = getSelectedTripName();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        selectedItemTripName + "\n" + textNextDepart.getText());
                startActivity(sendIntent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses the static counter, so it requires that onCreate has run at least once in this process;
     * otherwise counter is null.
     */
    static void stopCounter() {
        counter.stopCounter();
    }

    /**
     * Sets up the trip spinner.
     */
    private void setupTripsSpinner() {
        // The adapter is owned by the application object and shared with other screens, so its
        // item ids are trip ids comparable to app.tripId.
        spinnerTrips = (Spinner) findViewById(R.id.timerSpinnerTrips);
        spinnerTrips.setAdapter(app.commonSpinnerAdapter);
        int spinnerCount = spinnerTrips.getCount();
        // Preselects the row of the current trip before the listener is attached; the listener
        // then skips its first call.
        for (int i = 0; i < spinnerCount; i++) {
            if (app.tripId == app.commonSpinnerAdapter.getItemId(i)) {
                spinnerTrips.setSelection(i);
                if (localDebug) {
                    MyLog.send(TAG, "(spinner) set spinner position: " + i);
                }
                break;
            }
        }
        if (localDebug) {
            MyLog.send(TAG, "(spinner) creating spinner onItemSelectedListener..");
        }
        spinnerListener = new MySpinnerOnItemSelectedListener(this);
        if (localDebug) {
            MyLog.send(TAG, "(spinner) setting spinner onItemSelectedListener..");
        }
        spinnerTrips.setOnItemSelectedListener(spinnerListener);
    }

    /**
     * Entry point for callers outside this class once new terminal status data is available; it
     * only redraws the status area from the database.
     */
    public void notifyTerminalsStatusUpdated() {
        updateTerminalStatusLayout();
    }

    private void setWidgetReferences() {
        textSwitcherH1 = (TextSwitcher) findViewById(R.id.timerTextSwitcherH1);
        // A TextSwitcher alternates between its two child TextViews, so both children are kept to
        // color whichever one is showing.
        textSwitcherH1Text1 = (TextView) textSwitcherH1.getChildAt(0);
        textSwitcherH1Text2 = (TextView) textSwitcherH1.getChildAt(1);

        textSwitcherH2 = (TextSwitcher) findViewById(R.id.timerTextSwitcherH2);
        textSwitcherH2Text1 = (TextView) textSwitcherH2.getChildAt(0);
        textSwitcherH2Text2 = (TextView) textSwitcherH2.getChildAt(1);

        textSwitcherM1 = (TextSwitcher) findViewById(R.id.timerTextSwitcherM1);
        textSwitcherM1Text1 = (TextView) textSwitcherM1.getChildAt(0);
        textSwitcherM1Text2 = (TextView) textSwitcherM1.getChildAt(1);

        textSwitcherM2 = (TextSwitcher) findViewById(R.id.timerTextSwitcherM2);
        textSwitcherM2Text1 = (TextView) textSwitcherM2.getChildAt(0);
        textSwitcherM2Text2 = (TextView) textSwitcherM2.getChildAt(1);

        textSwitcherS1 = (TextSwitcher) findViewById(R.id.timerTextSwitcherS1);
        textSwitcherS1Text1 = (TextView) textSwitcherS1.getChildAt(0);
        textSwitcherS1Text2 = (TextView) textSwitcherS1.getChildAt(1);

        textSwitcherS2 = (TextSwitcher) findViewById(R.id.timerTextSwitcherS2);
        textSwitcherS2Text1 = (TextView) textSwitcherS2.getChildAt(0);
        textSwitcherS2Text2 = (TextView) textSwitcherS2.getChildAt(1);

        textWeekday = (TextView) findViewById(R.id.timerTextViewActiveWeekday);
        textLastDepart = (TextView) findViewById(R.id.timerTextViewLastDepart);
        textNextDepart = (TextView) findViewById(R.id.timerTextViewNextDepart);
        textNextDepartETA = (TextView) findViewById(R.id.timerTextViewNextDepartETA);
        textViewTerminalStatus = (TextView) findViewById(R.id.timerTextViewTerminalStatus);
        textViewTerminalLounge = (TextView) findViewById(R.id.timerTextViewTerminalLounge);
        textViewTerminalTouchToUpdate = (TextView) findViewById(R.id.timerTextViewTerminalTouchToUpdate);
        buttonTimetables = findViewById(R.id.timerButtonTimetables);
        buttonTimetables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the spinner position, not the trip id, under the key spinnerSelectedId;
                // REORDER_TO_FRONT brings an existing timetables screen forward instead of
                // stacking a new one.
                startActivity(
                        new Intent(TimerActivity.this, TimetablesActivity.class)
                                .addFlags(
                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                .putExtra(
                                        "spinnerSelectedId",
                                        spinnerTrips
                                                .getSelectedItemPosition()));
            }
        });
        buttonRefreshTerminalStatus = findViewById(R.id.refreshTerminalStatus);
        buttonRefreshTerminalStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts an asynchronous fetch for the current trip and immediately puts the
                // status area into its updating state.
                new TerminalStatusFetcher(getBaseContext(), app.tripId).execute();
                textViewTerminalStatus.setText(R.string.terminalStatusUpdating);
                textViewTerminalStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textViewTerminalStatus.setTextColor(getResources().getColor(R.color.default_text_color));
                // Removes the icon and the negative margin, hides the lounge and touch-to-update
                // texts, and leaves them hidden until updateTerminalStatusLayout redraws the area.
                textViewTerminalStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                llp.setMargins(0, 0, 0, 0);
                textViewTerminalStatus.setLayoutParams(llp);
                textViewTerminalLounge.setVisibility(View.INVISIBLE);
                textViewTerminalTouchToUpdate.setVisibility(View.INVISIBLE);
            }
        });
    }

    private String getSelectedTripName() {
        // The shared adapter is cursor-based, so the selected item is a Cursor positioned on the
        // chosen trip's row.
        Cursor selectedItem = (Cursor) spinnerTrips.getSelectedItem();
        String tmpTripName;
        try {
            tmpTripName = selectedItem.getString(selectedItem
                    .getColumnIndexOrThrow("name"));
        } catch (Exception e) {
            tmpTripName = null;
        }

        return tmpTripName;
    }

    /**
     * Get the time of the last depart which occurred before 'time'
     * and store it in the application.
     *
     * @param time - the time of the next depart
     */
    private void getLastDepartBefore(String time) {
        // Uses the user-chosen departure instead of the current time. Example: with times 07:00,
        // 08:30 and 10:00 and a chosen time of 10:00, the loop stops at 10:00 and lastDepart is
        // 08:30.
        String lastDepart = null;

        if (timesMap != null) {
            for (Map.Entry<Integer, ArrayList<String>> e : timesMap.entrySet()) {
                String timeTmp = e.getValue().get(0);

                // Entries are in cursor order, so the first entry at or after the chosen time ends
                // the search, and every earlier entry has overwritten lastDepart.
                if (timeTmp.compareTo(time) >= 0) {
                    break;
                }
                lastDepart = timeTmp;
            }

            // if lastDepart is null it means that the boat on which the user is
            // looking to board has yet to make its first journey today
            if (lastDepart == null) {
                // use the last boat of the day
                lastDepart = timesMap.get(timesMap.size() - 1).get(0);
            }
        }

        // Written even when timesMap is null, in which case app.lastDepart becomes null.
        app.lastDepart = lastDepart;
    }

    /**
     * Get the times of the next and last departs and store them in the application.
     */
    private void getNextAndLastDeparts() {
        // Results are written only to the application object, where updateAllValues and other
        // screens read them.
        String nextDepart = null, lastDepart = null;

        if (timesMap != null) {
            final Calendar cal = Calendar.getInstance();
            // The current time as HH:mm, comparable as a string with the departure times.
            final String currTime = dfHHmm.format(cal.getTime());
            if (localDebug) {
                MyLog.send(TAG, "Current time is " + currTime);
            }

            for (Map.Entry<Integer, ArrayList<String>> e : timesMap.entrySet()) {
                String timeTmp = e.getValue().get(0);

                // Strictly later departures only. Example: at 09:15 with 07:00, 08:30 and 10:00,
                // next is 10:00 and last is 08:30; at exactly 08:30, 08:30 counts as last and
                // 10:00 is next.
                if (currTime.compareTo(timeTmp) < 0) {
                    nextDepart = timeTmp;
                    break;
                }
                lastDepart = timeTmp;
            }
        }

        // timesMap is never null here because populateTimesMap assigns a new map before anything
        // else. A non-empty map with no later time means the current time is past every departure,
        // for example 23:00 with the times above.
        if (nextDepart == null && timesMap.size() != 0) {
            if (localDebug) {
                MyLog.send(TAG, "nextDepart is NULL "
                        + "timesArray.size() is not empty. "
                        + "Maybe the current time is past the last boat of the day?");
            }

            // get the first boat of the day
            String firstDepart = null;
            // The loop reads only the first entry, which is the earliest departure in cursor
            // order.
            for (Map.Entry<Integer, ArrayList<String>> e : timesMap.entrySet()) {
                firstDepart = e.getValue().get(0);
                break;
            }

            if (firstDepart != null) {
                // Takes the hour part before the colon; for example, 05:40 gives 5.
                int currHours = Integer.parseInt(firstDepart.substring(0, firstDepart.indexOf(":")));
                // Whichever branch is taken, the first departure of the day becomes nextDepart,
                // while lastDepart keeps the day's final departure found by the loop above.
                if (currHours >= 4) {
                    // let's set as the next boat the first boat of the day
                    for (Map.Entry<Integer, ArrayList<String>> e : timesMap.entrySet()) {
                        nextDepart = e.getValue().get(0);
                        break;
                    }
                } else {
                    // the first boat leaves after midnight, use it
                    nextDepart = firstDepart;
                }
            }
        }

        // If timesMap is empty, both values are stored as null and the labels show their example
        // texts.
        app.nextDepart = nextDepart;
        app.lastDepart = lastDepart;
    }

    private void updateAllValues(boolean tripChanged) {
        if (localDebug) {
            MyLog.send(TAG, "updateAllValues, " + "tripChanged: " + tripChanged);
        }

        // We've changed trips, so reget all the times
        if (tripChanged) {
            if (localDebug) {
                MyLog.send(TAG, "trip changed. getting new times..");
            }

            populateTimesMap();
        }

        // Stored in the field so that later notifications carry the current trip name.
        if ((selectedTripName = getSelectedTripName()) == null) {
            return;
        }

        // app.userSelected means a departure was picked on the timetables screen; app.nextDepart
        // already holds that time, and only the preceding departure needs computing.
        if (app.userSelected) {
            // the user had chosen a time in TimetablesActivity
            if (localDebug) {
                MyLog.send(TAG, "user DID choose the time! getting the last depart..");
            }
            getLastDepartBefore(app.nextDepart);
        } else {
            // update normally
            if (localDebug) {
                MyLog.send(TAG, "user DID NOT choose the time! getting next and last departs..");
            }

            getNextAndLastDeparts();
        }

        // LAST DEPART -----------------------------------------------
        if (app.lastDepart != null) {
            if (localDebug) {
                MyLog.send(TAG, "Last boat time was: " + app.lastDepart);
            }

            textLastDepart.setText(String.format(
                    getResources().getString(R.string.timerLastDepart), app.lastDepart));
        } else {
            textLastDepart.setText(R.string.timerLastDepartExample);
        }

        // NEXT DEPART -----------------------------------------------
        if (app.nextDepart != null) {
            if (localDebug) {
                MyLog.send(TAG, "Next boat time is: " + app.nextDepart);
            }

            textNextDepart.setText(String.format(
                    getResources().getString(R.string.timerNextDepart), app.nextDepart));

            // Refreshes the status only when there is a departure to look up, before the countdown
            // starts.
            updateTerminalStatusLayout();

            // Starts the countdown; the timer reads its target departure from outside this class.
            counter.myStart();
        } else {
            // no more boats
            textNextDepart.setText(R.string.timerNextDepartExample);
        }

        // NEXT DEPART ESTIMATED TIME OF ARRIVAL ---------------------
        for (Map.Entry<Integer, ArrayList<String>> e : timesMap.entrySet()) {
            ArrayList<String> value = e.getValue();
            String nextDepartTmp = value.get(0);

            if (nextDepartTmp.equals(app.nextDepart)) {
                // Index 2 is the duration column stored by populateTimesMap.
                String tripDuration = value.get(2);
                if (tripDuration != null) {
                    if (localDebug) {
                        MyLog.send(TAG, "Trip duration: " + tripDuration);
                    }
                    try {
                        Calendar cal = Calendar.getInstance();
                        // Parses only the HH:mm part onto the epoch date and adds the duration in
                        // minutes. Example: 10:00 plus 25 gives 10:25, and 23:50 plus 20 wraps to
                        // 00:10.
                        cal.setTime(dfHHmm.parse(app.nextDepart));
                        cal.add(Calendar.MINUTE, Integer.parseInt(tripDuration));
                        final String timeEstimatedArrival = dfHHmm.format(cal.getTime());
                        textNextDepartETA.setText(String
                                .format(getResources().getString(
                                                R.string.timerNextDepartETA),
                                        timeEstimatedArrival, tripDuration));
                    } catch (ParseException e1) {
                    }
                } else {
                    if (localDebug) {
                        MyLog.send(TAG, "Trip duration is null");
                    }
                    textNextDepartETA
                            .setText(R.string.timerNextDepartETAExample);
                }
                break;
            }
        }
    }

    /**
     * Get the terminal status through the app data class and update the layout.
     */
    private void updateTerminalStatusLayout() {
        // Index 0 is the departure status and index 1 is the lounge text for the current trip and
        // the next departure.
        String[] statuses = app.databaseData.terminalsStatusGet(app.tripId, app.nextDepart);
        final String status = statuses[0];
        final String lounge = statuses[1];

        // runOnUiThread lets this run when called from a background thread; on the UI thread, the
        // Runnable runs immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (localDebug) {
                    MyLog.send(TAG, "Checking status " + status);
                }
                // Resets the color first, since only the suppressed case sets a different one;
                // otherwise a previous color would remain.
                textViewTerminalStatus.setTextColor(getResources().getColor(R.color.default_text_color));
                switch (status) {
                    // An empty status shows the unknown text with a help icon. Each known status
                    // value maps to a resource string, a text size and an icon pulled left by
                    // minus12dpMargin.
                    case "":
                        textViewTerminalStatus.setText(getResources().getString(R.string.terminalStatusUnknown));
                        textViewTerminalStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textViewTerminalStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_help_grey600_24dp, 0, 0, 0);
                        llp.setMargins(minus12dpMargin, 0, 0, 0);
                        break;
                    case "Previsto":
                        textViewTerminalStatus.setText(getResources().getString(R.string.terminalStatusExpected));
                        textViewTerminalStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        textViewTerminalStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_grey600_24dp, 0, 0, 0);
                        llp.setMargins(minus12dpMargin, 0, 0, 0);
                        break;
                    case "Embarque":
                        textViewTerminalStatus.setText(getResources().getString(R.string.terminalStatusBoarding));
                        textViewTerminalStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textViewTerminalStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_seat_recline_normal_grey600_24dp, 0, 0, 0);
                        llp.setMargins(minus12dpMargin, 0, 0, 0);
                        break;
                    case "Suprimida":
                        textViewTerminalStatus.setText(getResources().getString(R.string.terminalStatusSuppressed));
                        textViewTerminalStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textViewTerminalStatus.setTextColor(getResources().getColor(R.color.boat_unavailable));
                        textViewTerminalStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_seat_recline_normal_grey600_24dp, 0, 0, 0);
                        llp.setMargins(minus12dpMargin, 0, 0, 0);
                        break;
                    default:
                        // Any other status is shown as given, without an icon or margin.
                        textViewTerminalStatus.setText(status);
                        textViewTerminalStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textViewTerminalStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        llp.setMargins(0, 0, 0, 0);
                        break;
                }
                // Reassigning the shared llp object applies the margin chosen by the branch above.
                textViewTerminalStatus.setLayoutParams(llp);

                if (localDebug) {
                    MyLog.send(TAG, "Checking lounge " + lounge);
                }

                switch (lounge) {
                    // An empty lounge hides the line completely (GONE, not INVISIBLE), so it takes
                    // no space.
                    case "":
                        textViewTerminalLounge.setText("");
                        textViewTerminalLounge.setVisibility(View.GONE);
                        break;
                    default:
                        textViewTerminalLounge.setText(String.format(getResources().getString(R.string.terminalLounge), lounge));
                        textViewTerminalLounge.setVisibility(View.VISIBLE);
                        break;
                }
                // Shown again after every redraw, undoing the hiding done by the refresh button.
                textViewTerminalTouchToUpdate.setVisibility(View.VISIBLE);
            }
        });
    }

    private void populateTimesMap() {
        // A fresh map is assigned before any early return, so a failed or empty query leaves an
        // empty map rather than the previous trip's times.
        timesMap = new TreeMap<Integer, ArrayList<String>>();
        // Rows for app.tripId; each row supplies the time, notes, duration and weekdayRefId
        // columns read below.
        final Cursor cursor = app.databaseData.getTimes(
                app.tripId,
                0);

        if (cursor == null) {
            Toast.makeText(TimerActivity.this, R.string.toastPleaseUpdateTimetables2, Toast.LENGTH_LONG).show();
            return;
        }
        // Managed while it is read, then released and closed explicitly below on both the empty
        // and the full path.
        TimerActivity.this.startManagingCursor(cursor);
        if (cursor.getCount() == 0) {
            Toast.makeText(TimerActivity.this, R.string.toastPleaseUpdateTimetables2, Toast.LENGTH_LONG).show();
            TimerActivity.this.stopManagingCursor(cursor);
            cursor.close();

            return;
        }

        cursor.moveToFirst();
        // Only the first row's weekday id is used for the label; it is assumed to be the same for
        // every row.
        final int weekdayId = cursor.getInt(cursor.getColumnIndexOrThrow("weekdayRefId"));

        cursor.moveToFirst();
        int j = 0;
        final int columnTime = cursor.getColumnIndexOrThrow("time");
        final int columnNotes = cursor.getColumnIndexOrThrow("notes");
        final int columnDuration = cursor.getColumnIndexOrThrow("duration");
        // Walks every row in cursor order, numbering the map keys 0, 1, 2, ... so the map follows
        // the cursor's ordering.
        while (cursor.isAfterLast() == false) {
            ArrayList<String> times = new ArrayList<String>();
            timesMap.put(j, times);
            times.add(cursor.getString(columnTime));

            final String notes = cursor.getString(columnNotes);
            if (notes != null) {
                // Notes are stored upper-cased; a missing note is kept as a null slot so that the
                // duration always sits at index 2.
                times.add(notes.toUpperCase());
            } else {
                times.add(null);
            }
            times.add(cursor.getString(columnDuration));

            j++;
            cursor.moveToNext();
        }
        TimerActivity.this.stopManagingCursor(cursor);
        cursor.close();

        // set the current weekday string
        int weekdayStringId;
        // Weekday ids 1 to 4 map to their day labels, and any other id shows a blank label.
        switch (weekdayId) {
            case 1:
                weekdayStringId = R.string.dayOfWeek_id1;
                break;
            case 2:
                weekdayStringId = R.string.dayOfWeek_id2;
                break;
            case 3:
                weekdayStringId = R.string.dayOfWeek_id3;
                break;
            case 4:
                weekdayStringId = R.string.dayOfWeek_id4;
                break;
            default:
                weekdayStringId = R.string.blank;
                break;
        }
        textWeekday.setText(weekdayStringId);
    }

    /**
     * Example: 3725000 ms is 3725 s, which is 1 h with 125 s left, or 2 min 5 s, giving the digits
     * 0 1 : 0 2 : 0 5. A negative value shows 00:00:00.
     */
    public void notifyCounterTick(long millisUntilFinished) {
        if (millisUntilFinished >= 0) {
            auxtime = (int) (millisUntilFinished / 1000); // convert to secs
            remainingHours = auxtime / 3600;
            auxtime = auxtime - remainingHours * 3600;
            remainingMins = auxtime / 60;
            remainingSecs = auxtime - remainingMins * 60;
        } else {
            remainingHours = 0;
            remainingMins = 0;
            remainingSecs = 0;
        }
        // The notification is posted once, on the first tick of the minute that is warnTimeMinutes
        // before the departure. auxH1 to auxM2 still hold the previous tick's digits here.
        if (notifyUser && remainingHours == 0 && remainingMins == warnTimeMinutes
                && (auxH1 != 0 || auxH2 != 0 || auxM1 * 10 + auxM2 != warnTimeMinutes)) {
            if (localDebug) {
                MyLog.send(TAG, "displaying notification");
            }
            // Example: with warnTimeMinutes 5, the tick after 00:06:00 reads 00:05:59; the
            // previous digits give 6, not 5, so the notification fires. The tick at 00:05:58 sees
            // the previous minutes as 5 and does not fire again.
            app.notifications.displayNotification(getBaseContext(), MyNotifications.NOTIF_ID_BOAT_TIME, warnTimeMinutes, selectedTripName);
        }

        // Saved before the digits are overwritten, so the switchers below update only the digits
        // that changed.
        prevAuxH1 = auxH1;
        prevAuxH2 = auxH2;
        prevAuxM1 = auxM1;
        prevAuxM2 = auxM2;
        prevAuxS1 = auxS1;
        prevAuxS2 = auxS2;

        // XX:__:__
        auxH1 = Character.getNumericValue(String.format("%02d", remainingHours)
                .charAt(0));
        auxH2 = Character.getNumericValue(String.format("%02d", remainingHours)
                .charAt(1));
        // __:XX:__
        auxM1 = Character.getNumericValue(String.format("%02d", remainingMins)
                .charAt(0));
        auxM2 = Character.getNumericValue(String.format("%02d", remainingMins)
                .charAt(1));
        // __:__:XX
        auxS1 = Character.getNumericValue(String.format("%02d", remainingSecs)
                .charAt(0));
        auxS2 = Character.getNumericValue(String.format("%02d", remainingSecs)
                .charAt(1));

        // change color?
        if (millisUntilFinished < fiveMinutesMilis) {
            if (lastColor != COLOR_RED) {
                lastColor = COLOR_RED;
                updateGlobalColor(COLOR_RED);
            }
        } else if (millisUntilFinished < thirtyMinutesMilis) {
            if (lastColor != COLOR_YELLOW) {
                lastColor = COLOR_YELLOW;
                updateGlobalColor(COLOR_YELLOW);
            }
        } else {
            if (lastColor != COLOR_GREEN) {
                lastColor = COLOR_GREEN;
                updateGlobalColor(COLOR_GREEN);
            }
        }

        if (firstTime) {
            firstTime = false;

            // set every digit before enabling the animations
            textSwitcherH1.setText(String.valueOf(auxH1));
            textSwitcherH2.setText(String.valueOf(auxH2));
            textSwitcherM1.setText(String.valueOf(auxM1));
            textSwitcherM2.setText(String.valueOf(auxM2));
            textSwitcherS1.setText(String.valueOf(auxS1));
            textSwitcherS2.setText(String.valueOf(auxS2));

            // Animations are installed only after the initial digits are set, so the first display
            // does not slide in.
            setSwitchersAnimations();
        } else {
            // Each changed digit gets new text, which the switcher animates, and is recolored
            // because a zero or non-zero tens digit changes its shade.
            if (prevAuxH1 != auxH1) {
                textSwitcherH1.setText(String.valueOf(auxH1));
                updateDigitColor(DIGIT_H1);
            }
            if (prevAuxH2 != auxH2) {
                textSwitcherH2.setText(String.valueOf(auxH2));
                updateDigitColor(DIGIT_H2);
            }
            if (prevAuxM1 != auxM1) {
                textSwitcherM1.setText(String.valueOf(auxM1));
                updateDigitColor(DIGIT_M1);
            }
            if (prevAuxM2 != auxM2) {
                textSwitcherM2.setText(String.valueOf(auxM2));
                updateDigitColor(DIGIT_M2);
            }
            if (prevAuxS1 != auxS1) {
                textSwitcherS1.setText(String.valueOf(auxS1));
                updateDigitColor(DIGIT_S1);
            }
            if (prevAuxS2 != auxS2) {
                textSwitcherS2.setText(String.valueOf(auxS2));
                updateDigitColor(DIGIT_S2);
            }
        }
    }

    /**
     * Leading zeros use argbWeaker. A units digit counts as leading only when its tens digit is
     * also zero; for example, in 00:05:.. both hour digits and the minutes tens digit are weaker,
     * but the 5 is not.
     */
    private void updateDigitColor(int digit) {
        switch (digit) {
            case DIGIT_H1:
                argbFinal = argbNormal;
                if (auxH1 == 0) {
                    argbFinal = argbWeaker;
                }
                // Both children of the switcher are set, so the incoming and outgoing views match
                // during the animation.
                textSwitcherH1Text1.setTextColor(argbFinal);
                textSwitcherH1Text2.setTextColor(argbFinal);
                break;
            case DIGIT_H2:
                argbFinal = argbNormal;
                if (auxH1 == 0 && auxH2 == 0) {
                    argbFinal = argbWeaker;
                }
                textSwitcherH2Text1.setTextColor(argbFinal);
                textSwitcherH2Text2.setTextColor(argbFinal);
                break;
            case DIGIT_M1:
                argbFinal = argbNormal;
                if (auxM1 == 0) {
                    argbFinal = argbWeaker;
                }
                textSwitcherM1Text1.setTextColor(argbFinal);
                textSwitcherM1Text2.setTextColor(argbFinal);
                break;
            case DIGIT_M2:
                argbFinal = argbNormal;
                if (auxM1 == 0 && auxM2 == 0) {
                    argbFinal = argbWeaker;
                }
                textSwitcherM2Text1.setTextColor(argbFinal);
                textSwitcherM2Text2.setTextColor(argbFinal);
                break;
            case DIGIT_S1:
                argbFinal = argbNormal;
                if (auxS1 == 0) {
                    argbFinal = argbWeaker;
                }
                textSwitcherS1Text1.setTextColor(argbFinal);
                textSwitcherS1Text2.setTextColor(argbFinal);
                break;
            case DIGIT_S2:
                argbFinal = argbNormal;
                if (auxS1 == 0 && auxS2 == 0) {
                    argbFinal = argbWeaker;
                }
                textSwitcherS2Text1.setTextColor(argbFinal);
                textSwitcherS2Text2.setTextColor(argbFinal);
                break;
        }

    }

    /**
     * Sets the band's two shades and then recolors all six digits, so a band change shows at once
     * even on digits that did not change this tick.
     */
    private void updateGlobalColor(int color) {
        switch (color) {
            case COLOR_RED:
                argbNormal = getResources().getColor(R.color.timer_urgent);
                argbWeaker = getResources().getColor(R.color.timer_urgent);
                break;
            case COLOR_GREEN:
                argbNormal = getResources().getColor(R.color.timer_not_urgent);
                argbWeaker = getResources().getColor(R.color.timer_not_urgent);
                break;
            case COLOR_YELLOW:
                argbNormal = getResources().getColor(
                        R.color.timer_almost_urgent);
                argbWeaker = getResources().getColor(
                        R.color.timer_almost_urgent);
                break;
            // Any code without its own case, including COLOR_BLUE, shows white.
            default:
                argbNormal = getResources().getColor(R.color.white);
                argbWeaker = getResources().getColor(R.color.white);
        }
        updateDigitColor(DIGIT_H1);
        updateDigitColor(DIGIT_H2);
        updateDigitColor(DIGIT_M1);
        updateDigitColor(DIGIT_M2);
        updateDigitColor(DIGIT_S1);
        updateDigitColor(DIGIT_S2);
    }

    void setTextLastDepart(String text) {
    }

    void setTextRemainingTime(String text) {
    }

    /**
     * The two Animation objects are shared by all six switchers.
     */
    private void setSwitchersAnimations() {
        Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        Animation out = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_bottom);
        textSwitcherH1.setInAnimation(in);
        textSwitcherH1.setOutAnimation(out);
        textSwitcherH2.setInAnimation(in);
        textSwitcherH2.setOutAnimation(out);
        textSwitcherM1.setInAnimation(in);
        textSwitcherM1.setOutAnimation(out);
        textSwitcherM2.setInAnimation(in);
        textSwitcherM2.setOutAnimation(out);
        textSwitcherS1.setInAnimation(in);
        textSwitcherS1.setOutAnimation(out);
        textSwitcherS2.setInAnimation(in);
        textSwitcherS2.setOutAnimation(out);
    }

    /**
     * Forces all six digits to 0 and then recomputes departures without reloading times; if a
     * later departure exists, updateAllValues starts the counter again.
     */
    public void notifyCounterFinished() {
        // make sure everything was erased
        textSwitcherH1.setText("0");
        textSwitcherH2.setText("0");
        textSwitcherM1.setText("0");
        textSwitcherM2.setText("0");
        textSwitcherS1.setText("0");
        textSwitcherS2.setText("0");

        updateAllValues(false);
    }

    /**
     * @param millis
     * @return returns the string representation of milis
     */
    private String getTimeStringFromMilis(long millis) {
        String completeString;

        if (millis >= 0) {
            auxtime = (int) (millis / 1000); // convert to secs
            remainingHours = auxtime / 3600;
            auxtime = auxtime - remainingHours * 3600;
            remainingMins = auxtime / 60;
            auxtime = auxtime - remainingMins * 60;
            remainingSecs = auxtime;

            completeString = String.format("%02d", remainingHours) + ":"
                    + String.format("%02d", remainingMins) + ":"
                    + String.format("%02d", remainingSecs);
        } else {
            completeString = "00:00:00";
        }

        return completeString;
    }

    @Override
    public View makeView() {
        // Builds the TextView for a switcher child, filling the switcher and centered both ways.
        TextView t = new TextView(this);
        t.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        return t;
    }

    private void loadAdFooter() {
        // The footer is placed in the frameLayoutFooterAds container of this layout.
        CommonAdFooter footer = CommonAdFooter.getInstance(this, (FrameLayout) findViewById(R.id.frameLayoutFooterAds));
        footer.setFooter(this);
    }

    public class MySpinnerOnItemSelectedListener implements
            AdapterView.OnItemSelectedListener {
        Context context;
        /**
         * The spinner fires one selection callback after the listener is attached, for the row
         * preselected in setupTripsSpinner; this flag makes the listener skip it.
         */
        boolean firedForTheFirstTime = true;

        MySpinnerOnItemSelectedListener(Context context) {
            super();

            if (localDebug) {
                MyLog.send(TAG, "MySpinnerOnItemSelectedListener, " + "constructor");
            }

            this.context = context;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // ignore the call fired when the listener is first attached
            if (firedForTheFirstTime) {
                firedForTheFirstTime = false;
                return;
            }

            if (localDebug) {
                MyLog.send(TAG, "MySpinnerOnItemSelectedListener, "
                        + "onItemSelected");
            }

            // check if we really changed the trip
            if (app.tripId != (int) id) {
                if (localDebug) {
                    MyLog.send(TAG, "(spinner) onItemSelected, trip has changed, "
                            + "time is userSelected is going to be false");
                }

                // a new trip was chosen: the time is no longer user selected,
                // so reload all the times
                app.tripId = (int) id;
                // Cleared before updateAllValues, so the next departure is taken from the current
                // time rather than from a time chosen for the previous trip.
                app.userSelected = false;
                updateAllValues(true);
            } else {
                if (localDebug) {
                    MyLog.send(TAG, "(spinner) onItemSelected, trip has NOT changed, doing nothing");
                }
            }
            return;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }
}
