/*
 * Home screen of the app. On creation it reads the stored preferredActivity value and may open
 * another screen at once. It then wires each menu tile to its screen and shows a welcome dialog
 * when app.isFirstTime is set. The arrive-by tile opens a dialog whose trip spinner shares
 * app.commonSpinnerAdapter and writes the chosen trip back to app.tripId. Its time picker is
 * preset to a rounded time about an hour ahead, and confirming passes trip id, trip name and time
 * to ArriveByActivity. Each resume sends a screen view to the tracker and reloads the ad footer,
 * while back may show an interstitial and calls TimerActivity.stopCounter.
 */
package com.calrivik.tejoplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Calendar;

public class MainActivity extends BaseActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private final static String TAG = TejoPlusApplication.class.getSimpleName() + "/" + MainActivity.class.getSimpleName();
	private final static String SCREEN_NAME = MainActivity.class.getSimpleName();
	
	private int backKeyPressedCount = 0;

	
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.act_main);
		
		// preferences
		SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(this);
		sP.registerOnSharedPreferenceChangeListener(this);
		// -1 is returned when the key was never saved; -1, 0 and any value outside 1 to 4 match no
		// launching case, so this screen stays shown.
		int preferredActivity = sP.getInt("preferredActivity", -1);
		MyLog.send(TAG, "preferredActivity: " + preferredActivity);
		
		switch(preferredActivity) {
			case 0:
				// do nothing. show this activity
				break;
			case 1:
				// MainActivity is not finished here, so the listener and dialog setup below still
				// runs after the other screen is started.
				startActivity(new Intent(MainActivity.this, TimerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case 2:
				startActivity(new Intent(MainActivity.this, TimetablesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case 3:
				startActivity(new Intent(MainActivity.this, NewsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case 4:
				startActivity(new Intent(MainActivity.this, UsefulInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
		}
		
		findViewById(R.id.main_linear_next_boat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// REORDER_TO_FRONT brings an already running instance of the target forward
				// instead of stacking a second copy; every tile below uses the same flag.
				startActivity(new Intent(MainActivity.this, TimerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		
		findViewById(R.id.main_linear_arrive_by).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.send(TAG, "Arrive by clicked");
				showArriveByCustomDialog();
			}
		});
		
		findViewById(R.id.main_linear_timetables).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, TimetablesActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		
		findViewById(R.id.main_linear_news).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, NewsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});

		findViewById(R.id.main_linear_useful_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, UsefulInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		
		findViewById(R.id.main_linear_network_diagram).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, NetworkDiagramActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		
		
		if(app.isFirstTime) {
			showWelcomeDialog();
		}
		
		MyLog.send(TAG, "onCreate'd");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The screen view is sent on every resume, so each return to this screen from another one
		// counts again.
		mTracker.setScreenName(SCREEN_NAME);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		loadAdFooter();
	}
	
	
	@Override
	public void onBackPressed() {
		MyLog.send(TAG, "onBackPressed");
		// super.onBackPressed() runs before the interstitial and countdown steps.
		super.onBackPressed();
		
		if(mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		
		// Any NullPointerException from stopCounter is swallowed, so back handling never fails at
		// this step.
		try {
			TimerActivity.stopCounter();
		} catch (NullPointerException e) {
			
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returning null means no managed dialog is built for any id; both dialogs here are shown
		// directly through AlertDialog.Builder.
		return null;
	}

	// dialog to welcome first time users
	private void showWelcomeDialog() {
		MyLog.send(TAG, "showWelcomeDialog()");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(R.drawable.ic_menu_info_details);
		builder.setTitle(R.string.welcomeDialogTitle);

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.dia_welcome, null);
		((TextView) layout.findViewById(R.id.welcomeDialogTextView01)).setText(R.string.welcomeMessage1);

		builder.setView(layout);

		// The close button needs no action because AlertDialog dismisses itself when a button is
		// pressed.
		builder.setPositiveButton(R.string.buttonClose, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}
	


	
	/**
	 * The trip choice is written to app.tripId as soon as it is selected, not only on OK, so it
	 * stays in the shared app state even when the dialog is cancelled.
	 */
	private void showArriveByCustomDialog() {
		MyLog.send(TAG, "Setting up arrive by dialog");
		final View layout = getLayoutInflater().inflate(R.layout.dia_arriveby, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		builder.setIcon(R.drawable.ic_menu_goto);
		builder.setTitle(R.string.arriveByDialogTitle);

		final Spinner spinnerTrips = (Spinner) layout.findViewById(R.id.arriveBySpinnerTrips);
		spinnerTrips.setAdapter(app.commonSpinnerAdapter);
		spinnerTrips.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The adapter row id, not the position, is stored; the loop below maps it back to
				// a position when the dialog is built again.
				app.tripId = (int) id;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		// this loop is required to give the Spinner the correct default trip value
		// used when launching the app or simply restoring this activity from the 
		// background (settings / change language -> restore)
		int numberSpinnerElements = spinnerTrips.getCount();
		
		// The loop stops at the first row whose id equals app.tripId; if none matches,
		// setSelection is never called and the spinner keeps its default position.
		for(int i=0; i < numberSpinnerElements; i++) {
			if(app.tripId == app.commonSpinnerAdapter.getItemId(i)) {
				spinnerTrips.setSelection(i);
				MyLog.send(TAG, "(spinner) set spinner position: " + i);
				break;
			}
		}
		
		

		final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.arriveByTimePicker);
		timePicker.setIs24HourView(true);

		Calendar c = Calendar.getInstance();
		// Adding one hour first means the rounding below works on a future time, with rollover
		// into the next day handled by Calendar.
		c.add(Calendar.HOUR, 1);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		// Examples: at 13:20 the shifted time is 14:20 and the picker shows 14:30; at 13:05 it
		// shows 14:00; at 13:50 the shifted minute 50 is above 45, so the picker shows 15:00.
		if(minute >= 15) {
			if(minute >= 16 && minute <= 44) {
				minute = 30;
			} else if(minute > 45) {
				minute = 0;
				// The hour is taken from c again rather than incremented by hand, so midnight
				// wraps correctly: at 22:50 the shifted time 23:50 becomes 00:00.
				c.add(Calendar.HOUR, 1);
				hour = c.get(Calendar.HOUR_OF_DAY);
			}
		} else {
			// 0-14 rounds down to the full hour
			minute = 0;
		}
		
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);

		

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent();
				i.setClass(MainActivity.this, ArriveByActivity.class);
				// Clearing focus commits a value still being typed into the picker before it is
				// read below.
				timePicker.clearFocus();

				// get hour and minute separately to avoid the hassle of parsing them
				// from a double string
				String hourMin = String.format("%02d", timePicker.getCurrentHour()) + ":" 
						+ String.format("%02d", timePicker.getCurrentMinute());


				// getSelectedItemId gives the adapter row id, the same kind of id that app.tripId
				// holds.
				i.putExtra("spinner_tripId", spinnerTrips.getSelectedItemId());
				i.putExtra("timepicker_time", hourMin);

				// The selected item is a Cursor positioned on the chosen trip row, and its "name"
				// column supplies the text passed on.
				Cursor c = (Cursor) spinnerTrips.getSelectedItem();
				i.putExtra("spinner_tripString", c.getString(c.getColumnIndex("name")));


				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				dialog.dismiss();

			}
		});


		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});


		MyLog.send(TAG, "end of setupArriveByCustomDialog");
		builder.show();

	}
	
	@Override
	public void onClick(View v) {
		MyLog.send(TAG, "onClick");
		
		switch(v.getId()) {
			case R.id.mainTextViewArriveBy:
			break;
		}
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
	
	
	/**
	 * Run from onResume, so the footer is set up again each time the screen returns;
	 * CommonAdFooter.getInstance gets this activity and its footer FrameLayout.
	 */
	private void loadAdFooter() {
		
		// ads
		CommonAdFooter adFooter = CommonAdFooter.getInstance(this, (FrameLayout) findViewById(R.id.frameLayoutFooterAds));
		adFooter.setFooter(this);
	}

	

}
