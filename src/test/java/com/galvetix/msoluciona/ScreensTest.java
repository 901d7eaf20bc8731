package com.galvetix.msoluciona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galvetix.msoluciona.Activity.LoginActivity;
import com.galvetix.msoluciona.Activity.MainActivity;
import com.galvetix.msoluciona.Adapter.CalendarAdapter;
import com.galvetix.msoluciona.Fragment.CustomCaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import org.junit.Test;
import org.robolectric.Robolectric;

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
}
