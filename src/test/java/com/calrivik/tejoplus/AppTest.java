package com.calrivik.tejoplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInSite;

/**
 * Base of the app's tests: each test is a fresh start of the app, as a phone starts its process,
 * with TejoPlusApplication created from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The stand-in of the operator's site, on a loopback port, for every test of this JVM. */
    static StandInSite site;

    TejoPlusApplication app;

    @BeforeClass
    public static void siteOnThisMachine() throws IOException {
        if (site == null) {
            site = StandInSite.start(0, new File("stubs/site"));
        }
        System.setProperty("tejoplus.site", site.base());
    }

    /** Points the app at a loopback port where nothing answers, as when the site is down. */
    static void siteDown() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("tejoplus.site", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
    }

    /** A copy of the stand-in's data in a new folder, with files written over it: name, text, name, text... */
    static File siteDataWith(String... namesAndTexts) throws IOException {
        File data = java.nio.file.Files.createTempDirectory("site").toFile();
        for (File file : new File("stubs/site").listFiles()) {
            java.nio.file.Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            java.nio.file.Files.writeString(new File(data, namesAndTexts[i]).toPath(), namesAndTexts[i + 1]);
        }
        return data;
    }

    @Before
    public void newProcess() {
        // One JVM runs every test: the singletons a phone's process would start without go too.
        MyTimer.instance = null;
        CommonAdFooter.mySingleFooter = null;
        app = (TejoPlusApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void realClockAndSite() {
        TimeZone.setDefault(SYSTEM_ZONE);
        System.setProperty("tejoplus.site", site.base());
    }

    private static final TimeZone SYSTEM_ZONE = TimeZone.getDefault();

    /**
     * Sets the phone's clock to a time of day ("HH:mm:ss"), as a change of time zone would: the
     * app reads the time through Calendar and SimpleDateFormat, which follow the default zone.
     * Call it before the screens under test are created.
     */
    static void clockAt(String timeOfDay) {
        int now = LocalTime.ofInstant(Instant.now(), ZoneOffset.UTC).toSecondOfDay();
        int day = 24 * 3600;
        int offset = Math.floorMod(LocalTime.parse(timeOfDay).toSecondOfDay() - now, day);
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(offset > day / 2 ? offset - day : offset);
        TimeZone.setDefault(new SimpleTimeZone(zone.getTotalSeconds() * 1000, "GMT" + (offset == 0 ? "" : zone.getId())));
    }

    /** Gives the trip these departures on every day type, so the day of the week does not matter. */
    void everyDay(int trip, String... times) {
        for (int dayType = 1; dayType <= 4; dayType++) {
            app.databaseData.insertTimes(trip, dayType, times);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, up to 20 s, for work on other threads, running what it posts to the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    /** Starts the activity an intent names, as the system would, and shows it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the start's fetch of every terminal's status; Barreiro's terminal, "16", comes first and Trafaria's, "9", last. */
    void awaitStartFetch() throws InterruptedException {
        await(() -> terminalRows("9") > 0);
    }

    long terminalRows(String terminal) {
        try (android.database.sqlite.SQLiteDatabase db = app.openOrCreateDatabase("timetable.db", 0, null)) {
            return android.database.DatabaseUtils.queryNumEntries(db, DatabaseData.TERMINALS_TABLE, "terminal_id = ?",
                    new String[] {terminal});
        }
    }

    /** A new start of the app's process over the same data, as at the phone's next launch. */
    TejoPlusApplication restart() {
        TejoPlusApplication next = new TejoPlusApplication();
        ReflectionHelpers.callInstanceMethod(android.app.Application.class, next, "attach",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, app.getBaseContext()));
        next.onCreate();
        return next;
    }

    /** Waits for the background tasks queued so far, which run one after another. */
    static void awaitQueuedTasks() throws Exception {
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get(20, java.util.concurrent.TimeUnit.SECONDS);
        idle();
    }

    /** The app's start: the launcher's intent, resolved from the manifest, opens the home screen. */
    MainActivity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the app, closes the welcome dialog of a first run, and opens a screen from its home tile. */
    <T extends Activity> T launchAndOpen(int tile) {
        MainActivity home = launch();
        if (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null) {
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        home.findViewById(tile).performClick();
        return open(shadowOf(home).getNextStartedActivity());
    }
}
