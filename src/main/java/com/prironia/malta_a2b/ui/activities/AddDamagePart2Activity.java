/*
 * Second step of adding a damage record: the user types a description and attaches pictures from
 * the camera or gallery, then saves the record and either starts another damage or goes to a
 * preview. All data lives in the current damage record held by AddReportManager, which the
 * description watcher writes to, the image adapter is built from, and verifySelection checks to
 * enable or disable the bottom buttons. Adding a picture runs in order: a source button sets
 * addPictureMode, missing permissions are requested one by one through onRequestPermissionsResult,
 * MultiSourceMediaSetter opens the source, and onActivityResult uploads the chosen file and adds
 * the returned URL to the list.
 */
package com.prironia.malta_a2b.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.AddReportManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiUploadImage;
import com.prironia.malta_a2b.framework.services.MultiSourceMediaSetter;
import com.prironia.malta_a2b.ui.adapters.DamageImageAdderRecyclerViewAdapter;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

/**
 * Create a new entry to the damage record(new report/upload damage)
 */

public class AddDamagePart2Activity extends Activity {

    /**
     * Values of addPictureMode: NONE means no source is waiting to be opened; the other two record
     * which button started the current permission chain.
     */
    private static final int NONE = 0;
    private static final int ADD_FROM_CAMERA = 1;
    private static final int ADD_FROM_GALLERY = 2;
    /**
     * Request codes for the one-permission requests; onRequestPermissionsResult uses them to tell
     * which permission was just answered and what to ask for next.
     */
    private static final int CAMERA_REQUEST_CODE = 3221;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1421;
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 2331;


    /**
     * The horizontal list of the record's pictures; the adapter also supplies the header whose
     * click opens the source chooser panel.
     */
    private RecyclerView imagesRecyclerView;
    private DamageImageAdderRecyclerViewAdapter adapter;

    /**
     * Kept across the asynchronous permission dialogs so the final grant opens the source the user
     * picked; a permission callback resets it to NONE after opening.
     */
    private int addPictureMode = NONE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come first because loadUi and verifySelection look up views by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_damage_part2);


        // verifySelection runs after loadUi because setOnClickListener makes a view clickable
        // again, which would undo a disabled state set earlier.
        loadUi();
        verifySelection();

    }

    /**
     * Initialize and link all uis, handle clicks.
     */

    private void loadUi() {
        //init top bar title, subtitle, right iv
        ((TextView) findViewById(R.id.title_text)).setText(getResources().getString(R.string.damage_addNewDamage));
        ((TextView) findViewById(R.id.subtitle_text)).setText("2/2");
        ((TextView) findViewById(R.id.subtitle_text)).setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.right_image_button)).setImageResource(R.drawable.back);
        ((ImageView) findViewById(R.id.right_image_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The panel is hidden (height 0) and cannot be dragged, so it opens only through the
        // adapter header click and closes through back, the curtain, or a source button.
        final SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        slideLayout.setMinimumHeight(0);
        slideLayout.setPanelHeight(0);
        slideLayout.setTouchEnabled(false);
        slideLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The curtain covers the screen only while the panel is fully expanded; tapping it
                // goes through onBackPressed, which collapses the panel.
                findViewById(R.id.curtain_view).setVisibility(newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED) ? View.VISIBLE : View.GONE);
            }
        });

        findViewById(R.id.curtain_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.camera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is stored before any permission check, since the source may be opened
                // later from onRequestPermissionsResult rather than here.
                addPictureMode = ADD_FROM_CAMERA;
                slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                // Permissions are requested one at a time,
                // CAMERA then READ then WRITE, and onRequestPermissionsResult continues the chain.
                // The camera opens only once all three are granted.
                if (ContextCompat.checkSelfPermission(AddDamagePart2Activity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(AddDamagePart2Activity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
                } else if (ContextCompat.checkSelfPermission(AddDamagePart2Activity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(AddDamagePart2Activity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                } else if (ContextCompat.checkSelfPermission(AddDamagePart2Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(AddDamagePart2Activity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                } else {
                    MultiSourceMediaSetter.openCamera(AddDamagePart2Activity.this);
                }
            }
        });

        findViewById(R.id.gallery_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPictureMode = ADD_FROM_GALLERY;
                slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                // The gallery needs no camera permission, so its chain starts at READ and skips
                // the CAMERA request.
                if (ContextCompat.checkSelfPermission(AddDamagePart2Activity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(AddDamagePart2Activity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                } else if (ContextCompat.checkSelfPermission(AddDamagePart2Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(AddDamagePart2Activity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                } else {
                    MultiSourceMediaSetter.openGallery(AddDamagePart2Activity.this);
                }
            }
        });

        initImagesRecyclerView();

        ((EditText) findViewById(R.id.desc_edit_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text goes to the Hebrew or the English description depending on the user's
                // RTL setting; the other language's field is left as it was.
                if (UserManager.getInstance().isRtl()) {
                    AddReportManager.getInstance().getCurrentDamageRecord().setDamageDescriptionHeb(s.toString());
                } else {
                    AddReportManager.getInstance().getCurrentDamageRecord().setDamageDescriptionEng(s.toString());
                }

                // Re-evaluated on every edit so the buttons follow the record's validity as the
                // user types.
                verifySelection();
            }
        });


        findViewById(R.id.add_another_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar stays visible until the save callback; View.post moves the
                // follow-up work onto the UI thread whatever thread the callback arrives on.
                findViewById(R.id.pb).setVisibility(View.VISIBLE);
                AddReportManager.getInstance().saveDamageRecord(new Action() {
                    @Override
                    public void execute() {
                        findViewById(R.id.add_another_btn).post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                // Opens a fresh part 1 for the next damage and closes this step
                                // with RESULT_OK so the caller knows the record was saved.
                                startActivity(new Intent(AddDamagePart2Activity.this, AddDamagePart1Activity.class));
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                    }
                }, null);
            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.pb).setVisibility(View.VISIBLE);
                AddReportManager.getInstance().saveDamageRecord(new Action() {
                    @Override
                    public void execute() {
                        findViewById(R.id.add_another_btn).post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                // Same save flow as the add-another button, but continues to the
                                // preview of the new damages instead of part 1.
                                startActivity(new Intent(AddDamagePart2Activity.this, NewDamagesPreviewActivity.class));
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                    }
                }, null);
            }
        });

        // A record that already has an id is being edited, so its stored description and pictures
        // are filled into the views.
        if (AddReportManager.getInstance().getCurrentDamageRecord().getId() != null) {
            loadDamage();
        }
    }

    private void loadDamage() {
        ((EditText) findViewById(R.id.desc_edit_text)).setText(AddReportManager.getInstance().getCurrentDamageRecord().getDamageDescription());
        // The adapter is given the record's picture list and redrawn, so pictures already on the
        // record appear.
        adapter.setImagesUrl(AddReportManager.getInstance().getCurrentDamageRecord().getPicsUrls());
        adapter.notifyDataSetChanged();
    }

    /**
     * Change bottom bar aspect and functionality depend on user selection
     */

    private void verifySelection() {
        // Invalid state dims the bar to half opacity and makes both buttons unclickable;
        // checkPart2Valid is asked once for each of the three settings.
        findViewById(R.id.bottom_buttons_layout).setAlpha(AddReportManager.getInstance().checkPart2Valid() ? 1.0f : 0.5f);
        findViewById(R.id.add_another_btn).setClickable(AddReportManager.getInstance().checkPart2Valid());
        findViewById(R.id.ok_btn).setClickable(AddReportManager.getInstance().checkPart2Valid());
    }

    /**
     * Handle images recycler view
     */

    private void initImagesRecyclerView() {
        imagesRecyclerView = (RecyclerView) findViewById(R.id.images_recycler_view);
        // Horizontal and not reversed: pictures scroll left to right in list order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        imagesRecyclerView.setLayoutManager(linearLayoutManager);

        ArrayList<String> picUrls = AddReportManager.getInstance().getCurrentDamageRecord().getPicsUrls();

        // The adapter starts from the record's current picture URLs; its header acts as the
        // add-picture button.
        adapter = new DamageImageAdderRecyclerViewAdapter(this, picUrls);
        adapter.setOnHeaderClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
                // Expands the source chooser only if the panel exists and is not already expanded,
                // so repeated header taps do nothing.
                if (slideLayout != null && slideLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });
        imagesRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel; only when it is already collapsed (or missing) does it
        // leave this step with RESULT_CANCELED.
        final SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        if (slideLayout == null || slideLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Any state other than COLLAPSED, such as EXPANDED or ANCHORED, is collapsed instead
            // of finishing.
            slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Continues the chain started by the buttons. Example for the camera with nothing granted:
        // CAMERA is granted here, READ is requested; its grant requests WRITE; that grant opens
        // the camera and resets the mode.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST_CODE) {
            // Every request here asks for exactly one permission, so index 0 is the one just asked
            // for. A denial, or an interrupted request with no results, ends the chain silently.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permissions granted earlier are skipped, so a single grant here can open the
                // source directly.
                if (ContextCompat.checkSelfPermission(AddDamagePart2Activity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(AddDamagePart2Activity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                } else if (ContextCompat.checkSelfPermission(AddDamagePart2Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(AddDamagePart2Activity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                } else {
                    // If the mode is NONE no source opens; the mode is cleared either way.
                    if (addPictureMode == ADD_FROM_CAMERA) {
                        MultiSourceMediaSetter.openCamera(this);
                    } else if (addPictureMode == ADD_FROM_GALLERY) {
                        MultiSourceMediaSetter.openGallery(this);
                    }
                    addPictureMode = NONE;
                }
            }
        } else if (requestCode == READ_EXTERNAL_STORAGE_REQUEST_CODE) {
            // Reached directly from the gallery button or after the CAMERA grant; only WRITE can
            // remain to be asked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(AddDamagePart2Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(AddDamagePart2Activity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                } else {
                    if (addPictureMode == ADD_FROM_CAMERA) {
                        MultiSourceMediaSetter.openCamera(this);
                    } else if (addPictureMode == ADD_FROM_GALLERY) {
                        MultiSourceMediaSetter.openGallery(this);
                    }
                    addPictureMode = NONE;
                }
            }
        } else if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // Last link of the chain: nothing else is checked, the pending source is opened.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (addPictureMode == ADD_FROM_CAMERA) {
                    MultiSourceMediaSetter.openCamera(this);
                } else if (addPictureMode == ADD_FROM_GALLERY) {
                    MultiSourceMediaSetter.openGallery(this);
                }
                addPictureMode = NONE;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // image picker results
        if ((requestCode == MultiSourceMediaSetter.CAMERA_REQUEST_CODE || requestCode == MultiSourceMediaSetter.GALLERY_REQUEST_CODE) && resultCode == RESULT_OK) {
            findViewById(R.id.pb).setVisibility(View.VISIBLE);
            // Created here on the UI thread, where onActivityResult runs, so the upload callbacks
            // can post their view updates back to it.
            final Handler handler = new Handler();
            // The setter first turns the result into a local file path; that path is uploaded, and
            // only the URL returned by the server is shown in the list.
            MultiSourceMediaSetter.onActivityResultURL(this, requestCode, resultCode, data, new TAction<String>() {
                @Override
                public void execute(String imagePath) {
                    new ApiUploadImage(AddDamagePart2Activity.this).request(imagePath, new TAction<String>() {
                        @Override
                        public void execute(final String url) {


                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter gets the server URL, not the local path, and is
                                    // fully redrawn to show the new picture.
                                    adapter.addUrl(url);
                                    adapter.notifyDataSetChanged();
                                    findViewById(R.id.pb).setVisibility(View.GONE);
                                    // The record now has a picture: the buttons may be enabled.
                                    verifySelection();

                                }
                            });

                        }
                    }, new TAction<String>() {
                        @Override
                        public void execute(String error) {
                            // An upload failure hides the progress bar and shows a short toast; no
                            // URL is added and the buttons keep their state.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.pb).setVisibility(View.GONE);
                                    Toast.makeText(AddDamagePart2Activity.this, "Error while loading image", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    });
                }
            }, new Action() {
                @Override
                public void execute() {
                    // Runs when the picker result cannot be turned into a file path; the upload is
                    // never started.
                    findViewById(R.id.pb).setVisibility(View.GONE);
                    Toast.makeText(AddDamagePart2Activity.this, "Error while loading image", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
