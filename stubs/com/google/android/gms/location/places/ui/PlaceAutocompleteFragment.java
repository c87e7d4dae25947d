// Stand-in for Google Places autocomplete (com.google.android.gms.location.places.ui.PlaceAutocompleteFragment), not
// served: a plain search box (a framework Fragment, as the original). The text entered is reported as the chosen place;
// an empty entry reports Status.RESULT_CANCELED.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public class PlaceAutocompleteFragment extends Fragment {
    private PlaceSelectionListener listener;

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final EditText input = new EditText(inflater.getContext());
        input.setSingleLine(true);
        input.setHint("Search");
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((v, actionId, event) -> {
            final String name = input.getText().toString().trim();
            if (listener != null) {
                if (name.isEmpty()) {
                    listener.onError(Status.RESULT_CANCELED);
                } else {
                    listener.onPlaceSelected(() -> name);
                }
            }
            return true;
        });
        return input;
    }
}
