/*
 * Signs a driver in with a phone number and password, or requests an SMS code for that phone. Two
 * text watchers enable the code and enter buttons from the field contents. Each button click
 * copies the field text into shared fields and starts a background task that posts a form-encoded
 * body to the portal. After a sign-in, the auth values from the response headers are saved as a
 * User through UserLocalStore and the user is marked logged in. SubscribeNotification then sends
 * the GCM device token with those auth headers, and its onPostExecute replaces this screen with
 * AllMyRaces. The tasks share headerFields, feedInput and the token fields, and each task's
 * onPostExecute reads what its background step wrote.
 */
package su.quadarel.driver;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Login extends AppCompatActivity {
    protected EditText mUsername;
    protected EditText mUserPassword;

    /**
     * Built in SignIn.onPostExecute and read by SubscribeNotification for its five auth headers,
     * so it must be assigned before that task is started.
     */
    User user;
    /**
     * login and password are copied from the fields on the UI thread before a task starts, so the
     * background step reads that copy. client, access_token, token_type, expiry and uid are taken
     * from the sign-in response headers. allmyracesfeed and lastLocation are passed into User as
     * they stand.
     */
    String login, password, lastLocation, allmyracesfeed, expiry, uid, client, access_token, token_type;
    /**
     * Holds the body of the most recent response, with its lines joined without separators.
     */
    StringBuilder feedInput;
    /**
     * Shared by all three tasks. SignIn and GetSMSCode reset it to null first, so null in
     * onPostExecute means no response headers arrived, and the user is told there is no internet
     * connection.
     */
    Map<String, List<String>> headerFields;
    UserLocalStore userLocalStore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        userLocalStore = new UserLocalStore(this);

        mUsername = (EditText) findViewById(R.id.usernameLogin);
        mUserPassword = (EditText) findViewById(R.id.passwordLogin);
        final Button getSMScodeButton = (Button) findViewById(R.id.getSMScodeButton);
        final Button enter = (Button) findViewById(R.id.enter);
        Button goToSite = (Button) findViewById(R.id.goToSite);

        mUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }



            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // A non-empty phone enables the code button. Enter is enabled only if the password
                // is also filled. An empty phone disables both buttons.
                if (mUsername.length() != 0) {
                    getSMScodeButton.setBackgroundResource(R.drawable.buttonpress);
                    getSMScodeButton.setEnabled(true);
                    if(mUserPassword.length() != 0){
                        enter.setBackgroundResource(R.drawable.buttonpress);
                        enter.setEnabled(true);
                    }
                } else {
                    getSMScodeButton.setBackgroundResource(R.color.colorDisable);
                    getSMScodeButton.setEnabled(false);
                    enter.setBackgroundResource(R.color.colorDisable);
                    enter.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        mUserPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Enter needs both fields to be non-empty, so clearing either one disables it.
                if (mUsername.length() != 0 && mUserPassword.length() != 0) {

                    enter.setBackgroundResource(R.drawable.buttonpress);
                    enter.setEnabled(true);
                } else {

                    enter.setBackgroundResource(R.color.colorDisable);
                    enter.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        getSMScodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This check only looks for a "+" anywhere in the text. Without one, the toast
                // asks for a number that starts with "+" and a country code.
                if (mUsername.getText().toString().contains("+")) {

                    // Enter stays disabled after this, because only the text watchers enable it
                    // again once a field changes.
                    enter.setBackgroundResource(R.color.colorDisable);
                    enter.setEnabled(false);
                    login = mUsername.getText().toString();
                    new GetSMSCode().execute();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Номер телефона должен начинаться с символа «+» и кода страны. Например, «+7»", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });


        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the next text change. Neither SignIn outcome enables it again.
                enter.setBackgroundResource(R.color.colorDisable);
                enter.setEnabled(false);
                login = mUsername.getText().toString();
                password = mUserPassword.getText().toString();
                new SignIn().execute();

            }
        });

        goToSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the portal's login page in the device browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://driver-portal.example/login"));
                startActivity(browserIntent);
            }
        });


    }


    /**
     * Registers this device for push messages. It fetches the GCM instance token and posts it as
     * device_id, sending the tokens of the signed-in user as headers.
     */
    private class SubscribeNotification extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // getToken blocks on network I/O, so it runs here on the background thread. Every
                // failure is caught and printed, and onPostExecute runs anyway.
                String token = InstanceID.getInstance(Login.this).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
                URL url = new URL("https://driver-portal.example/api/drivers/push/subscribe");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Access-Token", user.access_token);
                connection.setRequestProperty("Client", user.client);
                connection.setRequestProperty("Token-Type", user.token_type);
                connection.setRequestProperty("Expiry", user.expiry);
                connection.setRequestProperty("Uid", user.uid);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Sends a form-encoded body such as device_id=<token>, with the value
                // percent-encoded by Uri.Builder.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("device_id", token);
                String query = builder.build().getEncodedQuery();
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                headerFields = connection.getHeaderFields();

                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                feedInput = new StringBuilder();
                String inputBufferSymbol = null;
                while ((inputBufferSymbol = br.readLine()) != null) {
                    feedInput.append(inputBufferSymbol);
                }
                br.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs whether or not the subscription succeeded. A failed subscription still closes the
         * login screen and opens AllMyRaces.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            finish();
            startActivity(new Intent(Login.this, AllMyRaces.class));
        }
    }


    private class SignIn extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared first so a failure from an earlier request is not mistaken for this one. If
            // the connection throws before getHeaderFields, the field stays null and the
            // no-internet toast is shown.
            headerFields = null;
            try {
                URL url = new URL("https://driver-portal.example/api/drivers/auth/sign_in");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // Read timeout 10 s, connect timeout 15 s. A connect timeout throws before the
                // headers are read, which leaves headerFields null.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // The body looks like phone=%2B7...&password=..., because Uri.Builder encodes "+"
                // and other reserved characters.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("phone", login)
                        .appendQueryParameter("password", password);
                String query = builder.build().getEncodedQuery();
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                headerFields = connection.getHeaderFields();

                // If a header is absent, get returns null and .get(0) throws a
                // NullPointerException, which the generic catch takes. headerFields still holds
                // the map. With no "client" key, onPostExecute shows the wrong-login toast. If
                // "client" is present but a later header is absent, the remaining token fields
                // keep their earlier values and a User is still stored.
                client = headerFields.get("client").get(0);
                access_token = headerFields.get("access-token").get(0);
                token_type = headerFields.get("token-type").get(0);
                expiry = headerFields.get("expiry").get(0);
                uid = headerFields.get("uid").get(0);

                // The headers are read before the body. When the status is an error,
                // getInputStream throws and the exception is caught, but the tokens have already
                // been captured.
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                feedInput = new StringBuilder();
                String inputBufferSymbol = null;
                while ((inputBufferSymbol = br.readLine()) != null) {
                    feedInput.append(inputBufferSymbol);
                }
                br.close();

            } catch (MalformedURLException e) {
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
            if (headerFields != null) {
                if (headerFields.containsKey("client")) {

                    // user is assigned before SubscribeNotification starts, because that task
                    // reads its tokens.
                    user = new User(login, password, client, access_token, token_type, expiry, uid, allmyracesfeed, lastLocation);
                    userLocalStore.storeUserData(user);
                    userLocalStore.setUserLoggedIn(true);
                    new SubscribeNotification().execute();
                } else {
                    // Any response without a "client" header counts as wrong credentials.
                    Toast toast = Toast.makeText(getApplicationContext(), "Не правильный логин или пароль", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Соединение с интернетом отсутствует", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Asks the server to send an SMS code to the phone in login. The result is judged only from
     * the response headers, and the body is read but not examined.
     */
    private class GetSMSCode extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            headerFields = null;
            try {
                URL url = new URL("https://driver-portal.example/api/drivers/auth/get_code");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("phone", login);
                String query = builder.build().getEncodedQuery();
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // The headers are captured before the body is read, so an error status that makes
                // getInputStream throw still leaves them for onPostExecute.
                headerFields = connection.getHeaderFields();
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                feedInput = new StringBuilder();
                String inputBufferSymbol = null;
                while ((inputBufferSymbol = br.readLine()) != null) {
                    feedInput.append(inputBufferSymbol);
                }
                br.close();
            } catch (MalformedURLException e) {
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
            if (headerFields != null) {
                // If the response has no "Status" header, no toast is shown at all.
                if (headerFields.containsKey("Status")) {
                    // This searches the list's string form, e.g. "[422]" for a single value "422",
                    // for "422". A match reports that the phone is not registered. Any other
                    // status reports that the code was requested.
                    if(headerFields.get("Status").toString().contains("422")){
                        Toast toast = Toast.makeText(getApplicationContext(), "Такой номер телефона отсутствует. Зарегистрируйтесь на сайте.", Toast.LENGTH_SHORT);
                        toast.show();
                    }else {
                        Toast toast = Toast.makeText(getApplicationContext(), "Запрос кода отправлен. Ожидайте СМС.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Соединение с интернетом отсутствует", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}
