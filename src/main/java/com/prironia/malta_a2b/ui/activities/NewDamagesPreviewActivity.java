/*
 * Shows the new damage reports held by AddReportManager for confirmation, with a header button to
 * add another report and an edit mode for deleting entries. The OK button sends an approval for
 * the current user's active reservation and closes; without an active reservation it shows an
 * error instead. setEditMode and the adapter's edit flag are changed together on every path that
 * enters or leaves edit mode: the edit button, the back press, and the delete callback when the
 * list empties. A RESULT_OK from the add-damage screen closes this one too.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.AddReportManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiApproveDamageReport;
import com.prironia.malta_a2b.ui.adapters.NewDamagePreviewAdapter;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.monkeytechy.framework.interfaces.Action;

public class NewDamagesPreviewActivity extends Activity {

    /**
     * Request code for AddDamagePart1Activity, started from the header button.
     */
    public static final int EDIT_DAMAGE = 323;
    private NewDamagePreviewAdapter adapter;
    private ListView listView;
    private View headerView;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_damages_preview);
        loadUi();
        setEditMode(false);
    }

    private void loadUi() {
        // find
        listView = (ListView) findViewById(R.id.list_view);
        // init
        ((ImageView) findViewById(R.id.right_image_button)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title_text)).setText(getResources().getString(R.string.damage_confirmNewDamageRecords));
        ((TextView) findViewById(R.id.subtitle_text)).setVisibility(View.GONE);
        //ok_btn
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() != null) {
                    // Both callbacks are null, so finish runs right after the request is issued
                    // and its outcome is not reported here.
                    new ApiApproveDamageReport(NewDamagesPreviewActivity.this).request(UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().getId(), null, null);
                    finish();
                } else{
                    new ErrorDialog(NewDamagesPreviewActivity.this, getResources().getString(R.string.error_gatewayNotFound)).show();
                }
            }
        });
        initListView();
    }

    /**
     * Swaps the OK button's visibility and the label and listener of edit_all_btn_text. Each call
     * installs the listener for the opposite mode, so the one button toggles between edit and
     * done.
     */
    private void setEditMode(boolean inEditMode) {
        if (inEditMode) {
            findViewById(R.id.ok_btn).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.edit_all_btn_text)).setText(getResources().getString(R.string.damage_doneEditing));
            findViewById(R.id.edit_all_btn_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.setInEditMode(false);
                    adapter.notifyDataSetChanged();
                    setEditMode(false);
                }
            });
        } else {
            findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.edit_all_btn_text)).setText(getResources().getString(R.string.damage_edit));
            findViewById(R.id.edit_all_btn_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.setInEditMode(true);
                    adapter.notifyDataSetChanged();
                    setEditMode(true);
                }
            });
        }
    }

    /**
     * Builds the adapter over the manager's report list, with R.id.empty_text as its empty view.
     */
    private void initListView() {
        adapter = new NewDamagePreviewAdapter(this, AddReportManager.getInstance().getNewDamagesReports());
        adapter.setEmptyView(findViewById(R.id.empty_text));
        // Removing before adding keeps the header from being attached twice if this runs again;
        // both calls use the same cached header view.
        listView.removeHeaderView(getHeaderView());
        listView.addHeaderView(getHeaderView());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        adapter.setOnDeleteAction(getOnDeleteAction());
    }

    private View getEmptyView() {
        if (emptyView == null) {
            LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            emptyView = inflate.inflate(R.layout.header_new_damages_preview, null);
        }
        return emptyView;
    }


    /**
     * Inflates the header once and caches it; its add-another button opens AddDamagePart1Activity
     * for a result.
     */
    private View getHeaderView() {
        if (headerView == null) {
            LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflate.inflate(R.layout.header_new_damages_preview, null);
            headerView.findViewById(R.id.add_another_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(NewDamagesPreviewActivity.this, AddDamagePart1Activity.class), EDIT_DAMAGE);
                }
            });
        }
        return headerView;
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back leaves edit mode instead of closing the screen.
        if (adapter != null && adapter.isInEditMode()) {
            adapter.setInEditMode(false);
            adapter.notifyDataSetChanged();
            setEditMode(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful add-damage flow returns RESULT_OK and this preview closes as well; any
        // other result keeps it open.
        if (requestCode == EDIT_DAMAGE && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * When the list becomes empty, the edit button is dimmed to half alpha and made unclickable,
     * and edit mode is left so the OK button shows again; with items left, the button is restored
     * to full alpha and made clickable.
     */
    public Action getOnDeleteAction() {
        return new Action() {
            @Override
            public void execute() {
                if (adapter.getCount() == 0) {
                    findViewById(R.id.edit_all_btn_text).setAlpha(0.5f);
                    findViewById(R.id.edit_all_btn_text).setClickable(false);
                    if (adapter != null && adapter.isInEditMode()) {
                        adapter.setInEditMode(false);
                        adapter.notifyDataSetChanged();
                        setEditMode(false);
                    }
                } else {
                    findViewById(R.id.edit_all_btn_text).setAlpha(1f);
                    findViewById(R.id.edit_all_btn_text).setClickable(true);
                }
            }
        };
    }
}
