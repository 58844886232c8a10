/*
 * Turns an alarm broadcast from ScheduleNotification into a visible notification that reopens the
 * Unity activity.
 */
package net.velvino.hol;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle =intent.getExtras();

        // Reads the extras written by ScheduleNotification; a missing int or long reads as 0.
        int badgeCount = bundle.getInt("id");
        String title = bundle.getString("title");
        int appIcon = bundle.getInt("icon");
        String text = bundle.getString("text");
        long when = bundle.getLong("when");
        Log.d("Unity","ScheduleNotification() id: "+badgeCount +" title: "+title+" now "+ System.currentTimeMillis() + " text: "+text);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(appIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appIcon))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setWhen(when)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true);

        // Creates an explicit intent for an Activity in your app
        Intent newIntent = new Intent(context, HolUnityPlayerActivity.class);
        // These flags bring an existing activity instance forward instead of stacking a new one.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // All notifications share request code 0, so they share one PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,0,newIntent,0);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The badgeCount is the notification ID, so a repeated ID replaces the shown notification.
        notificationManager.notify(badgeCount, builder.build());
    }
}
