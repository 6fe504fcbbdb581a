/*
 * Robolectric tests for the timetables screen: each test seeds stored times or terminal statuses,
 * opens the screen from the main menu and reads back what the grid, spinners, toasts and database
 * show. Grid rows are rebuilt through the adapter, so checks do not depend on which rows are laid
 * out. The update tests start a download from the menu, from an empty database or by running
 * TimetablesUpdaterTask2 directly. They then wait for the outcome toast before checking the stored
 * times.
 */
package com.calrivik.tejoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TimetablesTest extends AppTest {

    /**
     * Builds a fresh row from the grid's adapter with no view to recycle, so any position can be
     * read even if it is not laid out, then finds the child with the given id.
     */
    private static TextView cell(TimetablesActivity screen, int position, int id) {
        GridView grid = screen.findViewById(R.id.timetablesGridViewTimetable);
        return grid.getAdapter().getView(position, null, grid).findViewById(id);
    }

    /**
     * Collects the time text of every adapter row in adapter order, which is the order the screen
     * shows them.
     */
    private static List<String> shownTimes(TimetablesActivity screen) {
        GridView grid = screen.findViewById(R.id.timetablesGridViewTimetable);
        List<String> times = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            times.add(cell(screen, i, R.id.time).getText().toString());
        }
        return times;
    }

    /**
     * Reads times straight from the database for one trip and day type, in the cursor's order,
     * bypassing the screen; the cursor is closed before returning.
     */
    private List<String> stored(int trip, int dayType) {
        List<String> times = new ArrayList<>();
        Cursor c = app.databaseData.getTimesGivenDay(trip, dayType);
        while (c.moveToNext()) {
            times.add(c.getString(c.getColumnIndex("time")));
        }
        c.close();
        return times;
    }

    /**
     * After the wait, the same check is repeated as an assertion so that a mismatch reports both
     * the expected and the actual toast text.
     */
    private void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridShowsTheDayWithAfterMidnightTimesLastAndTheComingOnesMarked() {
        clockAt("10:00:30");
        everyDay(1, "00:30", "01:15", "06:00", "09:30", "10:15-F", "11:00");
        TimetablesActivity screen = launchAndOpen(R.id.main_linear_timetables);

        // At 10:00:30 the after-midnight times 00:30 and 01:15 move behind 11:00, and "10:15-F" is
        // shown as "10:15 F"; the first coming boat, 10:15, is at index 2, so it is selected.
        assertEquals(List.of("06:00", "09:30", "10:15 F", "11:00", "00:30", "01:15"), shownTimes(screen));
        GridView grid = screen.findViewById(R.id.timetablesGridViewTimetable);
        assertEquals(2, grid.getSelectedItemPosition());
        int available = app.getResources().getColor(R.color.boat_available);
        int unavailable = app.getResources().getColor(R.color.boat_unavailable);
        // Rows from the selected one onward, after-midnight times included, get the available
        // colour and bold; rows 0 and 1 (06:00, 09:30) are past.
        for (int i = 0; i < 6; i++) {
            TextView time = cell(screen, i, R.id.time);
            assertEquals(i >= 2 ? available : unavailable, time.getCurrentTextColor());
            boolean bold = time.getTypeface() != null && time.getTypeface().getStyle() == Typeface.BOLD;
            assertEquals(i >= 2, bold);
        }
        assertFalse(screen.findViewById(R.id.emptyTimetables).isShown());

        // Late in the evening, after the last boat before midnight, the after-midnight ones come next.
        clockAt("23:50:00");
        // Shown order becomes 06:00, 23:40, 00:30, 01:15; at 23:50 the 23:40 boat is gone, so
        // 00:30 at index 2 is the next one.
        everyDay(1, "00:30", "01:15", "06:00", "23:40");
        screen = launchAndOpen(R.id.main_linear_timetables);
        grid = screen.findViewById(R.id.timetablesGridViewTimetable);
        assertEquals(2, grid.getSelectedItemPosition());
        assertEquals(unavailable, cell(screen, 1, R.id.time).getCurrentTextColor());
        assertEquals(available, cell(screen, 2, R.id.time).getCurrentTextColor());
    }

    @Test
    public void tripAndDayTypeSpinnersShowTheirLists() {
        app.databaseData.resetTripTimes(1);
        app.databaseData.insertTimes(1, 1, new String[] {"07:00"});
        app.databaseData.insertTimes(1, 2, new String[] {"08:00"});
        app.databaseData.insertTimes(1, 3, new String[] {"09:00"});
        TimetablesActivity screen = launchAndOpen(R.id.main_linear_timetables);
        Spinner days = screen.findViewById(R.id.timetablesSpinnerDayOfTheWeek);
        assertEquals(3, days.getCount());

        // Picks whichever of positions 1 and 2 is not selected, so setSelection really changes the
        // selection; position p stands for day type p+1, as the labels and seeded times indexed by
        // p show.
        int other = days.getSelectedItemPosition() == 1 ? 2 : 1;
        days.setSelection(other);
        idle();
        String[] labels = {"Weekdays", "Saturdays", "Sundays and holidays"};
        assertEquals(labels[other], ((TextView) screen.findViewById(R.id.timetablesTextViewWeekday)).getText().toString());
        assertEquals(List.of(new String[] {"07:00", "08:00", "09:00"}[other]), shownTimes(screen));

        // Trip 2's times are stored before switching, so the reload triggered by trips-spinner
        // position 1, which must become trip 2, finds them.
        everyDay(2, "07:05");
        ((Spinner) screen.findViewById(R.id.timetablesSpinnerTrips)).setSelection(1);
        idle();
        assertEquals(2, app.tripId);
        assertEquals(List.of("07:05"), shownTimes(screen));
    }

    @Test
    public void tappingATimeOpensTheTimerCountingToIt() {
        clockAt("10:00:30");
        everyDay(1, "00:30", "06:00", "09:30", "10:15", "11:00");
        TimetablesActivity screen = launchAndOpen(R.id.main_linear_timetables);
        GridView grid = screen.findViewById(R.id.timetablesGridViewTimetable);

        // Shown order is 06:00, 09:30, 10:15, 11:00, 00:30, so position 3 is 11:00; the timer then
        // counts to it and reports 10:15, the time before it, as the last boat.
        grid.performItemClick(null, 3, 0);
        Intent tapped = shadowOf(screen).getNextStartedActivity();
        assertTrue(tapped.getBooleanExtra("userSelectedTime", false));
        TimerActivity timer = open(tapped);
        assertEquals("Next boat: 11:00", ((TextView) timer.findViewById(R.id.timerTextViewNextDepart)).getText().toString());
        assertEquals("Last boat: 10:15", ((TextView) timer.findViewById(R.id.timerTextViewLastDepart)).getText().toString());

        // An after-midnight time, shown last, is found again in the day's list.
        grid.performItemClick(null, 4, 0);
        // The timer is not opened here; the tap alone has already set app.nextDepart, so 00:30 at
        // position 4 is matched in the day's list.
        shadowOf(screen).getNextStartedActivity();
        assertEquals("00:30", app.nextDepart);
    }

    @Test
    public void statusesOfTheTerminalsTableShowUnderTheirTimes() throws InterruptedException {
        awaitStartFetch();
        // Statuses are cleared only after awaitStartFetch returns, then seeded by hand for
        // terminal "6", so only these four rows exist.
        app.databaseData.cleanExistingTerminalsStatus();
        everyDay(1, "06:00", "09:30", "10:15", "11:00", "12:00");
        String[][] rows = {{"06:00", "Suprimida", ""}, {"09:30", "Atrasada", ""}, {"10:15", "Embarque", ""},
                {"11:00", "Previsto", "2"}};
        for (String[] row : rows) {
            app.databaseData.insertTerminalsStatus("6", row[0], "CACILHAS", "CAIS DO SODRÉ", row[1], row[2]);
        }
        TimetablesActivity screen = launchAndOpen(R.id.main_linear_timetables);

        // Status words are translated (Suprimida to Cancelled, Embarque to Boarding, Previsto to
        // Expected) while Atrasada stays as is; 12:00 has no row and shows an empty status.
        String[] shown = {"Cancelled", "Atrasada", "Boarding", "Expected", ""};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], cell(screen, i, R.id.terminal_status).getText().toString());
        }
        assertEquals(app.getResources().getColor(R.color.boat_unavailable), cell(screen, 0, R.id.terminal_status).getCurrentTextColor());
        // A lounge value of "2" is shown as "Lounge 2"; an empty lounge hides its view entirely
        // (GONE).
        assertEquals("Lounge 2", cell(screen, 3, R.id.terminal_room).getText().toString());
        assertEquals(View.GONE, cell(screen, 2, R.id.terminal_room).getVisibility());
    }

    @Test
    public void updateDownloadsEveryTripsTimetableFromTheSite() throws InterruptedException {
        TimetablesActivity screen = launchAndOpen(R.id.main_linear_timetables);
        assertFalse(stored(1, 1).contains("23:40"));

        // The update shows a ProgressDialog, which must be dismissed by the time the success toast
        // appears, as checked further down.
        shadowOf(screen).clickMenuItem(R.id.itemUpdate);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        awaitToast("Timetables updated");

        List<String> weekdays = stored(1, 1);
        // 23:40 was absent before the update and is present after it, with 57 weekday times for
        // trip 1 as downloaded from the site.
        assertEquals(57, weekdays.size());
        assertTrue(weekdays.contains("23:40"));
        for (int trip : new int[] {1, 2, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20}) {
            assertFalse(stored(trip, 1).isEmpty());
        }
        // Trip 11 on day type 4 gets exactly eight departures, one every two hours from 07:30 to
        // 21:30.
        assertEquals(List.of("07:30", "09:30", "11:30", "13:30", "15:30", "17:30", "19:30", "21:30"), stored(11, 4));
        assertFalse(progress.isShowing());
        GridView grid = screen.findViewById(R.id.timetablesGridViewTimetable);
        // Day type 0 asks for today's times; the grid must have reloaded to the same count after
        // the update.
        Cursor today = app.databaseData.getTimes(app.tripId, 0);
        assertEquals(today.getCount(), grid.getAdapter().getCount());
    }

    @Test
    public void withNoStoredTimesTheScreenDownloadsThemByItself() throws InterruptedException {
        // With every timetable deleted, launching the screen alone must start a download and end
        // in the success toast.
        app.databaseData.deleteTimetables();
        TimetablesActivity screen = launchAndOpen(R.id.main_linear_timetables);
        awaitToast("Timetables updated");

        GridView grid = screen.findViewById(R.id.timetablesGridViewTimetable);
        assertTrue(grid.getAdapter().getCount() > 0);
        assertFalse(screen.findViewById(R.id.emptyTimetables).isShown());
    }

    @Test
    public void olderTimetablePagesUpdateThroughTimetablesUpdaterTask2() throws InterruptedException {
        // A day type the newer timetable no longer has.
        app.databaseData.insertTimes(1, 4, new String[] {"05:55"});
        TimetablesActivity screen = launchAndOpen(R.id.main_linear_timetables);
        new TimetablesUpdaterTask2(screen, 2).execute();
        awaitToast("Timetables updated");

        assertEquals(57, stored(1, 1).size());
        assertTrue(stored(1, 4).isEmpty());
        Cursor c = app.databaseData.getTimesGivenDay(1, 1);
        // The seventh weekday departure of trip 1 is checked for its time, its note and its
        // duration together, and the trip row must carry the timetable's validSince date.
        c.moveToPosition(6);
        assertEquals("07:00", c.getString(c.getColumnIndex("time")));
        assertEquals("F", c.getString(c.getColumnIndex("notes")));
        assertEquals("13", c.getString(c.getColumnIndex("duration")));
        c.close();
        Cursor trip = app.databaseData.getTrip(1);
        trip.moveToFirst();
        assertEquals("2026-11-02", trip.getString(trip.getColumnIndex("validSince")));
    }

    @Test
    public void withTheSiteDownEachUpdateEndsInItsFailureToast() throws Exception {
        // With the site unreachable, the menu update and the direct TimetablesUpdaterTask2 run
        // each end in the same failure toast.
        siteDown();
        TimetablesActivity screen = launchAndOpen(R.id.main_linear_timetables);
        shadowOf(screen).clickMenuItem(R.id.itemUpdate);
        awaitToast("Could not update the timetables: no connection to the site");
        // Resets the recorded toasts, so the second wait cannot be satisfied by the first failure
        // toast.
        ShadowToast.reset();
        new TimetablesUpdaterTask2(screen, 2).execute();
        awaitToast("Could not update the timetables: no connection to the site");
        // Both failed updates leave the 56 stored weekday times of trip 1 untouched, unlike the 57
        // a successful download stores.
        assertEquals(56, stored(1, 1).size());
    }
}
