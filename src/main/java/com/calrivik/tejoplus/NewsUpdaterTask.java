package com.calrivik.tejoplus;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Scrapes the news list page, converts each item's date to yyyy-MM-dd, and replaces the stored
 * news with the parsed items.
 */
public class NewsUpdaterTask extends AsyncTask<String, String, String> {

	private final static String TAG = TejoPlusApplication.class.getSimpleName() + "/" + NewsUpdaterTask.class.getSimpleName();
	
	Context context;
	TejoPlusApplication app;
	boolean updateSuccessful = false;
	
	int dialog_id;
	

	public NewsUpdaterTask(Context context) {
		this.context = context;
		app = (TejoPlusApplication) context.getApplicationContext();

	}
	
	public NewsUpdaterTask(Context context, int dialog_id) {
		this.context = context;
		this.dialog_id = dialog_id;
		app = (TejoPlusApplication) context.getApplicationContext();

	}


	@Override
	protected String doInBackground(String... params) {
		String data = null;
		
		// If the NewsUpdaterTask is already running, don't execute it again and return immediately
		if (app.newsUpdaterTaskIsRunning) return null;
		
		MyLog.send(TAG, "NewsUpdaterTask, method doInBackground started");
		
		// Set the NewsUpdaterTask as "being run"
		app.newsUpdaterTaskIsRunning = true;
	
		URL url;
		try {
			// Download the page with info about the news
			url = new URL(TejoPlusApplication.siteUrl("http://www.transtejo.pt/pt/noticias/noticias_list.aspx"));
			MyLog.send(TAG, "----------");
			MyLog.send(TAG, "url: " + url);
			
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try {
				// Get the input stream and set up a reader to read the data
			    BufferedReader r = new BufferedReader(new InputStreamReader(new BufferedInputStream(urlConnection.getInputStream())));
			    
			    // Read all the data, line by line, to a String
			    StringBuilder total = new StringBuilder();
			    String line;
			    while ((line = r.readLine()) != null)  total.append(line);
			    data = total.toString();
		    } finally {
		    	// Disconnect the HTTP connection
			    urlConnection.disconnect();
		    }
				
			
			// Only the first insertNews call gets true; if the page holds no news items, nothing
			// is inserted.
			boolean firstNews = true;
			
			// Delete everything between the beginning... and <div id="pageContentContainer"> so we start processing such tag
			data = data.substring(data.indexOf("<div id=\"pageContentContainer\">"));
			// Delete everything between the "<div id="supportContainer">" and the end so we end the data in that tag
			data = data.substring(0, data.indexOf("<div id=\"supportContainer\">"));

			// The news link; null when a news item has no link
			String newsLink = null;

			// Process the news until there are no more to process inside "<div id="pageContentContainer">"
			while (data.contains("contentsNoticiaContainer")) {
				newsLink = null;
				// Get the news date
				data = data.substring(data.indexOf("<p class=\"noticiaListDate\">") + 27);
				// Each marker is skipped by its own length: 27 characters for the date and
				// description paragraph tags, and 28 for the title anchor tag including its
				// trailing space.
				String newsDate = data.substring(0, data.indexOf("</p>"));
				
				// Get the news title (and link)
				data = data.substring(data.indexOf("<a class=\"noticiaListTitle\" ") + 28);
				String newsTitle = data.substring(0, data.indexOf("</a>"));
				
				// Get the news description
				data = data.substring(data.indexOf("<p class=\"noticiaListDesc\">") + 27);
				String newsDescription = data.substring(0, data.indexOf("</p>"));
				
				// Get the news date into "yyyy-mm-dd" format 
				String sqlDate = newsDate.substring(newsDate.indexOf(", ") + 2);
				// After the weekday and ", " the text should read "<day> de <month> de <year>";
				// for example, "5 de março de YYYY" becomes "YYYY-03-05".
				String dateParts[] = sqlDate.split(" de ");
				// Test if the web element extracted is in "nn de XXX de nnnn" format (which should be the case if the HTML didn't change!)
				boolean dateIsValid = false;
				if (dateParts.length != 3) {
					// The date element does not comply with "nn de XXX de nnnn" format
					MyLog.send(TAG, "Some problem splitting the date into 3 parts!");
				} else {
					sqlDate = dateParts[2] + "-";
					
					try {
						int monthPos;
						// The month number is the enum ordinal plus one, so "março" (ordinal 2)
						// gives "03".
						monthPos = Months.valueOf(dateParts[1].toLowerCase()).ordinal();
						monthPos++;
						sqlDate = sqlDate + String.format("%02d", monthPos);
					} catch (Exception e) {
						MyLog.send(TAG, "Problem converting from month name to month number!");
					}

					// A non-numeric day throws here, and the outer catch ends the whole update
					// with updateSuccessful still false.
					sqlDate = sqlDate + "-" + String.format("%02d", Integer.parseInt(dateParts[0]));

					// Check if sqlDate yyyy-MM-dd is a valid date
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				    // When the month lookup failed, the string is shorter than the ten-character
				    // pattern, e.g. "YYYY--05".
				    if (sqlDate.length() != sdf.toPattern().length()) {
						MyLog.send(TAG, "Problem! \"" + sqlDate + "\" is an invalid date (not yyyy-MM-dd ?)");
				    } else {
				    	// Strict parsing rejects out-of-range values such as month 13 or day 31 in
				    	// a 30-day month.
				    	sdf.setLenient(false);
				    	try {
						    sdf.parse(sqlDate);
					        dateIsValid = true;
						} catch (ParseException pe) {
							MyLog.send(TAG, "Problem! \"" + sqlDate + "\" is an invalid date");
						}
				    }
					
				}
				
				// Replace the sqlDate with a default in the case the date is invalid
				if (!dateIsValid) sqlDate = "0000-00-00";
					
				// Get the news link
				if (newsTitle.startsWith("href=\"")) {
					newsTitle = newsTitle.substring(newsTitle.indexOf("href=\"") + 6);
					// Splits the remaining "link\">title" text; unless there are exactly two
					// parts, the title keeps its markup and newsLink stays null.
					String[] titleParts = newsTitle.split("\">");
					if (titleParts.length == 2) {
						String externalNewsLink = titleParts[0];
						newsTitle = titleParts[1];
						newsLink = "http://www.transtejo.pt/pt/noticias/" + externalNewsLink;
					}
				}

				// Store the news date, title, description and link into DB
				app.databaseData.insertNews(sqlDate, newsTitle, newsLink, newsDescription, firstNews);
					
				// If it were the first news, from now on it will not be
				if (firstNews) firstNews = false; 
		    }
			// Set updateSuccessful=true since everything apparently went ok as no exception was thrown
			updateSuccessful = true;
		} catch (IllegalStateException e) {
			MyLog.send(TAG, "IllegalStateException!!");
			e.printStackTrace();
		} catch (IOException e) {
			MyLog.send(TAG, "IOException!!");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
	    } finally {
			// Set to false because the NewsUpdaterTask stopped execution
			app.newsUpdaterTaskIsRunning = false;
	    }
		// Always null; the outcome reaches onPostExecute only through updateSuccessful.
		return null;
	}

	
	@Override
	protected void onPostExecute(String strFromDoInBg) {
		super.onPostExecute(strFromDoInBg);

		// context must be a NewsActivity; dismissDialog throws if the dialog was never shown,
		// which is caught here.
		try {
			((NewsActivity) context).dismissDialog(dialog_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Stop the "animation" of the refresh icon
		((NewsActivity) context).stopIconAnimation();

		// Show a toast message to let the user know the news where updated
		if (updateSuccessful)
			Toast.makeText(context, R.string.toastNewsUpdated, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, R.string.toastNewsUpdateFailed, Toast.LENGTH_LONG).show();
		
		// Refresh the ListView
		((NewsActivity) context).refreshNewsList();
	}
	
	
	// Enum for mapping Portuguese month names to numbers 
	private enum Months {
		/**
		 * Declaration order gives the month numbers, so reordering these changes the stored dates.
		 */
		janeiro, fevereiro, março, abril, maio, junho, julho, agosto, setembro, outubro, novembro, dezembro;
	}

	
}
