/*
 * Hands the system the binder of one SyncAdapterOnline kept in a static field, so every instance
 * of this service shares it.
 */
package com.braralor.myloans.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that lets the system run SyncAdapterOnline (declared with res/xml/syncadapter.xml).
 */
public class SyncService extends Service {

    private static final Object lock = new Object();
    private static SyncAdapterOnline syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock makes concurrent onCreate calls build the adapter only once.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapterOnline(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
