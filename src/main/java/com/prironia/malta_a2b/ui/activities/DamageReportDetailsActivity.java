/*
 * Shows the damage report for the car in the current user's active reservation and lets the user
 * approve it or add new damage. onCreate closes at once if there is no user or active reservation;
 * otherwise it requests the report and posts both API callbacks through a Handler made on the UI
 * thread. On success loadUi sets the title and hit count, fills a horizontal list of car sides and
 * shows the first side's details; choosing another side swaps the details fragment. Both approving
 * and finishing the add-damage flow end the screen with RESULT_OK.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.AddReportManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.damage_report.DamageReport;
import com.prironia.malta_a2b.framework.models.damage_report.SideRecord;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiApproveDamageReport;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiGetDamageReport;
import com.prironia.malta_a2b.ui.adapters.SideZoneRecyclerViewAdapter;
import com.prironia.malta_a2b.ui.adapters.SpacesItemDecoration;
import com.prironia.malta_a2b.ui.fragments.SideReportDetailsFragment;
import com.monkeytechy.commonutils.DpUtils;
import com.monkeytechy.framework.interfaces.TAction;

public class DamageReportDetailsActivity extends Activity {
    /**
     * Request code for the add-damage flow, checked in onActivityResult.
     */
    private static final int ADD_DAMAGE = 123;

    private DamageReport damageReport;
    private long carId;

    //views
    private RecyclerView topRecyclerView;

    //data
    private SideZoneRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damage_report_details);

        // Made on the thread that runs onCreate, so the posted runnables below touch views there,
        // whatever thread the API callbacks run on.
        final Handler handler = new Handler();

        if (UserManager.getInstance().getCurrentUser() == null || UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() == null) {
            finish();
            return;
        }

        carId = UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().getCarId();
        ApiGetDamageReport apiGetDamageReport = new ApiGetDamageReport(this);
        apiGetDamageReport.request(carId, new TAction<DamageReport>() {
            @Override
            public void execute(DamageReport report) {
                // Stored before the post so loadUi, running later, reads the new report.
                damageReport = report;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Back may have closed the screen before the report arrived.
                        if (isFinishing()) {
                            return;
                        }
                        loadUi();
                    }
                });

            }
        }, new TAction<String>() {
            @Override
            public void execute(String s) {
                // The error text is ignored; a failed fetch just closes the screen.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }

    private void loadUi() {
        ViewCompat.setElevation(findViewById(R.id.top_bar_layout), DpUtils.getPixelsFromDP(this, 10));

        topRecyclerView = (RecyclerView) findViewById(R.id.top_recycler_view);

        ((ImageView) findViewById(R.id.right_image_button)).setVisibility(View.INVISIBLE);
        // With no reservation, car or nickname, the title is formatted with an empty string in
        // place of the nickname.
        if (UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() == null || UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().getCar() == null || UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().getCar().getNickname() == null) {
            ((TextView) findViewById(R.id.title_text)).setText(getResources().getString(R.string.damage_title, ""));
        } else {
            ((TextView) findViewById(R.id.title_text)).setText(getResources().getString(R.string.damage_title, UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().getCar().getNickname()));
        }

        ((TextView) findViewById(R.id.subtitle_text)).setText(damageReport.getNumberOfHitsString());
        ((TextView) findViewById(R.id.subtitle_text)).setVisibility(View.VISIBLE);

        // Creates the adapter, so it must run before adapter.setSelectedSide below.
        loadTopRecyclerView();

        // With null or empty sides no details fragment is shown and no side is selected.
        if (damageReport.getSides() != null && damageReport.getSides().size() > 0) {
            loadFragment(damageReport.getSides().get(0));

            adapter.setSelectedSide(damageReport.getSides().get(0));
            adapter.notifyDataSetChanged();
        }

        findViewById(R.id.add_damage_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any record left in the shared AddReportManager before the add flow opens.
                AddReportManager.getInstance().setCurrentDamageRecord(null);
                startActivityForResult(new Intent(DamageReportDetailsActivity.this, AddDamagePart1Activity.class), ADD_DAMAGE);
            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the reservation has gone by the time of the tap, nothing happens and the
                // screen stays open.
                if (UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() != null){
                    ApiApproveDamageReport apiApproveDamageReport = new ApiApproveDamageReport(DamageReportDetailsActivity.this);
                    // Both callbacks are null, so the reply is not awaited; the screen closes
                    // without waiting for it.
                    apiApproveDamageReport.request(UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().getId(), null, null);
                    // MainActivity shows the driving options on RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    private void loadTopRecyclerView() {
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        topRecyclerView.setLayoutManager(horizontalLayoutManager);

        adapter = new SideZoneRecyclerViewAdapter(this, damageReport, getAdapterTaction());
        topRecyclerView.setAdapter(adapter);
        topRecyclerView.addItemDecoration(new SpacesItemDecoration(DpUtils.getPixelsFromDP(this, 11.3f)));
    }

    /**
     * The adapter calls this action with the side the user picks, which replaces the details
     * fragment.
     */
    public TAction<SideRecord> getAdapterTaction() {
        return new TAction<SideRecord>() {
            @Override
            public void execute(SideRecord sideRecord) {
                loadFragment(sideRecord);
            }
        };
    }

    private void loadFragment(SideRecord sideRecord) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        SideReportDetailsFragment fragment = new SideReportDetailsFragment().setDamageRecord(sideRecord);
        // Replace keeps a single details fragment in the container, tagged "damage_report".
        transaction.replace(R.id.container, fragment, "damage_report");
        // Unlike commit(), this does not throw if the activity's state has already been saved, for
        // example when a side is loaded after the screen has gone to the background.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the add flow is passed on and closes this screen; any other result
        // leaves it open.
        if (requestCode == ADD_DAMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so the caller receives the default RESULT_CANCELED.
        finish();
    }
}
