/*
 * Checks what the application's start does: copying the bundled database and setting its flag,
 * laying out the home tiles, showing the welcome dialog, fetching terminal status for the timer
 * and timetables, and recovering when the copy fails. restart builds a fresh start for the checks
 * that follow. Tests that delete the database files first wait for the start fetch and any queued
 * tasks, so nothing is still reading the database.
 */
package com.calrivik.tejoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

    @Test
    public void startCopiesTheBundledDatabaseAndShowsTheHomeTiles() {
        // The copy lands where DbHelper opens the database, so the bundled times are read.
        assertTrue(app.getDatabasePath("timetable.db").exists());
        // "y" under ranVersionCode1 marks the copy as done; the recovery test removes it so the
        // next start copies again.
        assertEquals("y", app.prefs.getString("ranVersionCode1", null));
        // The bundled copy gives 12 trips and 56 times for trip 1, day type 1; PrefsTest's update
        // raises that count to 57.
        assertEquals(12, app.databaseData.getTrips().getCount());
        assertEquals(56, app.databaseData.getTimesGivenDay(1, 1).getCount());

        MainActivity home = launch();
        int[] tiles = {R.id.main_linear_next_boat, R.id.main_linear_arrive_by, R.id.main_linear_timetables,
                R.id.main_linear_news, R.id.main_linear_useful_info, R.id.main_linear_network_diagram};
        for (int tile : tiles) {
            View view = home.findViewById(tile);
            // Being shown is not enough: a height above zero means each tile was laid out with
            // room.
            assertTrue(view.isShown() && view.getHeight() > 0);
        }
        assertEquals("Arrive by", ((TextView) home.findViewById(R.id.mainTextViewArriveBy)).getText().toString());

        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(welcome);
        assertTrue(welcome.isShowing());
    }

    @Test
    public void startFetchesEveryTerminalsStatusWhichTheTimerAndTimetablesShow() throws InterruptedException {
        awaitStartFetch();
        // Each of these terminal ids must have at least one stored status row after the start
        // fetch.
        for (String terminal : new String[] {"16", "8", "6", "5", "2", "10", "3", "15", "9"}) {
            assertTrue(terminal, terminalRows(terminal) > 0);
        }

        // Cais do Sodré > Seixal boards from lounge 2 at the stand-in; it runs no boat after
        // midnight, so the app and the site agree on its next boat at any hour.
        app.tripId = 12;
        // The trip is set before the timer opens, so the screen shows trip 12.
        TimerActivity timer = launchAndOpen(R.id.main_linear_next_boat);
        String status = ((TextView) timer.findViewById(R.id.timerTextViewTerminalStatus)).getText().toString();
        assertTrue(status, status.matches("Expected|Boarding|Cancelled"));
        assertEquals("Lounge 2", ((TextView) timer.findViewById(R.id.timerTextViewTerminalLounge)).getText().toString());

        TimetablesActivity timetables = launchAndOpen(R.id.main_linear_timetables);
        android.widget.GridView grid = timetables.findViewById(R.id.timetablesGridViewTimetable);
        // The selected grid position is the next departure, and its cell is built straight from
        // the adapter to read its status and lounge.
        int next = grid.getSelectedItemPosition();
        View cell = grid.getAdapter().getView(next, null, grid);
        assertTrue(((TextView) cell.findViewById(R.id.terminal_status)).getText().toString().matches("Expected|Boarding|Cancelled"));
        assertEquals("Lounge 2", ((TextView) cell.findViewById(R.id.terminal_room)).getText().toString());
    }

    @Test
    public void aCopyOfTheBundledDatabaseThatFailsIsMadeAgainAtTheNextStart() throws Exception {
        awaitStartFetch();
        // The fetch reads the table once more after its last row, so its task is awaited too.
        awaitQueuedTasks();
        // Closes the database and deletes its main, -shm and -wal files so the next start finds
        // none.
        app.databaseData.close();
        java.io.File database = app.getDatabasePath("timetable.db");
        for (String suffix : new String[] {"", "-shm", "-wal"}) {
            new java.io.File(database.getPath() + suffix).delete();
        }
        // As with a new app version whose copy cannot be written: a folder stands in its place.
        app.prefs.edit().remove("ranVersionCode1").commit();
        // A directory at the database path makes the copy fail; mkdir returning true also shows
        // the path was free.
        assertTrue(database.mkdir());
        try {
            // A start that cannot open its database may throw, and the catch lets the test go on.
            restart();
        } catch (RuntimeException databaseNotOpened) {
            // Without its database this start goes no further.
        }
        // With the directory gone, the next start has to copy again, so a failed copy is not
        // remembered as done.
        assertTrue(database.delete());

        TejoPlusApplication next = restart();
        assertEquals(56, next.databaseData.getTimesGivenDay(1, 1).getCount());
    }

    @Test
    public void welcomeShowsOnTheFirstStartOnly() {
        launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A second start no longer counts as the first.
        assertFalse(restart().isFirstTime);
    }

    @Test
    public void withTheSiteDownTheStartFetchesNoStatusAndTheTimerSaysSo() throws Exception {
        awaitStartFetch();
        // The site goes down after a successful fetch, so after the restart the rows stored by
        // that first fetch must be gone.
        siteDown();
        restart();
        awaitQueuedTasks();
        for (String terminal : new String[] {"16", "8", "6", "5", "2", "10", "3", "15", "9"}) {
            assertEquals(0, terminalRows(terminal));
        }
        TimerActivity timer = launchAndOpen(R.id.main_linear_next_boat);
        assertEquals("Status unknown", ((TextView) timer.findViewById(R.id.timerTextViewTerminalStatus)).getText().toString());
    }
}
