package com.calrivik.tejoplus;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/***
 * Fetches the departures status of the terminals and stores it in the database.
 *
 * If a trip is specified, only the terminal matching that trip is fetched; otherwise all the
 * terminals are fetched, stopping at the first failed fetch.
 */

public class TerminalStatusFetcher extends AsyncTask<String, String, String> {

	TejoPlusApplication app;
	// Tag for logging
	private static final String TAG = TejoPlusApplication.class.getSimpleName()+ "/" + TerminalStatusFetcher.class.getSimpleName();

	/**
	 * Fetch order when no trip is given. The first failure skips every later terminal.
	 */
	List<String> terminalIds = Arrays.asList("16", "8", "6", "5", "2", "10", "3", "15", "9");
	String postPartidasNonce;
	String postUrl = TejoPlusApplication.siteUrl("https://ttsl.pt/wp-admin/admin-ajax.php");
	String postAction = "partidasAjax-submit";
	int dialog_id;
	Context context;
	/**
	 * -1 means no trip, so all terminals are fetched.
	 */
	int tripId = -1;

	public TerminalStatusFetcher(Context c) {
		context = c;
		app = (TejoPlusApplication) c.getApplicationContext();
		// May block the constructing thread while the homepage is fetched. An empty nonce is sent
		// unchanged.
		postPartidasNonce = app.getTerminalStatusNonce();
	}

	public TerminalStatusFetcher(Context c, int tripId) {
		this(c);
		this.tripId = tripId;
	}

	@Override
	protected String doInBackground(String... params) {

		// Another run is in progress. fetch() sets this flag, and each branch below clears it when
		// done.
		if (app.terminalStatusFetcherIsRunning) {
			MyLog.send(TAG, "TerminalStatusFetcher, already fetching.");
			return null;
		}
		MyLog.send(TAG, "TerminalStatusFetcher, method doInBackground started");

		/* If a trip is set, fetch only the terminal corresponding to that trip. */
		if (tripId != -1) {
			String terminal = "";
			// Trips 2, 12 and 14 all map to terminal 5. An unlisted trip leaves terminal empty, so
			// nothing is fetched and the flag is left unchanged.
			switch (tripId) {
				case 11:
					terminal="3";
					break;
				case 12:
				case 14:
					terminal="5";
					break;
				case 13:
					terminal="2";
					break;
				case 15:
					terminal="9";
					break;
				case 16:
				case 18:
					terminal="10";
					break;
				case 17:
					terminal="8";
					break;
				case 19:
					terminal="16";
					break;
				case 20:
					terminal="15";
					break;
				case 1:
					terminal="6";
					break;
				case 2:
					terminal="5";
					break;
			}

			// Just in case...
			if (!terminal.isEmpty()) {
				fetch(terminal);
				app.terminalStatusFetcherIsRunning = false;
			} else {
				MyLog.send(TAG, "Empty terminal (wrong conversion?) Trip ID = " + tripId);
			}
		} else {
			/* If trip ID is not specified, go fetch all terminals, stopping at the first
			failed fetch.
			 */
			for (String terminalId : terminalIds) {
				if (!fetch(terminalId)) {
					break;
				}
			}
			app.terminalStatusFetcherIsRunning = false;
		}
		/* After fetching it all, print the table as a sanity check */
		app.databaseData.debugTerminalsStatus();
		return null;
	}

	// WARNING: Careless with wrong terminals will provide wrong status!
	private boolean fetch(String terminalId) {
		app.terminalStatusFetcherIsRunning = true;
		try {
			try {
				String data = "";
				URL url = new URL(postUrl);
				HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setDoInput(true);

				// Build the POST body
				StringBuffer query = new StringBuffer();
				query.append(URLEncoder.encode("action","UTF-8")).append("=").append(URLEncoder.encode(postAction, "UTF-8"));
				query.append("&").append(URLEncoder.encode("terminal","UTF-8")).append("=").append(
						URLEncoder.encode(terminalId, "UTF-8"));
				query.append("&").append(URLEncoder.encode("partidasNonce","UTF-8")).append("=")
						.append(URLEncoder.encode(postPartidasNonce, "UTF-8"));
				query.append("&");

				httpUrlConnection.setDoOutput(true);

				// Send POST output.
				OutputStreamWriter printout = new OutputStreamWriter(httpUrlConnection.getOutputStream());
				printout.write(query.toString());
				printout.flush();

				if (httpUrlConnection == null) {
					throw new IOException("Connection is not established.");
				}

				// Get Response (first line only)
				InputStream is = httpUrlConnection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				// The JSON must fit on one line. An empty body gives null, which Gson parses to
				// null, and that takes the failure path.
				data = rd.readLine();
				rd.close();

				// Parse the JSON response
				Map<String, String> element = null;
				try {
					Gson gson = new Gson();
					Type type = new TypeToken<Map<String, String>>(){}.getType();
					element = gson.fromJson(data, type);
				} catch (JsonSyntaxException ex) {
					MyLog.send(TAG, "Exception fetching the terminal status: "+ex.getLocalizedMessage());
					// Each call notifies the activity, so this path sends two notifications.
					endFetchDueToSomeProblem();
					return endFetchDueToSomeProblem();
				}

				String html = "";

				if (element != null) {
					html = element.get("html");
				} else {
					endFetchDueToSomeProblem();
					return endFetchDueToSomeProblem();
				}
				Document doc = Jsoup.parseBodyFragment(html);

				Elements tdRows = doc.select("tr");

				for (Element tdRow : tdRows) {
					Elements td = tdRow.select("td");
					// Only rows with exactly five cells are stored, in the order time, from, to,
					// status, room. Header rows and other rows are skipped.
					if (td.size() != 5) {
						continue;
					}

					String time = td.get(0).ownText();
					String from = td.get(1).ownText();
					String to = td.get(2).ownText();
					// If the status cell has a second span, its content is used as the status
					Element statusCell = td.get(3);
					// Matches only when the cell's second child element is a span; otherwise the
					// cell's own text is used.
					Element statusSpan = statusCell.select("span:nth-child(2)").first();
					String status = statusSpan != null ? statusSpan.html() : statusCell.ownText();
					String room = td.get(4).ownText();

					app.databaseData.insertTerminalsStatus(terminalId, time, from,
							to, status, room);
				}

				/* Notify activities to update the terminal status */
				app.notifyTerminalStatusFetched();
				return true;

			} catch (IOException ex) {
				MyLog.send(TAG, "IOException!!");
				ex.printStackTrace();
				endFetchDueToSomeProblem();
				return endFetchDueToSomeProblem();
			}
		} catch (Throwable t) {
			// Any other error, including parsing failures, is reported as a failed fetch.
			return endFetchDueToSomeProblem();
		}
	}

	/**
	 * Clears the running flag, resets tripId to -1, notifies the activity and returns false so
	 * that callers can return its result. The reset does not change the branch already taken in
	 * doInBackground.
	 */
	private boolean endFetchDueToSomeProblem() {
		app.terminalStatusFetcherIsRunning = false;
		tripId = -1;
		app.notifyTerminalStatusFetched();
		return false;
	}

	@Override
	protected void onPostExecute(String string) {
		super.onPostExecute(string);
	}
}
