/*
 * Stand-in for the phone's geocoding service, which needs a server that can't be had here: a
 * Robolectric shadow of Geocoder that answers every location with the one address the start or a
 * test set (Robolectric's own ShadowGeocoder keeps its answer per instance, and the widget makes a
 * new Geocoder for each location).
 */
package com.miribex.carryumbrellawidget;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    private static String address;

    public static void setAddress(String addressLine) {
        address = addressLine;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        // Unlike Geocoder, an out-of-range latitude or longitude gives no IllegalArgumentException
        // here.
        if (address != null && maxResults > 0) {
            Address found = new Address(Locale.KOREA);
            found.setAddressLine(0, address);
            found.setLatitude(latitude);
            found.setLongitude(longitude);
            addresses.add(found);
        }
        return addresses;
    }

    public static void reset() {
        address = null;
    }
}
