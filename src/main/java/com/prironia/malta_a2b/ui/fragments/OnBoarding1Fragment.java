package com.prironia.malta_a2b.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.fragments.abs.BaseFragment;

/**
 * First onboarding page. Its sign-up button opens the sign-up page in a browser instead of calling
 * the listener.
 */
public class OnBoarding1Fragment extends BaseFragment {

    public static OnBoarding1Fragment instance;

    /**
     * Target object that will perform the method of this interface
     */
    Onboarding1Listener listener;


    /**
     * the action of this interface
     */
    public interface Onboarding1Listener {

        public void on1NextPress();

    }


    /**
     * We must check if the activity implements the interface
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity becomes the listener here, so an activity that does not implement
            // Onboarding1Listener fails at attach time rather than when a page action is used.
            listener = (Onboarding1Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The shared instance outlives its activity, so it lets go of it here.
        listener = null;
    }

    /**
     * @return the shared instance of {@link OnBoarding1Fragment}
     */
    public static OnBoarding1Fragment getInstance() {
        // Creates the instance on the first call only and returns the same object afterwards. The
        // field is public, so it can also be replaced from outside.
        if (instance == null) {
            instance = new OnBoarding1Fragment();
        }
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_1, container, false);
            view.findViewById(R.id.on_boarding_1_frag_signup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW on an https Uri leaves it to the system to pick an app that
                    // opens web pages.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://join.carshare.example"));
                    startActivity(browserIntent);

                }
            });

        return view;

    }
}
