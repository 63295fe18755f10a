/*
 * Wraps Firebase Analytics to log view-item events whose item name joins the university short
 * name, an optional Action marker and a tag.
 */
package com.next.vula;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    private FirebaseAnalytics firebaseAnalytics;

    public Analytics(Context context) {
        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
    public void postAnalyticTag(University university, String tag, boolean actionEvent)
    {
        // For example, UCT with tag Home and actionEvent true gives UCT:Action:Home, and with
        // actionEvent false gives UCT:Home.
        String itemName =
                university.getUniversityNameShort() + ":" +
                (actionEvent ? "Action:" : "") +
                tag;

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

}
