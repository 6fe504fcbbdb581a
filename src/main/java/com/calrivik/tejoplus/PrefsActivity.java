/*
 * Settings screen that loads stored preferences into its widgets, writes the user's changes back
 * to the default SharedPreferences, and offers dialogs to view, update or delete the stored
 * timetables. onCreate wires every widget once and builds the two confirm dialogs and the progress
 * handler; clicks on the info texts and buttons all go through onClick, which dispatches on the
 * view id. Spinner choices are saved by an inner listener that ignores its first call, so
 * restoring a saved selection does not write it back. The bar progress dialog runs on shared
 * state: ShowMyProgressDialog sets the maximum and resets the counter, onCreateDialog builds the
 * dialog on its first show, and the handler advances it one step per message until the counter
 * reaches the maximum.
 */
package com.calrivik.tejoplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PrefsActivity extends PreferenceActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Log tag combines the application and activity names, while SCREEN_NAME is used as the
     * analytics screen name.
     */
    private static final String TAG = TejoPlusApplication.class.getSimpleName() + "/" + PrefsActivity.class.getSimpleName();
    /**
     * Taken from the application in onCreate; onResume reports a screen view through it on every
     * resume.
     */
    Tracker mTracker;
    private static final String SCREEN_NAME = PrefsActivity.class.getSimpleName();
    /**
     * Default SharedPreferences of the app, read to fill the widgets and written by the save
     * button and the spinner listener.
     */
    SharedPreferences prefs;
	TejoPlusApplication app;
	Button buttonUpdateTimetables;
	/**
	 * Both confirm dialogs are built once in onCreate and only shown from onClick, so each press
	 * reuses the same instance.
	 */
	AlertDialog aDgUpdateTimetables, aDgDeleteTimetables;
	
	/**
	 * Progress state shared by ShowMyProgressDialog, the handler and onCreateDialog; mProgress
	 * counts steps from 0 up to dialogMaxProgress.
	 */
	private int dialogMaxProgress;
	private int mProgress;
	private ProgressDialog mProgressDialog;
	/**
	 * Created in onCreate on the UI thread, so its messages are handled on that thread and may
	 * touch the dialog directly.
	 */
	Handler mProgressHandler;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog to decide which progress dialog to
	 * build.
	 */
	static private final int DIALOG_ID_UPDATING_TIMETABLES = 1;
	private static final int DIALOG_PROGRESS_WITH_BAR = 2;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_prefs);
		
		app = (TejoPlusApplication)this.getApplication();
		
		// Obtain the shared Tracker instance.
		mTracker = app.getDefaultTracker();
    	
        setTitle(R.string.prefsTitle);
        
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The callback is empty, so this registration causes no reaction to preference changes.
		prefs.registerOnSharedPreferenceChangeListener(this);

		// ACTUALIZAR VERSIÓN:
		try {
			// Looks up this app's own package; if the lookup fails the version text keeps whatever
			// the layout holds.
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			((TextView) this.findViewById(R.id.prefsTextViewVersionNumber)).setText(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}	

		// Create an ArrayAdapter using the string array and a default spinner layout
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.prefsSpinnerPreferredActivityOnStartup, android.R.layout.simple_spinner_item);
	    // Specify the layout to use when the list of choices appears
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Apply the adapter to the spinner
	    Spinner spinnerPreferredActivity = (Spinner) findViewById(R.id.prefsSpinnerPreferredActivity);
	    spinnerPreferredActivity.setAdapter(adapter);
	    spinnerPreferredActivity.setOnItemSelectedListener(new MySpinnerOnItemSelectedListener(R.id.prefsSpinnerPreferredActivity));
	    // Stored as the spinner position in the string array, so it maps straight to setSelection;
	    // -1 means nothing saved yet.
	    int preferredID = prefs.getInt("preferredActivity", -1);
	    if(preferredID != -1) {spinnerPreferredActivity.setSelection(preferredID); }

	    Spinner spinnerPreferredTrip = (Spinner) findViewById(R.id.prefsSpinnerPreferredTrip);
	    spinnerPreferredTrip.setAdapter(app.commonSpinnerAdapter);
	    spinnerPreferredTrip.setOnItemSelectedListener(new MySpinnerOnItemSelectedListener(R.id.prefsSpinnerPreferredTrip));
	    // A trip's stored value is its adapter item id, not its position, so the loop scans for
	    // the matching id; for example id 7 at position 2 selects position 2, and an id no longer
	    // present leaves the default selection.
	    preferredID = prefs.getInt("preferredTripId", -1);
	    if(preferredID != -1) {
	    	long option;
	    	int count = spinnerPreferredTrip.getCount();
	    	//this is because the id of the trip in the spinner does not equal the position in the spinner
	    	for(int i=0; i < count; i++) {
	    		option = app.commonSpinnerAdapter.getItemId(i);
	    		if(preferredID == option) {
	    			spinnerPreferredTrip.setSelection(i);
	    			break;
	    		}
	    	}
	    }
		
	    final CheckBox checkBoxNotifyMe = (CheckBox) findViewById(R.id.prefsCheckBoxNotifyMe);
	    final EditText editTextNotifyMinutes = (EditText) findViewById(R.id.prefsEditTextNotifyMinutes);
	    
	    // -1 only appears while the key is missing, which marks the first run.
	    int notificationTime = prefs.getInt("notificationTime", -1);
	    if(notificationTime != -1) {//IS NOT FIRST EXECUTION
		    editTextNotifyMinutes.setText(String.valueOf(notificationTime));
		    checkBoxNotifyMe.setChecked(prefs.getBoolean("boatNotificationEnabled", false));
	    } else { //IS FIRST EXECUTION, SET DEFAULT VALUES
		    SharedPreferences.Editor editor = prefs.edit();
		    // Only the minutes are written here; the checked box is saved only once the save
		    // button is pressed.
		    editor.putInt("notificationTime", 10);
		    editTextNotifyMinutes.setText("10");
		    checkBoxNotifyMe.setChecked(true);
		    editor.apply();
	    }
	    
	    Button buttonSaveNotificationTime = (Button) findViewById(R.id.prefsButtonSaveNotifyMeTime);

	    buttonSaveNotificationTime.setOnClickListener(
	    		new View.OnClickListener() {
	    			public void onClick(View view) {
	    	        	// Hide onscreen keyboard
					    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					    inputManager.hideSoftInputFromWindow(editTextNotifyMinutes.getWindowToken(), 0);
					    editTextNotifyMinutes.clearFocus();
	    	        	
					    SharedPreferences.Editor editor = prefs.edit();
	    				String textFromField = editTextNotifyMinutes.getText().toString();
	    				boolean boatNotificationEnabledNow = checkBoxNotifyMe.isChecked();
	    				editor.putBoolean("boatNotificationEnabled", boatNotificationEnabledNow);
	    				int notificationTime = 0;
	    				// An empty field is stored as 0; for example "15" stores 15, "" stores 0.
	    				if (textFromField.compareTo("") != 0) {
	    					notificationTime = Integer.valueOf(textFromField);
	    				}
	    				editor.putInt("notificationTime", notificationTime);
	    				
	    				// Commit the edits
	    				editor.apply();
	    				
	    				// A zero time or an unchecked box both count as disabled; for example 15
	    				// with the box checked shows the formatted toast with 15.
	    				if (notificationTime != 0 && boatNotificationEnabledNow) { 
    						Toast.makeText(getBaseContext(), 
    								String.format(PrefsActivity.this.getResources().getString(R.string.prefsToastNotifyTimeSaved), notificationTime), 
    								Toast.LENGTH_LONG).show();
	    				} else {
		    				Toast.makeText(getBaseContext(), 
		    						R.string.prefsToastNotifyTimeSavedDisabled, 
		    						Toast.LENGTH_SHORT).show();
	    				}

	    			}
	    		});
	    		    /***************************
	    		     * If the user touches the  
	    		     * "Notify me" text, then toggle checkbox status
	    		     */
	    		    TextView notifyMeTextView = (TextView) findViewById(R.id.prefsTextNotifyMe);
	    		    notifyMeTextView.setOnClickListener(
	    		    		new View.OnClickListener() {
	    		    			public void onClick(View view) {
	    		    				// Lets the label act as part of the checkbox by flipping its
	    		    				// state.
	    		    				checkBoxNotifyMe.setChecked(!checkBoxNotifyMe.isChecked());
	    		    			}
	    		    		});
	    /*************************
	     * About the app
	     * If the user touches "about the app", then show dialog
	     */
	    TextView aboutTheAppTextView = (TextView) findViewById(R.id.prefsTextShowAboutApp);
	    aboutTheAppTextView.setOnClickListener(this);
	    /*************************
	     * Show on Market
	     * If the user touches "Show me on the Google Play Store app", then show app page
	     */
	    TextView showOnMarketTextView = (TextView) findViewById(R.id.prefsTextShowOnMarket);
	    showOnMarketTextView.setOnClickListener(this);
	    /**************************
	     * last timetables update
	     * If the user touches "last timetables update", then show last timetables update date for every trip
	     */	    
	    TextView lastTimetablesDate = (TextView) findViewById(R.id.prefsTextTimetablesDate);
	    lastTimetablesDate.setOnClickListener(this);
	    /**************************
	     * Update and delete the stored timetables, each after its dialog below
	     */
	    buttonUpdateTimetables = (Button) findViewById(R.id.prefsButtonUpdateTimetables);
	    buttonUpdateTimetables.setOnClickListener(this);
	    findViewById(R.id.prefsButtonDeleteTimetables).setOnClickListener(this);
	    
	    /**************************
	     * AlertDialog for timetables update
	     */
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Not cancelable, so only Yes or No closes it.
	    builder.setMessage(R.string.requiresInternetConnection).setCancelable(false).setPositiveButton("Yes",
	    		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					    // The task gets the id of the bar dialog, the one onCreateDialog builds
					    // for DIALOG_PROGRESS_WITH_BAR.
					    new TimetablesUpdaterTask(PrefsActivity.this, DIALOG_PROGRESS_WITH_BAR).execute();
					}}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int id) {
			    				dialog.cancel();
			    			}
	    			});
	    aDgUpdateTimetables = builder.create();
	    /**************************
	     * AlertDialog for deleting timetables
	     */
	    builder = new AlertDialog.Builder(this);
	    	builder.setMessage(R.string.willDeleteAllStoredTimetables).setCancelable(false).setPositiveButton("Yes",
	    		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs right after the user confirms; the toast follows as soon as the
						// call returns.
						app.databaseData.deleteTimetables();
						Toast.makeText(PrefsActivity.this, "Done.", Toast.LENGTH_LONG).show();
					}}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int id) {
			    				dialog.cancel();
			    			}
	    			});
	    aDgDeleteTimetables = builder.create();
	    
	    /*******************************************
	     * PROGRESS BAR DIALOG
	     */
	    mProgressHandler = new Handler() {
	     @Override
	     public void handleMessage(Message msg) {
	      // Advance the progress bar by one step until the maximum is reached
	      MyLog.send(TAG, "progress handler, handleMessage, int mProgress = " + mProgress + " / dialogMaxProgress = " + dialogMaxProgress);
	      super.handleMessage(msg);
	      // With a maximum of 0 the first message dismisses at once; with 3, three messages raise
	      // mProgress to 3 and a fourth dismisses.
	      if(mProgress >= dialogMaxProgress) {
		      mProgressDialog.dismiss();
	      } else {
	    	  MyLog.send(TAG, "Current dialog progress: " + mProgressDialog.getProgress());
	    	  mProgress++;
	    	  mProgressDialog.incrementProgressBy(1);
	      }
	     }
	    };

		loadAdFooter();
    }
	@Override
	protected void onResume() {
		super.onResume();
		// Sent on each resume, not only on creation, so returning to the screen counts as another
		// view.
		mTracker.setScreenName(SCREEN_NAME);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		loadAdFooter();
	}
	private void showTimetablesDateDialog() {
		MyLog.send(TAG, "showTimetablesDateDialog()");
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setIcon(R.drawable.ic_menu_info_details);
	    builder.setTitle(R.string.prefsDialogTitleTimetablesInfo);
	    
	    LayoutInflater inflater = LayoutInflater.from(this);
	    View v = inflater.inflate(R.layout.dia_timetables_date, null);

	    final TextView tv = (TextView) v.findViewById(R.id.text01);
	    tv.setText("");
	    // A missing date falls back to the example text instead of a formatted date.
	    String timetablesLastUpdate = prefs.getString("timetablesLastUpdateDate", null);
	    if (timetablesLastUpdate != null) {
	    	tv.append(String.format(getResources().getString(R.string.prefsTextTripsLastTimeCheckedDate), 
		    		timetablesLastUpdate));
	    } else {
	    	tv.append(getResources().getString(R.string.prefsTextTripsLastTimeCheckedDateExample));
	    }
	    tv.append("\n\n");
	    
	    // Each trip adds one line "validSince | name", with "--.--.--" when the date is null; a
	    // trip with a null name gets no name and no line break.
	    String tripName, validSince;
	    Cursor cursor = app.databaseData.getTrips();
	    if (cursor != null) {
	    	// The cursor is managed only while reading and released before close, so the activity
	    	// does not try to requery a closed cursor.
	    	PrefsActivity.this.startManagingCursor(cursor);
			while (cursor.moveToNext()) {
				tripName = cursor.getString(cursor.getColumnIndex("name"));
				validSince = cursor.getString(cursor.getColumnIndex("validSince"));
				/*
				 *validSince may be null. 
				 */
				if(validSince != null) {
					tv.append(validSince + " | ");
				} else {
					tv.append("--.--.-- | ");
				}
	    		if(tripName != null) { tv.append(tripName + "\n"); }
			}
	    	PrefsActivity.this.stopManagingCursor(cursor);
			cursor.close();
	    }
	    builder.setView(v);
	    builder.setPositiveButton(R.string.buttonClose,
	    		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { } });
	    builder.show();

	}
	private void showAboutAppDialog() {
    	MyLog.send(TAG, "showAboutAppDialog()");
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setIcon(R.drawable.ic_menu_info_details);
	    builder.setTitle(R.string.aboutAppDialogTitle);

	    LayoutInflater inflater = LayoutInflater.from(this);
	    View v = inflater.inflate(R.layout.dia_welcome, null);

	    TextView tv = (TextView) v.findViewById(R.id.welcomeDialogTextView01);
	    tv.setText(R.string.disclaimerMessage1);
	    builder.setView(v);
	    builder.setPositiveButton(R.string.buttonClose,
	    		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { } });
	    builder.show();

	}
		
	/**
	 * One instance per spinner; spinnerId selects which preference key a selection is written to.
	 */
	public class MySpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		boolean firedForTheFirstTime = true;
		int spinnerId;
		
		public MySpinnerOnItemSelectedListener(int mSpinnerId) {
			spinnerId = mSpinnerId;
		}
		
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
		  // The first callback comes from the initial layout or setSelection in onCreate, not from
		  // the user, so it is dropped.
		  if (firedForTheFirstTime) {
			firedForTheFirstTime = false;
			return;
		  }
		  SharedPreferences.Editor editor = prefs.edit();
		  
			switch(spinnerId) {
			case R.id.prefsSpinnerPreferredActivity:
				// Position is stored, matching the setSelection(preferredID) restore in onCreate.
				editor.putInt("preferredActivity", pos);
				// Commit the edits
				editor.apply();
				break;
			case R.id.prefsSpinnerPreferredTrip:
				MyLog.send(TAG, "Storing " + String.valueOf(id) + " as the preferred trip!");
				// The item id is stored as int; apply updates the in-memory preferences at once,
				// so readTripId called next already sees the new value.
				editor.putInt("preferredTripId", (int)id);
				editor.apply();
				app.readTripId();
				break;
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		    // Do nothing.
		}
	  }
	@Override
	public void onClick(View view) {
		// Ids that match no case are ignored.
		switch(view.getId()) { 
	    case R.id.prefsTextShowAboutApp : 
				this.showAboutAppDialog();
	    		break;
	    case R.id.prefsTextTimetablesDate : 
				this.showTimetablesDateDialog();
	    		break;
	    case R.id.prefsButtonUpdateTimetables :
				aDgUpdateTimetables.show();
	    		break;
	    case R.id.prefsButtonDeleteTimetables :
				aDgDeleteTimetables.show();
	    		break;
	    case R.id.prefsTextShowOnMarket : 
				Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
				playStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.calrivik.tejoplus"));
				// Restricting the intent to the Play Store package keeps a browser from opening
				// the link.
				playStoreIntent.setPackage("com.android.vending");
				// startActivity throws when no activity can handle the intent, for example without
				// that package; the toast reports it instead.
				try {
					startActivity(playStoreIntent);
				} catch (Exception e) {
					//no Google Play Store installed or something else
					Toast.makeText(this, R.string.prefsCantStartActivity, Toast.LENGTH_LONG).show();
				}
	    		break;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for an id not listed below.
		Dialog dialog = null;
		switch(id) {
		case DIALOG_ID_UPDATING_TIMETABLES:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getResources().getText(R.string.pleaseWaitUpdatingTimetables));
			// Indeterminate because this dialog shows no step count.
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;

		case DIALOG_PROGRESS_WITH_BAR:
			// Kept in a field so the handler and ShowMyProgressDialog can update the dialog after
			// it is created.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(this.getResources().getText(R.string.pleaseWait));
			mProgressDialog.setMessage(this.getResources().getText(R.string.updatingTimetables));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// dialogMaxProgress must already be set, which ShowMyProgressDialog does before
			// calling showDialog.
			mProgressDialog.setMax(dialogMaxProgress);
		 dialog = mProgressDialog;
		 break;
		}
		return dialog;
	}

	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
	}
	/**
	 * showDialog builds the dialog through onCreateDialog on the first call, so mProgressDialog is
	 * set before it is used below.
	 */
	void ShowMyProgressDialog(int maxProgress){
		this.dialogMaxProgress = maxProgress;
		showDialog(DIALOG_PROGRESS_WITH_BAR);
		// A dialog shown before keeps its old maximum, so it is set again.
		mProgressDialog.setMax(maxProgress);
		mProgress = 0;
		mProgressDialog.setProgress(0);
		// Starts the handler with one message, which moves the bar to 1 when the maximum is above
		// 0.
		mProgressHandler.sendEmptyMessage(mProgress);
	}
	void afterTimetablesUpdate() {
		
	}
	       
	private void loadAdFooter() {
		// Called from both onCreate and onResume with this activity and the footer frame.
		CommonAdFooter adFooter = CommonAdFooter.getInstance(this, (FrameLayout)findViewById(R.id.frameLayoutFooterAds));

		adFooter.setFooter(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
