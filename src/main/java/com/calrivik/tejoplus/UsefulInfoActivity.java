/*
 * Shows the stored useful-info items in a list backed by a database cursor, turning each row's
 * date into a long readable form and rendering its text as HTML with images loaded from the
 * network. A pull-down gesture starts a background updater task and logs an analytics event.
 * refreshUsefulInfoList, called from an updater's completion step, runs the query again, swaps the
 * adapter's cursor and stops the swipe spinner. Tapping a row opens its stored link in a viewer.
 * The cursor is left unmanaged, so the activity closes the one it last holds in onDestroy.
 */
package com.calrivik.tejoplus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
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

public class UsefulInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = 
            TejoPlusApplication.class.getSimpleName()+"/"+ UsefulInfoActivity.class.getSimpleName();
    private static final String SCREEN_NAME = 
            UsefulInfoActivity.class.getSimpleName(); // used for analytics
    
    /**
     * onCreateDialog builds the progress dialog under this id, and the same id is handed to the
     * updater task so that task can dismiss that dialog.
     */
    public static final int DIALOG_ID_UPDATING_USEFULINFO = 1;
    
    ImageButton imageButtonRefreshInfos;
    ListView infosListView;
    
    AnimationDrawable refreshFrameAnimation;
    
    SimpleCursorAdapter adapter;
    Cursor cursor;
    
    private SwipeRefreshLayout swipeContainer;
    
    Context context;
    
    /**
     * Columns are matched by comparing the cursor's index for each named column with col_index, so
     * the binder works whatever column order the query returns.
     */
    final SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
        
        @Override
        public boolean setViewValue(View view, Cursor cursor, int col_index) {
            
            if (cursor.getColumnIndex("date") == col_index) {
                
                String dateString = cursor.getString(col_index); // from yyyy-MM-dd to EEEE, d MMM yyyy

                try {
                    SimpleDateFormat parseDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    parseDateFormat.setLenient(false); // the unknown date "0000-00-00" stays raw
                    Date date = parseDateFormat.parse(dateString);

                    SimpleDateFormat prettyDateFormat = new SimpleDateFormat("EEEE, d MMM yyyy");
                    // The output depends on the default locale; in an English locale "2013-11-20"
                    // becomes "Wednesday, 20 Nov 2013".
                    dateString = prettyDateFormat.format(date);
                } catch (ParseException pe) {
                    // keep the raw date string if it can't be parsed
                }

                TextView textView = (TextView) view;
                textView.setText(dateString);
                return true;
            } else if (cursor.getColumnIndex("text") == col_index) {
                // Change this field to support html entities
        
                Html.ImageGetter imgGetter = new URLImageParser(view, context);
                // A new image getter is made for each bind, so a downloaded image is attached to
                // this row's TextView, whose text the getter sets again once the image arrives.
                Spanned spanned = Html.fromHtml(cursor.getString(col_index), imgGetter, null);
                TextView textView = (TextView) view;
                textView.setText(spanned);
                return true;
            }
            
            // Returning false for title and url lets SimpleCursorAdapter fall back to its default
            // of putting the column string into the TextView.
            return false;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.act_usefulinfo);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Kept for the view binder, whose image getter needs a Context for its cache directory.
        context = this;
        
        setupSwipe();
        
        infosListView = (ListView) findViewById(R.id.usefulinfoListView);
        
        // The empty view is shown whenever the list has no adapter or the adapter has no rows.
        infosListView.setEmptyView(findViewById(R.id.emptyListTextView)); 
        
        // Get useful info
        cursor = app.databaseData.getUsefulInfo();
        
        // With a null cursor no adapter is set, so only the empty view appears.
        if (cursor != null) {
            startManagingCursor(cursor);

            // The two arrays pair up by position: column i fills the view with id i in each
            // newsrow.
            String[] uiBindFrom = { "date", "title", "url", "text" }; // same as DB columns
            int[] uiBindTo = { R.id.newsTextDate, R.id.newsTextTitle, R.id.newsTextUrl, R.id.newsTextText }; // R ids

            adapter = new SimpleCursorAdapter(this, R.layout.newsrow, cursor, uiBindFrom, uiBindTo);
            
            adapter.setViewBinder(VIEW_BINDER);
            infosListView.setAdapter(adapter);

            infosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {            
                    // A cursor adapter's getItem returns its cursor moved to that row, so the
                    // columns read here belong to the tapped row.
                    Cursor item = (Cursor) parent.getAdapter().getItem(position);
                    String itemUrl = item.getString(item.getColumnIndex("url"));
                    // An item stored without a link opens nothing.
                    if (TextUtils.isEmpty(itemUrl)) {
                        return;
                    }
                                        
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(itemUrl));
                    startActivity(i);
                }
            });
       
            // From here on the activity does not close the cursor for us, so onDestroy closes it.
            stopManagingCursor(cursor);
        }
            
        MyLog.send(TAG, "onCreate'd");
        
    }
    
    private void setupSwipe() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull-down starts an update; the spinner keeps turning until
                // refreshUsefulInfoList switches it off.
                updateUsefulInfo();
            }
        });
        
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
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
		
		// Google Analytics
        mTracker.setScreenName(SCREEN_NAME);
        // A screen view is sent on every resume, so returning from an opened link counts again.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        loadAdFooter();
	}
	
	@Override
    public void onClick(View v) {
        // Every id falls through to default, so clicks routed here have no effect.
        switch (v.getId()) {
            default:
                break;
        }
    }

    // Menu related methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);        
        return true;
    }
    
    // Handle action bar item clicks here. The action bar will automatically handle clicks on
    // the Home/Up button, so long as you specify a parent activity in AndroidManifest.xml.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // All item ids reach the superclass, which handles the Up button.
        switch (id) {
            default: break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void updateUsefulInfo() {
        // Schedule AsyncTask that will update the database with useful info
        new UsefulInfoUpdaterTask2(UsefulInfoActivity.this,
                UsefulInfoActivity.DIALOG_ID_UPDATING_USEFULINFO).execute();
        
        // The event is sent for each requested update, whether or not the task then finds another
        // run in progress.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Update Useful Info")
                .build());
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        // Indeterminate and not cancelable, so the dialog stays until dismissDialog is called with
        // this id.
        case DIALOG_ID_UPDATING_USEFULINFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getText(R.string.pleaseWaitUpdatingUsefulInfo));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            dialog = progressDialog;
            break;
        // Any other id yields no dialog.
        default:
            dialog = null;
        }
        return dialog;
    }
    
    /***
     * This is called after the AsyncTask is over
     */
    public void refreshUsefulInfoList() {
        // Each call runs the query again, picking up rows the updater has written.
        cursor = app.databaseData.getUsefulInfo(); // execute query again
        
        if (cursor != null) {
            startManagingCursor(cursor);            
            // changeCursor closes the previous cursor, so the field holds only the live one, which
            // onDestroy closes.
            adapter.changeCursor(cursor);
            stopManagingCursor(cursor);
        }
        
        // This runs whether or not a cursor came back, so the spinner always stops.
        swipeContainer.setRefreshing(false);
        
    }
    
    public void stopIconAnimation() {
    }
    
    private void loadAdFooter() {
        // Footer Ad
        CommonAdFooter ca = CommonAdFooter.getInstance(this, (FrameLayout) this.findViewById(R.id.frameLayoutFooterAds));
        ca.setFooter(this); 
    }

}
