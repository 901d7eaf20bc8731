package com.galvetix.msoluciona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galvetix.msoluciona.Activity.LoginActivity;
import com.galvetix.msoluciona.Activity.MainActivity;
import com.galvetix.msoluciona.Activity.ReaderActivity;
import com.galvetix.msoluciona.Adapter.CalendarAdapter;
import com.galvetix.msoluciona.Adapter.DayAdapter;
import com.galvetix.msoluciona.Fragment.CustomCaldroidFragment;
import com.galvetix.msoluciona.Model.DatabaseHelper;
import com.galvetix.msoluciona.Model.Record;
import com.galvetix.msoluciona.Service.StorageService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ScreensTest extends AppTest {

    @Test
    public void mainScreenWithoutWorkerGoesToLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenShowsWorkerAndCalendar() {
        loggedIn();
        DateTime today = DateTime.today(TimeZone.getDefault()).getStartOfDay();
        DateTime other = today.getDay() == 1 ? today.plusDays(1) : today.minusDays(1);
        sentRecord("r1", other.format("YYYY-MM-DD") + " 08:00:00", other.format("YYYY-MM-DD") + " 09:00:00", "");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("ANA GARCÍA", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        CustomCaldroidFragment calendar = (CustomCaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar);
        CaldroidGridAdapter month = calendar.getDatePagerAdapters().get(0);
        assertTrue(month instanceof CalendarAdapter);
        assertEquals(2, (int) month.getDatetimeList().get(0).getWeekDay()); // Monday
        assertEquals(1, month.getSelectedDates().size());
        assertEquals(today, month.getSelectedDates().get(0));
        View otherCell = month.getView(month.getDatetimeList().indexOf(other), null, null);
        assertEquals(activity.getResources().getColor(R.color.caldroid_middle_gray), ((ColorDrawable) otherCell.getBackground()).getColor());
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void dayRecordsListLatestFirstWithState() {
        loggedIn();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sentRecord("a", TODAY + " 07:00:00", TODAY + " 08:30:00", "Revisión");
        sentRecord("b", TODAY + " 23:58:00", "", "");
        sentRecord("d", TODAY + " 05:00:00", TODAY + " 06:00:00", "");
        new DatabaseHelper(app).saveRecord(app, null, "15", "Farmacia López", null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.day_rv);
        DayAdapter adapter = (DayAdapter) list.getAdapter();
        List<String> ids = new ArrayList<>();
        int unsent = -1;
        for (Record record : adapter.records) {
            unsent = record.isLocal ? ids.size() : unsent;
            ids.add(record.id);
        }
        assertEquals(4, ids.size());
        assertTrue(ids.indexOf("b") < ids.indexOf("a") && ids.indexOf("a") < ids.indexOf("d"));
        assertEquals(View.GONE, activity.findViewById(R.id.placeholder).getVisibility());

        DayAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        View row = holder.itemView;
        adapter.onBindViewHolder(holder, ids.indexOf("a"));
        assertEquals("07:00 - 08:30", text(row, R.id.hours_tv));
        assertEquals("Bar Central", text(row, R.id.client_tv));
        assertEquals("Revisión", text(row, R.id.comment_tv));
        adapter.onBindViewHolder(holder, ids.indexOf("d"));
        assertNull(text(row, R.id.comment_tv));
        // The same row, recycled for an open record, shows it as in progress, in red.
        adapter.onBindViewHolder(holder, ids.indexOf("b"));
        assertEquals("23:58", text(row, R.id.hours_tv));
        assertEquals("En progreso", text(row, R.id.comment_tv));
        assertEquals(activity.getResources().getColor(R.color.caldroid_light_red), ((ColorDrawable) row.findViewById(R.id.hours_tv).getBackground()).getColor());
        adapter.onBindViewHolder(holder, unsent);
        assertTrue(text(row, R.id.hours_tv).endsWith(" (No enviado)"));
        assertEquals("Farmacia López", text(row, R.id.client_tv));
    }

    @Test
    public void choosingADayShowsItsTitleAndRecords() throws Exception {
        loggedIn();
        DateTime today = DateTime.today(TimeZone.getDefault()).getStartOfDay();
        DateTime other = today.getDay() == 1 ? today.plusDays(1) : today.minusDays(1);
        sentRecord("r1", other.format("YYYY-MM-DD") + " 08:00:00", other.format("YYYY-MM-DD") + " 09:00:00", "");
        sentRecord("r2", TODAY + " 08:00:00", TODAY + " 09:00:00", "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        View calendarView = activity.findViewById(R.id.calendar);
        int calendarHeight = calendarView.getHeight();

        CustomCaldroidFragment calendar = (CustomCaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar);
        int position = calendar.getDatePagerAdapters().get(0).getDatetimeList().indexOf(other);
        calendar.getDateItemClickListener().onItemClick(null, null, position, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(other.format("YYYY-MM-DD"));
        TextView title = (TextView) activity.findViewById(R.id.selectedDaytv);
        assertEquals(new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault()).format(date), title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(1, calendar.getDatePagerAdapters().get(0).getSelectedDates().size());
        assertEquals("r1", shown(activity).get(0).id);
        assertEquals(1, shown(activity).size());
        assertEquals(1, calendarView.getHeight());

        title.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(calendarHeight > 1);
        assertEquals(calendarHeight, calendarView.getHeight());

        // A recreated screen keeps the calendar's chosen day.
        calendar = (CustomCaldroidFragment) controller.recreate().get().getSupportFragmentManager().findFragmentById(R.id.calendar);
        assertEquals(other, calendar.getDatePagerAdapters().get(0).getSelectedDates().get(0));
    }

    @Test
    public void logoutClearsWorkerAndRecordsAndKeepsCredentials() {
        loggedIn();
        StorageService.sharedService().save(app, "lastLoginNumber", "1001");
        StorageService.sharedService().save(app, "lastLoginPhone", "600111222");
        sentRecord("r1", TODAY + " 08:00:00", TODAY + " 09:00:00", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_logout);

        assertNull(StorageService.sharedService().currentWorker(app));
        assertTrue(new DatabaseHelper(app).records(false).isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("1001", ((TextView) login.findViewById(R.id.number_field)).getText().toString());
        assertEquals("600111222", ((TextView) login.findViewById(R.id.phone_field)).getText().toString());
    }

    @Test
    public void scanSavesEntryThenExitWithComment() {
        loggedIn();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        reader.handleResult(new Result("Bar Central", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Código QR no válido", ShadowToast.getTextOfLatestToast());
        assertTrue(new DatabaseHelper(app).records(false).isEmpty());
        reader.handleResult(new Result("12%Bar Central", null, null, BarcodeFormat.QR_CODE));

        assertEquals("Guardado", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());
        List<Record> records = new DatabaseHelper(app).records(true);
        assertEquals(1, records.size());
        assertEquals("12", records.get(0).client);
        assertEquals("", records.get(0).exit);

        reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        reader.handleResult(new Result("12%Bar Central", null, null, BarcodeFormat.QR_CODE));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Salida", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("Todo bien");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(reader.isFinishing());
        List<Record> closed = new DatabaseHelper(app).records(true);
        assertEquals(1, closed.size());
        assertEquals(records.get(0).id, closed.get(0).id);
        assertEquals("Todo bien", closed.get(0).comment);
        assertTrue(closed.get(0).exit.startsWith(TODAY));
    }
}
