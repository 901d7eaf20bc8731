/*
 * Colours each day cell of a Caldroid month grid. The base adapter builds the cell, then its
 * background and text colour are chosen by three checks: whether the day is selected, whether it
 * is today, and whether it appears in the list of days with records passed in the extra data under
 * "days".
 */
package com.galvetix.msoluciona.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvetix.msoluciona.R;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Map;

public class CalendarAdapter extends CaldroidGridAdapter {

    public CalendarAdapter(Context context, int month, int year, Map<String, Object> caldroidData, Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);

        // datetimeList holds the grid's dates in cell order, so position maps directly to the day
        // this cell shows.
        DateTime dateTime = this.datetimeList.get(position);

        TextView tv = view.findViewById(R.id.calendar_tv);

        // Selection takes priority over today, so a selected today cell takes the accent colour,
        // not gray.
        if (this.selectedDates != null && this.selectedDates.indexOf(dateTime) != -1) {
            tv.setTextColor(context.getResources().getColor(android.R.color.white));
            view.setBackgroundResource(R.color.colorAccent);
        } else if (dateTime.equals(this.getToday())){
            tv.setTextColor(context.getResources().getColor(android.R.color.white));
            view.setBackgroundResource(R.color.caldroid_gray);
        } else {
            tv.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            view.setBackgroundResource(android.R.color.white);
        }

        // The cast is unchecked: a value of any other type under "days" makes this throw
        // ClassCastException, while a missing key leaves the colours chosen above in place.
        ArrayList<DateTime> daysWithRecords = (ArrayList<DateTime>) this.extraData.get("days");

        if (daysWithRecords != null) {
            for (DateTime date : daysWithRecords) {
                if (dateTime.equals(date)) {
                    // Record marking overrides the today and plain colours but never a selected
                    // cell, so selected days keep the accent background.
                    if (this.selectedDates == null || this.selectedDates.indexOf(dateTime) == -1) {
                        tv.setTextColor(context.getResources().getColor(android.R.color.white));
                        view.setBackgroundResource(R.color.caldroid_middle_gray);
                    }
                }
            }
        }

        return view;
    }
}
