package su.quadarel.driver;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one order. It shows order data from the "sender" Intent extra, offers calls to the
 * sender and receiver, and runs the order's comment thread through AsyncTasks that share this
 * activity's fields.
 */
public class SenderChat extends AppCompatActivity {

    User user;
    UserLocalStore userLocalStore;
    Map<String,List<String>> headerFields;
    String phoneSender;
    String phoneReceiver;
    String order_id;
    String timeOut;
    String timeIn;
    EditText writeMessage;
    String message;
    ListView chat;
    ScrollView chatScroll;
    OneMessageAdapter oneMessageAdapter;
    ArrayList<Object> allMessages;
    String commentID;

    /**
     * Static, so it reflects the last onResume or onPause of any SenderChat instance and can be
     * read without holding one.
     */
    private static boolean chatVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_sender_chat);


        // инициализируем Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        userLocalStore = new UserLocalStore(this);
        user = userLocalStore.getLoggedInUser();


        // The try covers all order parsing, and the first JSON or date error skips every later
        // field. order_id is assigned last, so any earlier failure leaves it null, and the comment
        // and cancel URLs then contain "null".
        try {
            // данные заказа приходят в Intent в виде JSON
            JSONObject order = new JSONObject(getIntent().getStringExtra("sender"));

            // выводим дату погрузки
            TextView dateOut = (TextView)findViewById(R.id.dateOut);
            // выводим дату выгрузки
            TextView dateIn = (TextView)findViewById(R.id.dateIn);
            // форматирование даты (устанавливаем формат ввода)
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // DateFormat.parse(String) stops after the yyyy-MM-dd part, so any time suffix is
            // ignored. The date is reordered to dd.MM.yyyy for display.
            timeOut = order.get("from_datetime").toString();
            // создаем объект даты
            Date timeConversion = format.parse(timeOut);
            // конвертируем дату из формата ввода в формат вывода
            timeOut = new SimpleDateFormat("dd.MM.yyyy").format(timeConversion);
            timeIn = order.get("to_datetime").toString();
            timeConversion = format.parse(timeIn);
            timeIn = new SimpleDateFormat("dd.MM.yyyy").format(timeConversion);
            dateOut.setText(timeOut);
            dateIn.setText(timeIn);

            // для получения данных, хранящихся в ассоциативном массиве,
            // используем 2 раза JSON следующим образом:
            String cityFrom = order.getJSONObject("from_address_attributes").getString("title");
            String cityTo = order.getJSONObject("to_address_attributes").getString("title");
            TextView cityFromView = (TextView)findViewById(R.id.cityFromView);
            TextView cityToView = (TextView)findViewById(R.id.cityToView);
            cityFromView.setText(cityFrom);
            cityToView.setText(cityTo);

            // Вывод данных о Sender
            // получаем и выводим имя
            String senderName = order.getJSONObject("user").getString("name");


            // получаем телефон
            phoneSender = order.getJSONObject("user").getString("phone");

            TextView senderNameView = (TextView)findViewById(R.id.senderNameView);
            TextView phoneView = (TextView)findViewById(R.id.phoneView);

            // Выводим данные с сервера
            senderNameView.setText(senderName);
            phoneView.setText(phoneSender);

            //получаем и выводим адрес отпарвления (если отличается от заданного по умолчанию)

            TextView senderAdressView = (TextView)findViewById(R.id.senderAdressView);

            // Если атрибут sender_address_attributes будет пустым
            // то будет строка null

            if (!order.getString("sender_address_attributes").equals("null")) {
                senderAdressView.setText(order.getJSONObject("sender_address_attributes").getString("title"));
            }
            else {

                // Удаляем лишнего
                RelativeLayout senderData = (RelativeLayout)findViewById(R.id.senderData);
                senderData.removeView(senderAdressView);
            }

            //получаем и выводим адрес получения (если отличается от заданного по умолчанию)
            TextView receiverAdressView = (TextView)findViewById(R.id.receiverAdressView);

            if (!order.getString("receiver_address_attributes").equals("null")) {
                receiverAdressView.setText(order.getJSONObject("receiver_address_attributes").getString("title"));
            }
            else {
                // Удаляем лишнего
                RelativeLayout receiverData = (RelativeLayout)findViewById(R.id.receiverData);
                receiverData.removeView(receiverAdressView);
            }


            // Вывод данных о Receiver
            // получаем и выводим имя receiver'a
            TextView receiverNameView = (TextView)findViewById(R.id.receiverNameView);
            receiverNameView.setText(order.getString("receiver_name"));

            // Получаем и выводим тел. получателя

            TextView receiverPhoneView = (TextView)findViewById(R.id.receiverPhoneView);
            phoneReceiver = order.getString("receiver_phone");
            receiverPhoneView.setText(phoneReceiver);

            // Даные по грузу

            // Если указана габариты, то выводим их в формате X х Y х Z
            String gruzGabarit;
            // Only the height is tested. When it is present, length and width are printed as
            // given: h 2, l 3, w 1.5, 500 kg, 9 m3 gives "2 м х3 м х1.5 м, 500 кг, 9 м3".
            if (order.getString("cargo_dimension_h").equals("null")) {
                gruzGabarit = order.getString("cargo_weight") + " кг, " + order.getString("cargo_volume")
                        + " м3, габариты не указаны";
            }
            else {
                gruzGabarit = order.getString("cargo_dimension_h") + " м х" +
                        order.getString("cargo_dimension_l") + " м х" +
                        order.getString("cargo_dimension_w") + " м, " +
                        order.getString("cargo_weight") + " кг, " +
                        order.getString("cargo_volume") + " м3";
            }

            // Получаем описание
            String gruzDescription = order.getString("cargo_description");

            // Стучимся в разметку для их вывода
            TextView gruzGabaritView = (TextView)findViewById(R.id.gruzGabaritView);
            TextView gruzDescriptionView = (TextView)findViewById(R.id.gruzDescriptionView);

            // Выводим данные с сервера
            gruzGabaritView.setText(gruzGabarit);
            gruzDescriptionView.setText(gruzDescription);

            // Получаем Order ID
            order_id = order.getString("id");

        }
        catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Если возникнет ошибка при преобразовании объекта даты, то ее надо перехватить
        catch (ParseException e1) {
            // Bad formatting
            e1.printStackTrace();
        }

        // Кнопка позвонить отправителю
        final ImageView callSender = (ImageView)findViewById(R.id.callSender);
        callSender.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ACTION_CALL places the call without a dialer step and needs the CALL_PHONE
                // permission. phoneSender is set only if order parsing reached it.
                Intent intent = new Intent(Intent.ACTION_CALL)
                        .setData(Uri.parse("tel:" + phoneSender));
                startActivity(intent);

            }
        });

        // Кнопка позвонить получателю
        final ImageView callReceiver = (ImageView)findViewById(R.id.callReceiver);
        callReceiver.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_CALL)
                        .setData(Uri.parse("tel:" + phoneReceiver));
                startActivity(intent);

            }
        });

        // Чат
        // получаем переменную, где пишем комментарий
        final ImageView sendMessage = (ImageView)findViewById(R.id.sendAnswer);
        writeMessage = (EditText)findViewById(R.id.writeMessage);

        // список чата
        chat = (ListView)findViewById(R.id.chat);

        // получаем все комментарии
        // The first load starts only after chat is found, because onPostExecute sets its adapter
        // and height.
        new GetChat().execute();


        // ПО НАЖАТИЮ НА КНОПКУ
        sendMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty field sends nothing
                if (writeMessage.length() == 0) return;

                // получаем текст сообщения и передаем его в SendMessage для отправки на сервер
                message = String.valueOf(writeMessage.getText());

                // отправляем его на сервер
                new SendMessage().execute();

                // очищаем поле ввода после отправки сообщения
                writeMessage.getText().clear();

                // прячем клавиатуру
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        // Удаление своих сообщений по долгому нажатию
        chat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                // удалять можно только комментарии водителя
                final OneMessageItem oneMessageItem = (OneMessageItem)parent.getItemAtPosition(pos);
                // Only messages with commenter type "Driver" open the dialog. For any other
                // message the long press is still consumed.
                if (oneMessageItem.getCommenterType().equals("Driver")) {
                    // вызываем диалоговое окно подтверждения удаления
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SenderChat.this);
                    // Setting Dialog Title
                    alertDialog.setTitle("Удалить сообщение");
                    // Setting Dialog Message
                    alertDialog.setMessage("Вы действительно хотите удалить это сообщение?");
                    // On pressing Delete button
                    alertDialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // нужен ID сообщения для удаления
                            commentID = oneMessageItem.getMessageID();
                            new DeleteMessage().execute();
                        }
                    });
                    // on pressing cancel button
                    alertDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    // Showing Alert Message
                    alertDialog.show();
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    public static boolean isChatVisible(){
        return chatVisible;
    }

    public static void chatResumed(){
        chatVisible = true;
    }

    public static void chatPaused(){
        chatVisible = false;
    }


    @Override
    protected void onStart() {
        super.onStart();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every lifecycle override passes 0, 0 to suppress the transition animation.
        overridePendingTransition(0, 0);

        // Устонавливаем статус видимости разговора
        chatResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);

        // Устанавливаем статус невидимости разговора
        chatPaused();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        overridePendingTransition(0, 0);



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.get_new_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        else if (id == R.id.decline) {
            new DeclineOrder().execute();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels the order on the server, then closes this screen and opens AllMyRaces. If the request
     * fails, the screen stays open.
     */
    private class DeclineOrder extends AsyncTask<Void, Void, Void> {
        boolean cancelled;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // No timeouts are set here, unlike SendMessage and GetChat, so the connection
                // defaults apply.
                URL url = new URL("https://freight.example/api/drivers/orders/" + order_id + "/cancel");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                connection.setRequestMethod("POST");

                // заголовки для авторизации на основании OAuth 2.0
                connection.setRequestProperty("Access-Token", user.access_token);
                connection.setRequestProperty("Client", user.client);
                connection.setRequestProperty("Token-Type",user.token_type);
                connection.setRequestProperty("Expiry", user.expiry);
                connection.setRequestProperty("Uid", user.uid);

                connection.setDoInput(true);
                connection.setDoOutput(true);

                // getHeaderFields sends the request and waits for the response. For an error
                // status, getInputStream below throws IOException, which is caught, so cancelled
                // stays false.
                headerFields = connection.getHeaderFields();

                // The response body is read to the end but not used.
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String inputBufferSymbol = "";
                StringBuilder feedInput = new StringBuilder();
                while ((inputBufferSymbol = br.readLine()) != null) {
                    feedInput.append(inputBufferSymbol);
                }
                br.close();
                cancelled = true;
            }
            catch (MalformedURLException e) {
                // Если возникла какая-то ошибка с URL
                e.printStackTrace();
            }
            catch (IOException e) {
                // Если устройство не подключено к интернету и еще какое-то редкое
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!cancelled) return;

            // переходим на страницу All my races
            finish();
            startActivity(new Intent(SenderChat.this, AllMyRaces.class));
        }
    }

    // Удаляем одно сообщение
    private class DeleteMessage extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // запрос на удаление 1 сообщения
            try {
                URL url = new URL("https://freight.example/api/drivers/orders/" + order_id + "/comments/" + commentID);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                connection.setRequestMethod("DELETE");

                // заголовки для авторизации на основании OAuth 2.0
                connection.setRequestProperty("Access-Token", user.access_token);
                connection.setRequestProperty("Client", user.client);
                connection.setRequestProperty("Token-Type",user.token_type);
                connection.setRequestProperty("Expiry", user.expiry);
                connection.setRequestProperty("Uid", user.uid);

                headerFields = connection.getHeaderFields();

                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String inputBufferSymbol = "";
                StringBuilder feedInput = new StringBuilder();
                while ((inputBufferSymbol = br.readLine()) != null) {
                    feedInput.append(inputBufferSymbol);
                }
                br.close();
            }
            catch (MalformedURLException e) {
                // Если возникла какая-то ошибка с URL
                e.printStackTrace();
            }
            catch (IOException e) {
                // Если устройство не подключено к интернету и еще какое-то редкое
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The thread is refetched even after a failed delete, so the list shows what the server
         * returns.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            // перезагружаем обсуждение
            new GetChat().execute();

        }
    }

    // Класс отправки сообщения
    private class SendMessage extends AsyncTask<Void, Void, Void> {

        int success;
        String sendStatus;

        @Override
        protected Void doInBackground(Void... params) {
            // запрос на отправку написанного текста
            try {
                URL url = new URL("https://freight.example/api/drivers/orders/" + order_id + "/comments");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                // Times are in milliseconds: 10 s to read and 15 s to connect.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestProperty("Access-Token", user.access_token);
                connection.setRequestProperty("Client", user.client);
                connection.setRequestProperty("Token-Type",user.token_type);
                connection.setRequestProperty("Expiry", user.expiry);
                connection.setRequestProperty("Uid", user.uid);


                connection.setDoInput(true);
                connection.setDoOutput(true);

                // The text is sent as a form-encoded body "message=…", percent-encoded by
                // Uri.Builder, so "Hi there" becomes "message=Hi%20there".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("message", message);
                String query = builder.build().getEncodedQuery();

                OutputStream os = connection.getOutputStream();

                // The body must be written and the stream closed before getHeaderFields, which
                // completes the request.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                headerFields = connection.getHeaderFields();

                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String inputBufferSymbol = "";
                StringBuilder feedInput = new StringBuilder();
                while ((inputBufferSymbol = br.readLine()) != null) {
                    feedInput.append(inputBufferSymbol);
                }
                br.close();

            }
            catch (MalformedURLException e) {
                // Если возникла какая-то ошибка с URL
                e.printStackTrace();
            }
            catch (IOException e) {
                // Если устройство не подключено к интернету и еще какое-то редкое
                e.printStackTrace();
            }

            return null;

        }



        @Override
        protected void onPostExecute(Void aVoid) {

            // перезагружаем обсуждение
            new GetChat().execute();

        }
    }


    /**
     * Fetches every comment of the order and rebuilds allMessages. onPostExecute then replaces the
     * adapter with one built from that list.
     */
    public class GetChat extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // поднимаем соединение с URL и задаем тип запроса GET
                // наш URL - ссылка на нужный JSON
                URL url = new URL("https://freight.example/api/drivers/orders/" + order_id + "/comments");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);

                // оправляем access token, client, uid
                // заголовки для авторизации на основании OAuth 2.0
                connection.setRequestProperty("Access-Token", user.access_token);
                connection.setRequestProperty("Client", user.client);
                connection.setRequestProperty("Token-Type",user.token_type);
                connection.setRequestProperty("Expiry", user.expiry);
                connection.setRequestProperty("Uid", user.uid);

                // создаем поток ввода
                // с помощью связки InputStreamReader и BufferedReader я смогу прочитать что
                // пришло в ответ
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputBufferSymbol = "";

                // если мы хоти получить много данных - используем StringBuilder
                StringBuilder feedInput = new StringBuilder();
                // пока есть, что читать, читаем это в переменную feedInput
                while ((inputBufferSymbol = br.readLine()) != null) {
                    feedInput.append(inputBufferSymbol);
                }
                br.close();

                // формируем JSON объект jsonResponse на основании данных с сервера
                JSONObject jsonResponse = new JSONObject(feedInput.toString());

                // получаем массив объекта JSON по ключу
                JSONArray items = jsonResponse.getJSONArray("items");

                // задаем начальную позицию
                int i = 0;
                // пока не дошли до конца
                int getMessagesCount = items.length();

                // создаем массив для хранения всех сообщений в объектах
                allMessages = new ArrayList<Object>();

                while (i < getMessagesCount) {
                    String oneMessageID = items.getJSONObject(i).getString("id");
                    String oneMessageCommenterType = items.getJSONObject(i).getString("commenter_type");
                    String oneMessageText = items.getJSONObject(i).getString("message");
                    JSONObject itemCommenter = items.getJSONObject(i).getJSONObject("commenter");
                    String oneMessageName = itemCommenter.getString("name");
                    // получаем время создания
                    // форматируем его
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String timeOut = items.getJSONObject(i).getString("created_at");

                    // создаем объект даты
                    Date timeConversion = format.parse(timeOut);

                    // сбрасываем зону на устройство
                    format.setTimeZone(TimeZone.getDefault());
                    // задаем формат вывода даты

                    format = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
                    // конвертируем дату из формата ввода в формат вывода
                    String oneMessageTime = format.format(timeConversion.getTime());




                    // создаем объект на основании полученных данных
                    OneMessageItem oneMessageItem = new OneMessageItem(
                            oneMessageID,
                            oneMessageCommenterType,
                            oneMessageName,
                            oneMessageText,
                            oneMessageTime
                    );

                    allMessages.add(oneMessageItem);
                    i++;

                }

            }
            // если что-то пошло не так с URL
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // если что-то пошло не так с InputStream
            catch (IOException e) {
                e.printStackTrace();
            }
            // если что-то пошло не так при работе с объектом JSON
            catch (JSONException e) {
                e.printStackTrace();
            }
            // если что-то пошло не так при установке формата вывода даты
            catch (ParseException e) {
                // - ParseException - что-то пошло не так при парсингом
                e.printStackTrace();
            }
            // ничего не возвращаем
            return null;
        }

        // метод срабатывает после завершения асинхронной задачи
        // в нем отрисовываем список
        @Override
        protected void onPostExecute(Void aVoid) {
            // выводим все сообщения в ListView, используя кастомный адаптер

            oneMessageAdapter = new OneMessageAdapter(SenderChat.this, allMessages);

            // подключаем адаптер к списку

            chat.setAdapter(oneMessageAdapter);


            // суммарная высота всех сообщений
            int totalHeight = 0;

            // Each row is inflated and measured with spec 0 (UNSPECIFIED) to add up the full
            // content height. The list is then sized to show every row instead of scrolling on its
            // own.
            for (int i = 0; i < oneMessageAdapter.getCount(); i++) {
                View listItem = oneMessageAdapter.getView(i, null, chat);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            //Инициализируем messeger
            LinearLayout messeger = (LinearLayout)findViewById(R.id.messager);
            messeger.measure(0, 0);

            //Устанавливаем высоту

            ViewGroup.LayoutParams params = chat.getLayoutParams();

            int dividerHeight = chat.getDividerHeight();
            int dividerCount = chat.getCount();

            // высота разделителей плюс высота всех сообщений,
            // с запасом, чтобы список прокручивался до конца
            params.height = (int) ((dividerHeight * dividerCount + totalHeight) *1.3);

            chat.setLayoutParams(params);

        }
    }

}
