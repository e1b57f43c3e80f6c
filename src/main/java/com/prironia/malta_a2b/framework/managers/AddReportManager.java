package com.prironia.malta_a2b.framework.managers;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.models.damage_report.DamageRecord;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiCreateDamageRecord;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiEditDamageRecord;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;

/**
 * The damage record being added or edited, and the records saved in this report.
 */
public class AddReportManager {

    private static AddReportManager instance;
    private DamageRecord currentDamageRecord;
    private final ArrayList<DamageRecord> newDamagesReports = new ArrayList<>();

    public static synchronized AddReportManager getInstance() {
        if (instance == null) {
            instance = new AddReportManager();
        }
        return instance;
    }

    /**
     * Never null: a new empty record is started when none is set.
     */
    public DamageRecord getCurrentDamageRecord() {
        if (currentDamageRecord == null) {
            currentDamageRecord = new DamageRecord();
        }
        return currentDamageRecord;
    }

    public void setCurrentDamageRecord(DamageRecord damageRecord) {
        currentDamageRecord = damageRecord;
    }

    /**
     * A side, a damage type, and a zone when the side has zones.
     */
    public boolean checkPart1Valid() {
        DamageRecord record = getCurrentDamageRecord();
        if (record.getCarSide() == null || record.getDamageType() == null) {
            return false;
        }
        boolean sideHasZones = record.getCarSide().getZones() != null && !record.getCarSide().getZones().isEmpty();
        return !sideHasZones || record.getCarSideZone() != null;
    }

    /**
     * A description and at least one picture.
     */
    public boolean checkPart2Valid() {
        DamageRecord record = getCurrentDamageRecord();
        String description = record.getDamageDescription();
        return description != null && !description.trim().isEmpty()
                && record.getPicsUrls() != null && !record.getPicsUrls().isEmpty();
    }

    /**
     * The records saved in this report; the list is live.
     */
    public ArrayList<DamageRecord> getNewDamagesReports() {
        return newDamagesReports;
    }

    /**
     * Creates the current record for the active reservation's car, or updates it when it has an
     * id. The saved records join the new records list, and the next record starts empty.
     */
    public void saveDamageRecord(final Action onSuccess, final TAction<String> onFail) {
        TAction<ArrayList<DamageRecord>> onSaved = new TAction<ArrayList<DamageRecord>>() {
            @Override
            public void execute(ArrayList<DamageRecord> records) {
                synchronized (AddReportManager.this) {
                    for (DamageRecord record : records) {
                        // an edited record is the cached instance already listed, updated in place
                        if (!newDamagesReports.contains(record)) {
                            newDamagesReports.add(record);
                        }
                    }
                    currentDamageRecord = null;
                }
                if (onSuccess != null) {
                    onSuccess.execute();
                }
            }
        };
        DamageRecord record = getCurrentDamageRecord();
        if (record.getId() != null) {
            new ApiEditDamageRecord(AutotelApplication.getContext()).request(record, onSaved, onFail);
            return;
        }
        User user = UserManager.getInstance().getCurrentUser();
        Reservation reservation = user == null ? null : user.getCurrentActiveReservation();
        if (reservation == null) {
            if (onFail != null) {
                onFail.execute(AutotelApplication.getContext().getString(R.string.general_error_msg));
            }
            return;
        }
        new ApiCreateDamageRecord(AutotelApplication.getContext()).request(reservation.getCarId(), reservation.getId(), record, onSaved, onFail);
    }
}
