/*
 * Downloads the ferry timetable pages with Jsoup and replaces the departure times stored in the
 * app database. On each page, the day-type tabs are paired by position with their tab content
 * blocks, and in each block every h3 caption is paired by position with a table-responsive table
 * whose caption resolves to a trip id. A table's header row gives the hour of each column and its
 * later rows give minutes, which are joined into times. A flag on the application object keeps
 * runs from overlapping. Progress ticks go to the activity's handler, and onPostExecute closes the
 * dialog and reports the result.
 */
package com.calrivik.tejoplus;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TimetablesUpdaterTask3 extends AsyncTask<String, String, String> {

	private static final boolean fullDebug = true;
	private static final String TAG = TejoPlusApplication.class.getSimpleName() + "/" + TimetablesUpdaterTask3.class.getSimpleName();

	boolean networkError = false;

	String tripBaseURL = TejoPlusApplication.siteUrl("https://ttsl.pt/passageiros/horarios-de-ligacoes-fluviais/");
	List<String> tripsPartialURLs = Arrays.asList(
			"ligacao-barreiro-terreiro-do-paco/",
			"ligacao-cacilhas-cais-do-sodre/",
			"partidas-trafaria/",
			"ligacao-montijo-cais-do-sodre/",
			"ligacao-seixal-cais-do-sodre/"
	);

	/**
	 * Maximum for the progress dialog; doInBackground publishes one tick per caption processed.
	 */
	int tripsCount = 12;

	Context context;
	TejoPlusApplication app;

	int dialog_id;

	public TimetablesUpdaterTask3(Context context) {
		this.context = context;
		app = ((TejoPlusApplication) context.getApplicationContext());
	}

	public TimetablesUpdaterTask3(Context context, int dialog_id) {
		this.context = context;
		this.dialog_id = dialog_id;
		app = ((TejoPlusApplication) context.getApplicationContext());
	}

	/**
	 * Captions shared by two trips are resolved by the caption just before them. For example,
	 * "Partidas Cais do Sodré" following "Partidas Seixal" gives 12, while "Passagem Porto
	 * Brandão" following "Partidas Belém (F)" gives 18. Any caption with no match returns -1.
	 */
	int getTripIDFromName(String captionName, String previousCaption) {
		// PEGAR O ID CORRETO PARA ESTA ENTRADA
		if (captionName.startsWith("Partidas Cais do Sodré")) {
			// select trip ID for the corresponding previous caption name
			switch (previousCaption) {
				case "Partidas Cacilhas":
					return 2;
				case "Partidas Montijo":
					return 14;
				case "Partidas Seixal":
					return 12;
			}
		} else if (captionName.equals("Passagem Porto Brandão")) {
			switch (previousCaption) {
				case "Partidas Trafaria (F)":
					return 16;
				case "Partidas Belém (F)":
					return 18;
			}
		} else {
			switch (captionName) {
				case "Partidas Belém (F)":
					return 17;
				case "Partidas Cacilhas":
					return 1;
				case "Partidas Montijo":
					return 13;
				case "Partidas Terreiro do Paço":
					return 20;
				case "Partidas Trafaria (F)":
					return 15;
				case "Partidas Barreiro":
					return 19;
				case "Partidas Seixal":
					return 11;
			}
		}
		return -1;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		((TimetablesActivity) context).ShowMyProgressDialog(tripsCount);
	}

	@Override
	protected String doInBackground(String... params) {

		// Returns without touching the flag, so the run already in progress is the one that clears
		// it.
		if (app.updaterTaskIsRunning) return null; // to avoid that multiple instances of this AsyncTask run at the same time
		MyLog.send(TAG, "TimetablesUpdaterTask, method doInBackground started");
		app.updaterTaskIsRunning = true;

		try {

			// para cada trip que tiver
			for (String partialTripURL : tripsPartialURLs) {

				MyLog.send(TAG, tripBaseURL + partialTripURL);

				// A network failure throws IOException here, which ends the loop over all pages
				// and sets networkError.
				Document trip = Jsoup.connect(tripBaseURL + partialTripURL).get();

				Element mainElement = trip.getElementsByClass("the_content").first();

				Elements tabs = mainElement.getElementsByClass("tablinks"); // this has the type of day
				Iterator<Element> tabContentsIterator = mainElement.getElementsByClass("tabcontent").iterator(); // this has the corresponding tables
				Iterator<Element> tablesIterator;

				// The list is rebuilt for each page, so a trip's times are reset only before its
				// first table on that page. Tables for its other day types on the same page then
				// add to the fresh set.
				List<Integer> visitedTrips = new ArrayList<>(); // this is used so that I only do the trip  deletion once

				for (Element tab : tabs) {

					String typeOfDay = tab.text();

					MyLog.send(TAG, "Type of day --> " + typeOfDay);

					// Tab labels and content blocks are matched by their order in the page.
					Element tabContent = tabContentsIterator.next();
					Elements captions = tabContent.getElementsByTag("h3");
					tablesIterator = tabContent.getElementsByClass("table-responsive").iterator();
					String previousCaption = ""; // used to tell apart the trips under a shared caption

					for (Element caption : captions) {

						String captionName = caption.text().replace("\u00a0", ""); // remove these pesky characters

						int tripID = getTripIDFromName(captionName, previousCaption);

						MyLog.send(TAG, "Trip --> " + tripID + " " + captionName);

						if (!visitedTrips.contains(tripID)) {
							// remove the trip times
							app.databaseData.resetTripTimes(tripID);
							visitedTrips.add(tripID);
						}

						Element table = tablesIterator.next();

						List<String> hours = new ArrayList<>();
						List<String> fullTimes = new ArrayList<>();

						boolean discardFirst = false;
						// The first row fills hours, one entry per column, with "h" stripped. Each
						// later cell is joined to its column's hour, so a header "7h" with a cell
						// "15" gives "7:15". Cells that are blank or contain only a dash add
						// nothing.
						for (Element line : table.select("tr")) {
							if (!discardFirst) { // the first line only has the captions
								for (Element cell : line.select("td")) {
									hours.add(cell.text().replace("h", "").replace("\u00a0", "").trim());
								}
								discardFirst = true;
							} else {
								int currentColumn = 0;
								for (Element cell : line.select("td")) {

									String minutes = cell.text().replace("\u00a0", "").replace("—", "").trim();
									if (!minutes.equals("")) {
										fullTimes.add(hours.get(currentColumn) + ":" + minutes);
									}
									currentColumn++;
								}
							}
						}

						MyLog.send(TAG, "" + fullTimes);

						// The tab label is rewritten to the day-type name passed to getWeekdayId.
						// A day type the lookup doesn't know gives -1, and its times are not
						// saved.
						if (typeOfDay.equals("Sábados - domingos - feriados"))
							typeOfDay = "Sábados, Domingos e Feriados";

						int weekdayId = app.databaseData.getWeekdayId(typeOfDay);
						MyLog.send(TAG, "Saving to DB. trip = " + tripID + " / day type = " + weekdayId);
						if (tripID != -1 && weekdayId != -1)
							app.databaseData.insertTimes(tripID, weekdayId, fullTimes.toArray(new String[0]));

						publishProgress();

						// Updated after every caption, including unmatched ones, so the next
						// shared caption sees its true predecessor.
						previousCaption = captionName;
					}
				}
			}
		} catch (IOException e) {
			networkError = true;
		}

		// Also reached after an IOException, because the catch block falls through to this line.
		app.updaterTaskIsRunning = false;

		return null;
	}

	@Override
	protected void onProgressUpdate(String... args) {
		((TimetablesActivity) context).mProgressHandler.sendEmptyMessage(0);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(String result) {

		MyLog.send(TAG, "onPostExecute");

		// Thrown when the dialog with this id was never shown; that case is ignored so the result
		// can still be reported.
		try {
			((TimetablesActivity) context).dismissDialog(dialog_id);
		} catch (IllegalArgumentException ignore) {}

		if (networkError) {
			Toast.makeText(context, R.string.toastTimetablesUpdateFailedNoInternet, Toast.LENGTH_LONG).show();
		} else {
			((TimetablesActivity) context).afterTimetablesUpdate();
			Toast.makeText(context, R.string.toastTimetablesUpdated, Toast.LENGTH_LONG).show();
		}
	}
}
