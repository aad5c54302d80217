/*
 * Wraps LocationManager for the screens. requestLocationUpdates checks permission and subscribes
 * the caller's listener on the provider picked by getEnabledProvider, and showSettingsAlert
 * prompts the user when location is off. The methods keep no state: the caller owns the manager
 * and the listener, and nothing here ever removes the listener.
 */
package su.quadarel.driver.gps;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

/**
 * Location helpers shared by the trips list and the trip detail.
 */
public class GpsHelper {

    /**
     * Requests updates from the enabled provider, at most every 30 s and after 10 m, when either
     * location permission is granted.
     */
    public static void requestLocationUpdates(LocationManager locationManager, LocationListener locationListener, Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 30 * 1000 is the minimum interval in milliseconds and 10 the minimum distance in
            // metres; without either permission the call is skipped silently and the listener
            // never fires.
            locationManager.requestLocationUpdates(getEnabledProvider(locationManager), 30 * 1000, 10, locationListener);
        }
    }

    public static String getEnabledProvider(LocationManager locationManager) {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
        // Falls back to the network provider even when it too is disabled, so a provider name is
        // returned in every case.
        return LocationManager.NETWORK_PROVIDER;
    }

    /**
     * Offers to open the system's location settings.
     */
    public static void showSettingsAlert(final Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle("Определение координат");
        alertDialog.setMessage("Определение координат выключено. Включить его в настройках?");
        alertDialog.setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings without waiting for a result, so whether
                // location was turned on is known only when it is checked again.
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; location stays off.
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}
