/*
 * Stand-in for Google Play services' task scheduler (no registry here serves it): only the members
 * the app calls. It keeps one task per tag and runs each periodic task's GcmTaskService on the
 * main looper once every period.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> tasks = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GcmNetworkManager(app);
        }
        return instance;
    }

    public synchronized void schedule(final PeriodicTask task) {
        Runnable current = tasks.get(task.tag);
        if (current != null) {
            if (!task.updateCurrent) {
                return;
            }
            handler.removeCallbacks(current);
        }
        final long periodMillis = task.period * 1000;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, periodMillis);
                try {
                    GcmTaskService service = task.service.newInstance();
                    service.attach(context);
                    service.onRunTask(new TaskParams(task.tag));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        tasks.put(task.tag, run);
        handler.postDelayed(run, periodMillis);
    }
}
