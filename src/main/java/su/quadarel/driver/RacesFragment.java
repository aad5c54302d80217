/*
 * Shows the driver's current trips in a list, fetched from a trips endpoint with the logged-in
 * user's auth headers, and reports the device position while a trip is in transit. A repeating
 * timer started in onCreateView runs GetMyRacesTask. Its background step downloads the feed,
 * caches the raw text in the user store and builds OneRaceItem rows; onPostExecute then sets the
 * adapter and starts or stops location updates. The location listener keeps the latest fix in
 * currentLocation, and a second timer hands it to SendGPS every 20 s. The connectionExist, onRoad
 * and locationRequest flags are shared by the timer, background and UI threads, and a tap on a row
 * stops location reporting before the position goes to the host activity.
 */
package su.quadarel.driver;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import su.quadarel.driver.gps.GpsHelper;
import su.quadarel.driver.gps.SendGPS;

public class RacesFragment extends ListFragment {

    /**
     * Loaded in onCreateView. Its token fields become request headers, and the task and location
     * listener write it back through userLocalStore.
     */
    User user;
    UserLocalStore userLocalStore;

    /**
     * Scratch fields written by the background task while it parses one feed.
     */
    StringBuilder feedInput;
    JSONArray items;
    int getCount;
    String timeOut, timeIn;

    TextView emptyTextView;

    LocationManager locationManager;
    /**
     * True only after a whole feed has been read and parsed. It gates the polling timer and picks
     * the empty-list text.
     */
    boolean connectionExist = false;
    /**
     * Recomputed on each parse: true when any listed trip has status in_transit.
     */
    boolean onRoad = false;
    /**
     * Response headers of the last fetch, handed to SendGPS with each position.
     */
    Map<String, List<String>> headerFields;
    /**
     * currentLocation holds "longitude, latitude" and stays "0" until the first fix. If several
     * trips are in transit, tripID keeps the last one in feed order.
     */
    String currentLocation = "0", lastSendedLocation = "0", tripID;
    /**
     * mTimer drives polling for the trips feed; timer sends positions and exists only after a
     * fetch found a trip on the road.
     */
    Timer timer, mTimer;
    /**
     * Tracks whether locationListener is registered, so it is removed only when it was added.
     */
    boolean locationRequest = false;
    boolean fragmentReady = false;
    /**
     * Rebuilt at the start of each parse. It is read only once connectionExist is true, and by
     * then it is filled.
     */
    ArrayList<Object> allRaces = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store and user are loaded before the polling timer starts, because the task reads
        // user for its headers.
        userLocalStore = new UserLocalStore(getActivity());
        user = userLocalStore.getLoggedInUser();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Polls the trips list every 10 s, first after 500 ms, but only while
                // connectionExist is false. After one fetch reads the whole feed the ticks do
                // nothing until onResume clears the flag.
                if (!connectionExist) new GetMyRacesTask().execute();
            }
        }, 500, 10000);

        // Creates all Races list view
        View racesView = inflater.inflate(R.layout.all_my_races_content, null);
        // With the android.R.id.empty id, ListFragment shows this text while the list has no rows.
        emptyTextView = (TextView) racesView.findViewById(android.R.id.empty);

        return racesView;
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement onItemClickListener; otherwise this cast throws
        // ClassCastException.
        listener = (onItemClickListener) activity;

        // On API 23 and up, onAttach(Context) has already called onAttachToContext, so it is
        // called here only on older versions.
        if (Build.VERSION.SDK_INT < 23) onAttachToContext(activity);
    }

    protected void onAttachToContext(Context context) {
        fragmentReady = true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // If trip started
        if (onRoad) {
            // Location updates can only be removed with a location permission. If neither is
            // granted, the tap is not forwarded at all.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(locationListener);
                locationRequest = false;
                timer.cancel();
                timer.purge();

                listener.itemClick(position);
            }
        }
        else {
            // With no trip on the road there is no sender timer to stop, only a listener that may
            // still be registered.
            if (locationRequest) locationManager.removeUpdates(locationListener);
            locationRequest = false;
            listener.itemClick(position);
        }
    }

    private void showEmptyMessage() {

        // Without data it shows the retry hint, and with data but no trips the no-trips hint. With
        // trips the text is left as it is, since the list hides it.
        if (!connectionExist) {
            emptyTextView.setText("Пробуем получить данные..." +
                    "\n Если не получается, — проверьте интернет");
        } else if (allRaces.isEmpty()) {
            emptyTextView.setText("У вас нет актуальных поездок." +
                    "\n Их можно создать на сайте");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag lets the next polling tick fetch the feed again, so the list is
        // refreshed after each return to the screen.
        connectionExist = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView polls again, and its first fetch restarts the location reports.
        mTimer.cancel();
        if (timer != null) timer.cancel();
        if (locationRequest) locationManager.removeUpdates(locationListener);
        locationRequest = false;
    }

    private String formatLocation(Location location) {
        if (location == null) return "";
        // %1$.4f rounds to four decimals, so a latitude of 55.75129 prints as 55.7513.
        return String.format("lat = %1$.4f, lon = %2$.4f", location.getLatitude(), location.getLongitude());
    }

    /*
    ############## GetMyRacesTask ##############
     */
    public class GetMyRacesTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... voids) {
            try {
                // Cleared first so a fetch that fails at any step leaves polling running.
                connectionExist = false;

                URL url = new URL("https://driver-api.example/api/drivers/trips");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Access-Token", user.access_token);
                conn.setRequestProperty("Client", user.client);
                conn.setRequestProperty("Token-Type", user.token_type);
                conn.setRequestProperty("Expiry", user.expiry);
                conn.setRequestProperty("Uid", user.uid);
                // getHeaderFields sends the request. The headers are kept for SendGPS.
                headerFields = conn.getHeaderFields();

                if (headerFields != null && headerFields.size() > 0) {
                    String inputBufferSymbol;
                    // getInputStream throws IOException for an HTTP error status, and the catch
                    // below swallows it.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    feedInput = new StringBuilder();

                    // readLine drops line breaks, so the body is joined into one line before JSON
                    // parsing.
                    while((inputBufferSymbol = br.readLine()) != null) {
                        feedInput.append(inputBufferSymbol);
                    }
                    br.close();

                    // The raw feed is cached before parsing, so even a feed that later fails to
                    // parse is stored.
                    user.allmyracesfeed = feedInput.toString();
                    userLocalStore.storeUserData(user);

                    JSONObject jsonResponseFeedInput = new JSONObject(feedInput.toString());
                    items = jsonResponseFeedInput.getJSONArray("items");
                    getCount = items.length();

                    // Create array with all my races
                    allRaces = new ArrayList<>();
                    // Reset before the loop, so a trip that has left in_transit stops GPS
                    // reporting after the next fetch.
                    onRoad = false;

                    // Search tagName "items" (all races)
                    for (int count = 0; count < getCount; count++) {
                        // Trip status; finished trips are skipped
                        String status = items.getJSONObject(count).getString("status");

                        // Arrived trips are left out of the list, so the no-trips text shows when
                        // no other trip is left.
                        if (status.equals("arrived")) continue;

                        // An in-transit trip is still listed; it also marks the driver as on the
                        // road.
                        if (status.equals("in_transit")) {
                            onRoad = true;
                            tripID = items.getJSONObject(count).getString("id");
                        }

                        // How much points in every trip
                        int tripPointsAttributesCount = items
                                .getJSONObject(count)
                                .getJSONArray("trip_points_attributes")
                                .length();

                        // Date format
                        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");

                        // Get text from time out
                        timeOut = items
                                .getJSONObject(count)
                                .getJSONArray("trip_points_attributes")
                                .getJSONObject(0)
                                .get("datetime").toString();

                        // Change time out to dd, month, year
                        Date date = dt.parse(timeOut);
                        // dt.parse reads only the leading year-month-day of the datetime text and
                        // ignores the rest. The date is then printed day first with dots.
                        SimpleDateFormat requiredTimeOut = new SimpleDateFormat("dd.MM.yyyy");
                        timeOut = requiredTimeOut.format(date);

                        // Get text from time in
                        timeIn = items
                                .getJSONObject(count)
                                .getJSONArray("trip_points_attributes")
                                .getJSONObject(tripPointsAttributesCount-1)
                                .get("datetime").toString();

                        // Change time in to dd, month, year
                        date = dt.parse(timeIn);
                        // Arrival comes from the last trip point. An empty trip_points_attributes
                        // array throws here; the catch below swallows it, so the list keeps its
                        // adapter and the next tick fetches again.
                        SimpleDateFormat requiredTimeIn = new SimpleDateFormat("dd.MM.yyyy");
                        timeIn = requiredTimeIn.format(date);

                        // How much orders in every trip
                        int orderAttributesCount = items
                                .getJSONObject(count)
                                .getJSONArray("orders")
                                .length();

                        // Sum cargo weight and volume over all orders
                        double cargo_weight = 0, cargo_volume = 0;

                        // Weight and volume are summed over every order. For example, orders of
                        // 1.5 and 2 kg give 3.5, shown as "3.5 кг" by Java's double-to-text
                        // conversion.
                        for (int countOrder = 0; countOrder < orderAttributesCount; countOrder++){
                            cargo_weight += items
                                    .getJSONObject(count)
                                    .getJSONArray("orders")
                                    .getJSONObject(countOrder)
                                    .getDouble("cargo_weight");

                            cargo_volume += items
                                    .getJSONObject(count)
                                    .getJSONArray("orders")
                                    .getJSONObject(countOrder)
                                    .getDouble("cargo_volume");
                        }

                        // Create new race object
                        OneRaceItem oneRaceItem = new OneRaceItem(
                                timeOut,
                                timeIn,
                                (String) items.getJSONObject(count).getJSONArray("trip_points_attributes").getJSONObject(0).getJSONObject("address_attributes").get("title"),
                                (String) items.getJSONObject(count).getJSONArray("trip_points_attributes").getJSONObject(tripPointsAttributesCount - 1).getJSONObject("address_attributes").get("title"),
                                orderAttributesCount,
                                cargo_weight + " кг" + ", " + cargo_volume + " м3"
                        );

                        // Добавляем к allRaces вновь созданный oneRaceItem
                        allRaces.add(oneRaceItem);
                    }
                    // Set once the whole feed is read, so an error status, a JSON or a date
                    // failure above leaves the flag false and polling goes on.
                    connectionExist = true;
                }
            } catch (MalformedURLException e) {
                // Every failure is only printed. connectionExist stays false, so the next tick of
                // mTimer retries.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs after every fetch, even a failed one, so the hint follows the current
            // connection state.
            showEmptyMessage();

            // Only a fully parsed feed replaces the adapter, so a failed fetch keeps the rows
            // already shown.
            if (!connectionExist) return;

            Activity activity = getActivity();
            // The fragment may have detached while the request ran, and the adapter needs an
            // activity.
            if (activity == null) return;

            // allRaces holds every listed trip of the feed just read.
            setListAdapter(new OneRaceAdapter(activity, allRaces));

            if (onRoad) {
                GpsHelper.requestLocationUpdates(locationManager, locationListener, activity);
                locationRequest = true;

                // Each successful fetch that finds a trip on the road replaces the sender timer,
                // so fetches after a resume do not leave two timers sending.
                if (timer != null) timer.cancel();
                timer = new Timer();
                // First send after 1 s, then every 20 s. A tick is skipped while no fix has
                // arrived yet.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (currentLocation != "0") new SendGPS(lastSendedLocation, currentLocation, tripID, user, headerFields).execute();
                    }
                }, 1000, 20000);
            }
            else if (locationRequest) {
                // Removing updates needs a location permission. Without one, the listener and
                // sender timer stay as they are.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(locationListener);
                    locationRequest = false;
                    timer.cancel();
                }
            }
        }
    }

    /**
     * Records each fix only while a trip is on the road; fixes that arrive after the trip ends are
     * ignored.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (onRoad) {
                // Longitude comes first here, the order SendGPS receives. The stored lastLocation
                // uses the labelled latitude-first form.
                currentLocation = location.getLongitude() + ", " + location.getLatitude();
                user.lastLocation = formatLocation(location);
                userLocalStore.storeUserData(user);
            }
        }
        public void onProviderDisabled(String provider) {

        }
        public void onProviderEnabled(String provider) {

        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    /*
    ############## Listener ##############
    */
    onItemClickListener listener;

    /**
     * Implemented by the host activity, which receives the tapped row's position.
     */
    public interface onItemClickListener{
        public void itemClick(int position);
    }
}
