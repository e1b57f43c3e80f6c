/*
 * Lets the user pick a location by typing a query, lists matching saved addresses and geocoded
 * results, and on a tap stores the chosen position in LocManager and closes with RESULT_OK. Every
 * text change in the search field starts a geocoding request. Its reply is posted back to the main
 * thread, merged after the matching saved addresses, and shown only if the field still holds the
 * same query. A row whose coordinates are missing is first resolved through its address id. A
 * row's more-options action opens a hidden sliding panel whose home, work and place buttons save
 * the address as a favorite through the server API.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.framework.serverapi.outer.GeocodingService;
import com.prironia.malta_a2b.framework.serverapi.users.ApiCreateFavorite;
import com.prironia.malta_a2b.ui.adapters.NewSelectLocationAdapter;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableEditText;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

public class FindLocationActivity extends Activity {
	
	/**
	 * Intent extra key; start stores whether the caller is MainActivity, and onCreate reads it
	 * with a default of false.
	 */
	private static final String IS_FROM_MAP_ACTIVITY = "is_from_map_activity";
	/**
	 * Request code used both when launching this screen and in onActivityResult to pass an OK
	 * result from a child activity up the chain.
	 */
	public static final int SELECT_LOCATION = 211;
	
	private NewSelectLocationAdapter adapter;
	
	/**
	 * Written on every global layout by the listener from initKeyboardDetect and read by
	 * saveFavoriteAddressAs to decide whether to delay opening the panel.
	 */
	private boolean isKeyboardVisible;
	/**
	 * Set on the first geocoding failure of a search and not cleared here, so the search's gateway
	 * error dialog shows at most once per instance of this screen.
	 */
	private boolean geoCodingError = false;

	private FontableTextView titleText;
 	private FontableTextView subtitleText;
	private ImageView leftImageButton;
    private ImageView rightImageButton;
    private FrameLayout leftNotificationButtonLayout;
    private FontableTextView notificationCounterText;
	private ListView listView;
	private FrameLayout topSearchBarLayout;
 	private FontableEditText searchLocationButton;
	private FontableTextView emptyListTextView;
	private ImageButton searchLocationButtonIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_new_find_location);
	    
	    initKeyboardDetect();

	    boolean isFromMapActivity = getIntent().getBooleanExtra(IS_FROM_MAP_ACTIVITY, false);
	    // A caller that is MainActivity gets the 95% white background; any other caller gets plain
	    // white.
	    findViewById(R.id.main_layout).setBackgroundColor(getResources().getColor(isFromMapActivity ? R.color.white_95 : R.color.white));

	    loadUi();
    
    }


	private void initKeyboardDetect() {
	    final View root = findViewById(android.R.id.content);

	    ViewTreeObserver observer = root.getViewTreeObserver();
	    ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	            // The keyboard is taken as shown when the content view shrinks by more than its top offset
	            int diffHeight = root.getRootView().getHeight() - root.getHeight();
	            Rect r = new Rect();
	            Window w = getWindow();
	            w.getDecorView().getWindowVisibleDisplayFrame(r);
	            // With a top offset of 0 and a root view 1920 px tall, a content view of 1200 px
	            // gives a gap of 720 and marks the keyboard visible, while a gap of 0 marks it
	            // hidden.
	            int contentViewTop = w.findViewById(Window.ID_ANDROID_CONTENT).getTop();

	            if (diffHeight <= contentViewTop) {
	                isKeyboardVisible = false;
	            } else {
	                isKeyboardVisible = true;
	            }
	        }
	    };
	    observer.addOnGlobalLayoutListener(listener);
	}

	/**
	 * Binds views and wires the list adapter and search watcher, then fills the search field last,
	 * because setting its text fires the watcher, which needs the adapter and views already in
	 * place.
	 */
	private void loadUi() {
	
		titleText = (FontableTextView) findViewById(R.id.title_text);
		subtitleText = (FontableTextView) findViewById(R.id.subtitle_text);
		leftImageButton = (ImageView) findViewById(R.id.left_image_button);
		rightImageButton = (ImageView) findViewById(R.id.right_image_button);
		rightImageButton.setImageResource(R.drawable.back);
		leftNotificationButtonLayout = (FrameLayout) findViewById(R.id.left_notification_button_layout);
		notificationCounterText = (FontableTextView) findViewById(R.id.notification_counter_text);
		listView = (ListView) findViewById(R.id.list_view);
		topSearchBarLayout = (FrameLayout) findViewById(R.id.top_search_bar_layout);
		searchLocationButton = (FontableEditText) findViewById(R.id.search_location_button);
		searchLocationButtonIcon = (ImageButton) findViewById(R.id.search_location_button_icon);
		emptyListTextView = (FontableTextView) findViewById(R.id.empty_list_text_view);

		
		titleText.setText(getResources().getString(R.string.search_chooseOriginLocation));

		// Panel height 0 hides the panel completely while collapsed, and with touch disabled it
		// opens only from code, in saveFavoriteAddressAs.
		final SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		slideLayout.setMinimumHeight(0);
		slideLayout.setPanelHeight(0);
		slideLayout.setTouchEnabled(false);
		// Tapping the faded area over the content closes the panel again.
		slideLayout.setFadeOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			}
		});
		adapter = new NewSelectLocationAdapter(this, new TAction<LatLngAddress>() {
			@Override
			public void execute(final LatLngAddress address) {
				// Both coordinates must be nonzero to count as resolved, so an address with lat
				// 35.9 and lng 0 is treated as missing coordinates. With no address id to resolve
				// it by, the screen closes without RESULT_OK; otherwise the full details are
				// fetched by id first.
				if ((address.getLat() != 0 && address.getLng() != 0) || address.getAddressId() == null) {
					if (address.getLat() != 0 && address.getLng() != 0) {
						moveCameraToAddress(address);
					} else {
						finish();
					}
				} else {
					getAddressFullDetails(address, new TAction<LatLngAddress>() {
						@Override
						public void execute(LatLngAddress address) {
							moveCameraToAddress(address);
						}
					});
				}
			}
		});
		adapter.setOnMoreOptionsClick(new NewSelectLocationAdapter.OnMoreOptionsClick() {
			@Override
			public void onClick(final LatLngAddress latLngAddress) {
				// Same three-way choice as a row tap, but a resolved address opens the favorites
				// panel after hiding the keyboard instead of being returned.
				if ((latLngAddress.getLat() != 0 && latLngAddress.getLng() != 0) || latLngAddress.getAddressId() == null) {
					if (latLngAddress.getLat() != 0 && latLngAddress.getLng() != 0) {
						closeKeyboaredIfNeeded();
						saveFavoriteAddressAs(latLngAddress);
					} else {
						finish();
					}
				} else {
					getAddressFullDetails(latLngAddress, new TAction<LatLngAddress>() {
						@Override
						public void execute(LatLngAddress address) {
							closeKeyboaredIfNeeded();
							saveFavoriteAddressAs(address);
						}
					});
				}
			}
		});
		
		// The empty view shows whichever message the search path last set on it.
		listView.setEmptyView(emptyListTextView);
		listView.setAdapter(adapter);

		
		searchLocationButtonIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher's empty branch, which reloads the saved
				// addresses and restores the search icon.
				if (!searchLocationButton.getText().toString().isEmpty()) {
					searchLocationButton.setText("");
		        }
			}
		});
		searchLocationButton.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				// A non-empty query turns the icon into a clear button and starts a geocoding
				// request for every change, with no debounce.
				if (s != null && !s.toString().isEmpty()) {
					searchLocationButtonIcon.setImageResource(R.drawable.x);
					// Created here in a text-change callback on the main thread, so replies posted
					// through it run on the main thread whatever thread the service calls back on.
					final Handler handler = new Handler();
					final String searchFor = s.toString();
					new GeocodingService(FindLocationActivity.this).getFullLocationAndCoordsListFromAddress(searchFor, new TAction<ArrayList<LatLngAddress>>() {
						@Override
						public void execute(final ArrayList<LatLngAddress> latLngAddresses) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Saved addresses whose text contains the query, ignoring
									// case, come first; for the query "val" a saved "Valletta
									// Gate" matches.
									ArrayList<LatLngAddress> addressList = new ArrayList<LatLngAddress>();
									for (LatLngAddress addr : UserManager.getInstance().getAllSavedAddresses()) {
										if (addr.getAddress() != null && addr.getAddress().toLowerCase().contains(searchFor.toLowerCase())) {
											addressList.add(addr);
										}
									}
									
									if (latLngAddresses != null) {
										for (LatLngAddress latLngAddress : latLngAddresses) {
											// Geocoded results are appended only if the list holds
											// no equal entry, so a saved address that the service
											// also returns appears once.
											if (!addressList.contains(latLngAddress)) {
												addressList.add(latLngAddress);
											}
										}
									}

									// Replies can arrive out of order; a reply for "Val" that
									// lands after the field reads "Vall" is dropped, so the older
									// result cannot overwrite the newer list.
									if (searchFor.equals(searchLocationButton.getText().toString())) {
										adapter.reloadList(addressList);
										if ((addressList == null || addressList.isEmpty()) && !searchLocationButton.getText().toString().isEmpty()) {
											emptyListTextView.setText(getResources().getString(R.string.findLocation_emptyTextView_dontFindLocation_msg));
										}
									}
								}
							});
						}
					}, new TAction() {
						@Override
						public void execute(Object errorMsg) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (!geoCodingError) {
										geoCodingError = true;
										new ErrorDialog(FindLocationActivity.this, getResources().getString(R.string.error_gatewayNotFound)).show();
									}
								}
							});
						}
					});
				} else {
					// An empty query shows the full saved list with the default empty message.
					ArrayList<LatLngAddress> addressList = UserManager.getInstance().getAllSavedAddresses();
					
					adapter.reloadList(addressList);
					emptyListTextView.setText(getResources().getString(R.string.findLocation_emptyTextView_msg));
					searchLocationButtonIcon.setImageResource(R.drawable.search);
				}
			}
		});
		
		// Either branch sets the text and so fires the watcher. A known map address starts a
		// search for it with the cursor at its end, while an empty field loads the saved addresses
		// and takes focus.
		if (LocManager.getInstance().getCurrentMapAddress() != null) {
			searchLocationButton.setText(LocManager.getInstance().getCurrentMapAddress());
			searchLocationButton.setSelection(LocManager.getInstance().getCurrentMapAddress().length());
		} else {
			searchLocationButton.setText("");
			searchLocationButton.requestFocus();
		}
		
		rightImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routed through onBackPressed, so an open panel is collapsed before the screen is
				// left.
				onBackPressed();
			}
		});
		
	}


	private void moveCameraToAddress(LatLngAddress address) {
		// Only addresses of type 0 are saved to shared preferences before being returned.
		if(address.getType() == 0) {
			address.saveToSP();
		}
		// The result carries no Intent data, so the chosen point and label are handed over only
		// through LocManager.
		LocManager.getInstance().setCurrentMapPosition(address.getLatLng(), address.getAddress());
		
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Hides the soft keyboard for the focused view; with nothing focused there is no window token
	 * to pass, so it returns at once.
	 */
	private void closeKeyboaredIfNeeded() {
		View focusedView = FindLocationActivity.this.getCurrentFocus();
		if (focusedView == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Resolves an address by its id and hands the full address to onSuccess on the main thread
	 * through the list view's queue. On failure it shows the gateway error dialog and onSuccess is
	 * never called, so the tap has no further effect.
	 */
	private void getAddressFullDetails(final LatLngAddress address, final TAction<LatLngAddress> onSuccess) {
		new GeocodingService(this).getLocationAndCoordsListFromAddressId(address.getAddressId(), new TAction<LatLngAddress>() {
			@Override
			public void execute(final LatLngAddress latLngAddress) {

				listView.post(new Runnable() {
					@Override
					public void run() {
						if (onSuccess != null) {
							onSuccess.execute(latLngAddress);
						}			
					}
				});
			}
		}, new TAction() {
			@Override
			public void execute(Object errorMsg) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						new ErrorDialog(FindLocationActivity.this, getResources().getString(R.string.error_gatewayNotFound)).show();
					}
				});
			}
		});
	}
	

	private void saveFavoriteAddressAs(final LatLngAddress latLngAddress) {

		// Captured before the delayed runnable is posted. A visible keyboard gets 500 ms to close
		// before the panel expands; otherwise the panel expands at once.
		final boolean finalIsKeyboardVisible = isKeyboardVisible;

		final SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

		if (slideLayout != null) {

			if (slideLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
				slideLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
					}
				}, finalIsKeyboardVisible ? 500 : 0);
			}
		}
		
		// Each call rebinds the three buttons, replacing earlier listeners, so they always save
		// the address most recently passed in.
		findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.pb).setVisibility(View.VISIBLE);
				slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				// The progress bar stays visible until the request's success or error callback
				// hides it on the main thread; "home" is the favorite kind sent.
				new ApiCreateFavorite(FindLocationActivity.this).request(latLngAddress, "home", new Action() {
					@Override
					public void execute() {
						findViewById(R.id.home_btn).post(new Runnable() {
							@Override
							public void run() {
								// Setting the same text fires the watcher again, rerunning the
								// search and reloading the list.
								searchLocationButton.setText(searchLocationButton.getText().toString());
								
								findViewById(R.id.pb).setVisibility(View.GONE);
								new ErrorDialog(FindLocationActivity.this, 
										getResources().getString(R.string.favoritesPopup_title),
										getResources().getString(R.string.favoritesPopup_msgSuccess), 
										getResources().getString(R.string.errorPopup_okAction), null, 
										View.GONE).show();
							}
						});
						
					}
				}, new TAction<String>() {
					@Override
					public void execute(String error) {
						findViewById(R.id.home_btn).post(new Runnable() {
							@Override
							public void run() {
								findViewById(R.id.pb).setVisibility(View.GONE);
								new ErrorDialog(FindLocationActivity.this, 
										getResources().getString(R.string.errorPopup_title),
										getResources().getString(R.string.favoritesPopup_msgError), 
										getResources().getString(R.string.errorPopup_okAction), null)
											.show();
							}
						});
					}
				});
			}
		});
	
		// Same flow as the home button, sending the kind "work".
		findViewById(R.id.work_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.pb).setVisibility(View.VISIBLE);
				slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				new ApiCreateFavorite(FindLocationActivity.this).request(latLngAddress, "work", new Action() {
					@Override
					public void execute() {
						findViewById(R.id.work_btn).post(new Runnable() {
							@Override
							public void run() {
								searchLocationButton.setText(searchLocationButton.getText().toString());
								
								findViewById(R.id.pb).setVisibility(View.GONE);
								new ErrorDialog(FindLocationActivity.this, 
										getResources().getString(R.string.favoritesPopup_title),
										getResources().getString(R.string.favoritesPopup_msgSuccess), 
										getResources().getString(R.string.errorPopup_okAction), null, 
										View.GONE).show();
							}
						});
					}
				}, new TAction<String>() {
					@Override
					public void execute(String error) {
						findViewById(R.id.work_btn).post(new Runnable() {
							@Override
							public void run() {
								findViewById(R.id.pb).setVisibility(View.GONE);
								new ErrorDialog(FindLocationActivity.this, 
										getResources().getString(R.string.errorPopup_title),
										getResources().getString(R.string.favoritesPopup_msgError), 
										getResources().getString(R.string.errorPopup_okAction), null)
											.show();
							}
						});
					}
				});
			}
		});
		
		// Same flow as the home button, sending the kind "place".
		findViewById(R.id.fav_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.pb).setVisibility(View.VISIBLE);
				slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				new ApiCreateFavorite(FindLocationActivity.this).request(latLngAddress, "place", new Action() {
					@Override
					public void execute() {
						findViewById(R.id.fav_btn).post(new Runnable() {
							@Override
							public void run() {
								searchLocationButton.setText(searchLocationButton.getText().toString());
								
								findViewById(R.id.pb).setVisibility(View.GONE);
								new ErrorDialog(FindLocationActivity.this, 
										getResources().getString(R.string.favoritesPopup_title),
										getResources().getString(R.string.favoritesPopup_msgSuccess), 
										getResources().getString(R.string.errorPopup_okAction), null, 
										View.GONE).show();
							}
						});
					}
				}, new TAction<String>() {
					@Override
					public void execute(String error) {
						findViewById(R.id.fav_btn).post(new Runnable() {

							@Override
							public void run() {
								findViewById(R.id.pb).setVisibility(View.GONE);
								new ErrorDialog(FindLocationActivity.this, 
										getResources().getString(R.string.errorPopup_title),
										getResources().getString(R.string.favoritesPopup_msgError), 
										getResources().getString(R.string.errorPopup_okAction), null)
											.show();
							}
						});
					}
				});
				
			}
		});
		
	}
	
	
	
	
	
	/**
	 * Launches for a result with request code SELECT_LOCATION, flags whether the caller is
	 * MainActivity, and fades this screen in while the caller holds.
	 */
	public static void start(final Activity activity) {
		Intent intent = new Intent(activity, FindLocationActivity.class);
		intent.putExtra(IS_FROM_MAP_ACTIVITY, activity instanceof MainActivity);
		activity.startActivityForResult(intent, SELECT_LOCATION);
		activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}

	/**
	 * Fragment variant, so the result goes to the fragment's onActivityResult; the fragment must
	 * have both a view and an activity when called.
	 */
	public static void start(final Fragment fragment) {
		Intent intent = new Intent(fragment.getView().getContext(), FindLocationActivity.class);
		intent.putExtra(IS_FROM_MAP_ACTIVITY, fragment.getActivity() instanceof MainActivity);
		fragment.startActivityForResult(intent, SELECT_LOCATION);
		fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}

	/**
	 * Every finish, including the one after a pick, fades this screen out over the held caller.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.fade_out);
	}
	
	@Override
	public void onBackPressed() {

		SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

		// Back first collapses a panel in any state other than collapsed; only from the collapsed
		// state does it set RESULT_CANCELED and leave.
		if (slideLayout != null && !slideLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
			((SlidingUpPanelLayout) findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		} else {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
			overridePendingTransition(R.anim.hold, R.anim.fade_out);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 

		// An OK from a child launched with SELECT_LOCATION is passed on unchanged, and this screen
		// closes as well.
		if (requestCode == SELECT_LOCATION && resultCode == Activity.RESULT_OK) {
			setResult(resultCode);
			finish();
		}
		
	}

}
