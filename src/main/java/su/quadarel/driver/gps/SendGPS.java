/*
 * Posts the current position of one trip in the background, authenticated with the session headers
 * kept in User. The caller passes the position sent last, and when the current one is equal the
 * task does nothing. The position goes as a form-encoded "location" parameter in the body, and the
 * response headers replace headerFields once the reply comes. Errors are only printed, so a failed
 * post leaves no trace for the caller.
 */
package su.quadarel.driver.gps;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import su.quadarel.driver.User;

/**
 * Sends the trip's current position, as "longitude, latitude", unless it is the one sent last.
 */
public class SendGPS extends AsyncTask<Void, Void, Void> {

    String lastSendedLocation, currentLocation, tripID;
    User user;
    Map<String, List<String>> headerFields;

    public SendGPS(String lastSendedLocation, String currentLocation, String tripID, User user, Map<String, List<String>> headerFields) {
        this.lastSendedLocation = lastSendedLocation;
        this.currentLocation = currentLocation;
        this.tripID = tripID;
        this.user = user;
        this.headerFields = headerFields;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Equal strings mean the driver hasn't moved since the last post; currentLocation must not
        // be null or this line throws.
        if (currentLocation.equals(lastSendedLocation)) return null;
        try {
            URL url = new URL("https://freight.example/api/drivers/trips/" + tripID + "/location");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Each header comes from the signed-in User and together they identify the session.
            connection.setRequestProperty("Access-Token", user.access_token);
            connection.setRequestProperty("Client", user.client);
            connection.setRequestProperty("Token-Type", user.token_type);
            connection.setRequestProperty("Expiry", user.expiry);
            connection.setRequestProperty("Uid", user.uid);
            connection.setDoInput(true);
            // setDoOutput lets the connection carry a body, which holds the form for this POST.
            connection.setDoOutput(true);

            // Uri.Builder percent-encodes the value, so "37.6, 55.7" goes out as
            // location=37.6%2C%2055.7.
            String query = new Uri.Builder()
                    .appendQueryParameter("location", currentLocation)
                    .build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            // Sends the request and waits for the reply
            headerFields = connection.getHeaderFields();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
