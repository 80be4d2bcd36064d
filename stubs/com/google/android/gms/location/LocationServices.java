// Stand-in for Google Play services: com.google.android.gms.location.LocationServices. The fused
// provider is replaced by android.location.LocationManager: the newest last known location of the
// enabled providers, and updates from every enabled provider but the passive one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    /**
     * Neither method checks isConnected; Play services throws IllegalStateException for a client
     * that is not yet connected.
     */
    public static class FusedLocationProviderApi {
        private final HashMap<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = manager(client);
            Location last = null;
            for (String provider : lm.getProviders(true)) {
                try {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
                } catch (SecurityException e) {
                    // no permission: no location
                }
            }
            return last;
        }

        /**
         * Returns nothing, unlike the PendingResult of Play services, and the request's priority
         * and fastest interval are not applied.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener l = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, l);
            LocationManager lm = manager(client);
            for (String provider : lm.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    lm.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), l, Looper.getMainLooper());
                }
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener l = listeners.remove(listener);
            if (l != null) manager(client).removeUpdates(l);
        }
    }
}
