package com.calrivik.tejoplus;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class TimetablesActivity extends BaseActivity {
	
	GridView gridViewTimetable;
	MyAdapterForGridView gridViewAdapter;
	
	Spinner spinnerTrips, spinnerDayOfTheWeek;
	long currentDayOfTheWeekId=-1;
	
	int sortShiftValue=0;
	
	/*
	 * With the function onCreateDialog(int id) the Android system automatically manages the state of dialogs
	 * throughout the life of the Activity, and associate each dialog with a numeric ID. 
	 */
	private static final int DIALOG_PROGRESS_WITH_BAR = 2;
	private ProgressDialog mProgressDialog;
	Handler mProgressHandler;
	private int mProgress;
	private int dialogMaxProgress;
	
	private boolean triedToFetchBecausePointerWasNull=false;
	private static final String TAG = TejoPlusApplication.class.getSimpleName()
		+ "/"
		+ TimetablesActivity.class.getSimpleName();
	
	private static final String SCREEN_NAME = TimetablesActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_timetables);
		
		ActionBar actionBar = getActionBar();
		
		//////////////////////////// Setup Back button on the Nav Bar
		actionBar.setDisplayHomeAsUpEnabled(true);
		/////////////////////////////////////
		
		setupTimetablesDownload();
		loadAdFooter();
		
		MyLog.send(TAG, "onCreate'd");
	}
	
	@Override
	protected void onResume() {
		MyLog.send(TAG, "onResume [start]");
		super.onResume();
		
		//Google Analytics
    	 mTracker.setScreenName(SCREEN_NAME);
    	 mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Order matters. setupGridView reads the trips spinner's selection, and its adapter calls
		// showDayOfTheWeekSpinnerAndSelectAnItem, which needs dayOfTheWeekAdapter.
		setupTripsSpinner();
		setupDayOfTheWeekSpinner();
		setupGridView();
		
		app.registerActivity(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.update, menu);
	    
	    //////////////////////////////////////////////
	    super.onCreateOptionsMenu(menu);
	    //////////////////////////////////////////////
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        case R.id.itemUpdate:
	        	
	        	TimetablesUpdaterTask3 task = new TimetablesUpdaterTask3(this, DIALOG_PROGRESS_WITH_BAR);
	        	task.execute();
	        	
	        	mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Action")
				.setAction("Update Timetables")
				.build());
	            
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	Map<Integer, ArrayList<String>> timesMapSorted, timesMap; 
	Cursor dayOfTheWeekCursor;
	SimpleCursorAdapter dayOfTheWeekAdapter;
	
	/**
	 * Refreshes columns 3 and 4 of every entry. The lists are the same objects held by timesMap,
	 * so both maps see the change. The grid refresh goes through runOnUiThread, so this can be
	 * called from any thread. It is skipped when every status and room comes back empty.
	 */
	public void notifyTerminalsStatusUpdated(){
		boolean atLeastOneFieldWasModified=false;
		for (int i = 0, max = timesMapSorted.size(); i < max; i++) { 
			ArrayList<String> mapValues = timesMapSorted.get(i);
			String[] info = app.databaseData.terminalsStatusGet(app.tripId, mapValues.get(0));
			String st=info[0];
			String stTerminal=info[1];
			mapValues.set(3, st);
			mapValues.set(4, stTerminal);
			if (!st.isEmpty()||!stTerminal.isEmpty()){
				atLeastOneFieldWasModified=true;
			}
		}
		
		//only refresh the grid if some terminal information is available
		if (atLeastOneFieldWasModified){
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					gridViewAdapter.notifyDataSetChanged();
				}
			});
		}
		
	}
	
	private void setupTimetablesDownload() {
		// Each message moves the bar one step. Once mProgress reaches dialogMaxProgress, the next
		// message dismisses the dialog.
		mProgressHandler = new Handler () {
			@Override
		    public void handleMessage(Message msg) {
				MyLog.send(TAG, "progress handler, handleMessage, int mProgress = " + mProgress + " / dialogMaxProgress = " + dialogMaxProgress);
				super.handleMessage(msg);
				
				if (mProgress >= dialogMaxProgress) {
					mProgressDialog.dismiss();
				} else {
					MyLog.send(TAG, "Current dialog progress: " + mProgressDialog.getProgress());
					mProgress++;
					mProgressDialog.incrementProgressBy(1);
				}
			}
		};
	}
		
	private void setupTripsSpinner() {
		spinnerTrips = (Spinner) findViewById(R.id.timetablesSpinnerTrips);
		spinnerTrips.setAdapter(app.commonSpinnerAdapter);
		
		//select the current trip in the spinner
		int currentTripId = app.tripId;
		int itemsCount = spinnerTrips.getCount();
		for (int i = 0; i < itemsCount; i++) {
			if(currentTripId == app.commonSpinnerAdapter.getItemId(i)) {
				spinnerTrips.setSelection(i);
				break;
			}
		}
		
		//selection listener
		spinnerTrips.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// The first callback comes from the selection made above, not from the user; skipping
			// it avoids reloading the grid a second time.
			boolean firedForTheFirstTime = true; 

		    public void onItemSelected(AdapterView<?> parent,
		            View view, int position, long id) {
		    	
		    	if(firedForTheFirstTime) {
		    		firedForTheFirstTime = false;
		    		return;
		    	}
		    	
		    	// A trip picked by the user reloads every day of that trip.
		    	gridViewAdapter.notifyDataSetChanged(true, (int) id);
		    }

		    public void onNothingSelected(AdapterView<?> parent) {
		        // Do nothing.
		    }
		});
	}

	private void setupDayOfTheWeekSpinner() {
		spinnerDayOfTheWeek = (Spinner) findViewById(R.id.timetablesSpinnerDayOfTheWeek);
		spinnerDayOfTheWeek.setVisibility(View.GONE);
		
		//the cursor is refreshed in showDayOfTheWeekSpinnerAndSelectAnItem()
		
		// The previous resume's cursor goes with its adapter.
		if (dayOfTheWeekCursor != null) {
			dayOfTheWeekCursor.close();
		}
		dayOfTheWeekCursor = app.databaseData.getDaysOfTheWeekForTrip(app.tripId);
		
		dayOfTheWeekAdapter =  new SimpleCursorAdapter(this, 
                R.layout.custom_spinner_dropdown_item_for_day_of_the_week, dayOfTheWeekCursor,
                new String[] { 
            		"name",
            		"_id"
                }, new int[] {
            		R.id.day_of_the_week_name,
            		R.id.day_of_the_week_id
                }, 0);
		
		spinnerDayOfTheWeek.setAdapter(dayOfTheWeekAdapter);
		
		
		//selection listener
		spinnerDayOfTheWeek.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			boolean firedForTheFirstTime = true;

		    public void onItemSelected(AdapterView<?> parent,
		            View view, int position, long id) {
		    	
		    	if(firedForTheFirstTime) {
		    		//we ignore the fact that the listener was notified when the item we want to select is selected automatically
		    		firedForTheFirstTime = false;
		    		return;
		    	}
		    	
		    	currentDayOfTheWeekId = id;
		    	// Loads only the chosen day and keeps the trip from the trips spinner.
		    	gridViewAdapter.notifyDataSetChanged(false, (int) spinnerTrips.getSelectedItemId());
		    	
		    }

		    public void onNothingSelected(AdapterView<?> parent) {
		        // Do nothing.
		    }
		});
	}
	
	private void showDayOfTheWeekSpinnerAndSelectAnItem() {
		
		// Returns when this is called before setupDayOfTheWeekSpinner has built the adapter.
		if (dayOfTheWeekAdapter == null) {
			return;
		}
		
		// swapCursor does not close the cursor it replaces, so the old one is closed here.
		dayOfTheWeekCursor.close();
		dayOfTheWeekCursor = app.databaseData.getDaysOfTheWeekForTrip(app.tripId);
		dayOfTheWeekAdapter.swapCursor(dayOfTheWeekCursor);
		
		spinnerDayOfTheWeek.setVisibility(View.VISIBLE);
		
		//select the current day of the week in the spinner
		int itemsCount = spinnerDayOfTheWeek.getCount();
		for (int i = 0; i < itemsCount; i++) {
			if(currentDayOfTheWeekId == dayOfTheWeekAdapter.getItemId(i)) {
				spinnerDayOfTheWeek.setSelection(i);
				break;
			}
		}
	}
	
	private void setupGridView() {
		gridViewTimetable = (GridView) findViewById(R.id.timetablesGridViewTimetable);
	
		gridViewAdapter = new MyAdapterForGridView(this, (int) spinnerTrips.getSelectedItemId());
	    
	    gridViewTimetable.setAdapter(gridViewAdapter);
	    
		gridViewTimetable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				//===Correction for the sorted values of the map, we need this because we re-order the map 
				//so that early times do not go in the front
				//vs the normal map used as the source timesMap
				String clickedTime = timesMapSorted.get(position).get(0);
				// This must match the cut-off in sortTimes, or the position correction below picks
				// the wrong row.
				String cutOffTime = "04:00";
				
				//correction for timesMapSorted
				if (clickedTime.compareTo(cutOffTime) < 0) {
					// Turns a grid position (a key of timesMapSorted) back into a key of timesMap.
					// With size 4 and sortShiftValue 2: position 2 (00:08) gives 2 - 4 + 2 = 0,
					// and position 0 (06:00) gives 0 + 2 = 2.
					position = position - timesMapSorted.size();
					position = position + sortShiftValue;
				} else {
					position = position + sortShiftValue;
				}
				//==

				app.userSelected=true;
				app.tripId = (int) spinnerTrips.getSelectedItemId();
				MyLog.send(TAG, "(user clicked on a time) position: " + position);
				app.nextDepart=timesMap.get(position).get(0);
	
				MyLog.send(TAG, "(user clicked on a time) app.userSelected: " + app.userSelected);
				MyLog.send(TAG, "(user clicked on a time) app.tripId: " + app.tripId);
				MyLog.send(TAG, "(user clicked on a time) app.nextDepart: " + app.nextDepart);
	
				// REORDER_TO_FRONT brings an existing TimerActivity forward instead of stacking a
				// new one; the extra tells it the time was picked by the user.
				startActivity(new Intent(TimetablesActivity.this, TimerActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
					.putExtra("userSelectedTime", true));
			}
	    	
	    });
	    
	}
	
	public class MyAdapterForGridView extends BaseAdapter {

		private Context mContext;
		private TextView textDayOfWeek;
		
		public MyAdapterForGridView(Context context, int tripId) {
			this.mContext = context;
			this.textDayOfWeek = (TextView) findViewById(R.id.timetablesTextViewWeekday);

			updateSourceData(true, tripId);
		}
		
		/**
		 * Rebuilds timesMap for one trip, either from getTimes with 0 or for the day in
		 * currentDayOfTheWeekId. Also writes tripId to app.tripId.
		 */
		private void updateSourceData(boolean showAllDays, int tripId) {
			app.tripId = tripId;
			
			timesMap = new TreeMap<Integer, ArrayList<String>>();
			
			Cursor cursor;
			if (showAllDays) {
				cursor = app.databaseData.getTimes(tripId, 0);
			} else {
				cursor = app.databaseData.getTimesGivenDay(tripId, (int) currentDayOfTheWeekId);
			}
			
			if(cursor == null) {
				// The flag allows one automatic download per activity instance, so a cursor that
				// stays null does not start a new update on every refresh.
				if (!triedToFetchBecausePointerWasNull) {
					triedToFetchBecausePointerWasNull = true;
					
					TimetablesUpdaterTask3 task = new TimetablesUpdaterTask3(TimetablesActivity.this, DIALOG_PROGRESS_WITH_BAR);
					task.execute();
					
					mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Action")
					.setAction("Update Timetables")
					.build());
				}
				return;
			}
			
			findViewById(R.id.emptyTimetables).setVisibility(View.GONE);

			// Managed here and released before the close below, so the activity never tracks a
			// cursor this method has already closed.
			startManagingCursor(cursor);
			
			if(cursor.getCount() == 0) {
				//the db table is empty. Let's bug the user with a Toast message
				Toast.makeText(mContext, R.string.toastPleaseUpdateTimetables1, Toast.LENGTH_LONG).show();
				return;
			}
			
			//============================================================================================================
			//Reader
			//====================================================================================================
			
			cursor.moveToFirst();
			
			//we get the id of the day of the week for the first "time"
			//this info will be used to populate the spinner to choose the day of the week
			int weekdayRefId = cursor.getInt(cursor.getColumnIndexOrThrow("weekdayRefId"));
			// The first row's weekday becomes the current day, which the day spinner then selects.
			currentDayOfTheWeekId = weekdayRefId;
			
			showDayOfTheWeekSpinnerAndSelectAnItem();
			
			cursor.moveToFirst();
			
			//The info about the times is put in a map
			int key = 0;
			while(cursor.isAfterLast() == false) {
				
				// Entry layout: 0 time, 1 notes in upper case or null, 2 duration, 3 terminal
				// status, 4 terminal room. getView and notifyTerminalsStatusUpdated rely on these
				// indexes.
				ArrayList<String> mapValues = new ArrayList<String>();
				timesMap.put(key, mapValues);

				
				String time = cursor.getString(cursor.getColumnIndexOrThrow("time"));
				mapValues.add(time);
				
				String notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
				if (notes!=null){
					mapValues.add(notes.toUpperCase());
				}
				else{
					mapValues.add(null);
				}
				
				String duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
				mapValues.add(duration);
				
				// Get the terminal information
				String[] info = app.databaseData.terminalsStatusGet(tripId, time);
				String st = info[0]; // Terminal status (Boarding, Expected or Suppressed)
				String stTerminal = info[1]; // Info related to the terminal departure
				
				// Add terminal status information to the map
				mapValues.add(st);
				
				// Add terminal lounge information to the map
				mapValues.add(stTerminal);
				
				key++;
				cursor.moveToNext();
			}
			
			stopManagingCursor(cursor);
			cursor.close();
			
			//====================================================================================================
			//====================================================================================================
			
			
			
			//call sort
			sortTimes();
			
			//here we update the name of the day of the week
			int idOfDayOfTheWeek = (int) currentDayOfTheWeekId;
			int textToDisplay = R.string.blank;
			// Only ids 1 to 4 have a label; any other id leaves the text blank.
			switch (idOfDayOfTheWeek) {
			case 1:
				textToDisplay = R.string.dayOfWeek_id1; 
				break;
			case 2:
				textToDisplay = R.string.dayOfWeek_id2;
				break;
			case 3:
				textToDisplay = R.string.dayOfWeek_id3;
				break;
			case 4:
				textToDisplay = R.string.dayOfWeek_id4;
				break;

			default:
				break;
			}
			
			textDayOfWeek.setText(textToDisplay);
			
			//we compute the value of nextDepart
			nextDepart = getNextDepartTime();
			
			//=======Auto focus on the next time
			if (nextDepartKey != -1) {
				//auto scroll to the position of the next time, since nextDepartKey represents that position
				MyLog.send(TAG, "---\nscrolling gridView to " + nextDepartKey + "\n---");
				// Posted, so the selection is applied on a later pass of the UI thread, after this
				// update returns.
				gridViewTimetable.post(new Runnable () {
					@Override
					public void run() {
						gridViewTimetable.setSelection(nextDepartKey);
					}
				});
			}
		}
		
		/**
		 * Moves the leading run of times earlier than "04:00" from the front of timesMap to the
		 * back of timesMapSorted, so a service day that runs past midnight reads in order. Keys
		 * stay dense from 0. Example: 00:08, 01:30, 06:00, 07:15 becomes 06:00, 07:15, 00:08,
		 * 01:30 with sortShiftValue = 2. Only the leading run moves; an early time that follows a
		 * later one stays where it is. Comparing strings gives time order only for zero-padded
		 * "HH:mm" values.
		 */
		private void sortTimes() {
			if(timesMap != null) {
				if(timesMap.size() != 0) {
					timesMapSorted = new TreeMap<Integer, ArrayList<String>>();

					////////////////////////////
					int index=0, newIndex=0;
					
					TreeMap<Integer, ArrayList<String>> tmpMap = new TreeMap<Integer, ArrayList<String>>();
					
					//early times, e.g. 00:08
					String cutOffTime = "04:00";
					int size = timesMap.size();
					
					// index < size is tested first so that, when every time is early, the loop
					// stops before reading a key that does not exist.
					while (	index < size && timesMap.get(index).get(0).compareTo(cutOffTime) < 0	) {
						
						tmpMap.put(index, timesMap.get(index));
						
						//the early times are collected until the first item that is not earlier than cutOffTime
						index++;
					}
					//number of early times moved to the back
					sortShiftValue = index;
					
					ArrayList<String> mapValues;
					for (; index < size; index++) {
						//we start adding items to the new map from the early cut-off to the end of the original map
						mapValues = timesMap.get(index);
						timesMapSorted.put(newIndex, mapValues);
						newIndex++;
					}
					//////////////////////////////////////
					int earlyIndex = 0;
					// Fills keys size - sortShiftValue to size - 1 with the early entries, keeping
					// their original order.
					for (; newIndex < size; newIndex++) {
						//then the early times are appended, starting from the beginning of the original map
						mapValues = tmpMap.get(earlyIndex);
						timesMapSorted.put(newIndex, mapValues);
						earlyIndex++;
					}
				}
			}
		}
		
		public void notifyDataSetChanged(boolean showAllDays, int tripId) {
			updateSourceData(showAllDays, tripId);
			
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// getCount reads timesMap while getView reads timesMapSorted; sortTimes gives both
			// maps the same size.
			return timesMap.size();
		}
		
		@Override
		public Object getItem(int position) {
			return timesMap.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the click listener works from the position instead.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.timetableitem, parent, false);
			} 
			
			TextView text = (TextView) convertView.findViewById(R.id.time);
			TextView status = (TextView) convertView.findViewById(R.id.terminal_status);
			TextView room = (TextView) convertView.findViewById(R.id.terminal_room);
			
			//===Correction for the sorted values of the map, we need this because we re-order the map 
			//so that early times do not go in the front
			mapValues = timesMapSorted.get(position);
			
			boatTime = mapValues.get(0);
			terminalDepartureStatus = mapValues.get(3);
			terminalDepartureRoom = mapValues.get(4);
			
			if (boatTime != null) {
				
				// Handle Boat Time string
				text.setText(boatTime);
				
				// Handle Terminal Status Departure string
				status.setTextColor(
					getResources().getColor(R.color.default_text_color)
				);
				
				if (terminalDepartureStatus != null && !terminalDepartureStatus.isEmpty()) {
					// Status values arrive in Portuguese and are mapped to localised strings; any
					// other value is shown as it is.
					switch (terminalDepartureStatus) {
					case "Embarque":
						status.setText(
							getResources().getString(R.string.terminalStatusBoarding)
						);
						break;
					case "Previsto":
						status.setText(
							getResources().getString(R.string.terminalStatusExpected)
						);
						break;
					case "Suprimida":
						status.setText(
							getResources().getString(R.string.terminalStatusSuppressed)
						);
						status.setTextColor(
							getResources().getColor(R.color.boat_unavailable)
						);
						break;
					default:
						status.setText(terminalDepartureStatus);
					}
				} else {
					status.setText("");
				}
				
				// Handle Terminal Lounge Departure string
				if (terminalDepartureRoom != null && !terminalDepartureRoom.isEmpty()) {
					room.setText(
						String.format(
							getResources().getString(R.string.terminalLounge),
							terminalDepartureRoom
						)
					);
					// The room line is hidden when empty so the cell keeps no space for it.
					room.setVisibility(View.VISIBLE);
				} else {
					room.setText("");
					room.setVisibility(View.GONE);
				}
				
				
			}
			
			String notes = mapValues.get(1);
			if (notes != null) {
				// Notes are appended after the time set above.
				text.append(" " + notes);	
			}
			
			//===Highlight the upcoming departures
			if(nextDepart != null) {
				// Entries at or after nextDepartKey in display order are upcoming and shown in
				// bold; suppressed ones keep the unavailable colour.
				if(position >= nextDepartKey) {
					if (terminalDepartureStatus != null
						&& terminalDepartureStatus.equals("Suprimida"))
					{
						text.setTextColor(getResources().getColor(R.color.boat_unavailable));
					} else {
						text.setTextColor(getResources().getColor(R.color.boat_available));
					}
					text.setTypeface(null, Typeface.BOLD);
				} else {
					text.setTextColor(getResources().getColor(R.color.boat_unavailable));
					text.setTypeface(null, Typeface.NORMAL);
				}
			}
			
			return convertView;
		}
		

		/**
		 * Returns the next departure after now and sets nextDepartKey to its key in
		 * timesMapSorted, which getView uses as the first highlighted position. It is reached only
		 * after at least one row was read, so lastElement is at least 0.
		 */
		private String getNextDepartTime() {
			nextDepartKey = -1;
			String nextDepartValue = null;

			if (timesMapSorted != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				String currentTime = sdf.format(Calendar.getInstance().getTime());
				MyLog.send(TAG, "Current time is " + currentTime);
				
				//we get the map's last element and check if it is earlier than the early cut out value
				int lastElement = timesMapSorted.size() - 1;
				String timeForLastEntryInTheMap = timesMapSorted.get(lastElement).get(0);
				String cutOffTime = "04:00";
				
				// After midnight with early times at the back. The backward scan keeps overwriting
				// the match, so it ends on the earliest early time still ahead. Example: now 00:20
				// with 06:00, 07:15, 00:08, 01:30 gives 01:30 at key 3; 00:08 is past, and 07:15
				// stops the scan.
				if (currentTime.compareTo(cutOffTime) < 0 && timeForLastEntryInTheMap.compareTo(cutOffTime) < 0) {
					
					//both the current time and the last element of the map are before 04:00
					
					//lets look from back to front for the following:
					//	we find a time t for which current time < t && t < 04:00
					// UNTIL we find a normal time > 04:00
					for (int index = lastElement; index >= 0; index--) {
						
						ArrayList<String> mapValues = timesMapSorted.get(index);
						
				        if (currentTime.compareTo(mapValues.get(0)) < 0 && mapValues.get(0).compareTo(cutOffTime) < 0){
				        	//current time < t && t < 04:00
				        	nextDepartValue = mapValues.get(0);
				        	nextDepartKey = index;
				        } else if (mapValues.get(0).compareTo(cutOffTime) > 0) {
				        	//the first item from the back that has a normal time
				        	break;
				        }
				    }
					
				} else if (currentTime.compareTo(cutOffTime) >= 0 || timeForLastEntryInTheMap.compareTo(cutOffTime) <= 0) {

					//START normal case:
					//look from top to bottom for first element such that current time < time
					for (Map.Entry<Integer, ArrayList<String>> entry : timesMapSorted.entrySet()) {
					    // Daytime, or no early times at the back: the first entry later than now
					    // in display order wins. From 04:00 on, an early time at the back runs
					    // after midnight, so it is later than now too.
					    int key = entry.getKey();
					    ArrayList<String> mapValues = entry.getValue();
					    
					    //t is in the future
					    if (currentTime.compareTo(mapValues.get(0)) < 0 || (currentTime.compareTo(cutOffTime) >= 0
					    		&& mapValues.get(0).compareTo(cutOffTime) < 0)) {
					    	nextDepartValue = mapValues.get(0);
					    	nextDepartKey = key;
					    	
					    	break;
					    }
					}
					//END
				}
				else {
					//there's at least one normal time at the back of the map
					//therefore the next time is the first element of the map
					nextDepartValue = timesMapSorted.get(0).get(0);
					// Before 04:00 with no early times in the list, every entry lies ahead in the
					// service day, so the first one is next.
					nextDepartKey = 0;
					
				} 
					
				// With nothing left today, wraps round to the first departure in display order.
				if(nextDepartValue == null) {
					//If no next departure existed, we return the earliest departure
					nextDepartValue = timesMapSorted.get(0).get(0);
					nextDepartKey = 0;
				}

			}
			
			return nextDepartValue;
		}
		
		String boatTime, terminalDepartureStatus, terminalDepartureRoom;
		ArrayList<String> mapValues;
		private int nextDepartKey = -1;
		private String nextDepart;
	}
	
	// -------------------------------------
	// Routine for displaying progress to user with a progress dialog
	
	void ShowMyProgressDialog(int maxProgress) {
		
		// Set before showDialog so onCreateDialog can pass it to setMax. mProgressDialog is
		// assigned only in onCreateDialog, so the reset has to follow showDialog.
		dialogMaxProgress = maxProgress;
		// display a progress dialog to user
		 showDialog(DIALOG_PROGRESS_WITH_BAR);
		 // A dialog shown before keeps its old maximum, so it is set again.
		 mProgressDialog.setMax(maxProgress);
		 mProgress = 0;
		 mProgressDialog.setProgress(0); // Main Progress, secondary progress is set to 0 by default
		
	    // call the handler to increment progress of main progress bar
		mProgressHandler.sendEmptyMessage(0);

		// The system automatically manages the state of dialogs throughout the life of the Activity 
		//@see onCreateDialog(int id) 
	}
	
	// Function which implements the dialog, which will be automatically invoked by the system
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id) {
			case DIALOG_PROGRESS_WITH_BAR:
	            mProgressDialog = new ProgressDialog(this);
	            mProgressDialog.setTitle(getResources().getText(R.string.pleaseWait));
	            mProgressDialog.setMessage(getResources().getText(R.string.updatingTimetables));  
	            mProgressDialog.setCancelable(true);
	            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            mProgressDialog.setMax(dialogMaxProgress);                           
	            
	            return mProgressDialog;
            default:
            	return null;
		}
	}
	
	// -------------------------------------
	
	void afterTimetablesUpdate() {
		// Rebuilds the grid so the newly downloaded timetables are read.
		setupGridView();
	}
	
	private void loadAdFooter() {
		CommonAdFooter footer = CommonAdFooter.getInstance(this, (FrameLayout) findViewById(R.id.frameLayoutFooterAds));
		footer.setFooter(this);
	}
}
