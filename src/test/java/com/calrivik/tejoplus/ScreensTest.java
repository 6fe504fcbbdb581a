/*
 * Walks every screen and dialog reachable from home in a single run. Each tile must start its own
 * activity, which is then opened and must show the ad footer. Arrive-by goes through a confirm
 * dialog first, and the settings menu leads to the about and timetable-date dialogs. next checks
 * and removes the started intent, so each click has to be checked before the next one.
 */
package com.calrivik.tejoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends AppTest {

    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertDialogShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Dismissed so that each check starts with no dialog left showing.
        dialog.dismiss();
    }

    @Test
    public void everyScreenAndDialogOpensFromTheApp() {
        MainActivity home = launch();
        assertDialogShown();

        // tiles and screens run in parallel: the tile at index i must start the screen at index i.
        int[] tiles = {R.id.main_linear_next_boat, R.id.main_linear_timetables, R.id.main_linear_news,
                R.id.main_linear_useful_info, R.id.main_linear_network_diagram};
        Class<?>[] screens = {TimerActivity.class, TimetablesActivity.class, NewsActivity.class,
                UsefulInfoActivity.class, NetworkDiagramActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Activity screen = open(next(home, screens[i]));
            assertTrue(screen.findViewById(R.id.frameLayoutFooterAds).isShown());
        }

        home.findViewById(R.id.main_linear_arrive_by).performClick();
        // Arrive-by asks first, and only the positive button leads on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Activity arriveBy = open(next(home, ArriveByActivity.class));
        assertTrue(arriveBy.findViewById(R.id.arriveByTableLayout).isShown());

        shadowOf(home).clickMenuItem(R.id.itemPrefs);
        PrefsActivity prefs = open(next(home, PrefsActivity.class));
        prefs.findViewById(R.id.prefsTextShowAboutApp).performClick();
        assertDialogShown();
        prefs.findViewById(R.id.prefsTextTimetablesDate).performClick();
        assertDialogShown();
    }
}
