/*
 * Runs the activity-reports screen. buildScreen loads the layout, adds a banner, and then puts
 * either the current-batch list or the date-entry form into the left content holder, depending on
 * the static type field. The date-entry form calls browseStartDate and browseEndDate, which open a
 * date-picker dialog that writes the chosen date as MM/dd/yyyy into the matching button's text. It
 * also calls loadRangedBatch, which swaps in the report fragment for that range. Alert-dialog
 * button presses are routed to the left or right fragment by AlertDialogFragment's static type.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.base.util.BatchXact;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivityReports extends AndroidScreen implements
        ActivityReportsRightFragment.OnActivityReportsRightFragmentListener,
        ActivityReportsLeftFragment.OnActivityReportsLeftFragmentListener,
        aDialogFragmentClickListener,ActivityReportsDateEntryFrag.OnActivityReportsDateEntryListener {

    /**
     * Shared by the get* helpers, which only queue adds and replaces on it, so each caller must
     * assign a usable transaction first and commit it afterwards.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * Static, so the value set before the screen is built carries across instances; buildScreen
     * reads it to choose the left content.
     */
    public static XactHistoryType type = XactHistoryType.CURRENTBATCH;

    public enum XactHistoryType {
        CURRENTBATCH, ACTIVITYREPORTS
    }

    private ActivityReportsLeftFragment leftFragment;
    private ActivityReportsRightFragment rightFragment;

    public static final String ACTIVITYREPORTS_STARTDATE_PICKER_FRAGMENT_TAG = "ActivityReports_StartDate_Picker_Fragment_Tag";
    public static final String ACTIVITYREPORTS_ENDDATE_PICKER_FRAGMENT_TAG = "ActivityReports_EndDate_Picker_Fragment_Tag";

    public ActivityReports() { }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void buildScreen() {
        setContentView(R.layout.activity_reports);
        if (fragmentTransaction == null) {
            fragmentTransaction = startFragmentTransaction();
        }
        // The transaction returned by getBannerPhone replaces the field, so the content fragment
        // is queued on whatever transaction it hands back.
        fragmentTransaction = getBannerPhone(fragmentTransaction, R.id.activityreports_banner_holder);

        if (type == XactHistoryType.CURRENTBATCH) {
            getCurrentBatchFrag();
        } else {
            getActivityReportsDateEntryFrag();
        }

        // The banner and the content are committed together as one back-stack entry.
        fragmentTransaction.addToBackStack(null).commit();
    }

    public void getCurrentBatchFrag() {
        // Reuses a fragment already registered under the tag; leftFragment must be set here
        // because refreshCB and the dialog routing call it directly.
        leftFragment = (ActivityReportsLeftFragment) getFragmentManager().findFragmentByTag("ActivityReports_Left_Fragment_Tag");
        if (leftFragment == null) {
            leftFragment = new ActivityReportsLeftFragment();
        }
        fragmentTransaction.add(R.id.activityreports_content_left_holder, leftFragment, "ActivityReports_Left_Fragment_Tag");
    }

    public void getActivityReportsDateEntryFrag() {
        Fragment adef = getFragmentManager().findFragmentByTag(ActivityReportsDateEntryFrag.ACTIVITYREPORTS_DATE_ENTRY_FRAGMENT_TAG);
        if (adef == null) {
            adef = new ActivityReportsDateEntryFrag();
        }
        // A fragment that is not yet attached is added; one that is already attached is replaced
        // into the holder under the same tag.
        if (!adef.isAdded()) {
            fragmentTransaction.add(R.id.activityreports_content_left_holder, adef, ActivityReportsDateEntryFrag.ACTIVITYREPORTS_DATE_ENTRY_FRAGMENT_TAG);
        } else {
            fragmentTransaction.replace(R.id.activityreports_content_left_holder, adef, ActivityReportsDateEntryFrag.ACTIVITYREPORTS_DATE_ENTRY_FRAGMENT_TAG);
        }
    }

    public void getActivityReportsFrag() {
        // A new instance is made on every call, and it goes into the left holder, replacing
        // whatever was shown there.
        rightFragment = new ActivityReportsRightFragment();
        fragmentTransaction.replace(R.id.activityreports_content_left_holder, rightFragment, "ActivityReports_Right_Fragment_Tag");
    }

    public void browseStartDate() {
        DatePickerFragment startDatePickerFragment = new DatePickerFragment();
        // The type tells onDateSet which button receives the formatted date.
        startDatePickerFragment.setType(DatePickerFragment.STARTDATE);
        startDatePickerFragment.show(getFragmentManager(), ACTIVITYREPORTS_STARTDATE_PICKER_FRAGMENT_TAG);
    }

    public void browseEndDate() {
        DatePickerFragment endDatePickerFragment = new DatePickerFragment();
        endDatePickerFragment.setType(DatePickerFragment.ENDDATE);
        endDatePickerFragment.show(getFragmentManager(), ACTIVITYREPORTS_ENDDATE_PICKER_FRAGMENT_TAG);
    }

    /**
     * Builds its own transaction, so it does not depend on the state of the shared one.
     */
    public void loadRangedBatch(CharSequence startDate, CharSequence endDate) {
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        getActivityReportsFrag();
        fragmentTransaction.addToBackStack(null).commit();
        // The range is set on the new fragment object after commit; commit only schedules the
        // transaction, so this runs before the fragment is attached.
        rightFragment.setDateRange_Start(startDate);
        rightFragment.setDateRange_End(endDate);
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        protected static final int STARTDATE = 0;
        protected static final int ENDDATE = 1;

        /**
         * Defaults to 0, which is STARTDATE.
         */
        private int type = 0;

        public void setType(int value) {
            type = value;
        }

        public int getType() {
            return type;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar c = Calendar.getInstance();
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            int year = c.get(Calendar.YEAR);

            // The picker opens on today's date.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

            // Capping at the current time keeps future dates out of the range.
            dialog.getDatePicker().setMaxDate(new Date().getTime());

            return dialog;
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            getDialog().setCanceledOnTouchOutside(true);

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * DatePicker reports the month as zero-based, as Calendar.MONTH expects, so it is passed
         * straight through; month 0 prints as 01.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            SimpleDateFormat simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.DEFAULT, Locale.ENGLISH);
            // This is the same pattern that validDates parses, so the text written here can be
            // read back.
            simpleDateFormat.applyPattern("MM/dd/yyyy");

            Calendar setDate = Calendar.getInstance();
            // The fields are set on a calendar holding the current time; the time of day is left
            // as is, since only the date is formatted.
            setDate.set(Calendar.MONTH, month);
            setDate.set(Calendar.DAY_OF_MONTH, day);
            setDate.set(Calendar.YEAR, year);

            switch (type) {
                case STARTDATE:
                    ((TextView) getActivity().findViewById(R.id.activityreports_startdate_browse_de_button)).setText(simpleDateFormat.format(setDate.getTime()));
                    break;
                case ENDDATE:
                    ((TextView) getActivity().findViewById(R.id.activityreports_enddate_browse_de_button)).setText(simpleDateFormat.format(setDate.getTime()));
                    break;
            }
        }
    }

    /**
     * Maps a transaction to a drawable resource id, or 0 when the transaction type or card prefix
     * is not listed.
     */
    public int getCardLogo(BatchXact bx) {
        int retVal = 0;

        switch (bx.getsTranType()) {
            case "Sale":
            case "Return":
            case "Credit Sale":
            case "Credit Return":
                // The first two characters of the card identify the brand
                String card = bx.getsCard().substring(0, 2);

                switch (card) {
                    case "VI":
                        retVal = R.drawable.visa;
                        break;
                    case "MC":
                        retVal = R.drawable.mastercard;
                        break;
                    case "AX":
                        retVal = R.drawable.amex;
                        break;
                    case "DI":
                        retVal = R.drawable.discover;
                        break;
                }
                break;
            case "Cash Sale":
            case "Cash Return":
                retVal = R.drawable.cash;
                break;
            case "Check":
            case "Check Return":
                retVal = R.drawable.check;
                break;
            case "Void":
                retVal = R.drawable.voided;
                break;
        }

        return retVal;
    }

    @Override
    public void posBtnClicked(String screen) {
        // The checks run in order: email confirmations for the current batch go to the left
        // fragment, those for reports go to the right one, activity-report alerts reopen the
        // date-entry form, and an AR_WARNING records DONE under ARWarning in Globals.myMap.
        if (AlertDialogFragment.TYPE == AlertDialogFragment.EMAIL_CB) {
            leftFragment.posBtnClicked(screen);
        } else if (AlertDialogFragment.TYPE == AlertDialogFragment.EMAIL_AR) {
            rightFragment.posBtnClicked(screen);
        } else if (AlertDialogFragment.isActivityReports()) {
            fragmentTransaction = startFragmentTransaction();
            getActivityReportsDateEntryFrag();
            fragmentTransaction.commit();
        } else if (AlertDialogFragment.getTYPE() == AlertDialogFragment.AR_WARNING) {
            Globals.myMap.addMapItem("ARWarning", "DONE");
        }
    }

    @Override
    public void negBtnClicked(String screen) {
        // Only the two email types react to the negative button; every other type is ignored.
        switch (AlertDialogFragment.getTYPE()) {
            case AlertDialogFragment.EMAIL_CB:
                leftFragment.negBtnClicked(screen);
                break;
            case AlertDialogFragment.EMAIL_AR:
                rightFragment.negBtnClicked(screen);
                break;
        }
    }

    public void replaceForDateFrag() {
        // Does the same as the activity-report branch of posBtnClicked, but with fade animations.
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        getActivityReportsDateEntryFrag();
        fragmentTransaction.commit();
    }

    @Override
    public void refreshCB() {
        // Depends on leftFragment having been set by getCurrentBatchFrag.
        leftFragment.loadCurrentBatch();
    }

    @Override
    public void callForPayInfoLeftFragment() {

    }
}
