package com.calrivik.tejoplus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Each start runs a one-second Updater thread. app.updaterTaskIsRunning is set when it starts,
 * cleared by that thread, and keeps a second one from starting while it runs.
 */
public class CountdownBackgroundService extends Service
{
    private static final String TAG = TejoPlusApplication.class.getSimpleName() + "/" + CountdownBackgroundService.class.getSimpleName();
    TejoPlusApplication app;
    private Updater updater;


    @Override
    public void onCreate()
    {
        super.onCreate();
        MyLog.send(TAG, "onCreate'd");

        // Obtain a reference to the application class
        app = (TejoPlusApplication) getApplication();
        updater = new Updater();
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        MyLog.send(TAG, "onStart'd");

        if (app.updaterTaskIsRunning == false)
        {
            // A thread can only be started once
            if (updater.getState() != Thread.State.NEW)
                updater = new Updater();

            // Thread.start on a thread that is not NEW throws IllegalThreadStateException. The flag
            // is set here too, so a start before the thread runs makes no second one.
            app.updaterTaskIsRunning = true;
            updater.start();
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MyLog.send(TAG, "onDestroy'd");

        // The interrupt ends the sleep early, and the thread then clears the flag itself.
        if (app.updaterTaskIsRunning == true)
            updater.interrupt();

        updater = null;
    }

    // ******************************************************************************************************************
    class Updater extends Thread
    {
        public Updater()
        {
            super("Updater");
        }

        @Override
        public void run()
        {
            MyLog.send(TAG, "Updater thread is running");
            app.updaterTaskIsRunning = true;

            // The flag is cleared after the sleep both on a normal end and on interruption.
            try
            {
                Thread.sleep(1000);
            }
            catch (IllegalStateException e)
            {
                MyLog.send(TAG, "IllegalStateException!!");
                e.printStackTrace();
            }
            catch (InterruptedException e)
            {
                app.updaterTaskIsRunning = false;
            }

            app.updaterTaskIsRunning = false;
        }
    }

    // ******************************************************************************************************************

}
