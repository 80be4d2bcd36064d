// Stand-in for Google Play services: com.google.android.gms.maps.MapView. It has no map tiles: it
// draws a plain grid around the camera position and the marker, and a tap gives the LatLng at that
// point (equirectangular around the camera target, 256 px for 360 degrees at zoom 0).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * A plain View, not the FrameLayout of Play services; taps are its only gesture, with no panning
 * or zooming.
 */
public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private double degreesPerPixel() {
        return 360.0 / (256 * Math.pow(2, map.zoom));
    }

    private double latitudeScale() {
        return Math.max(0.01, Math.cos(Math.toRadians(map.target.latitude)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 240, 226));
        paint.setColor(Color.rgb(200, 200, 200));
        for (int x = getWidth() / 2 % 40; x < getWidth(); x += 40) canvas.drawLine(x, 0, x, getHeight(), paint);
        for (int y = getHeight() / 2 % 40; y < getHeight(); y += 40) canvas.drawLine(0, y, getWidth(), y, paint);
        if (map.marker != null) {
            float x = (float) (getWidth() / 2.0 + (map.marker.longitude - map.target.longitude) / degreesPerPixel());
            float y = (float) (getHeight() / 2.0 - (map.marker.latitude - map.target.latitude) / degreesPerPixel() / latitudeScale());
            paint.setColor(Color.RED);
            canvas.drawCircle(x, y, 8, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any ACTION_UP reports a map click, even one that ends a drag, whereas Play services
        // reports only taps.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            double lng = map.target.longitude + (event.getX() - getWidth() / 2.0) * degreesPerPixel();
            double lat = map.target.latitude - (event.getY() - getHeight() / 2.0) * degreesPerPixel() * latitudeScale();
            if (map.clickListener != null) map.clickListener.onMapClick(new LatLng(lat, lng));
            performClick();
        }
        return true;
    }
}
