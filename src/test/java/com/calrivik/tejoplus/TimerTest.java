/*
 * Checks the next-boat timer against times the tests write for a trip and a clock they set. The
 * checks cover the next and last boat, the arrival line, the six countdown digits and their
 * colour, changing trip, rolling on to the next departure, sharing, the boat notification, and the
 * terminal-status refresh. Each test opens the timer from home with openTimer and reads the digits
 * from the view each TextSwitcher is showing. Time moves forward by idling the main looper.
 * MyTimer.instance is cleared wherever a fresh timer has to see a clock that was moved.
 */
package com.calrivik.tejoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalTime;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInSite;

public class TimerTest extends AppTest {

    private TimerActivity openTimer() {
        MainActivity home = launch();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        home.findViewById(R.id.main_linear_next_boat).performClick();
        return open(shadowOf(home).getNextStartedActivity());
    }

    private static String text(TimerActivity timer, int id) {
        return ((TextView) timer.findViewById(id)).getText().toString();
    }

    private static String digits(TimerActivity timer) {
        // The ids run H1 H2 M1 M2 S1 S2, so digits returns hhmmss; 9 min 30 s left reads 000930.
        int[] ids = {R.id.timerTextSwitcherH1, R.id.timerTextSwitcherH2, R.id.timerTextSwitcherM1,
                R.id.timerTextSwitcherM2, R.id.timerTextSwitcherS1, R.id.timerTextSwitcherS2};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            shown.append(((TextView) ((TextSwitcher) timer.findViewById(id)).getCurrentView()).getText());
        }
        return shown.toString();
    }

    private static int digitColour(TimerActivity timer) {
        // Only the second minute digit's colour is read, and the tests take it as the colour of
        // the whole count.
        return ((TextView) ((TextSwitcher) timer.findViewById(R.id.timerTextSwitcherM2)).getCurrentView()).getCurrentTextColor();
    }

    private int colour(int id) {
        return app.getResources().getColor(id);
    }

    @Test
    public void nextBoatCountsDownToTheTripsNextDeparture() {
        clockAt("10:00:30");
        // Trip 1 runs at 09:40, 10:10 (marked F) and 10:40 every day. At 10:00:30 the next boat is
        // 10:10 and the last was 09:40.
        everyDay(1, "09:40", "10:10-F", "10:40");
        TimerActivity timer = openTimer();

        assertEquals("Next boat: 10:10", text(timer, R.id.timerTextViewNextDepart));
        assertEquals("Last boat: 09:40", text(timer, R.id.timerTextViewLastDepart));
        // 10:10 plus the trip's 13 minutes gives 10:23.
        assertEquals("Arrives at 10:23 (13 min)", text(timer, R.id.timerTextViewNextDepartETA));
        assertTrue(digits(timer), digits(timer).startsWith("0009"));
        // The expected day label comes from the weekdayRefId of trip 1's first row from
        // getTimes(1, 0). That value picks one of the four dayOfWeek strings by refId - 1.
        android.database.Cursor list = app.databaseData.getTimes(1, 0);
        list.moveToFirst();
        int[] labels = {R.string.dayOfWeek_id1, R.string.dayOfWeek_id2, R.string.dayOfWeek_id3, R.string.dayOfWeek_id4};
        assertEquals(app.getString(labels[list.getInt(list.getColumnIndex("weekdayRefId")) - 1]),
                text(timer, R.id.timerTextViewActiveWeekday));

        timer.findViewById(R.id.timerButtonTimetables).performClick();
        assertEquals(TimetablesActivity.class.getName(), shadowOf(timer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void digitsChangeColourAsTheBoatNears() {
        clockAt("10:00:30");
        everyDay(1, "10:40");
        TimerActivity timer = openTimer();
        assertEquals(colour(R.color.timer_not_urgent), digitColour(timer));

        // Eleven more minutes make it 10:11:30, with 28:30 left to 10:40, and the colour has moved
        // to almost urgent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertTrue(digits(timer), digits(timer).startsWith("0028"));
        assertEquals(colour(R.color.timer_almost_urgent), digitColour(timer));

        // Twenty-five more minutes leave 3:30, which is shown as urgent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25));
        assertEquals(colour(R.color.timer_urgent), digitColour(timer));
    }

    @Test
    public void choosingAnotherTripCountsToItsDepartures() {
        clockAt("10:00:30");
        everyDay(1, "10:10");
        everyDay(2, "10:25");
        TimerActivity timer = openTimer();
        Spinner trips = timer.findViewById(R.id.timerSpinnerTrips);
        // Position 1 is trip 2, and idling lets the selection listener run. At 10:00:30 the 10:25
        // boat is 24:30 away, so the digits start 0024.
        trips.setSelection(1);
        idle();

        assertEquals(2, app.tripId);
        assertEquals("Next boat: 10:25", text(timer, R.id.timerTextViewNextDepart));
        assertTrue(digits(timer), digits(timer).startsWith("0024"));
    }

    @Test
    public void whenTheCountEndsItRollsOnToTheNextDeparture() throws InterruptedException {
        clockAt("10:00:50");
        // At 10:00:50 the next boat, 10:01, is ten seconds away.
        everyDay(1, "09:30", "10:01", "10:31");
        TimerActivity timer = openTimer();
        assertEquals("Next boat: 10:01", text(timer, R.id.timerTextViewNextDepart));

        // The phone's clock reaches the departure while the count runs out.
        while (LocalTime.now().isBefore(LocalTime.of(10, 1))) {
            Thread.sleep(100);
        }
        // Eleven seconds of looper time carry the count past 10:01. Then 10:31 is next, 10:01
        // becomes the last boat, and 29-odd minutes remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Next boat: 10:31", text(timer, R.id.timerTextViewNextDepart));
        assertEquals("Last boat: 10:01", text(timer, R.id.timerTextViewLastDepart));
        assertTrue(digits(timer), digits(timer).startsWith("0029"));
    }

    @Test
    public void shareSendsTheTripAndItsNextBoat() {
        clockAt("10:00:30");
        everyDay(1, "10:10");
        TimerActivity timer = openTimer();
        shadowOf(timer).clickMenuItem(R.id.itemShare);

        Intent share = shadowOf(timer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the trip name and its next-boat line, on two lines.
        assertEquals("Cacilhas > Cais do Sodré\nNext boat: 10:10", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationAtTheSetMinutesOpensTheTimerWhichClearsIt() {
        // Turns notifications on with a 10-minute warning, under the same keys the settings screen
        // saves.
        app.prefs.edit().putBoolean("boatNotificationEnabled", true).putInt("notificationTime", 10).commit();
        clockAt("10:00:30");
        // At 10:00:30 the 10:11 boat is 10 min 30 s away, which is enough for the warning to be
        // posted as the timer opens.
        everyDay(1, "10:11");
        openTimer();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(MyNotifications.NOTIF_ID_BOAT_TIME);
        assertEquals("Your boat leaves in 10 minutes", shadowOf(posted).getContentTitle().toString());
        assertEquals("Cacilhas > Cais do Sodré at 10:11", shadowOf(posted).getContentText().toString());

        // Opened a minute later. The timer's formats keep the zone they were made in, so a fresh
        // timer is what sees the moved clock.
        clockAt("10:01:30");
        // Clearing the shared instance makes opening build a new timer.
        MyTimer.instance = null;
        // The notification's content intent opens the timer, which must then clear the posted
        // notification.
        TimerActivity opened = open(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals("Next boat: 10:11", text(opened, R.id.timerTextViewNextDepart));
        assertTrue(digits(opened), digits(opened).startsWith("0009"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void theNotificationComesOnceAndOnlyAtTheSetMinutesBeforeTheBoat() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.prefs.edit().putBoolean("boatNotificationEnabled", true).putInt("notificationTime", 10).commit();
        clockAt("10:00:30");
        everyDay(1, "10:11");
        openTimer();
        assertEquals(1, shadowOf(manager).size());
        // The later ticks of that minute post it no more.
        manager.cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, shadowOf(manager).size());

        // 1 h 10 min before the boat is not 10 minutes before it.
        everyDay(1, "11:11");
        openTimer();
        assertEquals(0, shadowOf(manager).size());

        // No warning set (0): the last minute posts nothing.
        app.prefs.edit().putInt("notificationTime", 0).commit();
        // At 10:00:58 with a boat at 10:02, four seconds carry the count into its last minute,
        // where a 0 setting must post nothing.
        clockAt("10:00:58");
        MyTimer.instance = null;
        everyDay(1, "10:02");
        openTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void touchingTheStatusRefreshesTheTripsTerminalFromTheSite() throws InterruptedException {
        awaitStartFetch();
        // Stored status is cleared after the start fetch, so any status shown after the click
        // comes from the refresh.
        app.databaseData.cleanExistingTerminalsStatus();
        app.tripId = 12;
        TimerActivity timer = openTimer();
        assertEquals("Status unknown", text(timer, R.id.timerTextViewTerminalStatus));

        timer.findViewById(R.id.refreshTerminalStatus).performClick();
        // The screen shows "Updating…" at once, before the site answers; the wait ends when that
        // text changes.
        assertEquals("Updating…", text(timer, R.id.timerTextViewTerminalStatus));
        await(() -> !text(timer, R.id.timerTextViewTerminalStatus).equals("Updating…"));
        String status = text(timer, R.id.timerTextViewTerminalStatus);
        assertTrue(status, status.matches("Expected|Boarding|Cancelled"));
        assertEquals("Lounge 2", text(timer, R.id.timerTextViewTerminalLounge));
        // Cais do Sodré's terminal only.
        assertTrue(terminalRows("5") > 0);
        assertEquals(0, terminalRows("6"));
    }

    @Test
    public void statusRefreshFailsWhenTheSiteIsDownOrRefusesTheNonce() throws Exception {
        awaitStartFetch();
        app.databaseData.cleanExistingTerminalsStatus();
        TimerActivity timer = openTimer();
        StandInSite another = StandInSite.start(0, new File("stubs/site"));
        try {
            // This site never issued the nonce the app read at its start.
            System.setProperty("tejoplus.site", another.base());
            // A refresh against the other site must end in "Status unknown", and so must the
            // refresh after the site goes down.
            timer.findViewById(R.id.refreshTerminalStatus).performClick();
            await(() -> !text(timer, R.id.timerTextViewTerminalStatus).equals("Updating…"));
            assertEquals("Status unknown", text(timer, R.id.timerTextViewTerminalStatus));

            siteDown();
            timer.findViewById(R.id.refreshTerminalStatus).performClick();
            await(() -> !text(timer, R.id.timerTextViewTerminalStatus).equals("Updating…"));
            assertEquals("Status unknown", text(timer, R.id.timerTextViewTerminalStatus));
            // Neither failed refresh stored a row for terminal 6.
            assertEquals(0, terminalRows("6"));
        } finally {
            another.stop();
        }
    }
}
