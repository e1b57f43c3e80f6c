package com.prironia.malta_a2b.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.fragments.abs.BaseFragment;

/**
 * Fourth onboarding page. Its listener action is named for finishing, unlike the NextPress actions
 * of the earlier pages.
 */
public class OnBoarding4Fragment extends BaseFragment {

    public static OnBoarding4Fragment instance;

    /**
     * Target object that will perform the method of this interface
     */
    Onboarding4Listener listener;


    /**
     * the action of this interface
     */
    public interface Onboarding4Listener {

        public void onFinishPress();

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
            // Fails at attach time if the host activity does not implement Onboarding4Listener.
            listener = (Onboarding4Listener) activity;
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
     * @return the shared instance of {@link OnBoarding4Fragment}
     */
    public static OnBoarding4Fragment getInstance() {
        // Creates the shared instance on the first call only; every later call returns that same
        // object.
        if (instance == null) {
            instance = new OnBoarding4Fragment();
        }
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_4, container, false);

    }
}
