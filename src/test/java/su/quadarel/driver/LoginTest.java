/*
 * Drives the Login screen against the CarrierServer through Robolectric: requesting an SMS code,
 * input checks, signing in and the portal link. Each test builds a fresh Login and acts through
 * its views. It then waits on the main looper for the toast, the finish or the started activity
 * that the background request produces. Last, it checks the server's driver records and what
 * UserLocalStore kept.
 */
package su.quadarel.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import carrier.CarrierServer;

public class LoginTest extends ServerTest {

    Login login;

    void requestCode(String phone) {
        // setup runs the activity through create, start and resume, so its views and listeners
        // exist before any text is typed.
        login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameLogin)).setText(phone);
        login.findViewById(R.id.getSMScodeButton).performClick();
    }

    @Test
    public void smsCodeIsSentToAKnownPhoneOnly() throws Exception {
        requestCode(PHONE);
        // The server's reply comes back on a background task; waitFor idles the main looper until
        // its toast shows.
        waitFor(() -> "Запрос кода отправлен. Ожидайте СМС.".equals(ShadowToast.getTextOfLatestToast()));
        // The code the server sent by SMS is the driver's new password
        assertNotEquals(PASSWORD, CarrierServer.find(server.drivers, "phone", PHONE).getString("password"));

        // A well-formed number the server doesn't know gets the registration hint instead.
        requestCode("+70000000000");
        waitFor(() -> "Такой номер телефона отсутствует. Зарегистрируйтесь на сайте.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void phoneWithoutPlusOnlyShowsTheHint() throws Exception {
        requestCode("79001234567");
        // The sleep leaves time for any background request to start; with none, the only toast is
        // the format hint.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Номер телефона должен начинаться с символа «+»"));
        // The unchanged password shows that no code request reached the server.
        assertEquals(PASSWORD, CarrierServer.find(server.drivers, "phone", PHONE).getString("password"));
    }

    @Test
    public void emptyPhoneDisablesTheButtons() {
        login = Robolectric.buildActivity(Login.class).setup().get();
        EditText phone = (EditText) login.findViewById(R.id.usernameLogin);
        Button sms = (Button) login.findViewById(R.id.getSMScodeButton);
        Button enter = (Button) login.findViewById(R.id.enter);
        phone.setText(PHONE);
        ((EditText) login.findViewById(R.id.passwordLogin)).setText(PASSWORD);
        // Both buttons are enabled once the phone and password fields have text.
        assertTrue(sms.isEnabled() && enter.isEnabled());
        phone.setText("");
        // Clearing only the phone disables both buttons, even with a password still typed.
        assertFalse(sms.isEnabled() || enter.isEnabled());
    }

    @Test
    public void signInStoresTheUserSubscribesAndOpensTrips() throws Exception {
        login = enter(PHONE, PASSWORD);
        waitFor(login::isFinishing);
        // A successful sign-in finishes Login and starts the trips list.
        assertEquals(AllMyRaces.class.getName(), nextStarted().getComponent().getClassName());

        UserLocalStore store = new UserLocalStore(app);
        User user = store.getLoggedInUser();
        assertTrue(store.getUserLoggedIn());
        assertEquals(PHONE, user.login);
        assertEquals(PASSWORD, user.password);
        // The stored uid header is the phone number itself.
        assertEquals(PHONE, user.uid);
        assertEquals("Bearer", user.token_type);
        // The stored headers are a session the server accepts
        assertEquals(PHONE, server.sessions.get(user.access_token).getJSONObject("driver").getString("phone"));
        assertEquals(user.client, server.sessions.get(user.access_token).getString("client"));
        // Signing in also registers the device's GCM token with the server as the driver's
        // device_id.
        assertEquals(InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null),
                CarrierServer.find(server.drivers, "phone", PHONE).getString("device_id"));
    }

    @Test
    public void wrongPasswordAndNoConnectionShowTheirToasts() throws Exception {
        login = enter(PHONE, "wrong");
        waitFor(() -> "Не правильный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
        // A refused password stores no session and leaves the flag false.
        assertFalse(new UserLocalStore(app).getUserLoggedIn());
        assertNull(new UserLocalStore(app).getLoggedInUser().access_token);

        // With the server stopped the request can't connect, so the no-connection toast shows and
        // Login stays open.
        server.stop();
        login = enter(PHONE, PASSWORD);
        waitFor(() -> "Соединение с интернетом отсутствует".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void goToSiteOpensThePortal() {
        login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.goToSite).performClick();
        // The portal button starts a view intent for a browser, not a screen of the app.
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://driver-portal.example/login", browser.getDataString());
    }
}
