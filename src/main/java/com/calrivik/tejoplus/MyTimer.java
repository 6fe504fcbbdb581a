/*
 * Counts down from now to app.nextDepart and reports each second to the activity last passed to
 * getInstance. One shared instance holds the app reference, and one static CountDownTimer holds
 * the countdown. myStart replaces any running countdown, and stopCounter cancels it.
 */
package com.calrivik.tejoplus;

import android.app.Activity;
import android.os.CountDownTimer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyTimer {
	static CountDownTimer cdt;
	private final static boolean localDebug = false;
	private final static String TAG = TejoPlusApplication.class.getSimpleName() + "/" + MyTimer.class.getSimpleName();
	private Date currentTime, goalTime;
	private String currentTimeString;
	String goalTimeString;
	private final DateFormat dfHHmm = new SimpleDateFormat("HH:mm");
	private final DateFormat dfHHmmss = new SimpleDateFormat("HH:mm:ss");
	private Calendar c;
	private long remainingTimeMilis = 0L;
	static private Activity context;
	
	TejoPlusApplication app;
	
	static MyTimer instance;
	
	// Singleton private constructor
	private MyTimer(Activity context) {
		MyTimer.context = context;
		app = (TejoPlusApplication) MyTimer.context.getApplication();
	}
	
	/**
	 * Each call replaces the stored activity, so ticks go to the latest one; that activity must be
	 * a TimerActivity because the callbacks cast it.
	 */
	public static MyTimer getInstance(Activity context) {
		if(instance == null) {
			instance = new MyTimer(context);
		}
		
		MyTimer.context = context;
		return instance;
	}
	
	// starts counting down to the next departure
	public void myStart() {
		// do this just in case it wasn't cancelled before
		try {
			// cdt is null before the first start, and that exception is ignored as well.
			cdt.cancel();
		} catch (Exception e) { }
		
		goalTimeString = app.nextDepart;
		
		try {
			c = Calendar.getInstance();
			currentTimeString = dfHHmm.format(c.getTime());

			// adding 24 to hour when the departure is not
			// after the current time, so it falls on the next day
			if(goalTimeString.compareTo(currentTimeString) <= 0) {
				String[] splitTime = goalTimeString.split(":");
				int hour = Integer.parseInt(splitTime[0]) + 24; 
				goalTimeString = hour + ":" + splitTime[1];
			}
			goalTime = dfHHmm.parse(goalTimeString);


			// Both times are parsed without a date, so they share the same base day and their
			// difference is just the gap between the times of day; at 23:50:10 with goal 24:15 it
			// is 1,490,000 ms.
			currentTimeString = dfHHmmss.format(c.getTime());
			
			currentTime = dfHHmmss.parse(currentTimeString);

			
			remainingTimeMilis = goalTime.getTime() - currentTime.getTime();


			// The countdown ticks every 1000 ms, and each callback casts the stored activity to
			// TimerActivity.
			cdt = new CountDownTimer(remainingTimeMilis, 1000) {
				public void onTick(long millisUntilFinished) {
					((TimerActivity) context).notifyCounterTick(millisUntilFinished);
				}

				public void onFinish() {
					((TimerActivity) context).notifyCounterFinished();
				}
			};
			
			cdt.start();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	
	public void stopCounter() {
		// Requires an earlier myStart, because cdt is null before that.
		cdt.cancel();
	}
}
