/*
 * Shows the signed-in user's trips as reservations loaded once from the server for the current
 * user's driver id. The reservations are split into used and canceled lists, and these are the
 * only source for every later redraw. The driver picker, the two date pickers and the reset button
 * each change the filter state in fields and then call loadStartAndEndDateFilter. That method
 * rebuilds the list and the two counters from the stored lists. Tapping a trip opens its summary
 * screen, and an OK result from it makes MainActivity perform its timer view click.
 */
package com.prironia.malta_a2b.ui.fragments.menu;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiGetActiveDriverReservations;
import com.prironia.malta_a2b.framework.utils.ExpandAndCollapseUtil;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.activities.SessionSummaryActivity;
import com.prironia.malta_a2b.ui.adapters.MyDrivesAdapter;
import com.prironia.malta_a2b.ui.dialogs.PickDriverDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.prironia.malta_a2b.ui.fragments.abs.MainBaseFragment;
import com.monkeytechy.framework.interfaces.TAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyDriversFragment extends MainBaseFragment implements View.OnClickListener {

    /**
     * Sent with the summary activity request and checked again in onActivityResult, so other
     * results are ignored.
     */
    public static final int SUMMARY_ACTIVITY_REQUEST_CODE = 1234;
    /**
     * Tracks whether the date picker panel is open; the filter toggle flips it after it runs its
     * branch.
     */
    private boolean isExpanded = false;
    /**
     * Set once either date is picked and cleared by the default dates; the reset button shows only
     * when this and isExpanded are both true.
     */
    private boolean showResetBtn = false;
    private FontableTextView resetFilterBtn;
    /**
     * Start of the picked from-day in epoch millis, or 0 when no from date is set; it becomes the
     * minimum date of the to-date picker.
     */
    private long fromDateTime;
    private Date startDate;
    private Date endDate;
    private SimpleDateFormat dateFormatter;
    private DatePickerDialog fromDatePickerDialog;
    private DatePickerDialog toDatePickerDialog;
    private MyDrivesAdapter myDrivesAdapter;
    private User currentSelectedDriver;
    /**
     * Created on first load and then only added to; loadStartAndEndDateFilter reads them but never
     * changes them.
     */
    private ArrayList<Reservation> usedResarvations;
    private ArrayList<Reservation> canceledResarvations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_drivers, container, false);
    }

    /**
     * The title is set on the activity's own title view before initUi, which needs getView to be
     * non-null.
     */
    public void onLoaded() {
        super.onLoaded();
        TextView titleText = ((TextView) getActivity().findViewById(R.id.title_text));
        titleText.setText(getView().getContext().getResources().getString(R.string.trips_lblTitle));
        initUi();
    }

    /**
     * The default dates must be set before the pickers are built, and initList runs last because
     * its callback calls loadStartAndEndDateFilter, which uses resetFilterBtn.
     */
    private void initUi() {
        final ImageView filterIcon = (ImageView) getView().findViewById(R.id.my_drivers_frag_filter_icon);

        final LinearLayout pickerLayout = (LinearLayout) getView().findViewById(R.id.picker_layout);
        resetFilterBtn = (FontableTextView) getView().findViewById(R.id.my_my_driver_filter_dates_reset_btn);
        getView().findViewById(R.id.my_drivers_frag_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The open branch loads rotate_180_left and expands the panel, and the close
                // branch loads rotate_180_right and collapses it. With fill-after the icon keeps
                // its rotated pose between taps.
                if (isExpanded) {
                    Animation rotate = AnimationUtils.loadAnimation(getView().getContext(), R.anim.rotate_180_right);
                    rotate.setFillEnabled(true);
                    rotate.setFillAfter(true);
                    filterIcon.startAnimation(rotate);
                    ExpandAndCollapseUtil.collapse(pickerLayout);
                    DrawableCompat.setTint(((ImageView) getView().findViewById(R.id.my_drivers_frag_filter_icon)).getDrawable(), getResources().getColor(R.color.dark_grey));
                    DrawableCompat.setTint(((ImageView) getView().findViewById(R.id.btn_filter_icon)).getDrawable(), getResources().getColor(R.color.dark_grey));
                    ((FontableTextView) getView().findViewById(R.id.my_drivers_frag_filter_text)).setTextColor(getResources().getColor(R.color.dark_grey));
                    // Closing always hides reset; opening shows it only if a date has been picked.
                    resetFilterBtn.setVisibility(View.GONE);

                } else {
                    Animation rotate = AnimationUtils.loadAnimation(getView().getContext(), R.anim.rotate_180_left);
                    rotate.setFillEnabled(true);
                    rotate.setFillAfter(true);
                    filterIcon.startAnimation(rotate);
                    ExpandAndCollapseUtil.expand(pickerLayout);
                    DrawableCompat.setTint(((ImageView) getView().findViewById(R.id.my_drivers_frag_filter_icon)).getDrawable(), getResources().getColor(R.color.lipstick_pink));
                    DrawableCompat.setTint(((ImageView) getView().findViewById(R.id.btn_filter_icon)).getDrawable(), getResources().getColor(R.color.lipstick_pink));
                    ((FontableTextView) getView().findViewById(R.id.my_drivers_frag_filter_text)).setTextColor(getResources().getColor(R.color.lipstick_pink));
                    resetFilterBtn.setVisibility(showResetBtn ? View.VISIBLE : View.GONE);
                }
                isExpanded = !isExpanded;
            }
        });
        resetFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the dates are reset; a selected driver stays in force for the redraw.
                resetFilterBtn.setVisibility(View.GONE);
                setDefaultStartAndEndDate();
                loadStartAndEndDateFilter();
            }
        });
        setDefaultStartAndEndDate();
        initFromDate();
        initToDate();

        ((TextView) getView().findViewById(R.id.my_drivers_frag_drivers)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen user becomes the driver filter through changeDriver.
                PickDriverDialog dialog = new PickDriverDialog(getView().getContext());
                dialog.setOnDriverSelect(new TAction<User>() {
                    @Override
                    public void execute(User userToChange) {
                        changeDriver(userToChange);
                    }
                }).show();

            }
        });

        initList();
    }

    /**
     * The request is keyed by the current user's driver id. The failure callback does nothing, so
     * the adapter stays null and every filter call returns early.
     */
    private void initList() {
        final ListView listView = (ListView) getView().findViewById(R.id.my_drivers_frag_list_view);
        ApiGetActiveDriverReservations apiGetActiveDriverReservations = new ApiGetActiveDriverReservations(AutotelApplication.getContext());
        apiGetActiveDriverReservations.request(UserManager.getInstance().getCurrentUser().getDriverId(), new TAction<ArrayList<Reservation>>() {
            @Override
            public void execute(final ArrayList<Reservation> reservations) {
                // Posting to the list view runs the update on the UI thread, which owns the views.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        setAllReservationList(reservations);
                        // The adapter starts empty and is filled by the loadStartAndEndDateFilter
                        // call after it, so the first filter uses any dates or driver already
                        // chosen.
                        myDrivesAdapter = new MyDrivesAdapter(getView().getContext(), new ArrayList<Reservation>(), onReservationItemClickAction());
                        listView.setAdapter(myDrivesAdapter);
                        loadStartAndEndDateFilter();
                    }
                });
            }
        }, new TAction<String>() {
            @Override
            public void execute(String massage) {

            }
        });
    }

    private TAction<Reservation> onReservationItemClickAction() {
        return new TAction<Reservation>() {
            @Override
            public void execute(Reservation reservation) {

                // Only the reservation id is passed; SessionSummaryActivity is started for a
                // result so onActivityResult can react.
                Intent intent = new Intent(getActivity(), SessionSummaryActivity.class);
                intent.putExtra("reservation_id", reservation.getId());

                startActivityForResult(intent, SUMMARY_ACTIVITY_REQUEST_CODE);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both checks are needed; the timer click is made only when the host is a MainActivity.
        if (resultCode == Activity.RESULT_OK && requestCode == SUMMARY_ACTIVITY_REQUEST_CODE) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).performTimerViewClick();
            }
        }
    }

    /**
     * The epoch and Long.MAX_VALUE bounds are wide enough that the date test keeps any reservation
     * with ordinary dates. The texts go back to the placeholder strings.
     */
    private void setDefaultStartAndEndDate() {
        startDate = new Date(0);
        endDate = new Date(Long.MAX_VALUE);
        fromDateTime = 0;
        showResetBtn = false;
        ((FontableTextView)getView().findViewById(R.id.my_drivers_frag_to_date)).setText(R.string.trips_toDate);
        ((FontableTextView)getView().findViewById(R.id.my_drivers_frag_from_date)).setText(R.string.trips_fromDate);
    }

    /**
     * Storing the driver alone is enough, since the redraw reads it each time.
     */
    private void changeDriver(User userToChange) {
        currentSelectedDriver = userToChange;
        loadStartAndEndDateFilter();
    }

    /**
     * Each reservation goes to at most one list: used wins over canceled, and one that is neither
     * is dropped.
     */
    private void setAllReservationList(ArrayList<Reservation> allReservations) {
        if (usedResarvations == null) {
            usedResarvations = new ArrayList<>();
        }
        if (canceledResarvations == null) {
            canceledResarvations = new ArrayList<>();
        }

        for (Reservation reservation : allReservations) {
            if (reservation.wasUsed()) {
                usedResarvations.add(reservation);
            } else if (reservation.wasCanceled()) {
                canceledResarvations.add(reservation);
            }
        }
    }

    /**
     * The reset visibility is updated even before data arrives, so a date pick before loading
     * still shows it correctly.
     */
    private void loadStartAndEndDateFilter() {
        resetFilterBtn.setVisibility(showResetBtn && isExpanded ? View.VISIBLE : View.GONE);
        // reservations not loaded yet; the filter is applied once they arrive
        if (myDrivesAdapter == null) {
            return;
        }
        ArrayList<Reservation> reservationArrayList = new ArrayList<>();
        ArrayList<Reservation> driverFilteredReservationArray = new ArrayList<>();
        // A null driver means all drivers; the used list itself is then read, not a copy.
        if (currentSelectedDriver == null) {
            driverFilteredReservationArray = usedResarvations;
        } else {
            for (Reservation res : usedResarvations) {
                // Only used reservations are filtered by driver.
                if (res.getDriverId() == currentSelectedDriver.getDriverId()) {
                    driverFilteredReservationArray.add(res);
                }
            }
        }

        int reservationCounter = 0;
        int cancelCounter = 0;
        for (Reservation res : driverFilteredReservationArray) {
            // Both tests are strict, so a trip must lie fully inside the range. With the range
            // running from the 1st to the 5th, a trip from the 4th to the 6th is left out.
            if (res.getStartDate().after(startDate) && res.getEndDate().before(endDate)) {
                reservationArrayList.add(res);
                reservationCounter++;
            }
        }

        // Canceled reservations are only counted, not listed, and this count uses the date range
        // alone.
        for (Reservation resCancel : canceledResarvations) {
            if (resCancel.getStartDate().after(startDate) && resCancel.getEndDate().before(endDate)) {
                cancelCounter++;
            }
        }

        // The list gets the date- and driver-filtered used trips, and the counters are updated
        // after it.
        myDrivesAdapter.updateReservationList(reservationArrayList);
        loadDataSum(reservationCounter, cancelCounter);
    }

    /**
     * The counts are written as plain decimal text into the two counter views.
     */
    private void loadDataSum(int reservationCounter, int cancelCounter) {
        ((TextView)getView().findViewById(R.id.cancel_counter)).setText(cancelCounter+"");
        ((TextView)getView().findViewById(R.id.drives_counter)).setText(reservationCounter+"");
    }

    /**
     * Only the from-date view registers this fragment as its click listener here; onClick shows
     * the dialog.
     */
    private void initFromDate() {
        final TextView fromDateView = (TextView) getView().findViewById(R.id.my_drivers_frag_from_date);
        fromDateView.setOnClickListener(this);

        // The day-month-year pattern with Locale.US keeps the shown digits fixed whatever the
        // device locale.
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);


        // The dialog opens on the date this calendar holds when built, and each pick then
        // overwrites the same calendar.
        final Calendar newCalendar = Calendar.getInstance();
        fromDatePickerDialog = new DatePickerDialog(getView().getContext(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The bound is the start of the picked day, so the whole day is kept. The month
                // from DatePicker is zero-based, the same as Calendar.
                newCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                newCalendar.set(Calendar.MILLISECOND, 0);
                // Kept in millis so onClick can pass it to setMinDate on the to-date picker.
                fromDateTime = newCalendar.getTime().getTime();
                fromDateView.setText(dateFormatter.format(newCalendar.getTime()));
                startDate = newCalendar.getTime();
                showResetBtn = true;
                loadStartAndEndDateFilter();
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Built the same way as the from-date dialog but attached to the activity, with its bound at
     * the end of the day.
     */
    private void initToDate() {
        final TextView toDateView = (TextView) getView().findViewById(R.id.my_drivers_frag_to_date);
        toDateView.setOnClickListener(this);

        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        final Calendar newCalendar = Calendar.getInstance();
        toDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The bound is the end of the picked day, so the whole day is kept.
                newCalendar.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
                newCalendar.set(Calendar.MILLISECOND, 999);
                toDateView.setText(dateFormatter.format(newCalendar.getTime()));
                // Millisecond 999 means a trip ending at 23:59:59.500 on the picked day still
                // passes the strict before test.
                endDate = newCalendar.getTime();
                showResetBtn = true;
                loadStartAndEndDateFilter();
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        if (fromDateTime != 0) {
            toDatePickerDialog.getDatePicker().setMinDate(fromDateTime);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two date views route here; other ids fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.my_drivers_frag_from_date:
                fromDatePickerDialog.show();
                break;
            case R.id.my_drivers_frag_to_date:
                // Set again on every open because the from date may have changed or been reset
                // after the to-date dialog was built; 0 leaves no limit but the epoch.
                toDatePickerDialog.getDatePicker().setMinDate(fromDateTime);
                toDatePickerDialog.show();
                break;
        }
    }
}
