/*
 * Broadcast receiver that posts the Notification carried in the intent, under the id also carried
 * there (0 if absent).
 */
package uk.co.alverix.lys.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationPublisher extends BroadcastReceiver {
    public static String notificationIdExtra = "lys_notification_id";
  public static String notificationExtra = "lys_notification";

    @Override
  public void onReceive(Context context, Intent intent) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // getSystemService may return null, in which case the broadcast is dropped.
    if (notificationManager == null) return;

    Notification notification = intent.getParcelableExtra(notificationExtra);
    int id = intent.getIntExtra(notificationIdExtra, 0);
    notificationManager.notify(id, notification);
  }
}
