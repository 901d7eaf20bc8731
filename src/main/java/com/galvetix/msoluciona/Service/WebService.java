/*
 * Talks to the remote service over HTTP through one lazily created Volley request queue. login
 * checks a worker's identifier and phone, records downloads the current worker's records, and
 * sendRecord uploads one record. Each call parses the reply as JSON and hands it to an
 * OnResultListener, passing null for a network error or a reply that is not JSON. sync builds on
 * sendRecord to upload every record that DatabaseHelper still flags as local, and reports one
 * combined result.
 */
package com.galvetix.msoluciona.Service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.galvetix.msoluciona.Model.DatabaseHelper;
import com.galvetix.msoluciona.Model.Record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

    private static WebService sharedInstance;

    private RequestQueue queue;
    /**
     * Each service path below is appended to this base to form the request URL.
     */
    private String BASE_URL = "https://www.timekeeping-api.example/appServices/";
    private String LOGIN_SERVICE = "loginProfesional.php";
    private String RECORDS_SERVICE = "descargaRegistros.php";
    private String UPLOAD_SERVICE = "envioRegistros.php";

    private WebService() {
    }

    /**
     * Receives the parsed reply, or null on any failure; Volley delivers responses on the main
     * thread.
     */
    public interface OnResultListener {
        public void onResultReceived(JSONObject result);
    }


    /**
     * success is false when at least one upload failed or was rejected.
     */
    public interface SyncListener {
        public void onSyncFinish(boolean success);
    }

    public void showError(Context context, String error) {
        // A null message falls back to a generic error text.
        Toast.makeText(context, (error == null ? "Se ha producido un error" : error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true while a network is connected or connecting, which does not prove the server is
     * reachable.
     */
    public boolean connectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    public static synchronized WebService sharedService() {
        if (sharedInstance == null) {
            sharedInstance = new WebService();
        }

        return sharedInstance;
    }

    /**
     * The queue is built once from the first context passed in and reused for all later requests.
     */
    private void initQueue(Context context) {
        if (this.queue == null) {
            this.queue = Volley.newRequestQueue(context);
        }
    }

    /**
     * Posts the identifier and phone as form fields, with the identifier under the same key name
     * StorageService uses for the worker number.
     */
    public void login(Context context, final String identifier, final String phone, final OnResultListener listener) {
        initQueue(context);

        String url = this.BASE_URL + this.LOGIN_SERVICE;

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            listener.onResultReceived(jsonResponse);
                        } catch (JSONException jsonException) {
                            listener.onResultReceived(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onResultReceived(null);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put(StorageService.WORKER_NUMBER_KEY, identifier);
                params.put("phone", phone);

                return params;
            }

        };

        this.queue.add(request);
    }

    /**
     * Requires a logged-in worker, whose id is added as a query parameter under WORKER_ID_KEY. The
     * request is a GET, so no body parameters are sent.
     */
    public void records(Context context, final OnResultListener listener) {
        initQueue(context);

        String url = this.BASE_URL + this.RECORDS_SERVICE;
        String workerId = StorageService.sharedService().currentWorker(context).id;

        Uri.Builder builder = Uri.parse(url).buildUpon();

        builder.appendQueryParameter(StorageService.WORKER_ID_KEY, workerId);

        String fullUrl = builder.build().toString();

        StringRequest request = new StringRequest(Request.Method.GET, fullUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            listener.onResultReceived(jsonResponse);
                        } catch (JSONException jsonException) {
                            listener.onResultReceived(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onResultReceived(null);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return super.getParams();
            }

        };

        this.queue.add(request);
    }

    /**
     * Posts every field of the record except the client name and the local flag; an open record
     * goes with an empty exit_date.
     */
    public void sendRecord(Context context, final Record record, final OnResultListener listener) {
        initQueue(context);

        String url = this.BASE_URL + this.UPLOAD_SERVICE;

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            listener.onResultReceived(jsonResponse);
                        } catch (JSONException jsonException) {
                            listener.onResultReceived(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onResultReceived(null);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("record_id", record.id);
                params.put("client_id", record.client);
                params.put(StorageService.WORKER_ID_KEY, record.worker);
                params.put("entry_date", record.entry);
                params.put("exit_date", record.exit);
                params.put("exit_comment", record.comment);

                return params;
            }

        };

        this.queue.add(request);
    }

    /**
     * Sends all unsent records at once and waits for each reply. With no connection it reports
     * success without sending anything, and with nothing to send it reports success immediately.
     */
    public void sync(final Context context, final SyncListener listener) {
        if (!connectionAvailable(context)) {
            if (listener != null) {
                listener.onSyncFinish(true);
            }
        } else {

            final DatabaseHelper databaseHelper = new DatabaseHelper(context);
            final List<Record> records = databaseHelper.records(true);
            // Single-element arrays let the anonymous listeners update the counter and result,
            // which must be final. Callbacks run on the main thread, so the counter is not updated
            // concurrently.
            final int[] sent = { 0 };
            final boolean[] success = { true };

            if (records.size() == 0) {
                databaseHelper.close();
                if (listener != null) {
                    listener.onSyncFinish(true);
                }
            } else {
                for (final Record record : records) {
                    sendRecord(context, record, new OnResultListener() {
                        @Override
                        public void onResultReceived(JSONObject result) {
                            if (result == null) {
                                success[0] = false;
                            } else {
                                // isNull is true both for a missing "error" key and for a JSON
                                // null, and either counts as accepted.
                                if (result.isNull("error")) {
                                    databaseHelper.recordSent(record);
                                } else {
                                    success[0] = false;
                                }
                            }

                            // Every reply is counted, whether it failed or not. With three records
                            // where the second is rejected, the count reaches three on the last
                            // reply; the helper is then closed and onSyncFinish(false) is called
                            // once.
                            sent[0]++;

                            if (sent[0] == records.size()) {
                                databaseHelper.close();
                                if (listener != null) {
                                    listener.onSyncFinish(success[0]);
                                }
                            }
                        }
                    });
                }
            }
        }
    }
}
