/*
 * Answers a broadcast by posting a notification that opens FeathrFragmentActivity when tapped.
 * onReceive hands the work to a new thread that builds and posts it, and cancelNotification
 * separately cancels any alarm whose intent targets this receiver.
 */
package com.pribeto;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pribeto.handheld_20131127.R;

public class DisplayNotification extends BroadcastReceiver{
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				sendNotification(context);
			}
		};
		
		new Thread(runnable).start();
	}

	
	public void sendNotification(Context context) {
		Intent i = new Intent(context, FeathrFragmentActivity.class);
		// CLEAR_TASK with NEW_TASK discards the app's existing task, so a tap starts a fresh stack
		// rooted at FeathrFragmentActivity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("NotifID", 1);

		PendingIntent detailsIntent = PendingIntent.getActivity(context, 0, i, 0);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String title = context.getString(R.string.notification_title);
		String title_summary = context.getString(R.string.notification_text);

		Notification notif = 
				new NotificationCompat
			   .Builder(context)
			   .setContentTitle(title)
			   .setContentText(title_summary)
			   .setSmallIcon(R.drawable.ic_launcher)
			   .setAutoCancel(true)
			   .setLights(0xff0000e5, 200, 400)
			   .setVibrate(new long[]{0, 250, 200, 250})
			   .setContentIntent(detailsIntent)
			   .build();

		// The id is fixed at 1, so a new notification replaces one still showing.
		nm.notify(1, notif);

	}
	
	public void cancelNotification(Context context){
		Intent intent = new Intent(context, DisplayNotification.class);
		// Cancels the alarm whose intent matches this one, but leaves an already posted
		// notification in place.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

}
