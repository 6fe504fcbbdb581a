package com.calrivik.tejoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInSite;

public class PrefsTest extends AppTest {

    private PrefsActivity openSettings() {
        MainActivity home = launch();
        // The first launch shows the welcome dialog, which is dismissed before the menu click.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(home).clickMenuItem(R.id.itemPrefs);
        return open(shadowOf(home).getNextStartedActivity());
    }

    private static void confirm() {
        // Clicks the latest dialog's positive button, then idles so the work started by the click
        // runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps "Update timetables" in the settings, confirms, and waits for the update's toast. */
    private PrefsActivity updateFromTheSettings() throws InterruptedException {
        PrefsActivity prefs = openSettings();
        prefs.findViewById(R.id.prefsButtonUpdateTimetables).performClick();
        confirm();
        // No earlier toast is cleared here, so this relies on no toast having appeared since the
        // settings opened.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return prefs;
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowTheVersionAndSaveTheNotifyTime() {
        PrefsActivity prefs = openSettings();
        assertEquals("1.0", ((TextView) prefs.findViewById(R.id.prefsTextViewVersionNumber)).getText().toString());
        CheckBox notify = prefs.findViewById(R.id.prefsCheckBoxNotifyMe);
        EditText minutes = prefs.findViewById(R.id.prefsEditTextNotifyMinutes);
        // The defaults are notifications ticked with a 10-minute warning.
        assertTrue(notify.isChecked());
        assertEquals("10", minutes.getText().toString());

        minutes.setText("15");
        prefs.findViewById(R.id.prefsButtonSaveNotifyMeTime).performClick();
        assertEquals("You will be notified 15 minutes before the boat leaves", ShadowToast.getTextOfLatestToast());
        // The saved values go under the notificationTime and boatNotificationEnabled keys;
        // TimerTest writes these same keys directly.
        assertEquals(15, app.prefs.getInt("notificationTime", -1));
        assertTrue(app.prefs.getBoolean("boatNotificationEnabled", false));

        // An empty field saves 0, which is off even with the box ticked.
        minutes.setText("");
        prefs.findViewById(R.id.prefsButtonSaveNotifyMeTime).performClick();
        assertEquals("Notifications are off", ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.prefs.getInt("notificationTime", -1));

        // Tapping the label toggles the box, which goes from ticked to unticked.
        prefs.findViewById(R.id.prefsTextNotifyMe).performClick();
        assertFalse(notify.isChecked());
    }

    @Test
    public void preferredTripBecomesTheAppsTripAndThePreferredScreenOpensAtTheNextStart() {
        PrefsActivity prefs = openSettings();
        Spinner trip = prefs.findViewById(R.id.prefsSpinnerPreferredTrip);
        // Trip position 11 maps to trip id 20, and start-screen position 2 maps to the timetables
        // screen, as the checks below show.
        trip.setSelection(11);
        Spinner startup = prefs.findViewById(R.id.prefsSpinnerPreferredActivity);
        startup.setSelection(2);
        // Lets the spinners' selection callbacks run before the saved values are read.
        idle();
        assertEquals(20, app.tripId);
        assertEquals(20, app.prefs.getInt("preferredTripId", -1));

        // On the next launch, home starts the chosen screen straight away.
        MainActivity home = launch();
        assertEquals(TimetablesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timetablesDatesDialogShowsTheLastUpdateAndEachTripsDate() {
        PrefsActivity prefs = openSettings();
        prefs.findViewById(R.id.prefsTextTimetablesDate).performClick();
        String text = dialogText(R.id.text01);
        // The dialog holds the status line, a blank line, then one "date | trip" line for each of
        // the 12 trips: 1 + 1 + 12 = 14 lines.
        assertTrue(text, text.startsWith("Timetables never checked\n\n2014-01-06 | Cacilhas > Cais do Sodré\n"));
        assertEquals(14, text.split("\n").length);
    }

    @Test
    public void updateFromTheSiteAfterItsDialogRefreshesTheOutdatedTrips() throws InterruptedException {
        // A day type the newer timetable no longer has.
        app.databaseData.insertTimes(1, 4, new String[] {"05:55"});
        PrefsActivity prefs = openSettings();
        prefs.findViewById(R.id.prefsButtonUpdateTimetables).performClick();
        // The button first asks, with the requiresInternetConnection message, and nothing runs
        // until the user confirms.
        assertEquals(app.getString(R.string.requiresInternetConnection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // The dialog is taken right after confirming, before the wait.
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        // The bar may already be full and closed: the update runs on its own thread.
        assertTrue(progress instanceof android.app.ProgressDialog);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Timetables updated", ShadowToast.getTextOfLatestToast());
        // By the time the toast shows, the progress dialog has closed.
        assertFalse(progress.isShowing());

        // Trip 1, day type 1, now has 57 times from the site against 56 bundled, and the inserted
        // day type 4 is gone. So an update replaces a trip's times instead of adding to them.
        assertEquals(57, app.databaseData.getTimesGivenDay(1, 1).getCount());
        assertEquals(0, app.databaseData.getTimesGivenDay(1, 4).getCount());
        // Today's date in the JVM's default zone, in the yyyy-MM-dd form the dialog uses.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(java.time.Instant.now().toEpochMilli()));
        prefs.findViewById(R.id.prefsTextTimetablesDate).performClick();
        assertTrue(dialogText(R.id.text01).startsWith("Timetables last checked on " + today + "\n\n2026-11-02 | "));
    }

    @Test
    public void aTripPageWithoutATimetableIsSkippedAndTheOtherTripsUpdate() throws Exception {
        // Reads the stub timetable and, with (?m) making ^ match at each line start, removes every
        // line that begins with "13", a space, one digit and a colon. The served copy then has no
        // times for trip 13.
        String timetable = new String(java.nio.file.Files.readAllBytes(new java.io.File("stubs/site/timetable.txt").toPath()),
                java.nio.charset.StandardCharsets.UTF_8).replaceAll("(?m)^13 \\d: .*\n", "");
        StandInSite other = StandInSite.start(0, siteDataWith("timetable.txt", timetable));
        try {
            System.setProperty("tejoplus.site", other.base());
            updateFromTheSettings();
            assertEquals("Timetables updated", ShadowToast.getTextOfLatestToast());
            // The other trips still update, to the same 57 times as a full update.
            assertEquals(57, app.databaseData.getTimesGivenDay(1, 1).getCount());
            // Montijo's trip keeps the bundled timetable and its date.
            android.database.Cursor montijo = app.databaseData.getTrip(13);
            montijo.moveToFirst();
            assertEquals("2014-01-06", montijo.getString(montijo.getColumnIndex("validSince")));
            montijo.close();
        } finally {
            other.stop();
        }
    }

    @Test
    public void updateWithTheSiteDownSaysSo() throws Exception {
        siteDown();
        updateFromTheSettings();
        assertEquals("Could not update the timetables: no connection to the site", ShadowToast.getTextOfLatestToast());
        // Nothing changed: trip 1 still has its 56 bundled times.
        assertEquals(56, app.databaseData.getTimesGivenDay(1, 1).getCount());
    }

    @Test
    public void deleteAfterItsDialogLeavesNoTimesAndTheTimerAsksForAnUpdate() {
        PrefsActivity prefs = openSettings();
        prefs.findViewById(R.id.prefsButtonDeleteTimetables).performClick();
        confirm();
        assertEquals("Done.", ShadowToast.getTextOfLatestToast());
        // Deleting leaves trip 1 with no times.
        assertEquals(0, app.databaseData.getTimesGivenDay(1, 1).getCount());

        launchAndOpen(R.id.main_linear_next_boat);
        // The timer screen then reports the missing times in a toast.
        assertEquals("No times for this trip. Please update the timetables.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showOnMarketWithNoStoreAppSaysSo() {
        PrefsActivity prefs = openSettings();
        // A phone without the store app resolves no activity for its intent.
        shadowOf(app).checkActivities(true);
        prefs.findViewById(R.id.prefsTextShowOnMarket).performClick();
        assertEquals("No store app is installed.", ShadowToast.getTextOfLatestToast());
    }
}
