/*
 * First of two steps for recording a car damage: the user picks a car side in a horizontal list
 * inside the ListView header, a zone through ZonePickerDialog and a damage type from the list.
 * Every choice is written straight into AddReportManager's current damage record, and the OK
 * button is shown only while checkPart1Valid passes. Picking a side clears the type and zone. OK
 * opens AddDamagePart2Activity for a result; RESULT_OK from it is passed on and closes this screen
 * too, while back discards the record. getHeader must run before loadDamage or the default side
 * selection, because it creates topAdapter and selectZoneBtnText.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.caches.DamageTypeCache;
import com.prironia.malta_a2b.framework.caches.SideTypeCache;
import com.prironia.malta_a2b.framework.managers.AddReportManager;
import com.prironia.malta_a2b.framework.models.damage_report.DamageType;
import com.prironia.malta_a2b.framework.models.damage_report.SideType;
import com.prironia.malta_a2b.framework.models.damage_report.ZoneType;
import com.prironia.malta_a2b.ui.adapters.DamageTypeAdapter;
import com.prironia.malta_a2b.ui.adapters.SideZoneSelectRecyclerViewAdapter;
import com.prironia.malta_a2b.ui.adapters.SpacesItemDecoration;
import com.prironia.malta_a2b.ui.dialogs.ZonePickerDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.commonutils.DpUtils;
import com.monkeytechy.framework.interfaces.TAction;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AddDamagePart1Activity extends Activity {
    private RecyclerView                     topRecyclerView;
    private SideZoneSelectRecyclerViewAdapter topAdapter;
    private FontableTextView                  selectZoneBtnText;
    private View                              selectZoneBtn;
    private DamageTypeAdapter                 adapter;
    private ZoneType                        selectedZoneType;

    /**
     * Request code that onActivityResult matches to recognise the result of part 2.
     */
    private final static int NEXT_PART = 3212;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_damage_part1);
        loadUi();
    }

    private void loadUi(){
        ((TextView)findViewById(R.id.title_text)).setText(getResources().getString(R.string.damage_addNewDamage));
        ((TextView)findViewById(R.id.subtitle_text)).setText("1/2");
        ((TextView)findViewById(R.id.subtitle_text)).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.right_image_button)).setImageResource(R.drawable.x);
        ((ImageView)findViewById(R.id.right_image_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without touching the current damage record, unlike
                // onBackPressed.
                finish();
            }
        });

        // preload image
        for (DamageType damageType : DamageTypeCache.getInstance().getAllObjects()) {
            // NetworkPolicy.OFFLINE keeps these prefetches from going to the network, so they only
            // warm Picasso's cache with images already stored on the device.
            Picasso.with(this).load(damageType.getTypePicUrlBigGray())
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .fetch();

            Picasso.with(this).load(damageType.getTypePicUrlBigSelected())
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .fetch();
        }


        ListView listview = (ListView) findViewById(R.id.list_view);
        // This first getHeader call inflates the header and creates topAdapter and
        // selectZoneBtnText; removing before adding keeps the one cached header view from being
        // listed twice.
        listview.removeHeaderView(getHeader());
        listview.addHeaderView(getHeader());
        adapter = new DamageTypeAdapter(this);
        // A tapped type is stored in the record at once, then OK visibility is re-evaluated.
        adapter.setOnAdpaterItemClick(new DamageTypeAdapter.OnAdpaterItemClick() {
            @Override
            public void onClick(DamageType damageType) {
                AddReportManager.getInstance().getCurrentDamageRecord().setDamageType(damageType);
                verifySelection();
            }
        });
        listview.setAdapter(adapter);

        findViewById(R.id.ok_btn_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddDamagePart1Activity.this, AddDamagePart2Activity.class);
                // The outcome of part 2 is handled in onActivityResult through NEXT_PART.
                startActivityForResult(intent, NEXT_PART);
            }
        });
        // A record with an id is an existing damage being edited, so its side, zone and type are
        // restored; a new record defaults to the first cached side.
        if (AddReportManager.getInstance().getCurrentDamageRecord().getId() != null) {
            loadDamage();
        }
        else{
            if (SideTypeCache.getInstance().getAllObjects()!=null && SideTypeCache.getInstance().getAllObjects().size()>0){
                // The cache's collection is copied into a list only to take its first element, and
                // running the side action directly resets type and zone and stores the side
                // exactly as a user tap would.
                topAdapter.setSelectedSide(new ArrayList<>(SideTypeCache.getInstance().getAllObjects()).get(0));
                getAdapterTaction().execute(new ArrayList<>(SideTypeCache.getInstance().getAllObjects()).get(0));
            }
        }


    }

    private void loadDamage() {
        topAdapter.setSelectedSide(AddReportManager.getInstance().getCurrentDamageRecord().getCarSide());
        setSelectedZone(AddReportManager.getInstance().getCurrentDamageRecord().getCarSideZone());
        adapter.setSelectedDamageType(AddReportManager.getInstance().getCurrentDamageRecord().getDamageType());
        adapter.notifyDataSetChanged();
    }


    //*** header view ***********************
    private View headerView;
    /**
     * Built once and cached in headerView, so repeated calls return the same view and adapters.
     */
    private View getHeader(){
        if (headerView==null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflater.inflate(R.layout.header_add_damage_record_part_1, null);

            // recycler view
            topRecyclerView = (RecyclerView) headerView.findViewById(R.id.top_recycler_view);
            selectZoneBtn = headerView.findViewById(R.id.select_zone_btn);
            selectZoneBtnText = (FontableTextView) headerView.findViewById(R.id.select_zone_btn_text);


            // initialize adapter
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            topRecyclerView.setLayoutManager(layoutManager);
            // Tapping a side in this adapter runs the side action, which clears type and zone for
            // the new side.
            topAdapter = new SideZoneSelectRecyclerViewAdapter(AddDamagePart1Activity.this, getAdapterTaction());
            topRecyclerView.setAdapter(topAdapter);
            topRecyclerView.addItemDecoration(new SpacesItemDecoration(DpUtils.getPixelsFromDP(this, 11.3f)));

            selectZoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog gets the side selected now, and the zone chosen there comes back
                    // through setSelectedZone.
                    new ZonePickerDialog(AddDamagePart1Activity.this,
                            topAdapter.getSelectedSide(),
                            getSelectZoneAction()).show();
                }
            });
        }

        return headerView;
    }

    private TAction<ZoneType> getSelectZoneAction(){
        return new TAction<ZoneType>() {
            @Override
            public void execute(ZoneType zoneType) {
                setSelectedZone(zoneType);
            }
        };
    }

    /**
     * Order matters: the type is cleared in both adapter and record before the side is stored, and
     * setSelectedZone(null) clears the zone and already checks validity before the final
     * verifySelection.
     */
    private TAction<SideType> getAdapterTaction(){
        return new TAction<SideType>() {
            @Override
            public void execute(SideType sideType) {
                adapter.setSelectedDamageType(null);
                adapter.notifyDataSetChanged();
                AddReportManager.getInstance().getCurrentDamageRecord().setDamageType(null);
                AddReportManager.getInstance().getCurrentDamageRecord().setCarSide(sideType);
                setSelectedZone(null);
                verifySelection();
            }
        };
    }

    private void verifySelection(){
        // GONE rather than INVISIBLE, so the button takes no layout space while part 1 is
        // incomplete.
        findViewById(R.id.ok_btn_layout).setVisibility(AddReportManager.getInstance().checkPart1Valid() ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the field, the record's zone and the button text in step; null shows the hint string
     * at half opacity with font index 4, otherwise the zone name at full opacity with font index
     * 2.
     */
    private void setSelectedZone(ZoneType zoneType){
        selectedZoneType = zoneType;
        AddReportManager.getInstance().getCurrentDamageRecord().setCarSideZone(zoneType);
        verifySelection();
        if (selectedZoneType == null){
            selectZoneBtnText.setFont(4);
            selectZoneBtnText.setAlpha(0.5f);
            selectZoneBtnText.setText(getResources().getString(R.string.damage_hitZone));
        }
        else{
            selectZoneBtnText.setFont(2);
            selectZoneBtnText.setAlpha(1);
            selectZoneBtnText.setText(zoneType.getName());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful part 2 closes this screen and passes RESULT_OK upward; any other
        // result returns here with the selections intact.
        if (requestCode == NEXT_PART && resultCode == RESULT_OK){
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the record on back means the next damage entry starts from an empty selection.
        AddReportManager.getInstance().setCurrentDamageRecord(null);
        super.onBackPressed();
    }
}
