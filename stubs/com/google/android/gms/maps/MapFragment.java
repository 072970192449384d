// Stands in for Google Maps' MapFragment (com.google.android.gms:play-services-maps): a plain grey
// panel with the word "Map" in place of the map tiles.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout map = new FrameLayout(getActivity());
        map.setBackgroundColor(Color.LTGRAY);
        // A map takes the touches it gets (to pan and zoom).
        map.setClickable(true);

        TextView label = new TextView(getActivity());
        label.setText("Map");
        label.setGravity(Gravity.CENTER);
        map.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return map;
    }
}
