package com.calrivik.tejoplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: each test is a fresh start of the app, as a phone starts its process,
 * with TejoPlusApplication created from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    TejoPlusApplication app;

    @Before
    public void newProcess() {
        // One JVM runs every test: the singletons a phone's process would start without go too.
        MyTimer.instance = null;
        CommonAdFooter.mySingleFooter = null;
        app = (TejoPlusApplication) RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The app's start: the launcher's intent, resolved from the manifest, opens the home screen. */
    MainActivity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }
}
