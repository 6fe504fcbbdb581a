package com.calrivik.tejoplus;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fetches the RSS feed with Jsoup and replaces the stored news with its items; pubDate is stored
 * as given, not converted to yyyy-MM-dd.
 */
public class NewsUpdaterTask2 extends AsyncTask<String, String, String> {

	private final static String TAG = TejoPlusApplication.class.getSimpleName() + "/" + NewsUpdaterTask2.class.getSimpleName();
	
	Context context;
	TejoPlusApplication app;
	boolean updateSuccessful = false;
	
	int dialog_id;

	
	/**
	 * A per-task field, so each run drops the old news once, on its first insert; an empty feed
	 * leaves the old news in place.
	 */
	boolean dropOldInfo = true;

	
	public NewsUpdaterTask2(Context context) {
		this.context = context;
		app = (TejoPlusApplication) context.getApplicationContext();

	}
	
	public NewsUpdaterTask2(Context context, int dialog_id) {
		this.context = context;
		this.dialog_id = dialog_id;
		app = (TejoPlusApplication) context.getApplicationContext();

	}


	@Override
	protected String doInBackground(String... params) {
		// If the NewsUpdaterTask is already running, don't execute it again and return immediately
		if (app.newsUpdaterTaskIsRunning) return null;
		
		MyLog.send(TAG, "NewsUpdaterTask, method doInBackground started");
		
		// Set the NewsUpdaterTask as "being run"
		app.newsUpdaterTaskIsRunning = true;
	
		try {
			// Download the feed with info about the news
			String feedUrl = TejoPlusApplication.siteUrl("https://ttsl.pt/feed/");
			
			Document doc = Jsoup.connect(feedUrl).get();
			
			Elements newsItems = doc.select("item");
			
			// Loop through all the news items obtained
			for (Element newsItem: newsItems) {
				// An element the item lacks, such as content:encoded, gives an empty string.
				String title = newsItem.select("title").text();
				String pubDate = newsItem.select("pubDate").text();
				String guid = newsItem.select("guid").text();
				// "content|encoded" is Jsoup's selector syntax for the namespaced element
				// content:encoded.
				String description = newsItem.select("content|encoded").text();
				
				
				// Get rid of the trailing "O post ... aparece(u) primeiro em ..." paragraph
				description = description.replaceFirst("<p>O post <a rel=\"nofollow\".*apareceu? primeiro.*</p>", "");
			
				MyLog.send(TAG, title);
				MyLog.send(TAG, pubDate);
				MyLog.send(TAG, guid);
				MyLog.send(TAG, description);
				MyLog.send(TAG, "---");
				
				// Store the news date, title, link and description into DB
				app.databaseData.insertNews(pubDate, title, guid, description, dropOldInfo);
				// Only the first insertion drops the old news
				if (dropOldInfo) dropOldInfo = false;
		    }

			// Set updateSuccessful=true since everything apparently went ok as no exception was thrown
			updateSuccessful = true;

		} catch (IOException e) {
			MyLog.send(TAG, "IOException!!");
			e.printStackTrace();
		} finally {
			// Set to false because the NewsUpdaterTask stopped execution
			app.newsUpdaterTaskIsRunning = false;
	    }
		return null;
	}

	
	@Override
	protected void onPostExecute(String strFromDoInBg) {
		super.onPostExecute(strFromDoInBg);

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
		janeiro, fevereiro, março, abril, maio, junho, julho, agosto, setembro, outubro, novembro, dezembro;
	}

	
}
