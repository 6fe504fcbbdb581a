/*
 * Base activity for the app's screens. On create it binds the application object, the analytics
 * tracker and an interstitial ad. On create and on every resume it rebuilds the trips spinner
 * adapter and stores it on the shared application object. The adapter's rows show the trip name
 * with '>' turned into an arrow and a colour strip chosen by trip id; in the drop-down, the
 * currently selected trip also appears in orange. It also handles the options menu for home,
 * settings and the website entry.
 */
package com.calrivik.tejoplus;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;

public class BaseActivity extends Activity
{
    /**
     * Application instance through which ArriveByActivity reaches the database, the shared adapter
     * and the selected trip.
     */
    TejoPlusApplication app;
    
    private static final String TAG = TejoPlusApplication.class.getSimpleName() + "/" + BaseActivity.class.getSimpleName();
    /**
     * Cursor behind the current spinner adapter; replaced on every refresh.
     */
    Cursor cursorTrips;
    // AdMob
    InterstitialAd mInterstitialAd;
    Tracker mTracker;   // GA analytics

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtain a reference to the application class
        app = (TejoPlusApplication) getApplication();
        // Runs before the tracker and ad setup, so app.databaseData must already be available when
        // the first activity is created.
        refreshTripsAdapter();

        // Obtain the shared Tracker instance.
        mTracker = app.getDefaultTracker();

        // Begin for AdMob
        // Create the interstitial.
        mInterstitialAd = new InterstitialAd(this);
        // The ad unit id comes from the application object.
        mInterstitialAd.setAdUnitId(app.getAdUnitId());

        mInterstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                // When the request to display an interstitial has completed, start a new one
                requestNewInterstitial();
            }
        });

        requestNewInterstitial();
        // End for AdMob

        MyLog.send(TAG, "onCreate() -> " + this.toString());
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilt on each resume so the spinner reads trips from a fresh query.
        refreshTripsAdapter();
    }


    private void requestNewInterstitial()
    {
        // The builder registers one test device, so that device receives test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("0b1674b0955c33f4")          // Xperia S
                .build();

        mInterstitialAd.loadAd(adRequest);
    }


    /*
     * Reloads the trips cursor and rebuilds the shared spinner adapter
     */
    protected void refreshTripsAdapter()
    {
        // Column names and view ids pair up in order: name fills trip_name, and _id fills trip_id,
        // which both view methods parse back into an int. Flags 0 sets neither auto-requery nor a
        // content observer.
        cursorTrips = app.databaseData.getTrips();
        // Each refresh's cursor is managed, so the activity closes all of them when it is destroyed.
        startManagingCursor(cursorTrips);

        // Calls constructor with arguments and overrides getView
        app.commonSpinnerAdapter = new SimpleCursorAdapter(this, R.layout.custom_spinner_dropdown_item_for_trips, cursorTrips, new String[] {"name", "_id"}, new int[] {R.id.trip_name, R.id.trip_id}, 0)
        {
            // Trip ids that share a colour are grouped; for example, ids 15 to 18 all get one
            // colour. Any other id leaves the strip's background untouched.
            private void applyColorForTrip(int tripId, View trip_color)
            {
                switch (tripId)
                {
                    case 1:
                    case 2:
                        trip_color.setBackgroundColor(getResources().getColor(R.color.trip_1_cacilhas_cais_sodre));
                        break;
                    case 11:
                    case 12:
                        trip_color.setBackgroundColor(getResources().getColor(R.color.trip_2_seixal_cais_sodre));
                        break;
                    case 13:
                    case 14:
                        trip_color.setBackgroundColor(getResources().getColor(R.color.trip_3_montijo_cais_sodre));
                        break;
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        trip_color.setBackgroundColor(getResources().getColor(R.color.trip_4_trafaria_belém));
                        break;
                    case 19:
                    case 20:
                        trip_color.setBackgroundColor(getResources().getColor(R.color.trip_5_barreiro_terreiro_paço));
                        break;
                }
            }


            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View row = super.getDropDownView(position, convertView, parent);

                View trip_color = row.findViewById(R.id.trip_color);
                TextView trip_id_textview   = (TextView) row.findViewById(R.id.trip_id);
                TextView trip_name_textview = (TextView) row.findViewById(R.id.trip_name);

                String trip_name_string = trip_name_textview.getText().toString();
                // Each '>' in the stored name becomes an arrow.
                trip_name_string = trip_name_string.replaceAll(">", " → ");
                trip_name_textview.setText(trip_name_string);

                // The id comes from the trip_id text bound from _id, so non-numeric text would
                // throw NumberFormatException. Rows can be recycled through convertView, so
                // resetting the name to white before the orange check keeps a previously selected
                // row from staying orange.
                int trip_id_int = Integer.parseInt(trip_id_textview.getText().toString());

                // Reset to default
                trip_name_textview.setTextColor(Color.parseColor("#FFFFFF"));

                // Compare trip ID
                if (app.tripId == trip_id_int)
                    trip_name_textview.setTextColor(Color.parseColor("#D97807"));

                applyColorForTrip(trip_id_int, trip_color);

                return row;
            }


            /*
             * Uses the drop-down row layout for the selected item too
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Calls the parent's drop-down builder, so the closed spinner shows the same row
                // layout, but without the selected-trip colouring.
                View row = super.getDropDownView(position, convertView, parent);

                View trip_color = row.findViewById(R.id.trip_color);
                TextView trip_id_textview   = (TextView) row.findViewById(R.id.trip_id);
                TextView trip_name_textview = (TextView) row.findViewById(R.id.trip_name);

                String trip_name_string = trip_name_textview.getText().toString();
                trip_name_string = trip_name_string.replaceAll(">", " → ");
                trip_name_textview.setText(trip_name_string);

                int trip_id_int = Integer.parseInt(trip_id_textview.getText().toString());
                applyColorForTrip(trip_id_int, trip_color);

                return row;
            }
        };
    }


    @Override
    protected void onDestroy()
    {
        MyLog.send(TAG, "onDestroy() -> " + this.toString());
        // Closes the cursor from the latest refresh; super.onDestroy closes the managed ones.
        cursorTrips.close();
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        // Inflates the shared main menu; returning true lets it be shown.
        menuInflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                // Up navigation goes to the parent activity declared for this one in the manifest.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            case R.id.itemPrefs:   // Launch settings activity
                // NO_HISTORY keeps the settings screen out of the back stack once the user leaves
                // it.
                Intent prefsIntent = new Intent(this, PrefsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(prefsIntent);                
                return true;

            case R.id.itemTTSLWebsite:   // Transtejo website
                Intent websiteIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://transtejo.transporteslisboa.pt/"));
                startActivity(websiteIntent);                
                return true;

            default:
                // Unknown items are reported as handled too, so nothing else processes them.
                return true;
        }
    }


    @Override
    public boolean onMenuOpened(int featureId, final Menu menu)
    {
        // Returning true without calling super lets the menu open.
        return true;
    }
}
