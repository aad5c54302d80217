/*
 * Shows one trip from the trip feed cached on the logged-in user, and lets the driver start or
 * finish it while the device position is reported. onCreateView finds the trip by its list
 * position, fills the detail views and the lists of stops and senders, starts a one-minute timer,
 * and wires the status button to a confirmation dialog that runs StartStop. StartStop posts a go
 * or stop request and flips onRoad only when the server answers 200; its onPostExecute then starts
 * or stops location updates. The location listener feeds showLocation, which sets currentLocation;
 * the timer sends that position with SendGPS together with the headerFields captured by StartStop.
 */
package su.quadarel.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.quadarel.driver.gps.GpsHelper;
import su.quadarel.driver.gps.SendGPS;

public class RaceDetailFragment extends Fragment {

    /**
     * The feed's "items" array; detailsThisRide is the element picked for this fragment's
     * position.
     */
    JSONArray items;
    JSONObject detailsThisRide;
    /**
     * Taken from the trip's "id" and used both in the StartStop URL and in each SendGPS call.
     */
    String tripID;
    String timeOut;
    String timeIn;

    /**
     * True while the trip is in transit: set from the feed status, flipped only by StartStop, and
     * read by the timer, the dialog and onResume.
     */
    boolean onRoad = false;
    /**
     * Set on attach and resume, cleared on pause; showEnabledOrDisabled writes the GPS label only
     * while it is true.
     */
    boolean fragmentReady = false;
    TextView GPSview;
    ArrayList<Object> allPoints;

    private LocationManager locationManager;

    UserLocalStore userLocalStore;
    User user;

    /**
     * Response headers from the last StartStop request, passed to SendGPS; null until a StartStop
     * has run.
     */
    Map<String, List<String>> headerFields;

    ImageView statusImage;
    TextView roadStatusNow;

    /**
     * Position changes go to showLocation; enabling or disabling a provider refreshes the GPS
     * label, and enabling also shows the provider's last known fix if either location permission
     * is granted.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            showEnabledOrDisabled();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onProviderEnabled(String provider) {
            showEnabledOrDisabled();
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // getLastKnownLocation can return null when there is no fix yet; showLocation
                // ignores null.
                Location location = locationManager.getLastKnownLocation(GpsHelper.getEnabledProvider(locationManager));
                showLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * The position is kept in the arguments bundle so it survives the fragment being recreated.
     */
    public static RaceDetailFragment newInstance(int pos) {
        RaceDetailFragment details = new RaceDetailFragment();

        Bundle args = new Bundle();
        args.putInt("position", pos);
        details.setArguments(args);

        return details;
    }

    int getPosition() {
        // Falls back to 0, the first listed trip, when no position was stored.
        return getArguments().getInt("position", 0);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.race_detail_fragment, container, false);

        userLocalStore = new UserLocalStore(getActivity());
        user = userLocalStore.getLoggedInUser();
        // Raw JSON of all trips. If parsing fails, the catch below leaves the detail views empty,
        // but the timer, click handlers and dialog are still set up.
        String feedinput = user.allmyracesfeed;

        ListView tripSenders = (ListView) v.findViewById(R.id.tripSenders);

        GPSview = (TextView) v.findViewById(R.id.GPSview);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        statusImage = (ImageView) v.findViewById(R.id.statusButton);
        roadStatusNow = (TextView) v.findViewById(R.id.roadStatusNow);

        try {
            JSONObject jsonResponseFeedInput = new JSONObject(feedinput);
            items = jsonResponseFeedInput.getJSONArray("items");
            // The position counts the listed trips, and the list leaves arrived ones out, so they
            // are skipped here too to find the trip's index in the cached feed.
            int index = -1;
            // Example: statuses [arrived, published, in_transit] with position 1: index 0 is
            // arrived so listed stays -1, index 1 makes listed 0, index 2 makes listed 1 and the
            // loop ends at index 2. A position past the last listed trip makes getJSONObject
            // throw, which the JSONException catch handles.
            for (int listed = -1; listed < getPosition(); ) {
                if (!items.getJSONObject(++index).getString("status").equals("arrived")) listed++;
            }
            detailsThisRide = items.getJSONObject(index);

            TextView dateOut = (TextView) v.findViewById(R.id.dateOut);
            TextView dateIn = (TextView) v.findViewById(R.id.dateIn);
            TextView cityOut = (TextView) v.findViewById(R.id.citySend);
            TextView cityIn = (TextView) v.findViewById(R.id.cityRecieve);
            TextView throughLabel = (TextView) v.findViewById(R.id.throughLabel);

            Date date;
            // Only the leading date of each datetime is parsed; parse(String) ignores text after
            // the matched pattern, so a time part does not break it.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            int tripPointsLength = detailsThisRide.getJSONArray("trip_points_attributes").length();
            // With fewer than three points there are no intermediate stops, so the "through" label
            // is hidden.
            if (tripPointsLength - 2 <= 0) {
                throughLabel.setVisibility(View.GONE);
            }

            timeOut = detailsThisRide
                    .getJSONArray("trip_points_attributes")
                    .getJSONObject(0)
                    .get("datetime")
                    .toString();
            date = format.parse(timeOut);
            timeOut = new SimpleDateFormat("dd.MM.yyyy").format(date);

            timeIn = detailsThisRide
                    .getJSONArray("trip_points_attributes")
                    .getJSONObject(tripPointsLength - 1)
                    .get("datetime")
                    .toString();
            date = format.parse(timeIn);
            timeIn = new SimpleDateFormat("dd.MM.yyyy").format(date);

            dateOut.setText(timeOut);
            dateIn.setText(timeIn);

            // Each of the three known statuses sets onRoad, the status text and the button image;
            // any other status leaves onRoad false and the view defaults.
            if (detailsThisRide.getString("status").equals("published")) {
                onRoad = false;
                roadStatusNow.setText("Запланирован");
                statusImage.setImageResource(R.drawable.todriveactive);
            }

            if (detailsThisRide.getString("status").equals("in_transit")) {
                onRoad = true;
                roadStatusNow.setText("В пути");
                statusImage.setImageResource(R.drawable.stopracebutton);
                // A trip already in transit with neither GPS nor network location enabled prompts
                // the user to open the location settings.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    GpsHelper.showSettingsAlert(getActivity());
                }
            }

            if (detailsThisRide.getString("status").equals("arrived")) {
                onRoad = false;
                roadStatusNow.setText("Завершён");
                statusImage.setImageResource(R.drawable.todriveactive);
            }

            // The country suffix is removed from the address title of the first point; the last
            // point below gets the same treatment.
            String cityOutText = detailsThisRide
                    .getJSONArray("trip_points_attributes")
                    .getJSONObject(0)
                    .getJSONObject("address_attributes")
                    .get("title")
                    .toString()
                    .replace(", Россия", "");
            cityOut.setText(cityOutText);

            String cityInText = detailsThisRide
                    .getJSONArray("trip_points_attributes")
                    .getJSONObject(tripPointsLength - 1)
                    .getJSONObject("address_attributes")
                    .get("title")
                    .toString()
                    .replace(", Россия", "");
            cityIn.setText(cityInText);

            TextView truckType = (TextView) v.findViewById(R.id.kuzovType);
            truckType.setText(detailsThisRide
                    .getJSONObject("truck")
                    .getJSONObject("truck_type")
                    .get("name")
                    .toString()
            );

            TextView truckName = (TextView) v.findViewById(R.id.markaTruck);
            truckName.setText(detailsThisRide
                    .getJSONObject("truck")
                    .get("name")
                    .toString()
            );

            TextView raceCost = (TextView) v.findViewById(R.id.raceCost);
            String raceCostText = "";
            // A JSON null prints as "null", which is how a missing price is detected. Example:
            // price_km 20 and price_total 5000 give the per-km text, the joining word, then the
            // total; with only price_km set, only the per-km part appears.
            if (!detailsThisRide.get("price_km").toString().equals("null")) {
                raceCostText = raceCostText + detailsThisRide.get("price_km").toString() + " руб. за 1 км";
            }
            if (!detailsThisRide.get("price_km").toString().equals("null") && !detailsThisRide.get("price_total").toString().equals("null")) {
                raceCostText = raceCostText + " или ";
            }
            if (!detailsThisRide.get("price_total").toString().equals("null")) {
                raceCostText = raceCostText + detailsThisRide.get("price_total").toString() + " руб. за всю поездку";
            }
            raceCost.setText(raceCostText);

            ProgressBar loadTruck = (ProgressBar) v.findViewById(R.id.loadtruck);
            // free_space must be an integer JSON value for this cast; it serves as the bar's
            // progress and as the percentage text.
            loadTruck.setProgress((Integer) detailsThisRide.get("free_space"));

            TextView percentLoad = (TextView) v.findViewById(R.id.percentLoad);
            percentLoad.setText(detailsThisRide.get("free_space").toString() + "%");

            TextView time_deviation = (TextView) v.findViewById(R.id.time_deviation);
            time_deviation.setText(detailsThisRide.get("time_deviation").toString());

            TextView raceComment = (TextView) v.findViewById(R.id.raceComment);
            raceComment.setText(detailsThisRide.get("additional_info").toString());

            tripID = detailsThisRide.get("id").toString();

            ListView tripPoints = (ListView) v.findViewById(R.id.tripPoints);

            // Holds one OnePointItem per trip point, in feed order, with the date reformatted and
            // the city cut at the first comma.
            allPoints = new ArrayList<>();
            int i;
            for (i = 0; i < tripPointsLength; i++) {
                String datePoint = detailsThisRide
                        .getJSONArray("trip_points_attributes")
                        .getJSONObject(i)
                        .get("datetime")
                        .toString();
                date = format.parse(datePoint);
                datePoint = new SimpleDateFormat("dd.MM.yyyy").format(date);

                String cityPoint = detailsThisRide
                        .getJSONArray("trip_points_attributes")
                        .getJSONObject(i)
                        .getJSONObject("address_attributes")
                        .get("title")
                        .toString();
                // Keeps only the text before the first comma, or the whole title without one.
                cityPoint = cityPoint.split(",")[0];

                OnePointItem onePointItem = new OnePointItem(datePoint, cityPoint);
                allPoints.add(onePointItem);
            }
            // Only the intermediate points are listed; first and last are shown separately
            allPoints.remove(i - 1);
            allPoints.remove(0);

            tripPoints.setAdapter(new OnePointAdapter(this, allPoints));
            float scale = getContext().getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams layoutParams = tripPoints.getLayoutParams();
            // The list is sized to show every stop without scrolling: 25 dp per row, rounded to
            // pixels before multiplying. Example: density 2.0 gives 50 px per row, and 4 points
            // give 2 rows, so 100 px.
            layoutParams.height = (int) (25 * scale + 0.5f) * (tripPointsLength - 2);
            tripPoints.setLayoutParams(layoutParams);

            tripSendersList = new ArrayList<>();
            int tripSendersLength = detailsThisRide.getJSONArray("orders").length();
            for (i = 0; i < tripSendersLength; i++) {
                String senderName = detailsThisRide
                        .getJSONArray("orders")
                        .getJSONObject(i)
                        .getJSONObject("user").getString("name");
                // Order addresses keep their full titles, unlike the trip points above.
                String cityFrom = detailsThisRide
                        .getJSONArray("orders")
                        .getJSONObject(i)
                        .getJSONObject("from_address_attributes").getString("title");
                String cityTo = detailsThisRide
                        .getJSONArray("orders")
                        .getJSONObject(i)
                        .getJSONObject("to_address_attributes").getString("title");
                OneSenderItem oneSenderItem = new OneSenderItem(senderName, cityFrom, cityTo);
                tripSendersList.add(oneSenderItem);
            }

            TextView sendersText = (TextView) v.findViewById(R.id.sendersText);
            // INVISIBLE rather than GONE, so the heading keeps its space when the trip has no
            // orders.
            if (tripSendersList.isEmpty()) {
                sendersText.setVisibility(View.INVISIBLE);
            } else {
                sendersText.setVisibility(View.VISIBLE);
            }
            tripSenders.setAdapter(new OneSenderAdapter(this, tripSendersList));
            ViewGroup.LayoutParams layoutParams2 = tripSenders.getLayoutParams();
            // Same sizing at 80 dp per sender. Example: density 1.5 gives 120 px per row, so 3
            // senders give 360 px.
            layoutParams2.height = (int) (80 * scale + 0.5f) * tripSendersLength;
            tripSenders.setLayoutParams(layoutParams2);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Send the current position every minute while on the road
        timer = new Timer();
        // First run after 1 s, then every 60 s on the Timer's own thread. A position is sent only
        // while on the road and after showLocation has replaced the "0" placeholder.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (onRoad && currentLocation != "0") {
                    new SendGPS(lastSendedLocation, currentLocation, tripID, user, headerFields).execute();
                }
            }
        }, 1000L, 60000L);

        // The clicked row index matches the orders array, since the list was built in that order;
        // the whole order JSON is passed to SenderChat as the "sender" extra.
        tripSenders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    startActivity(new Intent(getActivity(), SenderChat.class)
                            .putExtra("sender",
                                    detailsThisRide.getJSONArray("orders").getJSONObject(i).toString()
                            )
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The dialog text depends on onRoad, but both confirm buttons run the same StartStop,
        // which chooses go or stop from onRoad itself.
        statusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                if (!onRoad) {
                    alertDialog.setTitle("Выезд на маршрут");
                    alertDialog.setMessage("Вы выезжаете по маршруту?");
                    alertDialog.setPositiveButton("В путь", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new StartStop().execute();
                        }
                    });
                } else {
                    alertDialog.setTitle("Закончить поездку");
                    alertDialog.setMessage("Вы доехали до конца маршрута?");
                    alertDialog.setPositiveButton("Закончить поездку", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new StartStop().execute();
                        }
                    });
                }
                alertDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates resume only for a trip on the road; fragmentReady is set before the
        // label refresh so it is not skipped.
        if (onRoad) GpsHelper.requestLocationUpdates(locationManager, locationListener, getActivity());
        fragmentReady = true;
        showEnabledOrDisabled();
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentReady = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts a new timer when the view is made again.
        timer.cancel();
        // Stops the listener so no location callbacks reach this fragment's views after they are
        // gone.
        locationManager.removeUpdates(locationListener);
    }

    /**
     * On API 23 and above the Context variant calls onAttachToContext.
     */
    @TargetApi(23)
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The version check keeps this Activity variant from doing the same work again on API 23
        // and above.
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    protected void onAttachToContext(Context context) {
        fragmentReady = true;
    }

    /**
     * "0" marks that no position has been received yet; both strings are passed to SendGPS.
     */
    String currentLocation = "0";
    String lastSendedLocation = "0";
    private void showLocation(Location location) {
        if (location != null) {
            GPSview.setText(formatLocation(location));
            // Sent as longitude first, at full double precision, while the label shows latitude
            // first. Example: latitude 55.75 and longitude 37.62 give "37.62, 55.75" here but
            // "55.7500, 37.6200" on screen.
            currentLocation = location.getLongitude() + ", " + location.getLatitude();
            user.lastLocation = formatLocation(location);
            // The displayed text is persisted so showEnabledOrDisabled can show the last fix after
            // the view is recreated.
            userLocalStore.storeUserData(user);
        }
    }

    private String formatLocation(Location location) {
        if (location == null)
            return "";
        // String.format uses the default locale, so the decimal separator may be a comma in some
        // locales.
        return String.format("%1$.4f, %2$.4f", location.getLatitude(), location.getLongitude());
    }

    @SuppressLint("SetTextI18n")
    private void showEnabledOrDisabled() {
        if(fragmentReady) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                GPSview.setText("Определение координат выключено");
            } else {
                // Reloads the user from the store, replacing the user field, so the lastLocation
                // saved by showLocation is read back.
                userLocalStore = new UserLocalStore(getActivity());
                user = userLocalStore.getLoggedInUser();
                if (user.lastLocation != null) {
                    GPSview.setText(user.lastLocation);
                } else {
                    GPSview.setText("Определение координат...");
                }
            }
        }
    }

    /**
     * Posts the start or stop request off the UI thread, then updates the status view and location
     * tracking on the UI thread.
     */
    private class StartStop extends AsyncTask<Void, Void, Void> {
        URL url;
        // onRoad changes only once the server has accepted the start or stop.
        boolean wasOnRoad = onRoad;

        @Override
        protected Void doInBackground(Void... params) {
            HttpsURLConnection httpsURLConnection;
            try {
                // The endpoint is chosen from onRoad at request time: go when not on the road,
                // stop when on it.
                if (!onRoad) {
                    url = new URL("https://freight.example/api/drivers/trips/" + tripID + "/go");
                } else {
                    url = new URL("https://freight.example/api/drivers/trips/" + tripID + "/stop");
                }
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setRequestMethod("POST");
                // Authentication headers are copied from the stored user.
                httpsURLConnection.setRequestProperty("Access-Token", user.access_token);
                httpsURLConnection.setRequestProperty("Client", user.client);
                httpsURLConnection.setRequestProperty("Token-Type", user.token_type);
                httpsURLConnection.setRequestProperty("Expiry", user.expiry);
                httpsURLConnection.setRequestProperty("Uid", user.uid);
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(true);
                // Reading the headers sends the request implicitly. They are kept for SendGPS to
                // use on later position reports.
                headerFields = httpsURLConnection.getHeaderFields();
                // Only a 200 response flips onRoad; any other code or an exception leaves it
                // unchanged, which onPostExecute detects.
                if (httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) onRoad = !wasOnRoad;
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Void aVoid) {
            // A failed request leaves the trip and the screen as they were.
            if (onRoad == wasOnRoad) return;

            // Starting requests GPS updates at most every 30 s or 10 m, and only if a location
            // permission is granted; the settings prompt appears if GPS is off.
            if (onRoad) {
                roadStatusNow.setText("В пути");
                statusImage.setImageResource(R.drawable.stopracebutton);
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30 * 1000, 10, locationListener);
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        GpsHelper.showSettingsAlert(getActivity());
                    }
                }
            } else {
                // Finishing cancels and purges the position timer, which stays stopped until
                // onCreateView makes a new one, and stops location updates.
                roadStatusNow.setText("Закончен");
                statusImage.setImageResource(R.drawable.todriveactive);
                timer.cancel();
                timer.purge();
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * One OneSenderItem per order, in the same order as the trip's orders array.
     */
    ArrayList<Object> tripSendersList;
    /**
     * Created in each onCreateView and cancelled in onDestroyView or when the trip is finished.
     */
    Timer timer;
}
