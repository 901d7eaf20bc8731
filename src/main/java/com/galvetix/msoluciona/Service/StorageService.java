/*
 * Keeps the logged-in worker and login details as strings in the app's private SharedPreferences.
 * It also provides the single date formatter that records use for their timestamps. currentWorker
 * rebuilds the worker from three stored keys, and removeAll drops those keys to log out while
 * keeping the last-login values.
 */
package com.galvetix.msoluciona.Service;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvetix.msoluciona.Model.Worker;

import java.text.SimpleDateFormat;

public class StorageService {

    public static final String LAST_LOGIN_PHONE_KEY = "lastLoginPhone";
    public static final String LAST_LOGIN_NUMBER_KEY = "lastLoginNumber";
    public static final String WORKER_ID_KEY = "workerSuper_id";
    public static final String WORKER_NUMBER_KEY = "worker_id";
    public static final String WORKER_NAME_KEY = "worker_name";

    private static StorageService sharedInstance;
    public SimpleDateFormat dateFormatter;

    /**
     * Lazily creates the one instance. The method is synchronized so concurrent first calls cannot
     * create two, and the formatter is set before the instance is returned.
     */
    public static synchronized StorageService sharedService() {
        if (sharedInstance == null) {
            sharedInstance = new StorageService();
            sharedInstance.dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        return sharedInstance;
    }

    private StorageService() {

    }

    public void save(Context context, String key, String value) {
        // The preferences file is named after the package, so save, load and remove all read and
        // write the same store.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, value);
        // commit writes synchronously, so a following load sees the value.
        editor.commit();
    }

    public String load(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        return prefs.getString(key, null);
    }

    public void remove(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(key);
        editor.commit();
    }

    public void removeAll(Context context) {
        this.remove(context, WORKER_ID_KEY);
        this.remove(context, WORKER_NUMBER_KEY);
        this.remove(context, WORKER_NAME_KEY);
    }

    public Worker currentWorker(Context context) {
        Worker worker = new Worker();

        worker.id = load(context, WORKER_ID_KEY);
        worker.number = load(context, WORKER_NUMBER_KEY);
        worker.name = load(context, WORKER_NAME_KEY);

        // A worker is returned only when all three keys are stored; a partial login yields null,
        // which callers treat as the logged-out state.
        if (worker.id == null || worker.number == null || worker.name == null) {
            return null;
        }

        return worker;
    }
}
