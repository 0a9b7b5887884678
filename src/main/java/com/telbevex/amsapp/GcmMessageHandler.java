package com.telbevex.amsapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import me.leolin.shortcutbadger.ShortcutBadger;

public class GcmMessageHandler extends GcmListenerService
{
    private static final int MESSAGE_NOTIFICATION_ID = 435345;

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        // get title
        String title = data.getString("title");

        // get content
        String content = data.getString("body");

        // get saved username
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String savedUsername = mPrefs.getString("username", "");

        // get account
        String account = data.getString("account");

        // get unread message count
        String messageCount = data.getString("msg_count", "0");

        // get message type
        String messageType = data.getString("msg_type", "");

        // get reminder id
        String reminderId = data.getString("reminder_id", "0");

        if (account != null && !account.isEmpty())
        {
            // if account in the message is not equal to saved username, don't receive the message and don't increase chat count, reminder count and icon badge
            if (account.replace(" ", "").toLowerCase().equals(savedUsername.replace(" ", "").toLowerCase()))
            {
                createNotification(title, content, messageCount, messageType, reminderId);
            }
        }
        else
        {
            // if there is no account in message dont need to check
            createNotification(title, content, messageCount, messageType, reminderId);
        }
    }

    private void createNotification(String title, String content, String messageCount, String messageType, String reminderId)
    {
        // notification builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(content);

        // notification manager
        NotificationManager mNotificationManager = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);

        // build notification and set to default options
        Notification notification = mBuilder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // set intent to open the app
        Intent intent = new Intent(GcmMessageHandler.this, LoginActivity.class);
        intent.putExtra("message_type", messageType);
        intent.putExtra("reminder_id", reminderId);
        notification.contentIntent = PendingIntent.getActivity(GcmMessageHandler.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // show notification
        mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, notification);

        try
        {
            int badgeCount = Integer.parseInt(messageCount);

            // if there is no new reminder or chat message, remove already existing notification icon badge (if any)
            // else set icon badge to new message
            if (badgeCount <= 0)
            {
                ShortcutBadger.with(getApplicationContext()).remove();
            }
            else
            {
                ShortcutBadger.with(getApplicationContext()).count(badgeCount);
            }
        }
        catch (Exception e)
        {
            // remove badge
            ShortcutBadger.with(getApplicationContext()).remove();
        }
    }
}
