package com.sydedex.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.sydedex.database.CommonData;

/**
 * Tracks process lifecycle events and, on ON_STOP, starts AdvanceSpecService to report a pending
 * session.
 */
public class AppLifecycleListener implements LifecycleEventObserver {
    private static final String TAG = "LIFECYCLE";
    //variable created to check whether app is in foreground, background or backstack
    public static boolean isAppKilled = true;
    Context context;

    public AppLifecycleListener(Context context) {
        this.context = context;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            // This method is called when app goes to foreground from background
            case ON_RESUME:
                // isAppKilled is false only between ON_RESUME and the next ON_STOP.
                isAppKilled = false;
                Log.i(TAG, "OnResume");
                Log.i("Killed app", String.valueOf(isAppKilled));
                break;

            // This method is called when app goes to background from foreground
            case ON_PAUSE:
                Log.i(TAG, "OnPause");
                break;

            // This method is called when app goes completely from background on pressing HOME button
            case ON_STOP:
                isAppKilled = true;
                Log.i(TAG, "OnStop");
                Log.i("Killed app", String.valueOf(isAppKilled));

                try{
                    // A start time above 0 marks an unreported session. AdvanceSpecService resets
                    // it to 0 after reporting, so each session is sent once.
                    if(CommonData.getAdvanceSpecData() != null && CommonData.getAdvanceSpecData().getStart_time_milis() > 0){
                        Intent intent = new Intent(context, AdvanceSpecService.class);
                        intent.putExtra("messageJson", CommonData.getAdvanceSpecData().getMessage());
                        intent.putExtra("isCtrSessionTime",true);

                        // AdvanceSpecService calls startForeground at the start of onStartCommand,
                        // which this start mode requires.
                        context.startForegroundService(intent);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;

            // This method is called when app goes completely from background on killing application
            case ON_DESTROY:
                Log.i(TAG, "OnDestroy");
                break;

            case ON_ANY:
                Log.i(TAG, "OnDestroy");
                break;
        }
    }
}
