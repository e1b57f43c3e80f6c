/*
 * Fragment that inflates a car image layout and, once loaded, sets its image view to a fixed
 * side-view drawable. The Car given through the chaining setter is only stored and returned by
 * getCar, and the picture shown does not depend on it.
 */
package com.prironia.malta_a2b.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.Car;
import com.prironia.malta_a2b.ui.fragments.abs.BaseFragment;

public class CarImageFragment extends BaseFragment {

    private Car car;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_image, container, false);
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        ImageView carImage = (ImageView) getView().findViewById(R.id.image);
        carImage.setImageResource(R.drawable.car_side);
    }

    public CarImageFragment setCar(Car car) {
        this.car = car;
        return this;
    }

    public Car getCar() {
        return car;
    }
}
