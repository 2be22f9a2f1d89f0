/*
 * Stand-in for Google Play services' fused location provider, a host service that is not rebuilt
 * here: a Robolectric shadow of play-services-location's FusedLocationProviderClient. While the app
 * holds a location permission, requestLocationUpdates hands the device location (set by the start
 * or a test) to the callback on the given looper; setLocation moves the device and tells every
 * registered callback until removeLocationUpdates takes it off.
 */
package com.miribex.carryumbrellawidget;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
    private static Location location;
    private static final Map<LocationCallback, Looper> callbacks = new LinkedHashMap<>();

    public static void setLocation(double latitude, double longitude) {
        location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        for (Map.Entry<LocationCallback, Looper> registered : callbacks.entrySet()) {
            deliver(registered.getKey(), registered.getValue());
        }
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Context context = RuntimeEnvironment.getApplication();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("Location permission not granted"));
        }
        // The request's interval and priority are ignored. The callback gets the stored location
        // once, now, and again only on setLocation, not on a repeating schedule.
        callbacks.put(callback, looper);
        if (location != null) {
            deliver(callback, looper);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        callbacks.remove(callback);
        return Tasks.forResult(null);
    }

    private static void deliver(final LocationCallback callback, Looper looper) {
        final LocationResult result = LocationResult.create(Collections.singletonList(location));
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                callback.onLocationResult(result);
            }
        });
    }

    public static void reset() {
        location = null;
        callbacks.clear();
    }
}
