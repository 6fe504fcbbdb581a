/*
 * Tests moving between the app's screens: the common menu, up navigation, the trip spinner's rows,
 * which cursor the activity closes, and the shared ad footer. Each test starts from launch or
 * launchAndOpen. It reads the intent a screen starts through shadowOf, and opens that intent with
 * open only when the next screen itself has to be checked.
 */
package com.calrivik.tejoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class NavigationTest extends AppTest {

    @Test
    public void commonMenuOpensSettingsAndTheOperatorsWebsite() {
        TimetablesActivity screen = launchAndOpen(R.id.main_linear_timetables);
        shadowOf(screen).clickMenuItem(R.id.itemTTSLWebsite);
        Intent website = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        // The menu item opens the operator's website with a plain view intent.
        assertEquals("http://transtejo.transporteslisboa.pt/", website.getDataString());

        shadowOf(screen).clickMenuItem(R.id.itemPrefs);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings is started with no history, so it does not stay on the back stack once left.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void upLeadsHomeFromEachScreenAndBackFromTheTimer() throws Exception {
        // The screens reached from a home tile all name MainActivity as their parent.
        int[] tiles = {R.id.main_linear_timetables, R.id.main_linear_news, R.id.main_linear_useful_info,
                R.id.main_linear_network_diagram};
        for (int tile : tiles) {
            Activity screen = launchAndOpen(tile);
            assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(screen).getComponent().getClassName());
        }
        // ArriveByActivity is opened from a dialog and not from a tile, so its parent is read from
        // the manifest through its component.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(app,
                new android.content.ComponentName(app, ArriveByActivity.class)));

        TimerActivity timer = launchAndOpen(R.id.main_linear_next_boat);
        // The timer's up item finishes the timer instead of starting the home screen.
        shadowOf(timer).clickMenuItem(android.R.id.home);
        assertTrue(timer.isFinishing());
    }

    @Test
    public void tripRowsShowTheirColourAnArrowAndTheCurrentTripMarked() {
        // Set before launch so the timer opens with trip 13 selected.
        app.tripId = 13;
        TimerActivity timer = launchAndOpen(R.id.main_linear_next_boat);
        Spinner trips = timer.findViewById(R.id.timerSpinnerTrips);
        // Spinner positions in order: ids[i] is the trip shown at position i, and consecutive
        // pairs of trips share a route colour.
        int[] ids = {1, 2, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        int[] colours = {R.color.trip_1_cacilhas_cais_sodre, R.color.trip_1_cacilhas_cais_sodre,
                R.color.trip_2_seixal_cais_sodre, R.color.trip_2_seixal_cais_sodre, R.color.trip_3_montijo_cais_sodre,
                R.color.trip_3_montijo_cais_sodre, R.color.trip_4_trafaria_belém, R.color.trip_4_trafaria_belém,
                R.color.trip_4_trafaria_belém, R.color.trip_4_trafaria_belém, R.color.trip_5_barreiro_terreiro_paço,
                R.color.trip_5_barreiro_terreiro_paço};
        for (int i = 0; i < ids.length; i++) {
            View row = app.commonSpinnerAdapter.getDropDownView(i, null, trips);
            TextView name = row.findViewById(R.id.trip_name);
            // Names use an arrow between the ends, never ">", and the failure message is the name
            // itself.
            assertTrue(name.getText().toString(), name.getText().toString().contains("→") && !name.getText().toString().contains(">"));
            assertEquals(app.getResources().getColor(colours[i]), ((ColorDrawable) row.findViewById(R.id.trip_color).getBackground()).getColor());
            // Only the current trip, 13, is drawn in the highlight colour; every other trip is
            // white.
            assertEquals(ids[i] == 13 ? Color.parseColor("#D97807") : Color.WHITE, name.getCurrentTextColor());
        }
        assertEquals("Montijo  →  Cais do Sodré", ((TextView) trips.getSelectedView().findViewById(R.id.trip_name)).getText().toString());
    }

    @Test
    public void everyTripsCursorOfAScreenIsLeftToTheActivityToCloseWhenDestroyed() {
        MainActivity home = launch();
        home.findViewById(R.id.main_linear_next_boat).performClick();
        // Built up to create only, so the cursor made in onCreate can be kept before the later
        // lifecycle steps may replace it.
        ActivityController<TimerActivity> timer =
                Robolectric.buildActivity(TimerActivity.class, shadowOf(home).getNextStartedActivity()).create();
        Cursor created = timer.get().cursorTrips;
        timer.start().postCreate(null).resume().visible();
        // A stop and restart in between must leave the spinner with all 12 trips.
        timer.pause().stop().restart().start().resume();
        idle();
        assertEquals(12, ((Spinner) timer.get().findViewById(R.id.timerSpinnerTrips)).getCount());

        // A phone's Activity.onDestroy closes the cursors it manages; Robolectric only lists them.
        timer.pause().stop().destroy();
        // The first cursor is handed to the activity to manage, and the cursor held at destroy is
        // closed.
        assertTrue(shadowOf(timer.get()).getManagedCursors().contains(created));
        assertTrue(timer.get().cursorTrips.isClosed());
    }

    @Test
    public void adFooterMovesIntoEachScreenAndLeavingHomeShowsNoInterstitial() {
        MainActivity home = launch();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // One shared footer owns the ad view; on home it sits in the footer frame but stays
        // hidden.
        View ad = CommonAdFooter.mySingleFooter.getAdView();
        assertSame(home.findViewById(R.id.frameLayoutFooterAds), ad.getParent());
        assertEquals(View.GONE, ad.getVisibility());

        home.findViewById(R.id.main_linear_news).performClick();
        NewsActivity news = open(shadowOf(home).getNextStartedActivity());
        // After News opens, the same view object is parented in News's footer frame.
        assertSame(news.findViewById(R.id.frameLayoutFooterAds), ad.getParent());

        home.onBackPressed();
        assertTrue(home.isFinishing());
        // Leaving home with back finishes it, and no interstitial has been loaded to show.
        assertFalse(home.mInterstitialAd.isLoaded());
    }
}
