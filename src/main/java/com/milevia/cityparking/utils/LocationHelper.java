/*
 * Gets one location fix and reverse-geocodes it to an address for a single shared callback.
 * startLocation either replays a last known location at once or listens on all enabled providers.
 * The first fix from any provider removes the listener everywhere and hands the result to a worker
 * thread for geocoding, so the callback runs off the main thread. The App instance must exist
 * before getInstance is first called, because the geocoder is built from it.
 */
package com.milevia.cityparking.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.milevia.cityparking.App;

import java.io.IOException;
import java.util.List;

/**
 * 单次定位, 返回经纬度和地址
 */
public class LocationHelper implements LocationListener {

    public interface OnLocationCallback {
        /**
         * @param location 经度,纬度
         * @param address  地址
         */
        void onLocation(String location, String address);
    }

    private static LocationHelper instance;
    private final Geocoder geocoder = new Geocoder(App.getApp());
    private LocationManager locationManager;
    private OnLocationCallback callback;

    public static synchronized LocationHelper getInstance() {
        if (instance == null) instance = new LocationHelper();
        return instance;
    }

    public void setOnLocationCallback(OnLocationCallback callback) {
        this.callback = callback;
    }

    public void startLocation() {
        Context context = App.getApp();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without fine location permission nothing is requested and the callback never runs.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w("LocationHelper", "no location permission");
            return;
        }
        // The cached fix of any enabled provider wins and ends the search, even when it is stale.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                onLocationChanged(last);
                return;
            }
        }
        for (String provider : locationManager.getProviders(true)) {
            // Zero time and zero distance ask for the first fix as soon as possible. If no
            // provider is enabled, nothing is registered and no callback comes.
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removes this listener from every provider, so only the first fix is reported.
        locationManager.removeUpdates(this);
        // The callback is captured before the thread starts, so a callback set later does not
        // receive this result. With no callback the fix is dropped.
        OnLocationCallback locationCallback = callback;
        if (locationCallback == null) return;
        new Thread(() -> {
            String address = "";
            try {
                // Geocoding can block on the network, which is why it runs on a separate thread.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                    address = addresses.get(0).getAddressLine(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Longitude comes first, e.g. "121.47,31.23". The address stays empty when geocoding
            // fails or finds nothing.
            locationCallback.onLocation(location.getLongitude() + "," + location.getLatitude(), address);
        }).start();
    }

    // Android 10及以下LocationListener的这些方法没有默认实现
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
