/*
 * Drives the home screen's arrive-by dialog and the list it opens, checking what the app shows.
 * Each test sets the clock with clockAt and the trip's times with everyDay before launching,
 * because the screens read both when they are created. arriveBy launches home, dismisses the
 * first-run dialog, fills the time picker, confirms, and opens the activity that confirming
 * starts. rows then reads that list back as text so that whole tables can be compared at once.
 */
package com.calrivik.tejoplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ArriveByTest extends AppTest {

    /**
     * Set by launch in arriveBy or in a test; openDialog clicks through it, so a launch must come
     * first.
     */
    private MainActivity home;

    private TimePicker openDialog() {
        home.findViewById(R.id.main_linear_arrive_by).performClick();
        // The picker is looked up in the latest alert dialog, so this only works right after the
        // tile's click has opened that dialog.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.arriveByTimePicker);
    }

    /** Asks to arrive by the time on the home screen's dialog and opens the list it starts. */
    private ArriveByActivity arriveBy(int hour, int minute) {
        home = launch();
        // Dismisses the dialog shown at launch, so that the next latest alert dialog is the
        // arrive-by one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        TimePicker picker = openDialog();
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posts to the main thread, which starts the list's
        // activity.
        idle();
        return open(shadowOf(home).getNextStartedActivity());
    }

    /** Each row of the list as "depart arrive minutes". */
    private static List<String> rows(ArriveByActivity screen) {
        TableLayout table = screen.findViewById(R.id.arriveByTableLayout);
        List<String> rows = new ArrayList<>();
        // Starts at 1 because the table's first child is not a boat row; the later tests index
        // boat rows as i + 1 for the same reason.
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText()
                    + " " + ((TextView) row.getChildAt(2)).getText());
        }
        return rows;
    }

    @Test
    public void dialogProposesAnHourFromNowRoundedToTheHalfHour() {
        home = launch();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Each pair is the clock's time and the time the picker must propose; for example,
        // 23:50:30 gives 01:00, which wraps past midnight.
        String[][] proposals = {{"13:50:30", "15:00"}, {"23:50:30", "01:00"}, {"10:20:30", "11:30"},
                {"10:05:30", "11:00"}, {"10:15:30", "11:15"}, {"10:45:30", "11:45"}};
        for (String[] proposal : proposals) {
            // The clock is set before each openDialog, because the dialog reads the time when it
            // is built.
            clockAt(proposal[0]);
            TimePicker picker = openDialog();
            // The clock's time is the failure message, so a failing case names itself.
            assertEquals(proposal[0], proposal[1],
                    String.format("%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute()));
            // Closed so that the next round's latest dialog is a new one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void listsTheLastThreeBoatsArrivingInTimeThenTheFirstLate() {
        clockAt("10:00:30");
        // Boats every 15 minutes on trip 1, whose trip takes 10 minutes; to arrive by 11:00, the
        // in-time departures are 10:05 through 10:50, so 10:05 is dropped as fourth-last and 11:05
        // is the first late one.
        everyDay(1, "10:05", "10:20", "10:35", "10:50", "11:05", "11:20");
        ArriveByActivity screen = arriveBy(11, 0);

        assertEquals("Cacilhas > Cais do Sodré / 11:00\n", ((TextView) screen.findViewById(R.id.arriveByText1)).getText().toString());
        assertEquals(List.of("10:20 10:30 10", "10:35 10:45 10", "10:50 11:00 10", "11:05 11:15 10"), rows(screen));
        TableLayout table = screen.findViewById(R.id.arriveByTableLayout);
        // Expected departure text sizes of the three in-time rows, which grow towards the last
        // boat that still arrives in time.
        float[] sizes = {18, 20, 22};
        for (int i = 0; i < 3; i++) {
            TextView depart = (TextView) ((TableRow) table.getChildAt(i + 1)).getChildAt(0);
            assertEquals(sizes[i], depart.getTextSize(), 0.01);
            assertEquals(app.getResources().getColor(R.color.boat_available), depart.getCurrentTextColor());
        }
        TextView late = (TextView) ((TableRow) table.getChildAt(4)).getChildAt(0);
        assertEquals(app.getResources().getColor(R.color.boat_unavailable), late.getCurrentTextColor());
    }

    @Test
    public void tappingABoatOpensTheTimerCountingToIt() {
        clockAt("10:00:30");
        everyDay(1, "10:05", "10:20", "10:35", "10:50", "11:05");
        ArriveByActivity screen = arriveBy(11, 0);
        ((TableLayout) screen.findViewById(R.id.arriveByTableLayout)).getChildAt(2).performClick();

        // Row child 2 is the second boat row, 10:35, so the timer counts to 10:35 and names 10:20,
        // the departure before it, as the last boat.
        TimerActivity timer = open(shadowOf(screen).getNextStartedActivity());
        assertEquals("Next boat: 10:35", ((TextView) timer.findViewById(R.id.timerTextViewNextDepart)).getText().toString());
        assertEquals("Last boat: 10:20", ((TextView) timer.findViewById(R.id.timerTextViewLastDepart)).getText().toString());
    }

    @Test
    public void timesBeforeNowLookAtTheNextDayAndAfterMidnightOnesComeLast() {
        clockAt("10:00:30");
        everyDay(1, "08:00", "08:40", "09:10");
        // At 10:00, every time is before now and so falls on the next day; 08:00 and 08:40 arrive
        // by 09:00, and 09:10 is the first late boat.
        assertEquals(List.of("08:00 08:10 10", "08:40 08:50 10", "09:10 09:20 10"), rows(arriveBy(9, 0)));

        clockAt("23:00:30");
        everyDay(1, "00:10", "00:30", "23:10", "23:40");
        // Arriving by 00:40 seen from 23:00: 23:10, 23:40, 00:10 and 00:30 all arrive in time, so
        // only the last three are kept, with the after-midnight ones last.
        assertEquals(List.of("23:40 23:50 10", "00:10 00:20 10", "00:30 00:40 10"), rows(arriveBy(0, 40)));
    }

    @Test
    public void withNoTimesForTheTripItAsksForAnUpdate() {
        // With every timetable removed, the list stays empty and a toast asks for an update.
        app.databaseData.deleteTimetables();
        ArriveByActivity screen = arriveBy(11, 0);
        assertEquals(List.of(), rows(screen));
        assertEquals("No times for this trip. Please update the timetables.", ShadowToast.getTextOfLatestToast());
    }
}
