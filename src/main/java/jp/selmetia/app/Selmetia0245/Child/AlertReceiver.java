/*
 * Turns each alarm broadcast into a notification. It registers the "alert" channel on API 26 and
 * above, then posts through that channel with a tap action that opens MainActivity. The "id",
 * "title" and "text" extras carry its identity and contents.
 */
package jp.selmetia.app.Selmetia0245.Child;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;

/**
 * Receives the alarms set by MainActivity.setLocalNotifications and posts the alert's
 * notification: the child's name as title, the vaccine or maternity period as text.
 */
public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. Creating one that already exists keeps it, so repeating
		// this on every alarm costs nothing.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("alert", context.getString(R.string.child_alert_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Request code 0 with FLAG_UPDATE_CURRENT means every alert shares one PendingIntent,
		// refreshed on each post.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// Alerts with the same "id" replace each other; a missing id falls back to 0.
		manager.notify(intent.getIntExtra("id", 0), new NotificationCompat.Builder(context, "alert")
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("text"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build());
	}
}
