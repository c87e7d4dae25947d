/*
 * Shows a layout that holds a place autocomplete fragment and logs the name of the place the user
 * picks, or the error status when the selection fails. Nothing else is done with the chosen place.
 */
package com.meltatec.NSSA.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.meltatec.NSSA.R;
import com.meltatec.NSSA.utlis.LogUtils;

public class GoogleMapActivity extends AppCompatActivity {
    @SuppressLint("CheckResult")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to contain place_autocomplete_fragment, because the lookup goes through
        // getFragmentManager() and its result is used without a null check.
        setContentView(R.layout.gogo);

        //获取fragment
        PlaceAutocompleteFragment placeAutocompleteFragment = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        //设置监听器
        placeAutocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                LogUtils.logInfo("Place: " + place.getName());
            }

            @Override
            public void onError(Status status) {
                LogUtils.logInfo("An error occurred: " + status);
            }
        });
    }

    /**
     * Pointer capture changes are deliberately ignored.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
}
