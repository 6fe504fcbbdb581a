package com.calrivik.tejoplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Downloads each trip's timetable page, reads its "valid since" date, and stores the captions and
 * departure times for trips whose stored date is older or missing.
 */
public class TimetablesUpdaterTask extends AsyncTask<String, String, String> {

	/**
	 * Order must follow the calendar: ordinal() + 1 gives the month number, so "março" (ordinal 2)
	 * becomes 03. Constant names are matched through valueOf after toLowerCase.
	 */
	private enum Months {
		janeiro, fevereiro, março, abril, maio, junho, julho, agosto, setembro, outubro, novembro, dezembro
	}

	private static final boolean fullDebug = false;
	private static final String TAG = TejoPlusApplication.class.getSimpleName() + "/" + TimetablesUpdaterTask.class.getSimpleName();

	boolean forceUpdate = false;
	private static final int ERROR_CLEAN = 0;
	/**
	 * Only compared inside this class, in onPostExecute.
	 */
	private static final int ERROR_NO_INTERNET = 404;
	/** Another run holds the running flag; onPostExecute shows nothing for it. */
	private static final int ERROR_ALREADY_RUNNING = 1;

	ArrayList<Integer> tripsId;
	private int errorCode = ERROR_CLEAN;

	ArrayList<Integer> updatedTrips = new ArrayList<Integer>();

	Context context;
	TejoPlusApplication app;
	Message progressMsg;

	int dialog_id;

	public TimetablesUpdaterTask(Context context) {
		this.context = context;
		app = ((TejoPlusApplication) context.getApplicationContext());
	}

	public TimetablesUpdaterTask(Context context, int dialog_id) {
		this.context = context;
		this.dialog_id = dialog_id;
		app = ((TejoPlusApplication) context.getApplicationContext());
	}

	protected void onPreExecute() {

		tripsId = new ArrayList<Integer>();
		// The size of this list sets the progress dialog maximum. Every trip that finishes its
		// loop pass calls publishProgress exactly once, whichever branch it takes.
		tripsId.addAll(Arrays.asList(1, 2, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20));

		((PrefsActivity) context).ShowMyProgressDialog(tripsId.size());
	}

	@Override
	protected String doInBackground(String... arg0) {

		// When this returns early, onPostExecute runs with ERROR_ALREADY_RUNNING and shows nothing;
		// the run in progress reports.
		if (app.updaterTaskIsRunning) { // to avoid that multiple instances of this AsyncTask run at the same time
			errorCode = ERROR_ALREADY_RUNNING;
			return null;
		}
		MyLog.send(TAG, "TimetablesUpdaterTask, method doInBackground started");
		app.updaterTaskIsRunning = true;

		try {
			final String addressHead = TejoPlusApplication.siteUrl("http://www.transtejo.pt/pt/horarios_tarifarios/horarios_detail.aspx?id=");
			URL tripURL;
			HttpURLConnection urlConnection;
			StringBuilder sb = new StringBuilder();
			BufferedReader bufReader;
			String content;
			String lineData;						// line reading
			String tripName = null;
			String validSinceFullDate;
			String fullDateCopy;
			String validSinceDate;
			String[] nextDeparturesVals;
			int weekdayId;
			String monthName;
			int monthNumber;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.setLenient(false); // this way it knows to throw an exception if the date is wrong
			boolean gotValidSinceFullDate; // was the valid since date obtained?
			boolean defaultBehaviorNow; // whether the next rule still has to be tried
			ArrayList<String> newTableContents = new ArrayList<String>();
			boolean gotTripName; // was the trip name obtained?

			Iterator<Integer> tripIterator = tripsId.iterator();

			while (tripIterator.hasNext()) {
				int tripID = tripIterator.next();

				tripURL = new URL(addressHead + tripID);
				urlConnection = (HttpURLConnection) tripURL.openConnection();
				try {
					BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
					bufReader = new BufferedReader(new InputStreamReader(in));
					// The builder is reused for every trip, so it is emptied before each download.
					sb.setLength(0);
					while ((lineData = bufReader.readLine()) != null) {
						// readLine drops line terminators, so the page becomes one line and the
						// markers below can match across the original line breaks.
						sb.append(lineData);
					}
					content = sb.toString();
				} finally {
					urlConnection.disconnect();
				}

				// A page without one of these markers, such as an error page, only skips this trip.
				try {
					content = content.substring(content.indexOf("<span class=\"pageTitle\">"));
					content = content.substring(0, content.indexOf("<div id=\"supportContainer\">"));
					// 51 is the length of this marker, so content starts right after it.
					content = content.substring(content.indexOf("Horários</span></p><p style=\"margin-top: 10px\"></p>") + 51);
					// The text before the first line break holds the validity sentence that the
					// rules below parse.
					validSinceFullDate = content.substring(0, content.indexOf("<br />"));
				} catch (IndexOutOfBoundsException e) {
					MyLog.send(TAG, "Problem! The page of trip " + tripID + " has no timetable");
					publishProgress();
					continue;
				}
				MyLog.send(TAG, "validSinceFullDate before parsings: " + validSinceFullDate);

				gotValidSinceFullDate = false;

				{
					// Each rule is tried only when the earlier ones did not match
					// (defaultBehaviorNow).
					int oldValidSinceCleanPosition = validSinceFullDate.indexOf("em vigor a partir de ");
					if (oldValidSinceCleanPosition != -1) { // rule 1
						gotValidSinceFullDate = true;
						validSinceFullDate = validSinceFullDate.substring(oldValidSinceCleanPosition + "em vigor a partir de ".length());

						// A range such as "1 de março a 30 de junho de 2013" keeps its start and
						// takes the last four characters as the year, giving "1 de março de 2013".
						if (validSinceFullDate.contains(" a ")) {
							MyLog.send(TAG, "(1) validSinceFullDate " + validSinceFullDate);
							validSinceFullDate = validSinceFullDate.substring(0, validSinceFullDate.indexOf(" a ")) + " de " + validSinceFullDate.substring(validSinceFullDate.length() - 4);
							MyLog.send(TAG, "(2) validSinceFullDate " + validSinceFullDate);
						}

						defaultBehaviorNow = false;
					} else {
						defaultBehaviorNow = true;
					}
					if (defaultBehaviorNow) { // rule 2
						oldValidSinceCleanPosition = validSinceFullDate.indexOf("as horas das partidas presentes nesta página estão em vigor desde ");
						if (oldValidSinceCleanPosition != -1) {
							gotValidSinceFullDate = true;
							validSinceFullDate = validSinceFullDate.substring(oldValidSinceCleanPosition + "as horas das partidas presentes nesta página estão em vigor desde ".length());
							defaultBehaviorNow = false;
						} else {
							defaultBehaviorNow = true;
						}
					}
					if (defaultBehaviorNow) { // rule 3
						oldValidSinceCleanPosition = validSinceFullDate.indexOf("em vigor de ");
						if (oldValidSinceCleanPosition == -1) {
							defaultBehaviorNow = true;
						} else {
							gotValidSinceFullDate = true;
							fullDateCopy = validSinceFullDate.substring(oldValidSinceCleanPosition + "em vigor de ".length());
							MyLog.send(TAG, "(1) validSinceFullDate " + fullDateCopy);
							// Same range handling as rule 1, but here " a " is assumed to be
							// present.
							validSinceFullDate = fullDateCopy.substring(0, fullDateCopy.indexOf(" a ")) + " de " + fullDateCopy.substring(fullDateCopy.length() - 4);
							MyLog.send(TAG, "(2) validSinceFullDate " + validSinceFullDate);
							defaultBehaviorNow = false;
						}
					}
				}
				boolean validDateSinceObtained = true;
				validSinceDate = null;
				if (gotValidSinceFullDate) {
					boolean foundYear = false;
					fullDateCopy = validSinceFullDate;
					// Years from 2007 to the next one are recognised. The text is cut right after
					// the first one found, so anything trailing is dropped. Any other year leaves
					// foundYear false and the trip is skipped.
					for (int yearTry = 2007; yearTry <= Calendar.getInstance().get(Calendar.YEAR) + 1 && !foundYear; yearTry++) {
						try {
							int dataEndPosition = fullDateCopy.indexOf(String.valueOf(yearTry));
							if (dataEndPosition != -1) {
								fullDateCopy = fullDateCopy.substring(0, dataEndPosition + 4); // + 4 to include the year
								foundYear = true;
							}
						} catch (Exception ignore) {
						}
					}
					if (!foundYear) {
						validDateSinceObtained = false;
						MyLog.send(TAG, "Problem! Found partial date but not the year!!");
					} else {
						MyLog.send(TAG, "Valid since: " + fullDateCopy);
						// Expects "day de month de year". For example, "1 de março de 2013"
						// becomes ["1", "março", "2013"], which becomes "2013-03-01".
						String[] validSinceFullDateVals = fullDateCopy.split(" de ");
						if (validSinceFullDateVals.length == 3) { // just to be sure
							try {
								validSinceDate = validSinceFullDateVals[2];
								monthName = validSinceFullDateVals[1];
								monthNumber = Months.valueOf(monthName.toLowerCase()).ordinal() + 1;
								validSinceDate += "-" + String.format("%02d", monthNumber) + "-";
								String day = validSinceFullDateVals[0];
								int dayInt = Integer.parseInt(day);
								validSinceDate += String.format("%02d", dayInt);
							} catch (Exception ignore) {
								validDateSinceObtained = false;
								MyLog.send(TAG, "Problem converting from month name to month number!");
							}
							// A 10-character check against "yyyy-MM-dd"; the parse below then
							// rejects impossible dates such as 2013-02-30, because leniency is
							// off.
							if (validSinceDate.length() == sdf.toPattern().length()) {
								try {
									sdf.parse(validSinceDate);
									// if no exception is generated, then the date is valid
								} catch (ParseException pex) {
									validDateSinceObtained = false;
									MyLog.send(TAG, "Problem! \"" + validSinceDate + "\" is an invalid date");
								}
							} else {
								validDateSinceObtained = false;
								MyLog.send(TAG, "Problem! \"" + validSinceDate + "\" is an invalid date (not yyyy-MM-dd ?)");
							}
						} else {
							validDateSinceObtained = false;
							MyLog.send(TAG, "Some problem splitting the date into 3 parts!");
						}
					}
				} else {
					validDateSinceObtained = false;
					MyLog.send(TAG, "Problem! Validity date line/text not found!!");
				}

				// A trip without a usable date is counted as progress and is left untouched in the
				// database.
				if (!validDateSinceObtained) {
					MyLog.send(TAG, "Problem getting the 'valid since' date for trip " + tripID);
					publishProgress();
					continue; // skip this trip
				} else {
					MyLog.send(TAG, "Got the 'valid since' date for trip " + tripID + ": " + validSinceDate);
				}

				// ---------------------------------------------- obtain the Trip name --------------------------------------------
				gotTripName = false;

				{
					int oldTripNamePosition = content.indexOf("<p class=\"horarioTitle\">");
					if (oldTripNamePosition != -1) {
						content = content.substring(oldTripNamePosition + "<p class=\"horarioTitle\">".length());
						if ((oldTripNamePosition = content.indexOf("</p>")) != -1) {
							String nameOnPage = content.substring(0, oldTripNamePosition);
							if (nameOnPage != null && !nameOnPage.equals("")) {
								tripName = nameOnPage;
								gotTripName = true;
							}
						}
					}
				}
				if (gotTripName) {
					MyLog.send(TAG, "Got the trip name for trip " + tripID + ": " + tripName);

					// ---------------------------------------------- check if it is outdated ------------------------------------------
					Cursor cursor = app.databaseData.getTrip(tripID);
					// A null stored date counts as outdated. A stored date that cannot be parsed
					// counts as up to date.
					if (cursor.getCount() == 1) { // the trip is on the database
						MyLog.send(TAG, "this trip is on the database, checking the validity");
						cursor.moveToFirst();
						String validSince = cursor.getString(cursor.getColumnIndex("validSince"));
						cursor.close();

						boolean outdatedTrip;
						if (validSince == null) {
							// consider it outdated
							outdatedTrip = true;
						} else {
							// if valid since date is older than the one obtained from the website, update it
							try {
								outdatedTrip = sdf.parse(validSince).before(sdf.parse(validSinceDate));
							} catch (ParseException e) {
								e.printStackTrace();
								outdatedTrip = false;
							}
						}

						if (outdatedTrip) {
							MyLog.send(TAG, "the timetable for this trip may be newer! let's save it");
							// The old times go, so a day type the new timetable drops keeps none.
							app.databaseData.resetTripTimes(tripID);
						} else {
							MyLog.send(TAG, "the timetable for this trip is already updated");
							// When forceUpdate is set, a current timetable is still rewritten.
							if (!forceUpdate) {
								publishProgress();
								continue; // skip to next trip
							}
							MyLog.send(TAG, "forcing update");
						}
					} else { // the trip is not yet on the database
						cursor.close();
						MyLog.send(TAG, "no trip with this ID on the database, let's add it");
						// A new trip is inserted with the site date before its times are stored.
						app.databaseData.insertTrip(tripID, tripName, validSinceDate);
					}

					// ---------------------------------------------- start saving -----------------------------------------------
					// get the time tables and add them to a list (caption followed by its table)
					newTableContents.clear();
					// Fills the list as caption, table, caption, table. The isTable toggle below
					// depends on this strict alternation.
					while (content.indexOf("class=\"horarioTable\">") != -1) {
						String subTitle = content.substring(content.indexOf("<p class=\"horarioSubTitle\">") + "<p class=\"horarioSubTitle\">".length());
						newTableContents.add(subTitle.substring(0, subTitle.indexOf("</p>")));
						String table = subTitle.substring(subTitle.indexOf("class=\"horarioTable\">") + "class=\"horarioTable\">".length());
						newTableContents.add(table.substring(0, table.indexOf("</table>")));
						content = table.substring(table.indexOf("</table>"));
					}

					int currentWeekDayId = -1;
					boolean weekdayIDVerified = true;
					boolean isTable = false;

					// then cycle through the list and save this info
					for (String newTableData : newTableContents) {
						if (isTable) {
							// Example: "_06:30_M_07:00_" becomes "06:30_M_07:00", then
							// "06:30-M_07:00", which splits into ["06:30-M", "07:00"].
							newTableData = newTableData.replaceAll("\\<.*?>", "_"); // replace every tag with an underscore
							newTableData = newTableData.replace("&nbsp;", ""); // remove the &nbsp; occurrences
							newTableData = newTableData.replaceAll("_+", "_"); // if there are more than 1 underscore, replace them with only 1
							newTableData = newTableData.substring(1, newTableData.length()-1); // remove the first and the last "_"
							newTableData = newTableData.replaceAll("_(\\D)_", "-$1_"); // attach a non-digit marker to the previous departure
							newTableData = newTableData.replaceAll("_(\\D)$", "-$1"); // the same for a marker at the end
							nextDeparturesVals = newTableData.split("_"); // get the departure values

							// Times are stored only when the preceding caption resolved to a
							// weekday id. The flag is then cleared, so each caption feeds at most
							// one table.
							if (weekdayIDVerified) {
								// now insert this data to the database
								app.databaseData.insertTimes(tripID, currentWeekDayId, nextDeparturesVals);
								weekdayIDVerified = false;
							}
						} else {
							// add this information to the database, unless it is already there
							weekdayId = app.databaseData.getWeekdayId(newTableData); // get the id

							if (weekdayId == -1) { // if the weekday is not on the database
								weekdayId = app.databaseData.insertWeekday(newTableData); // insert the weekday - "returns" the id
								if (weekdayId != -1) {
									weekdayIDVerified = true;
								} else {
									weekdayIDVerified = false;
									MyLog.send(TAG, "Critical error. Failed inserting weekday to the database!");
								}
							} else {
								weekdayIDVerified = true;
							}
							currentWeekDayId = weekdayId;
						}
						isTable = !isTable;
					}

					// let's save the "valid since" date
					app.databaseData.updateTripValidSinceDate(tripID, validSinceDate);

					updatedTrips.add(tripID);

					publishProgress();
				} else {
					MyLog.send(TAG, "Problem getting the trip name for trip " + tripID);
					publishProgress();
				}
			}

		} catch (IllegalStateException e) {
			MyLog.send(TAG, "\n\n\nIllegalStateException!!\n\n\n\n");	// just to call the attention
			e.printStackTrace();

		} catch (IOException e) {
			MyLog.send(TAG, "\n\n\nIOException!!\n\n\n\n");
			e.printStackTrace();

			// Any IOException, including one from a single page, aborts the remaining trips.
			errorCode = ERROR_NO_INTERNET;

		} finally {
			// Always cleared here, so a failed run does not block later runs.
			app.updaterTaskIsRunning = false;
		}

		return null;
	}

	protected void onProgressUpdate(String... args) {
		((PrefsActivity) context).mProgressHandler.sendEmptyMessage(0);
	}

	protected void onPostExecute(final String args) {
		MyLog.send(TAG, "onPostExecute");

		if (errorCode == ERROR_CLEAN) {
			try {
				String newDate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
				SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				// The listener is registered before commit, so the application is notified of the
				// new last-update date.
				prefManager.registerOnSharedPreferenceChangeListener(app);
				SharedPreferences.Editor editor = prefManager.edit();
				editor.putString("timetablesLastUpdateDate", newDate);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

			((PrefsActivity) context).afterTimetablesUpdate();

			Toast.makeText(context, R.string.toastTimetablesUpdated, Toast.LENGTH_LONG).show();
		} else if (errorCode == ERROR_NO_INTERNET) {
			// The dialog is dismissed here only in the no-connection branch.
			try {
				((PrefsActivity) context).dismissDialog(dialog_id);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Toast.makeText(context, R.string.toastTimetablesUpdateFailedNoInternet, Toast.LENGTH_LONG).show();
		}
	}

}
