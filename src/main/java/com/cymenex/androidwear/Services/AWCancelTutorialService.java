/*
 * Started when a tutorial notification is cleared: it skips the named tutorial, records two
 * analytics events and stops itself with the startId of that request.
 */
package com.cymenex.androidwear.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWTutorialManager;

import org.json.JSONObject;

public class AWCancelTutorialService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart with no pending start, so nothing is done.
        if (intent == null) {
            return START_STICKY;
        }

        try {

            // Defaults to the reply tutorial; the intent's "tutorialName" extra replaces it
            // whenever the read succeeds.
            String tutorialName = AWTutorialManager.TUTORIAL_REPLY;

            try {
                tutorialName = intent.getStringExtra("tutorialName");
            } catch (Exception e) {
                AWException.log(e);
            }

            JSONObject props = new JSONObject();
            try {
                props.put("Tutorial Name", tutorialName);
            } catch (Exception e) {
                AWException.log(e);
            }

            AWTutorialManager.skipTutorial(this, tutorialName);
            AWMessageListenerService.trackEvent("Tutorial Skipped by Clearing", props, this);
            AWMessageListenerService.trackEvent("Tutorial Notification Cleared By User", props, this);
        } catch (Exception e) {
            AWException.log(e);
        }

        // Stops the service only if no newer start request has arrived since this one.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }
}
