package com.galvetix.msoluciona;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.galvetix.msoluciona.Activity.MainActivity;
import com.galvetix.msoluciona.Adapter.DayAdapter;
import com.galvetix.msoluciona.Model.DatabaseHelper;
import com.galvetix.msoluciona.Model.Record;
import com.galvetix.msoluciona.Service.StorageService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import timekeeping.ApiServer;

/** Starts the API stand-in on a free port, points the JVM's HTTPS proxy at it and trusts its certificate. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    protected ApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(0, Paths.get("stubs/api/timekeeping/data.txt"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl().getSocketFactory());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Stores worker 7 (number 1001) as LoginActivity does after a successful login. */
    protected void loggedIn() {
        StorageService.sharedService().save(app, StorageService.WORKER_ID_KEY, "7");
        StorageService.sharedService().save(app, StorageService.WORKER_NUMBER_KEY, "1001");
        StorageService.sharedService().save(app, StorageService.WORKER_NAME_KEY, "Ana García");
    }

    protected Record sentRecord(String id, String entry, String exit, String comment) {
        Record record = new Record();
        record.id = id;
        record.client = "12";
        record.client_name = "Bar Central";
        record.worker = "7";
        record.entry = entry;
        record.exit = exit;
        record.comment = comment;
        new DatabaseHelper(app).saveCompletedRecord(record);
        return record;
    }

    /** The records that MainActivity's day list shows. */
    protected List<Record> shown(MainActivity activity) {
        return ((DayAdapter) ((RecyclerView) activity.findViewById(R.id.day_rv)).getAdapter()).records;
    }

    /** Runs the main looper, where Volley answers, until the condition holds or 10 s pass. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
