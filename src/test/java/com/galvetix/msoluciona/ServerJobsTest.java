package com.galvetix.msoluciona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.galvetix.msoluciona.Activity.LoginActivity;
import com.galvetix.msoluciona.Activity.MainActivity;
import com.galvetix.msoluciona.Fragment.CustomCaldroidFragment;
import com.galvetix.msoluciona.Model.DatabaseHelper;
import com.galvetix.msoluciona.Model.Record;
import com.galvetix.msoluciona.Service.StorageService;

import hirondelle.date4j.DateTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ServerJobsTest extends AppTest {

    private LoginActivity login(String number, String phone) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.number_field)).setText(number);
        ((TextView) activity.findViewById(R.id.phone_field)).setText(phone);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private void toastIs(final String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginStoresWorkerAndOpensMainScreen() throws Exception {
        final LoginActivity activity = login("1001", "600111222");
        waitFor(activity::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("7", StorageService.sharedService().currentWorker(app).id);
        assertEquals("Ana García", StorageService.sharedService().currentWorker(app).name);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("1001", ((TextView) again.findViewById(R.id.number_field)).getText().toString());
        assertEquals("600111222", ((TextView) again.findViewById(R.id.phone_field)).getText().toString());
    }

    @Test
    public void loginRejectsWrongOrIncompleteData() throws Exception {
        LoginActivity activity = login("1001", "");
        assertEquals("Datos incompletos", ShadowToast.getTextOfLatestToast());

        activity = login("1001", "600000000");
        toastIs("Número de trabajador o teléfono incorrecto");
        assertFalse(activity.isFinishing());
        assertNull(StorageService.sharedService().currentWorker(app));
        assertNull(StorageService.sharedService().load(app, "lastLoginNumber"));
    }

    @Test
    public void openingUploadsLocalRecordsAndMergesServerRecords() throws Exception {
        loggedIn();
        new DatabaseHelper(app).saveRecord(app, null, "12", "Bar Central", null);
        Map<String, String> form = new HashMap<>();
        form.put("record_id", "srv1");
        form.put("client_id", "15");
        form.put("workerSuper_id", "7");
        form.put("entry_date", TODAY + " 06:00:00");
        form.put("exit_date", TODAY + " 07:00:00");
        form.put("exit_comment", "Inventario");
        server.store(form);

        ActivityController<MainActivity> controller;
        final MainActivity activity;
        // A proxy that doesn't answer holds the upload until its retry, so today is chosen before
        // any record has loaded.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            CustomCaldroidFragment calendar = (CustomCaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar);
            DateTime today = DateTime.today(TimeZone.getDefault()).getStartOfDay();
            calendar.getDateItemClickListener().onItemClick(null, null, calendar.getDatePagerAdapters().get(0).getDatetimeList().indexOf(today), 0);
            System.setProperty("https.proxyPort", String.valueOf(server.port()));
            waitFor(() -> shown(activity).size() == 2);
        }

        assertEquals(2, server.records("7").size());
        List<Record> local = new DatabaseHelper(app).records(false);
        assertEquals(2, local.size());
        assertFalse(local.get(0).isLocal || local.get(1).isLocal);

        controller.pause().resume();
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(2, shown(activity).size());
        assertEquals(2, new DatabaseHelper(app).records(false).size());
    }

    @Test
    public void menuSyncUploadsOrSaysOffline() throws Exception {
        loggedIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new DatabaseHelper(app).saveRecord(app, null, "12", "Bar Central", null);

        shadowOf(activity).clickMenuItem(R.id.action_sync);
        waitFor(() -> server.records("7").size() == 1 && shown(activity).size() == 1);
        assertFalse(new DatabaseHelper(app).records(false).get(0).isLocal);

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        assertEquals("No estás conectado a Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hourlyTaskUploadsUnsentRecords() throws Exception {
        loggedIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        new DatabaseHelper(app).saveRecord(app, null, "12", "Bar Central", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60 * 60));

        waitFor(() -> server.records("7").size() == 1);
    }

    @Test
    public void serverErrorsLeaveRecordsUnsentAndAreShown() throws Exception {
        loggedIn();
        // Client 99 is unknown to the server, so the upload is answered with an error.
        new DatabaseHelper(app).saveRecord(app, null, "99", "Cliente X", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        waitFor(() -> shown(activity).size() == 1);
        assertTrue(new DatabaseHelper(app).records(true).get(0).isLocal);

        shadowOf(activity).clickMenuItem(R.id.action_sync);
        toastIs("Se ha producido un error");
        ShadowToast.reset();

        StorageService.sharedService().save(app, StorageService.WORKER_ID_KEY, "99");
        controller.pause().resume();
        toastIs("Trabajador desconocido");

        server.stop();
        login("1001", "600111222");
        toastIs("Se ha producido un error");
    }
}
