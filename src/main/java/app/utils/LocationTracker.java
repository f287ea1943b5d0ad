package app.utils;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import app.seltera.weather.WeatherFragment;
import app.tasks.LocationTask;

/**
 * The device location for the weather screen, through play-services-location's fused provider.
 * The last known fix is read at once; requested updates keep it current and, with a listener,
 * hand the new coordinates to LocationTask and ask the weather screen to fetch for them. Without
 * a fix the weather screen falls back to LocationTask's IP lookup.
 */
public class LocationTracker extends LocationCallback {
    private FusedLocationProviderClient client;
    private WeatherFragment listener;
    private double latitude, longitude;
    private boolean hasFix = false;

    public LocationTracker(Activity activity) {
        // The client takes the application context, while the success listener below is tied to
        // the activity and is dropped once it stops.
        client = LocationServices.getFusedLocationProviderClient(activity.getApplicationContext());
        try {
            client.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A null location means no cached fix, so hasLocation stays false.
                    if (location != null)
                        setLocation(location);
                }
            });
        } catch (Exception e) {
            // No permission or no Play services: no fix.
        }
    }

    public void setListener(WeatherFragment listener) {
        this.listener = listener;
    }

    public boolean hasLocation() {
        return hasFix;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void requestUpdates(WeatherFragment listener) {
        this.listener = listener;
        try {
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(60000);
            // Results arrive on the main looper about once a minute, so fetchWeather is called on
            // the UI thread.
            client.requestLocationUpdates(request, this, Looper.getMainLooper());
        } catch (Exception e) {
            // No permission or no Play services: no updates.
        }
    }

    @Override
    public void onLocationResult(LocationResult result) {
        Location location = result.getLastLocation();
        if (location == null)
            return;
        setLocation(location);
        // Without a listener an update only refreshes the stored fix.
        if (listener != null) {
            LocationTask.latitude = (float) latitude;
            LocationTask.longitude = (float) longitude;
            listener.fetchWeather();
        }
    }

    /**
     * hasFix is never reset, so an old fix still counts as a location.
     */
    private void setLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        hasFix = true;
    }

    public void stopUpdates() {
        // After release the client is null and this does nothing, so call it before release.
        if (client != null)
            client.removeLocationUpdates(this);
    }

    public void release() {
        listener = null;
        client = null;
    }
}
