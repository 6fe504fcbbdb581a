package com.calrivik.tejoplus;

import static org.junit.Assert.assertEquals;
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
        assertEquals("y", app.prefs.getString("ranVersionCode1", null));
        assertEquals(12, app.databaseData.getTrips().getCount());
        assertEquals(56, app.databaseData.getTimesGivenDay(1, 1).getCount());

        MainActivity home = launch();
        int[] tiles = {R.id.main_linear_next_boat, R.id.main_linear_arrive_by, R.id.main_linear_timetables,
                R.id.main_linear_news, R.id.main_linear_useful_info, R.id.main_linear_network_diagram};
        for (int tile : tiles) {
            View view = home.findViewById(tile);
            assertTrue(view.isShown() && view.getHeight() > 0);
        }
        assertEquals("Arrive by", ((TextView) home.findViewById(R.id.mainTextViewArriveBy)).getText().toString());

        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(welcome);
        assertTrue(welcome.isShowing());
    }
}
