/*
 * Checks the trips list and the trip detail against the trips the server holds. Each test signs in
 * through Login, lets AllMyRaces load the feed, and then reads list rows and detail views by
 * rendering adapter views directly. The feed includes a trip that has already arrived, which the
 * list leaves out, so list rows and feed order don't line up one to one.
 */
package su.quadarel.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import carrier.CarrierServer;

public class RacesTest extends ServerTest {

    static String row(ListView list, int position) {
        // getView with no recycled view builds the row as the adapter would, without laying out
        // the list.
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.dateOut) + " " + text(row, R.id.dateIn) + " " + text(row, R.id.citySend) + " - "
                + text(row, R.id.cityRecieve) + " " + text(row, R.id.sendersCount) + " " + text(row, R.id.cargoWV);
    }

    @Test
    public void tripsListShowsTheTripsNotArrived() throws Exception {
        ListView list = racesFragment(signedInTrips(PHONE, PASSWORD)).getListView();
        // Only two rows are shown because the arrived trip is dropped.
        assertEquals(2, list.getAdapter().getCount());
        // Dates are reformatted to dd.MM.yyyy, and weight and volume are printed with one decimal,
        // so 500 shows as 500.0.
        assertEquals("20.12.2026 22.12.2026 Москва - Минск, Беларусь 1 500.0 кг, 9.0 м3", row(list, 0));
        assertEquals("16.12.2026 19.12.2026 Санкт-Петербург - Тула 2 300.5 кг, 5.5 м3", row(list, 1));
        // The feed is cached in the stored user
        assertTrue(new UserLocalStore(app).getLoggedInUser().allmyracesfeed.contains("\"id\":11"));
    }

    @Test
    public void driverWithoutTripsSeesTheNoTripsText() throws Exception {
        // This driver has no trips on the server, so the list's empty view shows the no-trips
        // text.
        RacesFragment races = racesFragment(signedInTrips("+79007654321", "123456"));
        assertEquals("У вас нет актуальных поездок.\n Их можно создать на сайте",
                ((TextView) races.getView().findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void tappedTripOpensItsDetail() throws Exception {
        // An arrived trip comes first in the feed: the second row is still the third trip
        View detail = openTrip(signedInTrips(PHONE, PASSWORD), 1).getView();
        assertEquals("16.12.2026 19.12.2026", text(detail, R.id.dateOut) + " " + text(detail, R.id.dateIn));
        assertEquals("Санкт-Петербург - Тула", text(detail, R.id.citySend) + " - " + text(detail, R.id.cityRecieve));
        assertEquals("В пути", text(detail, R.id.roadStatusNow));
        assertEquals("Рефрижератор MAN TGX", text(detail, R.id.kuzovType) + " " + text(detail, R.id.markaTruck));
        assertEquals("35 руб. за 1 км или 25000 руб. за всю поездку", text(detail, R.id.raceCost));
        // The load is shown twice, as bar progress and as percent text.
        assertEquals(75, ((ProgressBar) detail.findViewById(R.id.loadtruck)).getProgress());
        assertEquals("75%", text(detail, R.id.percentLoad));
        assertEquals("1 день", text(detail, R.id.time_deviation));
        assertEquals("Без перегруза", text(detail, R.id.raceComment));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.throughLabel).getVisibility());

        ListView points = (ListView) detail.findViewById(R.id.tripPoints);
        assertEquals(2, points.getAdapter().getCount());
        // The first point's title has no comma and shows whole
        assertEquals("17.12.2026 Тверь", text(points.getAdapter().getView(0, null, points), R.id.datePoint) + " "
                + text(points.getAdapter().getView(0, null, points), R.id.cityPoint));
        // Unlike the first point, this point shows only the city.
        assertEquals("Москва", text(points.getAdapter().getView(1, null, points), R.id.cityPoint));

        ListView senders = (ListView) detail.findViewById(R.id.tripSenders);
        assertEquals(2, senders.getAdapter().getCount());
        // Row 1 is the trip's second sender.
        View sender = senders.getAdapter().getView(1, null, senders);
        assertEquals("ООО Вектор Тверь, Россия Тула, Россия", text(sender, R.id.senderName) + " "
                + text(sender, R.id.cityFrom) + " " + text(sender, R.id.cityTo));
    }

    @Test
    public void tripWithAnUnreadableDateStillOpens() throws Exception {
        AllMyRaces races = signedInTrips(PHONE, PASSWORD);
        // The next fetch caches the first trip with a date in another format
        CarrierServer.find(server.trips, "id", 12).getJSONArray("trip_points_attributes").getJSONObject(0)
                .put("datetime", "20.12.2026");
        // fetchTrips runs the same task as the polling and waits for it, so the cache now holds
        // the changed date.
        fetchTrips(races);
        View detail = openTrip(races, 0).getView();
        // The date that fails to parse leaves dateOut empty and the detail still opens.
        assertEquals("", text(detail, R.id.dateOut));
    }

    @Test
    public void expiredSessionLeavesTheListTrying() throws Exception {
        Login login = enter(PHONE, PASSWORD);
        waitFor(login::isFinishing);
        // Clearing the server's sessions makes the stored headers stale before the list's first
        // fetch.
        server.sessions.clear();
        AllMyRaces races = Robolectric.buildActivity(AllMyRaces.class, nextStarted()).setup().get();
        final TextView empty = (TextView) racesFragment(races).getView().findViewById(android.R.id.empty);
        // A refused fetch leaves the empty view on the retrying text rather than the no-trips
        // text.
        waitFor(() -> empty.getText().toString().startsWith("Пробуем получить данные..."));
    }
}
