package com.calrivik.tejoplus;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on this machine, where Robolectric stands in for the phone: the stand-in of the
 * operator's site starts on a loopback port and the setting tejoplus.site points the app at it,
 * TejoPlusApplication is created from the manifest, the launcher's intent opens MainActivity and
 * shows it, and what the home screen shows is printed. Not one of the tests;
 * `mvn test -Dtest=AppStart` runs it.
 */
public class AppStart extends AppTest {

    @Test
    public void start() throws InterruptedException {
        MainActivity home = launch();
        System.out.println("== " + home.getTitle() + " ==");
        print(home.findViewById(android.R.id.content));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog --");
            print(dialog.getWindow().getDecorView());
        }
        awaitStartFetch();
        String[] terminals = {"16", "8", "6", "5", "2", "10", "3", "15", "9"};
        long rows = 0;
        for (String terminal : terminals) {
            rows += terminalRows(terminal);
        }
        System.out.println("-- " + rows + " coming departures of " + terminals.length + " terminals fetched from " + site.base());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
