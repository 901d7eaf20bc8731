package com.galvetix.msoluciona.Fragment;

import com.galvetix.msoluciona.Adapter.CalendarAdapter;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

/**
 * Month calendar whose cells are drawn by CalendarAdapter: the selected day, today and the days
 * with records (extra data "days").
 */
public class CustomCaldroidFragment extends CaldroidFragment {

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CalendarAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }
}
