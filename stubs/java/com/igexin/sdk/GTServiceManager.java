// Stand-in for the push SDK (not on Maven Central): follows the host service's lifecycle and
// logs each step.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class GTServiceManager {
    private static final String TAG = "GTStandIn";

    private static GTServiceManager instance;

    private Service service;

    private GTServiceManager() {
    }

    public static synchronized GTServiceManager getInstance() {
        if (instance == null) {
            instance = new GTServiceManager();
        }
        return instance;
    }

    public void onCreate(Service service) {
        this.service = service;
        Log.d(TAG, "service onCreate " + service.getClass().getName());
    }

    /** Returns the flags it was given (the host passes START_STICKY). */
    public int onStartCommand(Service service, Intent intent, int flags, int startId) {
        if (this.service == null) {
            this.service = service;
        }
        Log.d(TAG, "service onStartCommand flags=" + flags + " startId=" + startId);
        return flags;
    }

    public IBinder onBind(Intent intent) {
        Log.d(TAG, "service onBind");
        return null;
    }

    public void onDestroy() {
        Log.d(TAG, "service onDestroy");
        service = null;
    }

    public void onLowMemory() {
        Log.d(TAG, "service onLowMemory");
    }
}
