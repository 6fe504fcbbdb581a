package com.calrivik.tejoplus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lists the news stored in the database, opens a news item's link on tap, and refreshes the news
 * on swipe-down.
 */
public class NewsActivity extends BaseActivity {

	private final static String TAG = TejoPlusApplication.class.getSimpleName() + "/" + NewsActivity.class.getSimpleName();
	private final static String SCREEN_NAME = NewsActivity.class.getSimpleName();
	
	ListView newsListView;
	ImageButton imageButtonRefreshNews;
	ImageButton imageButtonHome;
	AnimationDrawable refreshFrameAnimation;
	
	Context context;
	Cursor cursor;
	SimpleCursorAdapter adapter;

	public static final int DIALOG_ID_UPDATING_NEWS = 1;
	
	private SwipeRefreshLayout swipeContainer;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_news);

        // Get the ListView
        newsListView = (ListView) findViewById(R.id.newsListView);
        // The empty view shows whenever the list has no rows, including when no adapter is set
        // because getNews returned null.
        newsListView.setEmptyView(findViewById(R.id.emptyListTextView));

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Get the context of the application
        context = this;

        // Setup swipe
        setupSwipe();

        
        // Get the news stored in the DB
        cursor = app.databaseData.getNews();
        // With a null cursor neither the adapter nor the click listener is set, so taps do
        // nothing.
        if (cursor != null) {
	        startManagingCursor(cursor);

	        // Get all the column names
	        String[] columns = new String[] { "date", "title", "url", "text" };

	        // Determine all the Text View IDs
	        int[] to = new int[] { R.id.newsTextDate, R.id.newsTextTitle, R.id.newsTextUrl, R.id.newsTextText };
	
	        // Bind the cursor column names to the ids and create SimpleCursorAdapter
	        adapter = new SimpleCursorAdapter(this, R.layout.newsrow, cursor, columns, to);
	        
	        // Assign ViewBinder to the adapter
	        adapter.setViewBinder(VIEW_BINDER);
	        
	        // Assign adapter to ListView
	        newsListView.setAdapter(adapter);
	        
	        // Set an onItemClickListener for the list
	        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					
					// A cursor adapter's item is its cursor moved to the tapped row, so "url" is
					// read from that row.
					Cursor item = (Cursor) parent.getAdapter().getItem(position);
					String url = item.getString(item.getColumnIndex("url"));
					// A news item stored without a link opens nothing.
					if (TextUtils.isEmpty(url)) {
						return;
					}
					
					// Open the URL
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent); 
				}
		   	});

	        // The activity no longer requeries or closes this cursor on lifecycle changes; the
	        // adapter keeps using it, and onDestroy closes it.
	        stopManagingCursor(cursor);
        }
        
        MyLog.send(TAG, "onCreate'd");
	}
	
	
	/**
	 * An instance field rather than a static one, so the binder can reach this activity's context
	 * for image loading.
	 */
	final SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Only the "date" and "text" columns are bound here; returning false for the others
			// lets the adapter set their text unchanged.
			if (cursor.getColumnIndex("date") == columnIndex) {
				String dateStringFromDB = cursor.getString(columnIndex);
				String dateNewStyle = dateStringFromDB;
				try {
					// Dates stored as yyyy-MM-dd are shown as weekday, day, short month and year
					// in the default locale; anything else is shown as stored.
					SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd");
					// Strict, so the unknown date "0000-00-00" is shown as stored.
					dateFormatDB.setLenient(false);
					Date newsDate = dateFormatDB.parse(dateStringFromDB);
					SimpleDateFormat dateFormatNewStyle = new SimpleDateFormat("EEEE, d MMM yyyy");
					dateNewStyle = dateFormatNewStyle.format(newsDate);
				} catch (ParseException e) {
					// Parse failed, keep the old date string
				}
				((TextView) view).setText(dateNewStyle);
				return true;
			} else if (cursor.getColumnIndex("text") == columnIndex) {
				// Parse the HTML embedded in NewsText
				String news_text = cursor.getString(columnIndex);
				URLImageParser p = new URLImageParser(view, context);
				Spanned htmlSpan;
				// From Android 7.0 onwards, the code for parsing the HTML changes
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			    	htmlSpan = Html.fromHtml(news_text, Html.FROM_HTML_MODE_LEGACY, p, null);
			    } else {
			    	htmlSpan = Html.fromHtml(news_text, p, null);
			    }
			    
			    // On API 16 only, the row view must be a JellyBeanSpanFixTextView or this cast
			    // throws; it is measured once before the spans are set.
			    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			    	MyLog.send(TAG, "On JELLY_BEAN. Calling JellyBeanSpanFixTextView onMeasure");
			        JellyBeanSpanFixTextView textView = (JellyBeanSpanFixTextView) view;
			        textView.onMeasure(0,0); //forces evaluation of image sizes
			        textView.setText(htmlSpan);
			    }

			    ((TextView) view).setText(htmlSpan);			    			    
			    
				return true;
			}
			return false;
		}
	};
	
	
	private void setupSwipe() {
		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        	@Override
        	public void onRefresh() {
        		updateNews();
        	}
		});
		// Configure the refreshing colors
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
	}


	@Override
	protected void onDestroy() {
		// The list's cursor is not managed, so it is closed here.
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();

		mTracker.setScreenName(SCREEN_NAME);
        // Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		loadAdFooter();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * The swipe spinner stops only when the task calls refreshNewsList on completion.
	 */
	private void updateNews() {
		new NewsUpdaterTask2(this, DIALOG_ID_UPDATING_NEWS).execute();

		// Log GA
		mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("Action")
			.setAction("Update News")
			.build());

	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Not cancelable, so only dismissDialog with this id closes it.
		case DIALOG_ID_UPDATING_NEWS:
			ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getResources().getText(R.string.pleaseWaitUpdatingNews));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setCancelable(false);
	        dialog = progressDialog;
			break;
		}
		return dialog;
	}
	
	
	/**
	 * Called by the updater tasks when they finish.
	 */
	public void stopIconAnimation() {
	}
	
	
	/**
	 * Refreshes the current ListView/ListAdapter/Cursor
	 */
	public void refreshNewsList() {
		// Get the current Cursor
		cursor = app.databaseData.getNews();
		if (cursor != null) {
			// Manage the Cursor
			startManagingCursor(cursor);
			// Change the cursor to the new one
			adapter.changeCursor(cursor);
			// Stop managing the Cursor
			stopManagingCursor(cursor);
		}
		
	    // Stops the swipe spinner whether or not a new cursor was obtained.
	    swipeContainer.setRefreshing(false);
	}

	
	/**
	 * Loads the footer ad
	 */
	private void loadAdFooter() {
		FrameLayout footerLayout = (FrameLayout) findViewById(R.id.frameLayoutFooterAds);
		CommonAdFooter.getInstance(this, footerLayout).setFooter(this);
	}



}
