/*
 * Lets the user pick a point on a map and passes it back to the SOS form. onCreateView scales the
 * toolbar and buttons, then asks the MapView for its map asynchronously. When the map arrives, the
 * camera moves to the last known position, and each tap replaces the single marker and stores the
 * point in marked. The decide button finds the SOSDetailFragment among the activity's fragments,
 * hands it marked and removes this modal; the back button only removes it.
 */
package jp.selmetia.app.Selmetia0245.Generic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;

/**
 * Map picker opened over SOSDetailFragment with addModal2. The map starts at the last known
 * position when there is one; a tap marks a point, and the decide button hands it to the form
 * below through setLocation and closes.
 */
public class SOSMapFragment extends Fragment {
    private MainActivity mainActivity;
    /**
     * Null until onMapReady runs; only the callbacks use it.
     */
    private GoogleMap map;
    /**
     * The last tapped point, null until the first tap; the decide handler passes it on unchanged.
     */
    private LatLng marked;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sos_map, container, false);
        // Same 320-wide design base as the other screens: a 480-px container gives factor 1.5.
        float factor = mainActivity.mainContainer.getWidth() / 320.0f;

        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));
        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        Button backButton = (Button)view.findViewById(R.id.back_button);
        Bitmap src = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        // SRC_IN recolours only the arrow's opaque pixels.
        new Canvas(rotatedBitmap).drawColor(-15620473, PorterDuff.Mode.SRC_IN);
        Drawable left = new BitmapDrawable(mainActivity.getResources(), rotatedBitmap);
        left.setBounds(0, 0, (int)(rotatedBitmap.getWidth()*factor/3), (int)(rotatedBitmap.getHeight()*factor/3));
        backButton.setCompoundDrawables(left, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width*factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft()*factor), 0, (int)(backButton.getPaddingRight()*factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

        final Button decideButton = (Button)view.findViewById(R.id.decide_button);
        // A height of -1 is MATCH_PARENT; Gravity.RIGHT keeps the button at the toolbar's right
        // end.
        decideButton.setLayoutParams(new FrameLayout.LayoutParams((int)(decideButton.getLayoutParams().width*factor), -1, Gravity.RIGHT));
        decideButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, decideButton.getTextSize() * factor);

        final SOSMapFragment that = this;
        // Closes without calling setLocation, so the form keeps whatever location it had.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.removeModal(that);
            }
        });
        decideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is the SOSDetailFragment below this modal.
                SOSDetailFragment form = null;
                // The loop keeps the last SOSDetailFragment the manager lists. If none is found,
                // the point is dropped and the modal still closes.
                for (Fragment f : mainActivity.getSupportFragmentManager().getFragments()) {
                    if (f instanceof SOSDetailFragment) form = (SOSDetailFragment)f;
                }
                if (form != null) form.setLocation(marked);
                mainActivity.removeModal(that);
            }
        });

        ((MapView)view.findViewById(R.id.map_view)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                LatLng position = lastPosition();
                if (position != null) {
                    // Zoom level 15 on the cached position; with none, the camera stays where the
                    // map starts.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
                }
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        marked = point;
                        // clear removes the previous marker, so at most one marker shows and it
                        // always matches marked.
                        map.clear();
                        map.addMarker(new MarkerOptions().position(point));
                        // Enabled by the first tap and left enabled after later taps.
                        decideButton.setEnabled(true);
                    }
                });
            }
        });
        return view;
    }

    /**
     * The last known position of the enabled providers, or null without one or without permission.
     */
    private LatLng lastPosition() {
        LocationManager manager = (LocationManager)mainActivity.getSystemService(Context.LOCATION_SERVICE);
        try {
            // getProviders(true) lists only enabled providers. The first one with a cached fix
            // wins, even if another holds a newer fix, and no new fix is requested.
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null) return new LatLng(l.getLatitude(), l.getLongitude());
            }
        } catch (SecurityException e) {
            // no permission: the map keeps its default camera
        }
        // Reached with no enabled provider, no cached fix, or after the SecurityException.
        return null;
    }
}
