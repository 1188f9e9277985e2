/*
 * Sends analytics events to Firebase Analytics, each tagged with the signed-in user's id and point
 * of service. The constructor reads both values once and keeps them, so later changes to the
 * stored user data are not seen by an existing instance. Each overload builds a new Bundle, puts
 * the two fixed tags first, then adds up to four caller-supplied name/value pairs in order before
 * logging under the given event label.
 */
package com.nortatra.mrbricolage.helpers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyEventLogger {
    /**
     * Obtained from the Context passed at construction and reused for every event this instance
     * logs.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Snapshot of the user id taken in the constructor and sent as the "user" parameter.
     */
    private String username;
    private String store;

    public MyEventLogger(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // The user data is read twice, once for each field, rather than held in a local.
        username = Helper.getUserData(context).getUid();
        store = Helper.getUserData(context).getPointOfService();
    }

    /**
     * Logs the event with only the two fixed tags as parameters.
     */
    public void logFirebaseEvent(String eventLabel) {
        Bundle bundle = new Bundle();
        bundle.putString("user", username);
        bundle.putString("store", store);

        mFirebaseAnalytics.logEvent(eventLabel, bundle);
    }

    public void logFirebaseEvent(String eventLabel, String eventInfoName1,
                                 String extraInfo1) {
        Bundle bundle = new Bundle();
        bundle.putString("user", username);
        bundle.putString("store", store);

        // Bundle.putString replaces an existing key, so an extra named "user" or "store"
        // overwrites the fixed tag.
        bundle.putString(eventInfoName1, extraInfo1);

        mFirebaseAnalytics.logEvent(eventLabel, bundle);
    }

    public void logFirebaseEvent(String eventLabel, String eventInfoName1,
                                 String extraInfo1, String eventInfoName2,
                                 String extraInfo2) {
        Bundle bundle = new Bundle();
        bundle.putString("user", username);
        bundle.putString("store", store);

        bundle.putString(eventInfoName1, extraInfo1);
        // When both extra names are equal, the second value replaces the first, leaving one
        // parameter for that name.
        bundle.putString(eventInfoName2, extraInfo2);

        mFirebaseAnalytics.logEvent(eventLabel, bundle);
    }

    public void logFirebaseEvent(String eventLabel, String eventInfoName1,
                                 String extraInfo1, String eventInfoName2,
                                 String extraInfo2, String eventInfoName3,
                                 String extraInfo3) {
        Bundle bundle = new Bundle();
        bundle.putString("user", username);
        bundle.putString("store", store);

        bundle.putString(eventInfoName1, extraInfo1);
        bundle.putString(eventInfoName2, extraInfo2);
        bundle.putString(eventInfoName3, extraInfo3);

        mFirebaseAnalytics.logEvent(eventLabel, bundle);
    }

    /**
     * Largest overload, with four extra pairs; a call needing more pairs has no matching method
     * here.
     */
    public void logFirebaseEvent(String eventLabel, String eventInfoName1,
                                 String extraInfo1, String eventInfoName2,
                                 String extraInfo2, String eventInfoName3,
                                 String extraInfo3, String eventInfoName4,
                                 String extraInfo4) {
        Bundle bundle = new Bundle();
        bundle.putString("user", username);
        bundle.putString("store", store);

        bundle.putString(eventInfoName1, extraInfo1);
        bundle.putString(eventInfoName2, extraInfo2);
        bundle.putString(eventInfoName3, extraInfo3);
        bundle.putString(eventInfoName4, extraInfo4);

        mFirebaseAnalytics.logEvent(eventLabel, bundle);
    }
}
