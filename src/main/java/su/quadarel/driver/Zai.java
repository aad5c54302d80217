/*
 * Shows an order notice opened from a push. The "status" extra picks the heading, and the "order"
 * extra, a JSON string, fills in the route, dates, cargo size and sender name. Dates arrive as
 * yyyy-MM-dd and are shown as dd.MM.yyyy. A missing key or an unparsable date stops the filling at
 * that field and leaves the remaining fields as the layout sets them.
 */
package su.quadarel.driver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened from an order notification: shows what the notice was about and the order it carries.
 */
public class Zai extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zai);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The same words as the notification of MyGcmListenerService
        String status = getIntent().getStringExtra("status");
        TextView noticeView = (TextView) findViewById(R.id.noticeView);
        // Calling equals on the literal avoids a null pointer when the extra is absent; an unknown
        // status matches none of the three and leaves the heading as laid out.
        if ("new".equals(status)) noticeView.setText("У вас новый груз");
        if ("updated".equals(status)) noticeView.setText("Отправитель обновил заказ");
        if ("removed".equals(status)) noticeView.setText("Отправитель отменил заказ");

        // The order is read as SenderChat reads it
        try {
            JSONObject order = new JSONObject(getIntent().getStringExtra("order"));
            // parse reads from the start of the text and ignores what follows, so
            // "2026-12-20T08:00:00" still gives 20.12.2026.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy");

            ((TextView) findViewById(R.id.cityFromView)).setText(order.getJSONObject("from_address_attributes").getString("title"));
            ((TextView) findViewById(R.id.cityToView)).setText(order.getJSONObject("to_address_attributes").getString("title"));
            ((TextView) findViewById(R.id.dateOut)).setText(shown.format(format.parse(order.getString("from_datetime"))));
            ((TextView) findViewById(R.id.dateIn)).setText(shown.format(format.parse(order.getString("to_datetime"))));
            ((TextView) findViewById(R.id.gruzGabaritView)).setText(order.getString("cargo_weight") + " кг, "
                    + order.getString("cargo_volume") + " м3");
            ((TextView) findViewById(R.id.senderNameView)).setText(order.getJSONObject("user").getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
