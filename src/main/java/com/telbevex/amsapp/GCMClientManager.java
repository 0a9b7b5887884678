package com.telbevex.amsapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages with the given sender (project number) and keeps the
 * registration id in the app's preferences. The handler gets onStart, then exactly one of
 * onSuccess or onFailure, all on the main thread.
 */
public class GCMClientManager {

    private static final String TAG = "GCMClientManager";
    private static final String PROPERTY_REG_ID = "registration_id";

    private final Context context;
    private final String projectNumber;

    public static class RegistrationCompletedHandler {
        public void onStart() {
        }

        public void onSuccess(String registrationId, boolean isNewRegistration) {
        }

        public void onFailure(String ex) {
            Log.e(TAG, "Push registration failed: " + ex);
        }
    }

    public GCMClientManager(Context context, String projectNumber) {
        this.context = context;
        this.projectNumber = projectNumber;
    }

    public void registerIfNeeded(final RegistrationCompletedHandler handler) {
        handler.onStart();

        final SharedPreferences mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String savedId = mPrefs.getString(PROPERTY_REG_ID, "");
        if (!savedId.isEmpty()) {
            handler.onSuccess(savedId, false);
            return;
        }

        // registering blocks on the network, so it runs off the main thread
        new AsyncTask<Void, Void, String>() {
            private String error;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(context).register(projectNumber);
                } catch (IOException e) {
                    error = e.getMessage();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId == null) {
                    handler.onFailure(error);
                } else {
                    mPrefs.edit().putString(PROPERTY_REG_ID, registrationId).apply();
                    handler.onSuccess(registrationId, true);
                }
            }
        }.execute();
    }
}
