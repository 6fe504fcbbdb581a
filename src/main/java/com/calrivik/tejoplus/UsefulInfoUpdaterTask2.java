/*
 * Fetches a news feed over HTTP in the background with Jsoup and stores each feed item's title,
 * date, guid and cleaned content through the application's database object, then updates the
 * calling screen on the UI thread. A flag on the shared application object keeps a second run from
 * working while one is active, and it is cleared in a finally block. onPostExecute casts the
 * context to UsefulInfoActivity, so the task must be built with that activity.
 */
package com.calrivik.tejoplus;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UsefulInfoUpdaterTask2  extends AsyncTask<String, String, String>{
	private static final String TAG = TejoPlusApplication.class.getSimpleName() + "/" + UsefulInfoUpdaterTask2.class.getSimpleName();
	
	TejoPlusApplication app;
	Context context;
	int dialog_id;
	
	/**
	 * True only for the first insert, which tells the database to drop old rows; if the feed has
	 * no items nothing is inserted and old rows remain.
	 */
	boolean dropOldInfo = true;
	boolean updateSuccessful = false;
	
	/**
	 * Leaves dialog_id at 0.
	 */
	public UsefulInfoUpdaterTask2(Context context){
		this.context = context;
		app = (TejoPlusApplication) this.context.getApplicationContext();
	}
	
	public UsefulInfoUpdaterTask2(Context context, int dialog_id){
		this.context = context;
		this.dialog_id = dialog_id;
		app = (TejoPlusApplication) this.context.getApplicationContext();
	}
	
	@Override
	protected String doInBackground(String... params) {
		// An already running task makes this one return at once; updateSuccessful stays false, so
		// the failure toast is shown.
		if(app.usefulinfoUpdaterTaskIsRunning) return null;
		MyLog.send(TAG, "UsefulInfoUpdaterTask, method doInBackground started");
		app.usefulinfoUpdaterTaskIsRunning = true;
	
		try {
			Document doc = Jsoup.connect(TejoPlusApplication.siteUrl("https://ttsl.pt/category/alteracoes-de-servico-modo-navio/feed/")).get();
			
			Elements elems = doc.select("item");

			for(Element e : elems) {
				// an element the item lacks gives an empty string
				String title = e.select("title").text();
				String pubDate = e.select("pubDate").text();
				String guid = e.select("guid").text();
				String content = e.select("content|encoded").text();
				// strip the feed's trailing "O post ... apareceu primeiro" paragraph
				content = content.replaceFirst("<p>O post <a rel=\"nofollow\".*apareceu? primeiro.*</p>", "");

				MyLog.send(TAG, title);
				MyLog.send(TAG, pubDate);
				MyLog.send(TAG, guid);
				MyLog.send(TAG, content);
				MyLog.send(TAG, "---");
								
				app.databaseData.insertUsefulInfo(pubDate, title, guid, content, dropOldInfo);
				
				// Cleared after the first item, so a feed of 3 items passes true, false, false.
				if(dropOldInfo) {
					dropOldInfo = false;
				}
			}
			
			updateSuccessful = true;
			
		} catch (IOException e) {
			MyLog.send(TAG, "IOException!!");
			e.printStackTrace();
		} finally{
			// Runs on success and on IOException alike, so a failed fetch does not block later
			// updates.
			app.usefulinfoUpdaterTaskIsRunning = false;
		}
		
		return null;
	}
	
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Any exception from dismissing the dialog is printed and ignored, so the animation, toast
        // and list refresh still run.
        try{
    		((UsefulInfoActivity)context).dismissDialog(dialog_id);
	    } catch(Exception e){
	    	e.printStackTrace();
	    }    	
    	((UsefulInfoActivity)context).stopIconAnimation();
    	
    	if(updateSuccessful) {
    		Toast.makeText(context, R.string.toastUsefulInfoUpdated,
					Toast.LENGTH_LONG).show();
    	} else {
    		Toast.makeText(context, R.string.toastUsefulInfoUpdateFailed,
					Toast.LENGTH_LONG).show();
    	}
		
		((UsefulInfoActivity)context).refreshUsefulInfoList();
    }
    
    private enum Months {
    	janeiro, fevereiro, março, abril, maio, junho, julho, agosto, setembro, outubro, novembro, dezembro
    }
    
}
