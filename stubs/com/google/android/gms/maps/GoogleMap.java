// Stand-in for Google Play services: com.google.android.gms.maps.GoogleMap, the camera, one marker
// and the tap listener of a stand-in MapView.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final MapView view;
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    LatLng marker;
    OnMapClickListener clickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /**
     * Keeps one marker, replacing the last, and returns nothing; Play services adds every marker
     * and returns it.
     */
    public void addMarker(MarkerOptions options) {
        marker = options.getPosition();
        view.invalidate();
    }

    public void clear() {
        marker = null;
        view.invalidate();
    }
}
