package com.calrivik.tejoplus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.SimpleCursorAdapter;

import com.google.ads.AdRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Application-wide state shared by activities and background tasks: preferences, database access,
 * the selected trip, task-running flags and the terminal status nonce. It registers as a
 * preference listener, but the handler has an empty body.
 */
public class TejoPlusApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

	static final boolean globalDebug = false;
	static final boolean startupTimeDebug = false;
	static final String ADMOB_UNIT_ID = "YOUR_ADMOB_UNIT_ID";
    static final boolean adDebug = false;
    static final boolean hideAds = false;
	static final int THEME_DARK = 1;
    static final int THEME_LIGHT = 2;
	static final int apiLevel = android.os.Build.VERSION.SDK_INT;

	AdRequest adRequest;

	// Google Analytics tracker
	private Tracker mTracker;
	// Misc: Background updater task is running
	boolean updaterTaskIsRunning = false;
	/**
	 * Background tasks set these while they run so that a second run does not start.
	 * TerminalStatusFetcher uses terminalStatusFetcherIsRunning this way.
	 */
	boolean newsUpdaterTaskIsRunning = false;
	boolean usefulinfoUpdaterTaskIsRunning = false;
	boolean terminalStatusFetcherIsRunning = false;
	// SharedPrefs
	SharedPreferences prefs;
	// DB data (abstraction)
	DatabaseData databaseData;
    // Theme
    int theme = THEME_DARK;
	// Terminal status nonce
	private boolean fetchingTerminalStatusNonce = false;
	/**
	 * Empty means not fetched yet. getTerminalStatusNonce treats an empty value as the signal to
	 * fetch it.
	 */
	private String terminalStatusNonce = "";
	// App UI sync
	MyNotifications notifications;
	SimpleCursorAdapter commonSpinnerAdapter;
	Activity currentActivity;
	// Trip ID / stop ID
	int tripId = 1;
	// Last/next departures
    String nextDepart = null;
    String lastDepart = null;
    // Vars to control the "user selected a specific trip"
    boolean userSelected = false;
	// Tag for logging
	private static final String TAG = TejoPlusApplication.class.getSimpleName()+ "/" + TejoPlusApplication.class.getSimpleName();

	// Debug location variables
	int debugLoc1Id;
	int debugLoc2Id;
	int debugNearestId;
	String debugLoc1 = null;
	String debugLoc2 = null;
	float debugDist1;
	float debugDist2;

	// Location variables
	Location location;
	LocationManager locationManager;

	// First time flag
	boolean isFirstTime = false;

    /**
     * Only the most recently registered activity gets status notifications. Nothing here clears
     * it, so it can still point to an activity that is no longer shown.
     */
    public void registerActivity(Activity activity) {
        currentActivity = activity;
    }

	/**
	 * Order matters here. Prefs must be loaded before the first-run and version checks and before
	 * readTripId. The bundled database must be copied before DatabaseData opens it. DatabaseData
	 * must exist before the status is cleaned and before the nonce task runs, because that task
	 * starts the fetcher that writes to it.
	 */
	@Override
	public void onCreate() {
		logDebugTimeInfo("Entered onCreate");
		super.onCreate();
		logDebugTimeInfo("After super.onCreate");

        // Runs asynchronously. A failure shows a Play services error notification and does not
        // throw.
        upgradeSecurityProvider();

		// Log screen density info
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		int densityDpi = metrics.densityDpi;
		MyLog.send(TAG, String.format("Display density = %f (DPI = %d)", density, densityDpi));

		logDebugTimeInfo("Will get Tracker");
		// Obtain the app-wide tracker to record Google Analytics events
		mTracker = getDefaultTracker();
		mTracker.setScreenName("Application");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		logDebugTimeInfo("Got Tracker, set screen name and sent something");

		logDebugTimeInfo("Will get notifications and preferences");
		// App UI components that may need to sync when data changes
		notifications = new MyNotifications(this);
		// Prefs
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Only the presence of the key decides first run. isFirstTime is true only for the process
		// that wrote it.
		if (prefs.getString("notFirstTime", null) == null) {
			isFirstTime = true;
			SharedPreferences.Editor eP = prefs.edit();
			eP.putString("notFirstTime", "y");
			eP.apply();
		}

		// Initialize the database if there is no info in the preferences regarding the current
		// database "version"
		try {
			// The key includes the version code, so version 42 gives "ranVersionCode42". Each new
			// app version copies the bundled database once, replacing the previous copy.
			String ranVersion = "ranVersionCode";
			ranVersion += getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// The marker is written before copying and removed again when the copy fails, so a
			// failed copy is retried at the next start.
			if (prefs.getString(ranVersion, null) == null) {
				SharedPreferences.Editor eP = prefs.edit();
				eP.putString(ranVersion, "y");
				eP.apply();
				logDebugTimeInfo("Will clone the database because prefs " + ranVersion + " was not found.");
				if (!cloneDatabase()) {
					eP.remove(ranVersion).apply();
				}
				MyLog.send(TAG, "Cloned database");
				logDebugTimeInfo("Cloned the database");
			} else {
				MyLog.send(TAG, "Database already cloned on this version code (" + ranVersion + ")");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		MyLog.send(TAG, "Reading database data");
		databaseData = new DatabaseData(this);

		/* Read last user-selected trip */
		readTripId();

		/* Clean existing terminals status */
		databaseData.cleanExistingTerminalsStatus();

		/* Get the terminal status nonce for later usage */
		new TranstejoHomepage().execute();

		logDebugTimeInfo("End of onCreate");
	}

	/**
	 * Targets the databases directory beside the files directory. Both branches copy, so an
	 * existing timetable.db is always overwritten; the check only chooses the log message.
	 * Returns whether the copy succeeded.
	 */
	boolean cloneDatabase() {
		String shortPathAppData = getFilesDir().getParent();
		String shortPathDatabases = shortPathAppData + "/" + "databases" + "/";
		File databasesDir = new File(shortPathDatabases);
		File databaseFile = new File(shortPathDatabases + "timetable.db");

		if (!databaseFile.exists()) {
			// mkdir also returns false when the directory already exists, so the copy goes ahead
			// either way.
			if (databasesDir.mkdir()) {
				MyLog.send(TAG, "cloneDatabase() Created databases directory. Copying file.");
			} else {
				MyLog.send(TAG, "cloneDatabase() Could not create databases directory. Already exists? Write it anyway.");
			}
			return copyDBFiles(shortPathDatabases);
		} else {
			MyLog.send(TAG, "cloneDatabase() File exists. Replacing it.");
			return copyDBFiles(shortPathDatabases);
		}
	}

	/**
	 * directory is the destination and must end with a slash. The -shm and -wal files are
	 * copied with the main file because SQLite in WAL mode reads committed pages from them. An
	 * IOException on any file skips the rest, is printed, and makes this return false.
	 */
	public boolean copyDBFiles(String directory) {
		try {
			InputStream databaseInput = getBaseContext().getAssets().open("timetable.db");
			OutputStream databaseOutput = new FileOutputStream(directory + "timetable.db");
			copyFile(databaseInput, databaseOutput);

			InputStream databaseInput2 = getBaseContext().getAssets().open("timetable.db-shm");
			OutputStream databaseOutput2 = new FileOutputStream(directory + "timetable.db-shm");
			copyFile(databaseInput2, databaseOutput2);

			InputStream databaseInput3 = getBaseContext().getAssets().open("timetable.db-wal");
			OutputStream databaseOutput3 = new FileOutputStream(directory + "timetable.db-wal");
			copyFile(databaseInput3, databaseOutput3);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Stops when read returns -1 at end of stream. Both streams are closed, also when an
	 * exception is thrown.
	 */
	public void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		try {
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Defaults to trip 1 when no trip has been saved.
	 */
	void readTripId() {
		tripId = prefs.getInt("preferredTripId", 1);
	}

	/**
	 * Android does not call onTerminate on production devices.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		databaseData.close();
	}

	/**
	 * The result arrives later through the callback, so the END log does not mean a location was
	 * found.
	 */
	private void updateLocation(Activity currentActivity) {
		MyLog.send(TAG, "setupLocation() START");
		MyLocation myLocation = new MyLocation();
		myLocation.getLocation(this, currentActivity, new MyLocation.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				if (location == null) {
					MyLog.send(TAG, "(location) null location");
				} else {
					MyLog.send(TAG, "(location) Location: LAT "+location.getLatitude()+" LON "+
							location.getLongitude());
					calculatePlatformDistances(location);

				}
			}
		});
		MyLog.send(TAG, "setupLocation() END");
	}

	/**
	 * Overwrites tripId with the key of the nearer terminal, 20 or 19, using distances in meters.
	 * For example, with 1200 m and 8500 m, tripId becomes 20. The debug fields keep the inputs for
	 * display.
	 */
	private void calculatePlatformDistances(Location location) {
		Map<Integer, Float> distMap = new HashMap<Integer, Float>();

		/* Terreiro do Paço */
		Location loc1 = new Location("");
		loc1.setLatitude(38.70662162436462);
		loc1.setLongitude(-9.133967757225037);
		float dist1 = location.distanceTo(loc1);
		MyLog.send(TAG, "(location) You are "+ dist1 + " meters away from Terreiro do Paço!");
		distMap.put(20, dist1);

		debugLoc1 = "Terreiro do Paço";
		debugDist1 = dist1;
		debugLoc1Id = 20;

		/* Barreiro */
		Location loc2 = new Location("");
		loc2.setLatitude(38.65177535143145);
		loc2.setLongitude(-9.078322649002075);
		float dist2 = location.distanceTo(loc2);
		MyLog.send(TAG, "(location) You are "+ dist2 + " meters away from Barreiro!");
		distMap.put(19, dist2);

		debugLoc2 = "Barreiro";
		debugDist2 = dist2;
		debugLoc2Id = 19;

		// The map always has two entries here. On equal distances, the winner depends on HashMap
		// iteration order.
		Map.Entry<Integer, Float> min = Collections.min(distMap.entrySet(),
				new Comparator<Map.Entry<Integer, Float>>() {
					@Override
					public int compare(Map.Entry<Integer, Float> entry1, Map.Entry<Integer, Float> entry2) {
						return entry1.getValue().compareTo(entry2.getValue());
					}
				});

		MyLog.send(TAG, "(location) Key " + min.getKey() + " has the min value: " + min.getValue());

        tripId = min.getKey();
		debugNearestId = min.getKey();
	}

	/**
	 * The site's addresses are written in the code. The system property tejoplus.site, when set,
	 * replaces the base of both (https://ttsl.pt/ and http://www.transtejo.pt/), for example with
	 * http://127.0.0.1:8080/ for a stand-in of the site.
	 */
	static String siteUrl(String url) {
		String site = System.getProperty("tejoplus.site");
		return site == null ? url : url.replaceFirst("^(https://ttsl\\.pt/|http://www\\.transtejo\\.pt/)", site);
	}

	/**
	 * Synchronized so that concurrent callers create only one tracker.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker("UA-XXXXXXXX-X");
		}
		return mTracker;
	}

	// Interface with activities to get notified for various things
	public void notifyTerminalStatusFetched() {
		// Exceptions from the activity callback are swallowed so that a failed UI update cannot
		// abort the fetch that reported it.
		if (currentActivity instanceof TimetablesActivity) {
			try {
				((TimetablesActivity)currentActivity).notifyTerminalsStatusUpdated();
			} catch (Exception ex) {
			}
		} else if (currentActivity instanceof TimerActivity) {
			try {
				((TimerActivity)currentActivity).notifyTerminalsStatusUpdated();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Searches the homepage scripts for the nonce. On a match, it stores the nonce before starting
	 * TerminalStatusFetcher, whose constructor reads it back through getTerminalStatusNonce; the
	 * non-empty value stops a second fetch there.
	 */
	private class TranstejoHomepage extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Do not continue if already trying to fetch the nonce
			if (fetchingTerminalStatusNonce)
				return null;

			// Go fetch the terminal status nonce for later usage!
			fetchingTerminalStatusNonce = true;

			try {
				// Connect to the web site
				Document document = Jsoup.connect(siteUrl("https://ttsl.pt/")).get();
				Elements elements = document.select("script");

				for (Element element : elements) {
					String elementString = element.html();
					if (elementString.contains("partidasNonce")) {
						// Captures up to the next double quote. For example, in
						// partidasNonce":"ab","x":"y" the group is ab.
						Pattern pattern = Pattern.compile("partidasNonce\\\":\\\"([^\\\"]*)\\\"");
						Matcher matcher = pattern.matcher(elementString);
						if (matcher.find()) {
							terminalStatusNonce = matcher.group(1);
							MyLog.send(TAG, "Terminal status nonce: " + terminalStatusNonce);
							startFetchingTerminalStatus();
							return null;
						} else {
							MyLog.send(TAG, "Terminal status nonce not found on " + elementString);
							// Only the first script that mentions the key is examined; a failed
							// match ends the search.
							break;
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Also runs after the early return, so the flag is cleared on success, on no match
				// and on error.
				fetchingTerminalStatusNonce = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	private void startFetchingTerminalStatus() {
		TerminalStatusFetcher terminalStatusFetcher = new TerminalStatusFetcher(this);
		terminalStatusFetcher.execute();
	}

	/**
	 * Returns the cached nonce. If it is empty and no fetch is running, it runs the homepage task
	 * and blocks the calling thread until it ends. The result can still be empty if that fetch
	 * failed.
	 */
	public String getTerminalStatusNonce() {
		/* Get the nonce if it's not been fetched yet */
	    if (terminalStatusNonce.isEmpty() && !fetchingTerminalStatusNonce) {
			MyLog.send(TAG, "No terminal status nonce yet, will get it.");
            try {
				new TranstejoHomepage().execute().get();
				MyLog.send(TAG, "Got the terminal status nonce: " + terminalStatusNonce);
			} catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
		return terminalStatusNonce;
	}

	public boolean getFetchingTerminalStatusNonce() {
		return fetchingTerminalStatusNonce;
	}

	/**
	 * Force update of the security provider.
	 */
	private void upgradeSecurityProvider() {
		ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
			@Override
			public void onProviderInstalled() {
			}

			@Override
			public void onProviderInstallFailed(int errorCode, Intent intent) {
				GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
				availability.showErrorNotification(TejoPlusApplication.this, errorCode);
			}
		});
	}

	/**
	 * The body is empty, so the timing calls in onCreate produce no output.
	 */
	private void logDebugTimeInfo(String msg) {
	}

    public String getAdUnitId() {
        return "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
