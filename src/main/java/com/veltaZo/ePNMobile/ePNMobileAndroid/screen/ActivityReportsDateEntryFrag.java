/*
 * Shows a form for choosing a date range. Two buttons display the picked dates as their text and
 * open pickers through the host activity. A submit button checks the range before asking the host
 * to load it. The host must implement OnActivityReportsDateEntryListener, which onAttach checks by
 * casting. Validation parses both texts as MM/dd/yyyy, rejects a start after the end, and rejects
 * spans over 92 days.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityReportsDateEntryFrag extends AndroidFragment implements View.OnClickListener {

    public static final String ACTIVITYREPORTS_DATE_ENTRY_FRAGMENT_TAG = "ActivityReports_Date_Entry_Fragment_Tag";

    private Button activityreports_startdate_browse_button;
    private Button activityreports_enddate_browse_button;
    private ImageButton activityreports_submit_button;

    /**
     * Dividing a millisecond gap by these in turn gives days: 1000 × 60 × 60 × 24 = 86,400,000 ms
     * per day.
     */
    private static final int MILLISECONDS = 1000;
    private static final int SECONDS = 60;
    private static final int MINUTES = 60;
    private static final int HOURS = 24;

    private OnActivityReportsDateEntryListener activityReportsDateEntryListener;

    interface OnActivityReportsDateEntryListener {
        void browseStartDate();
        void browseEndDate();
        void loadRangedBatch(CharSequence startDate, CharSequence endDate);
    }

    public ActivityReportsDateEntryFrag() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails at attach time if the host lacks the interface, instead of failing
            // later on the first click.
            activityReportsDateEntryListener = (OnActivityReportsDateEntryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnActivityReportsRightFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_reports_fragment_dateentry, container, false);

        activityreports_startdate_browse_button = (Button) v.findViewById(R.id.activityreports_startdate_browse_de_button);
        activityreports_startdate_browse_button.setOnClickListener(this);

        activityreports_enddate_browse_button = (Button) v.findViewById(R.id.activityreports_enddate_browse_de_button);
        activityreports_enddate_browse_button.setOnClickListener(this);

        activityreports_submit_button = (ImageButton) v.findViewById(R.id.activityreports_submit_de_button);
        activityreports_submit_button.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activityreports_startdate_browse_de_button:
                activityReportsDateEntryListener.browseStartDate();
                break;
            case R.id.activityreports_enddate_browse_de_button:
                activityReportsDateEntryListener.browseEndDate();
                break;
            case R.id.activityreports_submit_de_button:
                // The dates are read back from the button text that DatePickerFragment.onDateSet
                // writes.
                CharSequence startDate = activityreports_startdate_browse_button.getText();
                CharSequence endDate = activityreports_enddate_browse_button.getText();

                if (validDates(startDate, endDate)) {
                    activityReportsDateEntryListener.loadRangedBatch(startDate, endDate);
                }
                break;
        }
    }

    public boolean validDates(CharSequence startDate, CharSequence endDate) {
        String strSd = startDate.toString();
        String strEd = endDate.toString();
        Date sDate = null;
        Date eDate = null;

        // A parse failure is only logged and leaves the date null, so validDates returns false
        // with no message.
        try {
            sDate = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(strSd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            eDate = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(strEd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if ((sDate != null) && (eDate != null)) {
            // The 92 passed here is ignored; the limit is applied by the comparison below.
            int timeDiff = getTimeDifference(sDate, eDate, 92);
            // Order is checked first, because a start after the end gives a negative difference
            // that would pass the 92-day test.
            if (sDate.compareTo(eDate) > 0) {
                activityreports_startdate_browse_button.setBackgroundResource(R.drawable.entry_box_red_border);
                toastMsg("Start date cant be after end date.");
                return false;
            } else if (timeDiff > 92) {
                toastMsg("Start and end dates cannot be greater than 92 days apart.");
                return false;
            } else {
                // Clears a red border left by an earlier ordering error.
                activityreports_startdate_browse_button.setBackgroundResource(R.drawable.entry_box);
                return true;
            }
        }
        return false;
    }

    // Whole days from d1 to d2; dayMax is not used
    public int getTimeDifference(Date d1, Date d2, int dayMax) {

        long timeF1 = d1.getTime();
        long timeF2 = d2.getTime();
        long timeDif = timeF2 - timeF1;

        // Integer division truncates, so a gap one hour short of 92 days, such as a span across a
        // daylight-saving change in the default time zone, counts as 91.
        return (int) (timeDif / MILLISECONDS / SECONDS / MINUTES / HOURS);
    }
}
