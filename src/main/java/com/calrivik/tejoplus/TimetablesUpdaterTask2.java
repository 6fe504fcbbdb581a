/*
 * Downloads the timetable page for each trip id in a fixed list, reads each page's start date,
 * trip name and per-weekday departure tables by searching the HTML for fixed markers, and writes
 * them to the app database. onPreExecute sets the id list and opens a progress dialog sized to it.
 * doInBackground works through the ids in order and ticks progress once per id, unless an
 * exception other than IndexOutOfBoundsException ends the loop. onPostExecute reports the outcome
 * held in errorCode. The application's updaterTaskIsRunning flag is shared by all runs so that two
 * cannot write at once, and the context must be a TimetablesActivity.
 */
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

public class TimetablesUpdaterTask2 extends AsyncTask<String, String, String> {
	
	/**
	 * When true, each raw subtitle and table fragment is logged as it is parsed.
	 */
	private static final boolean fullDebug = false;
	private final static String TAG = TejoPlusApplication.class.getSimpleName() + "/" + TimetablesUpdaterTask2.class.getSimpleName();

    /**
     * Portuguese month names in calendar order, so ordinal() + 1 gives the month number: abril has
     * ordinal 3 and becomes month 04.
     */
    private enum Months {
        janeiro,
        fevereiro,
        março,
        abril,
        maio,
        junho,
        julho,
        agosto,
        setembro,
        outubro,
        novembro,
        dezembro
    }

	/**
	 * Only ERROR_CLEAN and ERROR_NO_INTERNET have cases in onPostExecute, so a run that ends with
	 * ERROR_ALREADY_RUNNING shows nothing.
	 */
	private static final int ERROR_CLEAN = 0;
	private static final int ERROR_NO_INTERNET = 404;
	private static final int ERROR_ALREADY_RUNNING = 1;

	Message progressMsg;

	/**
	 * While this is true, a trip whose stored date is not older still has its times reset and read
	 * again.
	 */
	boolean forceUpdate = true;

    TejoPlusApplication app;

	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on the UI
	 * thread.
	 */
	private int errorCode = ERROR_CLEAN;

	/**
	 * Filled in onPreExecute, which AsyncTask runs before doInBackground reads it.
	 */
	ArrayList<Integer> tripsId;
	
	/**
	 * Gets the id of each trip whose tables were parsed and whose date was stored.
	 */
	ArrayList<Integer> updatedTrips = new ArrayList<Integer>();
	
	/**
	 * Set only by the second constructor. With the first one it stays 0, and that is the id
	 * dismissed when the run fails.
	 */
	int dialog_id;
	
	Context context;
	
	/**
	 * Both casts, here and of the context in later methods, throw ClassCastException unless the
	 * application is a TejoPlusApplication and the context is a TimetablesActivity.
	 */
	public TimetablesUpdaterTask2(Context context) {
		this.context = context;
        this.app = (TejoPlusApplication) context.getApplicationContext();
	}
	
	public TimetablesUpdaterTask2(Context context, int id) {
		this.context = context;
		dialog_id = id;
        this.app = (TejoPlusApplication) context.getApplicationContext();
	}
	
    protected void onPreExecute() {
    	// The dialog's maximum is this count, which matches the one progress tick each id gives in
    	// doInBackground.
    	tripsId = new ArrayList<Integer>(Arrays.asList(1,2,11,12,13,14,15,16,17,18,19,20));
		
	((TimetablesActivity) context).ShowMyProgressDialog(tripsId.size());

    }

    protected String doInBackground(String... messages) {
        // Another run already holds the flag, so this one returns without touching the database,
        // and onPostExecute shows nothing for it. The flag is cleared in the finally block below.
        if (app.updaterTaskIsRunning) {
            errorCode = ERROR_ALREADY_RUNNING;
            return null;
        }
        MyLog.send(TAG, "TimetablesUpdaterTask, method doInBackground started");
        app.updaterTaskIsRunning = true;

    try {
        StringBuilder doc = new StringBuilder();	
        // Non-lenient parsing rejects impossible dates such as 2014-02-30 instead of rolling them
        // over into the next month.
        SimpleDateFormat dateValidFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateValidFormat.setLenient(false);	
        
        ArrayList<String> rawTable = new ArrayList<String>();

        // Holds the latest accepted date, which is the value saved with the trip being processed.
        String validSince = null;
        String validSinceDate;
        boolean dateFound;
        
        for (int id : tripsId) {
            // a malformed page only skips this trip
            try {

                URL url = new URL(TejoPlusApplication.siteUrl("http://www.transtejo.pt/pt/horarios_tarifarios/horarios_detail.aspx?id=") + id);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    // readLine drops the line breaks, so the page becomes one line and markers
                    // that span several source lines can still be matched.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    doc = stringBuilder;
                } finally {
                    urlConnection.disconnect();
                }

                String content = doc.toString();

                // Cuts the page from the title span to the support container. If a marker is
                // missing, indexOf gives -1 and substring throws StringIndexOutOfBoundsException,
                // which the per-trip catch turns into a skipped trip.
                String validSinceFullDate = content.substring(content.indexOf("<span class=\"pageTitle\">"));
                validSinceFullDate = validSinceFullDate.substring(0,  validSinceFullDate.indexOf("<div id=\"supportContainer\">"));
                String last = "Horários</span></p><p style=\"margin-top: 10px\"></p>";
                // From here content keeps the page text after the header. The trip name and the
                // tables are read from it later.
                content = validSinceFullDate.substring(validSinceFullDate.indexOf(last) + last.length());
                // The validity sentence is the text before the first "<br />" after the header.
                validSinceFullDate = content.substring(0, content.indexOf("<br />"));

                MyLog.send(TAG, "validSinceFullDate before parsings: " + validSinceFullDate);

                // Four phrasings are tried in this order, and the first one that matches sets
                // dateFound and blocks the others.
                if (validSinceFullDate.indexOf("em vigor a partir de ") != -1) {
                    validSinceFullDate = validSinceFullDate.substring(validSinceFullDate.indexOf("em vigor a partir de ") + "em vigor a partir de ".length());
                    if (validSinceFullDate.contains(" a ")) {
                        MyLog.send(TAG, "(1) validSinceFullDate " + validSinceFullDate);
                        // A range keeps its start date and takes the year from the last four
                        // characters, so "26 de abril a 30 de junho de 2014" becomes "26 de abril
                        // de 2014".
                        validSinceFullDate = validSinceFullDate.substring(0, validSinceFullDate.indexOf(" a ")) + " de " + validSinceFullDate.substring(validSinceFullDate.length() - 4);
                        MyLog.send(TAG, "(2) validSinceFullDate " + validSinceFullDate);
                    }
                    dateFound = true;
                }
                else dateFound = false;
                if (!dateFound && validSinceFullDate.indexOf("as horas das partidas presentes nesta página estão em vigor desde ") != -1) {
                    validSinceFullDate = validSinceFullDate.substring(validSinceFullDate.indexOf("as horas das partidas presentes nesta página estão em vigor desde ") + "as horas das partidas presentes nesta página estão em vigor desde ".length());
                    dateFound = true;
                }
                if (!dateFound && validSinceFullDate.indexOf("em vigor de ") != -1) {
                    validSinceFullDate = validSinceFullDate.substring(validSinceFullDate.indexOf("em vigor de ") + "em vigor de ".length());
                    MyLog.send(TAG, "(1) validSinceFullDate " + validSinceFullDate);
                    // Unlike the first phrasing, this one has no check for " a ". Without it,
                    // indexOf gives -1 and substring throws, so the trip is skipped by the outer
                    // catch.
                    validSinceFullDate = validSinceFullDate.substring(0, validSinceFullDate.indexOf(" a ")) + " de " + validSinceFullDate.substring(validSinceFullDate.length() - 4);
                    MyLog.send(TAG, "(2) validSinceFullDate " + validSinceFullDate);
                    dateFound = true;
                }
                if (!dateFound && validSinceFullDate.indexOf("em vigor desde ") != -1) {
                    validSinceFullDate = validSinceFullDate.substring(validSinceFullDate.indexOf("em vigor desde ") + "em vigor desde ".length());
                    dateFound = true;
                }
                if (!dateFound) {
                    MyLog.send(TAG, "Problem! Validity date line/text not found!!");
                    validSinceDate = null;
                }
                else {
                    boolean yearFound = false;
                    // The years from 2012 to the next one are recognised. The text is cut just
                    // after the first of them found, so "26 de abril de 2014 (...)" becomes "26 de
                    // abril de 2014". Any other year leaves yearFound false.
                    for (int i = 2012; i <= Calendar.getInstance().get(Calendar.YEAR) + 1 && !yearFound; i++) {
                        try {
                            int indexOfDate = validSinceFullDate.indexOf(String.valueOf(i));
                            if (indexOfDate != -1) {
                                validSinceFullDate = validSinceFullDate.substring(0, indexOfDate + "yyyy".length());
                                yearFound = true;
                            }
                        }
                        catch (Exception e){
                        }
                    }
                    if (yearFound) {
                        MyLog.send(TAG, "Valid since: " + validSinceFullDate);
                        String dateParts[];
                        // On this trip's page the first "de" is missing, so the text is fixed
                        // before splitting to give the three parts.
                        if (id == 15 && validSinceFullDate.equals("26 abril de 2014")) validSinceFullDate = "26 de abril de 2014";
                        // "26 de abril de 2014" splits into "26", "abril" and "2014".
                        dateParts = validSinceFullDate.split(" de ");
                        if (dateParts.length != 3) {
                            MyLog.send(TAG, "Some problem splitting the date into 3 parts!");
                            validSinceDate = null;
                        }
                        else {
                            // The text is rebuilt part by part, so a failure partway leaves a
                            // short string that the length check below rejects. An unknown month
                            // leaves "2014", and a bad day leaves "2014-04-".
                            validSinceFullDate = null;
                            try {
                                validSinceFullDate = dateParts[2];
                                try {
                                    // valueOf throws IllegalArgumentException for any name that is
                                    // not in Months. "%02d" pads the month, so 4 becomes "04".
                                    int month = Months.valueOf(dateParts[1].toLowerCase()).ordinal() + 1;
                                    validSinceFullDate = validSinceFullDate + "-" + String.format("%02d", month) + "-";
                                    int day = Integer.parseInt(dateParts[0]);
                                    validSinceFullDate = validSinceFullDate + String.format("%02d", day);
                                }
                                catch (Exception e){
                                    MyLog.send(TAG, "Problem converting from month name to month number!");
                                }
                            }
                            catch (Exception e){
                                MyLog.send(TAG, "Problem converting from month name to month number!");
                            }
                            boolean validDate;
                            // A complete result is always 10 characters, the length of
                            // "yyyy-MM-dd". A three-digit day such as "2014-04-123" fails this
                            // check.
                            if (validSinceFullDate.length() != dateValidFormat.toPattern().length()) {
                                MyLog.send(TAG, "Problem! \"" + validSinceFullDate + "\" is an invalid date (not yyyy-MM-dd ?)");
                                validDate = false;
                            }
                            else {
                                try {
                                    dateValidFormat.parse(validSinceFullDate);
                                    validDate = true;
                                } catch (ParseException pe) {
                                    MyLog.send(TAG, "Problem! \"" + validSinceFullDate + "\" is an invalid date");
                                    validDate = false;
                                }
                            }
                            validSinceDate = (validDate) ? validSinceFullDate : null;
                        }
                    }
                    else {
                        MyLog.send(TAG, "Problem! Found partial date but not the year!!");
                        validSinceDate = null;
                    }
                }
                // With no usable date, the trip is neither inserted nor updated, but it still
                // ticks progress so the dialog count stays in step.
                if (validSinceDate == null) {
                    MyLog.send(TAG, "Problem getting the 'valid since' date for trip " + id);
                    publishProgress();
                    continue;
                }
                else {
                    MyLog.send(TAG, "Got the 'valid since' date for trip " + id + ": " + validSinceDate);
                    validSince = validSinceDate;
                }
                String tripName;
                if (content.indexOf("<p class=\"horarioTitle\">") != -1) {
                    // find the text between 'horarioTitle">' and '</p>'
                    content = content.substring(content.indexOf("<p class=\"horarioTitle\">") + 24);
                    if (content.indexOf("</p>") != -1) tripName = content.substring(0, content.indexOf("</p>"));
                    else tripName = null;
                }
                else tripName = null;
                if (tripName == null || tripName.equals("")) {
                    MyLog.send(TAG, "Problem getting the trip name for trip " + id);
                    publishProgress();
                    continue;
                }
                else {
                    MyLog.send(TAG, "Got the trip name for trip " + id + ": " + tripName);
                }
				boolean saveTrip = true;
                // Any row count other than one leads to an insert, using the date just parsed.
                Cursor trip = app.databaseData.getTrip(id);
                if (trip.getCount() != 1) {
                    trip.close();
                    MyLog.send(TAG, "no trip with this ID on the database, let's add it");
                    app.databaseData.insertTrip(id, tripName, validSince);
                } else {
                    MyLog.send(TAG, "this trip is on the database, checking the validity");
                    trip.moveToFirst();
                    String savedDate = trip.getString(trip.getColumnIndex("validSince"));
                    trip.close();
                    boolean isSavedDateBeforeChosen;
                    try {
                        // A trip with no stored date counts as older. A stored date that cannot be
                        // parsed counts as not older, so forceUpdate then decides.
                        isSavedDateBeforeChosen = (savedDate == null || dateValidFormat.parse(savedDate).before(dateValidFormat.parse(validSince)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        isSavedDateBeforeChosen = false;
                    }
                    if (isSavedDateBeforeChosen) {
                        MyLog.send(TAG, "the timetable for this trip may be newer! let's save it");
                        // The old times go, so a day type the new timetable drops keeps none.
                        app.databaseData.resetTripTimes(id);
                    } else {
                        MyLog.send(TAG, "the timetable for this trip is already updated");
                        if (forceUpdate) {
                            MyLog.send(TAG, "forcing update");
                            app.databaseData.resetTripTimes(id);
                        }
                        else {
                            // The trip is left as stored only when forceUpdate is false.
                            saveTrip = false;
                            publishProgress();
                        }
                    }
                }
            if (saveTrip){
                try {
                    rawTable.clear();
                    // Adds pairs to rawTable: the subtitle (weekday name), then its table body. 27
                    // and 21 are the lengths of the two markers. content is advanced to the
                    // matching "</table>" so the next search starts after it.
                    while (content.indexOf("class=\"horarioTable\">") != -1) {
                        content = content.substring(content.indexOf("<p class=\"horarioSubTitle\">")  + 27);
                        rawTable.add(content.substring(0, content.indexOf("</p>")));
                        content = content.substring(content.indexOf("class=\"horarioTable\">") + 21);
                        rawTable.add(content.substring(0, content.indexOf("</table>")));
                        content = content.substring(content.indexOf("</table>"));
                	}
	    	
                    // Before the first subtitle is read this is -1, so a table with no weekday
                    // before it is not inserted.
                    int weekdayId = -1;
                    boolean day = true;

                    // entries alternate: weekday name, then its times table
                    for (String part : rawTable) {
                        if (fullDebug) {
                            MyLog.send(TAG, "        " + part);
                            MyLog.send(TAG, "-----------------------");
                        }

                        if (day) {
                            // -1 means the weekday is unknown, so it is inserted. If that also
                            // gives -1, the next table is skipped at the weekdayId check.
                            int idWeekday = app.databaseData.getWeekdayId(part);
                            if (idWeekday == -1)
                            {
                                idWeekday = app.databaseData.insertWeekday(part);
                                if (idWeekday == -1)
                                {
                                    MyLog.send(TAG, "Critical error. Failed inserting weekday to the database!");
                                }
                            }
                            weekdayId = idWeekday;
                            day = false;
                        }
                        else {
                            // Each tag becomes "_", &nbsp; is dropped and runs are collapsed.
                            // "<td>06:10</td><td>06:40</td>" becomes "_06:10_06:40_".
                            part = part.replaceAll("\\<.*?>","_").replace("&nbsp;", "").replaceAll("_+", "_");
                            // Drops the leading and trailing "_": "_06:10_06:40_" (13 chars) gives
                            // "06:10_06:40_" and then "06:10_06:40".
                            part = part.substring(1).substring(0, part.length() - 2);
                            // A single non-digit note attaches to the time before it with "-":
                            // "06:10_F_06:40" becomes "06:10-F_06:40", a trailing "_F" becomes
                            // "-F", and "_F *" becomes "-F".
                            part = part.replaceAll("_(\\D)_", "-$1_").replaceAll("_(\\D)$", "-$1").replaceAll("_F \\*", "-F");

                            // Each element is one departure time, perhaps with its note suffix,
                            // and is stored under this trip and weekday.
                            String[] departures = part.split("_");
                            if (weekdayId != -1) {
                                app.databaseData.insertTimes(id, weekdayId, departures);
                            }
                            day = true;
                        }
                    }
                }
                catch (IndexOutOfBoundsException e) {
                    // The old times are already reset and some new ones may already be inserted,
                    // but the stored date is not updated and the id is not added to updatedTrips.
                    e.printStackTrace();
                    publishProgress();
                    continue;
                }
                // The date is stored only after all tables have been inserted, so on the next run
                // a trip that failed here still compares as older.
                app.databaseData.updateTripValidSinceDate(id, validSince);
                this.updatedTrips.add(id);
                publishProgress();
            }
            }
            catch (IndexOutOfBoundsException e) {
                // This catches the substring failures from the date and name parsing, and the run
                // moves on to the next id.
                e.printStackTrace();
                publishProgress();
            }
            }

        } catch (IllegalStateException e) {
            // This ends the whole loop. errorCode stays ERROR_CLEAN, so onPostExecute still
            // reports success for the trips already saved.
            MyLog.send(TAG, "\n\n\nIllegalStateException!!\n\n\n\n");
            e.printStackTrace();
        } catch (IOException e) {
            MyLog.send(TAG, "\n\n\nIOException!!\n\n\n\n");
            e.printStackTrace();
            // A network failure stops the remaining ids. Trips saved before it stay in the
            // database.
            this.errorCode = ERROR_NO_INTERNET;
        } finally {
            // Runs on every exit after the flag was set. The early return above sits outside this
            // try, so it never clears a flag held by another run.
            app.updaterTaskIsRunning = false;
        }
        return null;
    }

    /**
     * Each publishProgress call sends one empty message to the activity's handler.
     */
    protected void onProgressUpdate(String... progress) {
        ((TimetablesActivity) context).mProgressHandler.sendEmptyMessage(0);
    }

    protected void onPostExecute(String result) {
    	MyLog.send(TAG, "onPostExecute");

        switch (this.errorCode) {
            case ERROR_CLEAN:

                try {
                    // Today's date is saved as the last update date. The app is registered as a
                    // listener before the commit, so it receives this change.
                    String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    sharedPref.registerOnSharedPreferenceChangeListener(app);
                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                    sharedPrefEditor.putString("timetablesLastUpdateDate", today);
                    sharedPrefEditor.commit();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                ((TimetablesActivity) context).afterTimetablesUpdate();
                Toast.makeText(context, R.string.toastTimetablesUpdated, Toast.LENGTH_LONG).show();
                break;

            case ERROR_NO_INTERNET:
                // dismissDialog can throw if no dialog with this id was shown, so the exception is
                // caught and the failure toast still appears.
                try {
                    ((TimetablesActivity) context).dismissDialog(dialog_id);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(context, R.string.toastTimetablesUpdateFailedNoInternet, Toast.LENGTH_LONG).show();
                break;
        }
    }
	
}
