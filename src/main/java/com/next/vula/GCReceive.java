package com.next.vula;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.next.vula.templates.GenericNotification;
import com.rennevio.vulapackage.Login;
import com.rennevio.vulapackage.R;

import java.util.Map;

public class GCReceive extends FirebaseMessagingService
{
    // Decides whether an incoming push is relevant to the current user and, if so, shows it
    public void onMessageReceived(RemoteMessage message)
    {
        // Get Credentials
        GlobalManager manager = StateManager.bootStrap(getApplicationContext()); // Get the current state, if any

        // Do not show anything if no creds (logged in)
        if(manager == null)
            return;

        try {
            String from = message.getFrom();
            Map data = message.getData();

            // Is the PN Custom
            boolean customPush = from.contains("/topics/");

            // Whole thing is supposed to be mapped to a json object that we will parse
            GenericNotification parcel = new Gson().fromJson((String) data.get("parcel"), GenericNotification.class);

            if(parcel == null)
                return;

            // Delivery is logged before the expiry and targeting filters run, so filtered pushes
            // are still counted.
            new Analytics(getApplicationContext()).postAnalyticTag(manager.getUniversity(), (customPush ? "Notification Delivered Custom - " + parcel.getId() : "Notification Delivered"), true);

            // Any time expire set, if so expire it
            if(parcel.getExpire() != null && System.currentTimeMillis() > parcel.getExpire())
                return;

            // Push is meant for a single student only, if it is not this user go no further
            if(parcel.getLocStudent() != null && !(manager.getUniversity().getUniversityNameShort() + "-" + manager.getUserCreds().getUserName()).equals(parcel.getLocStudent()))
                return;

            // No site id means this is for all students who can login
            if(parcel.getSiteID() != null && !manager.hasSiteID(parcel.getSiteID()))
                return;

            // Test for tool if any
            if(parcel.getSiteToolID() != null && !manager.hasSiteIDAndTool(parcel.getSiteID(), parcel.getSiteToolID()))
                return;


            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.app_icon)  // This is the inner image
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(parcel.getMessage()))
                    .setTicker(parcel.getTitle())
                    .setContentTitle(parcel.getTitle())
                    .setContentText(parcel.getMessage())
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setChannelId("VulaApp")
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                    .setAutoCancel(true);

            // Open login with the notification data
            Intent resultIntent = new Intent(this, Login.class);
            Bundle bun = new Bundle();

            // Serialize data that was passed
            bun.putString("parcel", (String)data.get("parcel"));
            bun.putBoolean("isCustom", customPush);
            resultIntent.putExtras(bun);

            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Now create the backstack
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the back stack
            stackBuilder.addParentStack(Login.class);
            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);

            // Request code derived from the notification id so each notification keeps its own intent
            mBuilder.setContentIntent(stackBuilder.getPendingIntent((parcel.getId().intValue() % 10000), PendingIntent.FLAG_UPDATE_CURRENT ));

            // Notification id derived from the notification id
            mNotificationManager.notify(parcel.getId().intValue() % 10000, mBuilder.build());
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
