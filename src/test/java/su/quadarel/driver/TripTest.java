/*
 * Drives the driver app's trip list and trip detail under Robolectric against the in-memory
 * carrier server, and checks both the screens and the server's trip records. Each test signs in,
 * opens a trip by its index in the list, then acts through views, simulated location fixes or
 * lifecycle calls. Results that depend on a server reply are polled with waitFor rather than read
 * at once. The helpers below read server records, answer confirmation dialogs, count timer threads
 * and build location fixes.
 */
package su.quadarel.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import carrier.CarrierServer;

public class TripTest extends ServerTest {

    /**
     * Returns the server's own stored record, so asserts see what the app changed, and a put on it
     * changes what the server sends next. find compares both sides as strings, so the int matches
     * the trip's id; with no such trip the result is null.
     */
    JSONObject trip(int id) {
        return CarrierServer.find(server.trips, "id", id);
    }

    /**
     * Clicks the button, takes the most recent dialog Robolectric recorded, checks its message and
     * presses the positive button. The asserted question shows which status change the button is
     * about to request.
     */
    static void confirm(View statusButton, String question) {
        statusButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * java.util.Timer names its thread Timer- plus a number by default, so this counts running
     * timers, one thread each.
     */
    static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    /**
     * Takes latitude first, while the server's location field holds longitude first: fix(55.75,
     * 37.62) is stored there as "37.62, 55.75".
     */
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void statusButtonStartsAndStopsTheTrip() throws Exception {
        // Index 0 of the list is expected to be the trip with id 12, still scheduled, with one
        // price and no intermediate point.
        View detail = openTrip(signedInTrips(PHONE, PASSWORD), 0).getView();
        final TextView status = (TextView) detail.findViewById(R.id.roadStatusNow);
        assertEquals("Запланирован", status.getText().toString());
        // One price and no intermediate point
        assertEquals("45000 руб. за всю поездку", text(detail, R.id.raceCost));
        assertEquals(View.GONE, detail.findViewById(R.id.throughLabel).getVisibility());

        // Each confirmation moves the trip one step, from scheduled to in_transit and then to
        // arrived. The server record is checked only after the view has changed.
        confirm(detail.findViewById(R.id.statusButton), "Вы выезжаете по маршруту?");
        waitFor(() -> status.getText().toString().equals("В пути"));
        assertEquals("in_transit", trip(12).getString("status"));

        confirm(detail.findViewById(R.id.statusButton), "Вы доехали до конца маршрута?");
        waitFor(() -> status.getText().toString().equals("Закончен"));
        assertEquals("arrived", trip(12).getString("status"));

        // Without a connection the trip stays as it was
        server.stop();
        // With the server stopped, the button offers a new start from the finished state. The
        // shown status must not change when the request fails.
        confirm(detail.findViewById(R.id.statusButton), "Вы выезжаете по маршруту?");
        // Draining pending work first means the status read below is final, not merely not yet
        // updated.
        finishTasks();
        assertEquals("Закончен", status.getText().toString());
    }

    @Test
    public void positionIsReportedForTheTripInTransit() throws Exception {
        AllMyRaces races = signedInTrips(PHONE, PASSWORD);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(55.75, 37.62));
        // Only trip 13, the one in transit, is expected to receive the position. The stored last
        // location is formatted differently: four decimals, with lat and lon labels.
        waitFor(() -> "37.62, 55.75".equals(trip(13).optString("location")));
        assertEquals("lat = 55.7500, lon = 37.6200", new UserLocalStore(app).getLoggedInUser().lastLocation);

        // The detail shows the last position, then each new fix
        TextView position = (TextView) openTrip(races, 1).getView().findViewById(R.id.GPSview);
        // The detail first shows the stored last location, then plain four-decimal "lat, lon" text
        // for each later fix.
        assertEquals("lat = 55.7500, lon = 37.6200", position.getText().toString());
        shadowOf(locations).simulateLocation(fix(55.76, 37.63));
        waitFor(() -> position.getText().toString().equals("55.7600, 37.6300"));
    }

    @Test
    public void reportsEndOnceNoTripIsInTransit() throws Exception {
        AllMyRaces races = signedInTrips(PHONE, PASSWORD);
        // The trip in transit was ended elsewhere
        trip(13).put("status", "arrived");
        // Refetching makes the app's list match the server, with no trip in transit, before the
        // fix arrives.
        fetchTrips(races);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(55.75, 37.62));
        // Runs the queued main-thread work so the fix is handled. lastLocation staying null shows
        // that a fix is not stored when no trip is in transit.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new UserLocalStore(app).getLoggedInUser().lastLocation);
    }

    @Test
    public void timersEndWithTheirScreens() throws Exception {
        // The baseline is taken before sign-in, so timer threads still running from earlier tests
        // don't fail the check.
        long before = timers();
        AllMyRaces races = signedInTrips(PHONE, PASSWORD);
        // A fetch after a resume replaces the position timer; the trip's detail has its own
        racesScreen.pause().resume();
        fetchTrips(races);
        openTrip(races, 1);
        racesScreen.pause().stop().destroy();
        // Timer threads end some time after cancel, so the count is polled until it falls back to
        // the baseline or below.
        waitFor(() -> timers() <= before);
    }

    @Test
    public void locationSettingsArePromptedWhenProvidersAreOff() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the detail has no source of fixes and shows the
        // disabled-location text.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        View detail = openTrip(signedInTrips(PHONE, PASSWORD), 1).getView();
        assertEquals("Определение координат выключено", text(detail, R.id.GPSview));

        // The prompt is the latest dialog, opened with the detail. Its positive button must start
        // the system location settings once the main looper runs.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }
}
