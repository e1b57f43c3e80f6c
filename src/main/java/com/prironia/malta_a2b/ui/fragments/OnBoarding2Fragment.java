package com.prironia.malta_a2b.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.fragments.abs.BaseFragment;

/**
 * Second onboarding page. It only inflates a layout and has no click handling of its own.
 */
public class OnBoarding2Fragment extends BaseFragment {

    public static OnBoarding2Fragment instance;

    /**
     * Target object that will perform the method of this interface
     */
    Onboarding2Listener listener;


    /**
     * the action of this interface
     */
    public interface Onboarding2Listener {

        public void on2NextPress();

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
            // Fails at attach time if the host activity does not implement Onboarding2Listener.
            listener = (Onboarding2Listener) activity;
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
     * @return the shared instance of {@link OnBoarding2Fragment}
     */
    public static OnBoarding2Fragment getInstance() {
        // Creates the shared instance on the first call only; every later call returns that same
        // object.
        if (instance == null) {
            instance = new OnBoarding2Fragment();
        }
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_2, container, false);

    }
}
