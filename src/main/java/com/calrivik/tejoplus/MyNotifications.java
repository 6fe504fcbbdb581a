/*
 * Posts the next-boat notification. For the boat-time id it formats the title with the minutes
 * left and appends the departure time from app.nextDepart to the given text. Tapping the
 * notification opens TimerActivity, and any other id posts nothing.
 */
package com.calrivik.tejoplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyNotifications {
	static final int NOTIF_ID_BOAT_TIME = 0; 
	private static final String TAG = TejoPlusApplication.class.getSimpleName() + "/" + MyNotifications.class.getSimpleName();
	private static final boolean debug = true;
	
	TejoPlusApplication app;
	
	public MyNotifications(Context context) {
		// The cast requires the application object as context; an activity here would throw
		// ClassCastException.
		app = (TejoPlusApplication) context;
	}
	
	public void displayNotification(Context context, int id, int minutesToLeave, String contentText) {
		if(debug) Log.d(TAG, "displayNotification");
		
		if(id == NOTIF_ID_BOAT_TIME) {
			final Intent intent = new Intent(context, TimerActivity.class);
			
			// pass a key-value pair to the intent in order to identify that this part of the 
			// notification corresponded to the NEXT BOAT notification and not the ARRIVE BY ONE
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("notificationID", NOTIF_ID_BOAT_TIME);

			final PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, 0);
			final NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// For example, text "X" with nextDepart "14:30" becomes "X", a space, the localized
			// "at" string, a space and "14:30".
			contentText = contentText + " " + context.getResources().getString(R.string.at) + " " + app.nextDepart;
			// The vibrate pattern waits 100 ms, vibrates 250, pauses 100 and then vibrates 500.
			final Notification notification = new Notification.Builder(context)
					.setContentTitle( String.format(context.getResources().getString(R.string.notif_boat_in_xx_min), minutesToLeave) )
					.setContentText(contentText)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(pintent)
					.setVibrate(new long[]{100, 250, 100, 500})
					.build();
			
			// Posting with the fixed id replaces any earlier boat notification instead of adding
			// another one.
			mgr.notify(NOTIF_ID_BOAT_TIME, notification);
		}
	}
	
}
