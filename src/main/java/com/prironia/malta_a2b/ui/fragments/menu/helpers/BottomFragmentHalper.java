/*
 * Configures the sliding bottom panel of AutoTelMapFragment and reacts to its state changes.
 * Collapsing restores map scrolling, padding and the screen title, while expanding locks map
 * scrolling. The collapse branch is also where one-shot actions set by AutoTelMapHalper are run
 * and cleared.
 */
package com.prironia.malta_a2b.ui.fragments.menu.helpers;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.ui.activities.FindLocationActivity;
import com.prironia.malta_a2b.ui.fragments.menu.AutoTelMapFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class BottomFragmentHalper {

    public static void init(final AutoTelMapFragment fragment){
        final SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) fragment.getView().findViewById(R.id.sliding_layout);
        // With panel height 0 and a transparent fade colour, the collapsed panel is fully hidden,
        // and the map behind it is not dimmed when the panel opens.
        slidingUpPanelLayout.setShadowHeight(0);
        slidingUpPanelLayout.setCoveredFadeColor(Color.argb(0, 0, 0, 0));
        slidingUpPanelLayout.setMinimumHeight(0);
        slidingUpPanelLayout.setPanelHeight(0);

        fragment.getView().findViewById(R.id.search_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FindLocationActivity.start(fragment);
            }
        });

        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED){

                    fragment.notifyListenerOnSlidingBottomViewCollapsed();

                    fragment.getMap().getUiSettings().setScrollGesturesEnabled(true);

                    fragment.getMap().setPadding(0, 0, 0, 0);
                    // A pending collapse action replaces the default title restore. It is cleared
                    // after it runs, so it fires for one collapse only, and the location button
                    // and title are left to that action.
                    if(fragment.getOnSlideCollapseAction() != null){
                        fragment.getOnSlideCollapseAction().execute();
                        fragment.setOnSlideCollapseAction(null);
                    } else {
                        // Default restore: the subtitle shows the member's full name, or is blank
                        // and hidden when there is no current user.
                        fragment.showOrHideLocationButton(true);
                        ((TextView) fragment.getActivity().findViewById(R.id.title_text))
                                .setText(panel.getContext().getResources().getString(R.string.search_autoTelMap));
                        ((TextView) fragment.getActivity().findViewById(R.id.subtitle_text))
                                .setText(UserManager.getInstance().getCurrentUser() != null ? UserManager.getInstance().getCurrentUser().getMemberFullName() : "");
                        ((TextView) fragment.getActivity().findViewById(R.id.subtitle_text)).setVisibility(UserManager.getInstance().getCurrentUser() == null ? View.GONE : View.VISIBLE);
                    }
                    // Reset after the pending action has run. A retried markerClickAction is
                    // posted, so its new marker is set after this reset and not erased by it.
                    fragment.setCurrentWrapperMarker(null);
                }else if(newState == SlidingUpPanelLayout.PanelState.EXPANDED){
                    // While the panel is expanded the map cannot be panned, and bottom_fragment is
                    // raised above its sibling views.
                    fragment.getMap().getUiSettings().setScrollGesturesEnabled(false);
                    fragment.getView().findViewById(R.id.bottom_fragment).bringToFront();
                }
            }
        });
    }

}
