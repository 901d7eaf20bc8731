/*
 * Shows a month calendar and, below it, the records whose entry falls on the selected day.
 * onResume sends the user to LoginActivity when no worker is stored; otherwise it syncs through
 * WebService and then calls reloadRecords. reloadRecords fills the shared records list from the
 * local database, then adds the server's records whose ids are new and saves them locally.
 * showDayRecords filters and sorts that list for selectedDate. refreshDaysWithRecords turns it
 * into the daysWithRecords marks that showDaysWithRecords hands to the calendar. onCreate also
 * asks for camera permission for ReaderActivity, which the floating button opens, and schedules
 * UploadService as a periodic task.
 */
package com.galvetix.msoluciona.Activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.galvetix.msoluciona.Adapter.DayAdapter;
import com.galvetix.msoluciona.Fragment.CustomCaldroidFragment;
import com.galvetix.msoluciona.Model.DatabaseHelper;
import com.galvetix.msoluciona.Model.Record;
import com.galvetix.msoluciona.Model.Worker;
import com.galvetix.msoluciona.R;
import com.galvetix.msoluciona.Service.StorageService;
import com.galvetix.msoluciona.Service.UploadService;
import com.galvetix.msoluciona.Service.WebService;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private TextView name;
    private TextView placeholder;
    private TextView dayTextView;
    private CustomCaldroidFragment calendar;

    private View calendarView;
    /**
     * Full calendar height, used as the target when the calendar is expanded again; it stays 0
     * until the layout pass has run.
     */
    private int calendarHeight;
    /**
     * Measured while the label is still visible, because a GONE view has no height to read.
     */
    private int dayTextViewHeight; // initially invisible
    private final int VIEW_COLLAPSE_SPEED = 500; //ms

    /**
     * Day whose records are listed; both onCreate branches start it at the current date.
     */
    private Date selectedDate;

    private RecyclerView dayRecyclerView;
    private DayAdapter adapter;
    /**
     * Every record known to the screen: the local ones plus those added from the server.
     * reloadRecords replaces it, and showDayRecords and refreshDaysWithRecords only read it.
     */
    private List<Record> records = new ArrayList<>();

    /**
     * PeriodicTask.setPeriod takes seconds, so 60 * 60 = 3600 seconds runs the upload about once
     * an hour.
     */
    static final int UPLOAD_SERVICE_FREQ = 60 * 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        name = findViewById(R.id.name);

        calendarView = findViewById(R.id.calendar);
        // post runs after the view is laid out; reading getHeight directly in onCreate would give
        // 0.
        calendarView.post(new Runnable() {
            @Override
            public void run() {
                calendarHeight = calendarView.getHeight();
            }
        });

        dayTextView = findViewById(R.id.selectedDaytv);
        // The height is read before hiding, so expandView can later grow the label back to its
        // real size.
        dayTextView.post(new Runnable() {
            @Override
            public void run() {
                dayTextViewHeight = dayTextView.getHeight();
                dayTextView.setVisibility(View.GONE);
            }
        });

        // Tapping the day label reverses a date selection: the calendar grows back to its stored
        // height and the label shrinks to 1 px.
        dayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandView(calendarView, VIEW_COLLAPSE_SPEED, calendarHeight);
                collapseView(dayTextView, VIEW_COLLAPSE_SPEED, 1);
            }
        });

        // On recreation the calendar state comes from the bundle key written in
        // onSaveInstanceState, but selectedDate is reset to today rather than restored.
        if (savedInstanceState != null) {
            calendar = new CustomCaldroidFragment();
            calendar.restoreStatesFromKey(savedInstanceState,
                    "CALDROID_SAVED_STATE");
            selectedDate = new Date();
        }
        else {
            calendar = new CustomCaldroidFragment();
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from 0 while Caldroid expects 1 to 12, so March gives 2 + 1 =
            // 3.
            args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
            args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
            args.putInt(CaldroidFragment.THEME_RESOURCE, R.style.CaldroidCustom);
            args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);
            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, false);
            calendar.setArguments(args);

            selectedDate = new Date();
            calendar.setSelectedDate(selectedDate);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.calendar, calendar);
        ft.commit();

        final CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // Clearing first keeps exactly one date highlighted.
                calendar.clearSelectedDates();

                calendar.setSelectedDate(date);
                calendar.refreshView();

                // Must be set before showDayRecords, which filters by this field.
                selectedDate = date;

                showDayRecords();

                // The calendar shrinks to 1 px and the label grows to its measured height, giving
                // more room to the day's list.
                collapseView(calendarView, VIEW_COLLAPSE_SPEED, 1);
                expandView(dayTextView, VIEW_COLLAPSE_SPEED, dayTextViewHeight);

                // Full weekday, day number, full month name and four-digit year, in the device's
                // language.
                SimpleDateFormat format = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault());
                dayTextView.setText(format.format(date));
            }


        };

        calendar.setCaldroidListener(listener);

        placeholder = findViewById(R.id.placeholder);
        // Starts empty; showDayRecords replaces the adapter's list each time it runs.
        adapter = new DayAdapter(new ArrayList<Record>());

        dayRecyclerView = findViewById(R.id.day_rv);
        dayRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        dayRecyclerView.setNestedScrollingEnabled(false);
        dayRecyclerView.setAdapter(adapter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ReaderActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // ReaderActivity scans with the camera, so access is requested here; request code 1000
            // identifies the request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1000);
        }

        // setUpdateCurrent(true) makes a task with the same tag replace the one already scheduled,
        // so calling onCreate again does not pile up duplicate tasks.
        PeriodicTask task = new PeriodicTask.Builder()
                .setService(UploadService.class)
                .setTag(UploadService.TAG)
                .setUpdateCurrent(true)
                .setPeriod(UPLOAD_SERVICE_FREQ)
                .build();

        GcmNetworkManager.getInstance(this).schedule(task);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The name is shown in upper case whenever a worker is stored.
        Worker currentWorker = StorageService.sharedService().currentWorker(this);
        if (currentWorker != null) {
            name.setText(currentWorker.name.toUpperCase());
        }

        if (StorageService.sharedService().currentWorker(this) == null) {
            showLogin();
        } else {
            // The sync listener reloads records whether or not the sync succeeded, so local
            // records are always shown.
            WebService.sharedService().sync(this, new WebService.SyncListener() {
                @Override
                public void onSyncFinish(boolean success) {
                    MainActivity.this.reloadRecords();
                }
            });
        }
    }

    /**
     * Makes the view visible, then animates its layout height from the current value to
     * targetHeight; each frame writes the height and calls requestLayout so it takes effect. For
     * example, from 1 to 300 over 500 ms with deceleration.
     */
    public void expandView(final View v, int duration, int targetHeight) {
        int prevHeight  = v.getHeight();
        v.setVisibility(View.VISIBLE);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });

        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Same animation as expandView, but visibility is left alone, so the view stays VISIBLE at
     * targetHeight, which is 1 px in this screen.
     */
    public void collapseView(final View v, int duration, int targetHeight) {
        int prevHeight  = v.getHeight();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
        valueAnimator.setInterpolator(new DecelerateInterpolator());

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });

        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * The local records are shown first so the list appears at once; the server call then adds
     * only records whose record_id is not already in the list. It saves each of them with
     * saveCompletedRecord and marks it isLocal = false.
     */
    private void reloadRecords() {
        final DatabaseHelper databaseHelper = new DatabaseHelper(this);

        records = databaseHelper.records(false);
        showDayRecords();

        WebService.sharedService().records(this, new WebService.OnResultListener() {
            @Override
            public void onResultReceived(JSONObject result) {
            if (result != null) {
                if (result.isNull("error")) {
                    // Ids of the records known before the server answer, used to skip server
                    // records that are already present.
                    List<String> recordsIds = new ArrayList<>();
                    for (Record e : records) {
                        recordsIds.add(e.id);
                    }
                    JSONArray recordsJSON = result.optJSONArray("records");
                    for (int i = 0; i < recordsJSON.length(); i++) {
                        JSONObject recordJSON = recordsJSON.optJSONObject(i);
                        // Array entries that are not JSON objects are skipped.
                        if (recordJSON == null) continue;
                        String recordID = recordJSON.optString("record_id");
                        if (!recordsIds.contains(recordID)) {
                            Record record = new Record();

                            record.id = recordID;
                            record.client = recordJSON.optString("client_id");
                            record.client_name = recordJSON.optString("client_name");
                            record.worker = recordJSON.optString("worker_id");
                            record.entry = recordJSON.optString("entry_date");
                            record.exit = recordJSON.optString("exit_date");
                            record.comment = recordJSON.optString("exit_comment");
                            record.isLocal = false;

                            records.add(record);

                            databaseHelper.saveCompletedRecord(record);
                        }
                    }
                    // Redraws the list and the calendar marks with the merged list.
                    showDayRecords();
                    refreshDaysWithRecords();
                    showDaysWithRecords();
                } else {
                    WebService.sharedService().showError(MainActivity.this, result.optString("error"));
                }
            }
            }
        });

        // Calendar marks are built from the local records now and again from the server's answer.
        refreshDaysWithRecords();
        showDaysWithRecords();
    }

    private void showLogin() {
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        // Finishing here keeps Back on the login screen from returning to this screen.
        MainActivity.this.finish();
    }

    /**
     * One midnight date per record, duplicates included, handed to the calendar under the key
     * "days".
     */
    private ArrayList<DateTime> daysWithRecords = new ArrayList<>();

    private void refreshDaysWithRecords() {
        daysWithRecords.clear();
        for (Record record : records) {
            // The text before the first whitespace is the date; it is split on '-' into year,
            // month and day, in that order.
            String date = record.entry.split("\\s+")[0];

            int year = Integer.valueOf(date.split("-")[0]);
            int month = Integer.valueOf(date.split("-")[1]);
            int day = Integer.valueOf(date.split("-")[2]);

            // date4j argument order is year, month, day, hour, minute, second, nanosecond, giving
            // midnight of that day.
            DateTime dateTime = new DateTime(year, month, day, 0, 0, 0, 0);
            daysWithRecords.add(dateTime);
        }
    }

    /**
     * A record is kept when the date part of its entry equals the date part of selectedDate
     * formatted with StorageService's dateFormatter, so both must use the same date layout.
     */
    private void showDayRecords() {
        List<Record> dayRecords = new ArrayList<>();

        for (Record record : records) {
            String date = record.entry.split("\\s+")[0];

            String selectedDate = StorageService.sharedService().dateFormatter.format(this.selectedDate);
            selectedDate = selectedDate.split("\\s+")[0];

            if (date.equals(selectedDate)) {
                dayRecords.add(record);
            }
        }

        // Orders the day's records by entry hour and minute, latest first. Seconds are ignored,
        // and equal times return 0.
        Collections.sort(dayRecords, new Comparator<Record>() {
            @Override
            public int compare(Record lhs, Record rhs) {
                // The second whitespace-separated part is the time, read as hour:minute. For
                // example, with 09:30 and 14:05, 9 < 14 returns 1, so 14:05 comes first.
                String hour1 = lhs.entry.split("\\s+")[1];
                int hours1 = Integer.valueOf(hour1.split(":")[0]);
                int minutes1 = Integer.valueOf(hour1.split(":")[1]);

                String hour2 = rhs.entry.split("\\s+")[1];
                int hours2 = Integer.valueOf(hour2.split(":")[0]);
                int minutes2 = Integer.valueOf(hour2.split(":")[1]);

                if (hours1 <= hours2) {
                    if (hours1 == hours2) {
                        if (minutes1 == minutes2) {
                            return 0;
                        } else if (minutes1 < minutes2) {
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        return 1;
                    }
                } else {
                    return -1;
                }

            }
        });

        // The list is swapped in whole and notifyDataSetChanged redraws it; the placeholder shows
        // only when the day has no records.
        adapter.records = dayRecords;
        adapter.notifyDataSetChanged();

        if (dayRecords.size() == 0) {
            placeholder.setVisibility(View.VISIBLE);
        } else {
            placeholder.setVisibility(View.GONE);
        }
    }

    private void showDaysWithRecords() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("days", daysWithRecords);

        // refreshView is needed for the calendar to redraw with the new marks.
        calendar.setExtraData(hashMap);
        calendar.refreshView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (calendar != null) {
            // Saved under the key that onCreate reads when restoring.
            calendar.saveStatesToKey(outState,
                    "CALDROID_SAVED_STATE");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result = false;

        if (id == R.id.action_sync) {
            // Sync runs only when a connection is available; success reloads the records, and
            // failure shows the error with a null message.
            if (WebService.sharedService().connectionAvailable(this)) {
                WebService.sharedService().sync(this, new WebService.SyncListener() {
                    @Override
                    public void onSyncFinish(boolean success) {
                        if (success) {
                            reloadRecords();
                        } else {
                            WebService.sharedService().showError(MainActivity.this, null);
                        }
                    }
                });
            } else {
                WebService.sharedService().showError(this, "No estás conectado a Internet");
            }
        }

        if (id == R.id.action_logout) {
            // Logout wipes stored values and the local database before showing login, so the next
            // user starts with no records.
            StorageService.sharedService().removeAll(MainActivity.this);
            (new DatabaseHelper(MainActivity.this)).removeAll();
            showLogin();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
