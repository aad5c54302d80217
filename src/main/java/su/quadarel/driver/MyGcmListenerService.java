/*
 * Handles GCM push messages that carry a "status" and an "order" JSON string. onMessageReceived
 * reads the order id. For a "new message" while SenderChat is visible, it restarts that activity
 * with the order. Otherwise it posts a notification whose tap opens SenderChat for chat messages,
 * or Zai for other statuses. GetChatUpdate loads the stored user in the background and fetches the
 * comments for order_id with the user's auth headers. It turns them into OneMessageItem objects in
 * allMessages.
 */
package su.quadarel.driver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {


    User user;
    /**
     * order holds the raw JSON string from the message, and order_id holds its "id" value for the
     * comments request.
     */
    String order, order_id;
    UserLocalStore userLocalStore;
    /**
     * Filled by GetChatUpdate with OneMessageItem objects, in the order the server returns them.
     */
    ArrayList<Object> allMessages;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private PendingIntent pendingIntent;
    Intent updateChat;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = null;

        // A "status" extra is expected, because every branch below calls equals on it.
        String status = data.getString("status");
        order = data.getString("order");

        // If "order" is not JSON with an "id", order_id is cleared, so no earlier order's comments
        // are loaded for it.
        try {
            JSONObject orderJSON = new JSONObject(order);
            order_id = orderJSON.getString("id");

        } catch (JSONException e) {
            order_id = null;
            e.printStackTrace();
        }

        boolean showNotification;

        if (status.equals("new message") && SenderChat.isChatVisible()) {
            // The chat is on screen: refresh it directly instead of notifying.
            showNotification = false;
            updateChat = new Intent(this, SenderChat.class);
            updateChat.putExtra("sender", order);
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK clears
            // the existing task, so the chat is created again with the new "sender" extra.
            updateChat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            updateChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(updateChat);
        } else if (status.equals("new message") && !SenderChat.isChatVisible()) {
            showNotification = true;
            updateChat = new Intent(this, SenderChat.class);
            updateChat.putExtra("sender", order);
            message = "Новое сообщение от заказчика";

        } else {
            showNotification = true;
            // Every status other than "new message" opens Zai, with the status and the raw order
            // passed in a bundle.
            updateChat = new Intent(this, Zai.class);
            Bundle b = new Bundle();
            b.putString("status", status);
            b.putString("order", order);
            updateChat.putExtras(b);
        }
        if (showNotification) {

            // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent that already
            // exists has its extras replaced, so a tap opens the latest order.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                    updateChat, PendingIntent.FLAG_UPDATE_CURRENT);
            // "new", "updated" and "removed" get their own text. Any other status except "new
            // message" leaves message null, and the notification shows no text.
            if (status.equals("new")) {
                message = "У вас новый груз";
            }
            if (status.equals("updated")) {
                message = "Отправитель обновил заказ";
            }
            if (status.equals("removed")) {
                message = "Отправитель отменил заказ";
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle("Freight Driver")
                    .setSmallIcon(R.drawable.logocargo)
                    .setContentIntent(pendingIntent)
                    .setContentText(message)
                    .setAutoCancel(true);

            mBuilder.setContentIntent(resultPendingIntent);
            // Waits 500 ms, then vibrates for 1000 ms.
            mBuilder.setVibrate(new long[]{500, 1000});
            // A fixed id means each new notification replaces the previous one instead of
            // stacking.
            int mNotificationId = 1;

            // Get an instance of the NotificationManager service
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Build the notification and issues it with notification manager.
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        }
    }

    public class GetChatUpdate extends AsyncTask<Void, Void, Void> {

        Context context;


        @Override
        protected Void doInBackground(Void... params) {
            // The user is read from UserLocalStore here, on the background thread, and its tokens
            // become the request headers.
            context = getApplicationContext();
            userLocalStore = new UserLocalStore(context);
            user = userLocalStore.getLoggedInUser();

            try {
                URL url = new URL("https://driver-portal.example/api/drivers/orders/" + order_id + "/comments");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestProperty("Access-Token", user.access_token);
                connection.setRequestProperty("Client", user.client);
                connection.setRequestProperty("Token-Type", user.token_type);
                connection.setRequestProperty("Expiry", user.expiry);
                connection.setRequestProperty("Uid", user.uid);
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder feedInput = new StringBuilder();
                String inputBufferSymbol = null;
                while ((inputBufferSymbol = br.readLine()) != null) {
                    feedInput.append(inputBufferSymbol);
                }
                br.close();
                // Expects an object with an "items" array. Each item needs id, commenter_type,
                // message, commenter.name and created_at. A missing key throws JSONException and
                // ends the loop, and allMessages keeps the items parsed so far.
                JSONObject jsonResponse = new JSONObject(feedInput.toString());
                JSONArray items = jsonResponse.getJSONArray("items");
                int getMessagesCount = items.length();
                allMessages = new ArrayList<Object>();
                for (int count = 0; count < getMessagesCount; count++) {
                    String oneMessageID = items.getJSONObject(count).getString("id");
                    String oneMessageCommenterType = items.getJSONObject(count).getString("commenter_type");
                    String oneMessageText = items.getJSONObject(count).getString("message");
                    JSONObject itemCommenter = items.getJSONObject(count).getJSONObject("commenter");
                    String oneMessageName = itemCommenter.getString("name");
                    // created_at is parsed as UTC. It is formatted by the second formatter, which
                    // uses the device zone, as "dd.MM.yyyy, HH:mm". For example, 12:30 UTC shows
                    // as 15:30 on a device set to UTC+3.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String timeOut = items.getJSONObject(count).getString("created_at");
                    Date timeConversion = format.parse(timeOut);
                    format.setTimeZone(TimeZone.getDefault());
                    SimpleDateFormat formatReceivedTime = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
                    String oneMessageTime = formatReceivedTime.format(timeConversion.getTime());
                    OneMessageItem oneMessageItem = new OneMessageItem(oneMessageID, oneMessageCommenterType, oneMessageName, oneMessageText, oneMessageTime);
                    allMessages.add(oneMessageItem);

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            new SenderChat();

        }
    }
}
