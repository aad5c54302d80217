package su.quadarel.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import carrier.CarrierServer;

/** Runs each test against a fresh carrier server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    static final String PHONE = "+79001234567", PASSWORD = "qwerty";

    CarrierServer server;
    ActivityController<AllMyRaces> racesScreen;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new CarrierServer().start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the AsyncTasks started so far, which run one at a time, then runs their results. */
    static void finishTasks() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Types phone and password into Login and taps Enter. */
    Login enter(String phone, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameLogin)).setText(phone);
        ((EditText) login.findViewById(R.id.passwordLogin)).setText(password);
        login.findViewById(R.id.enter).performClick();
        return login;
    }

    /** Signs in through Login and opens AllMyRaces, with location allowed as an install allows it. */
    AllMyRaces signedInTrips(String phone, String password) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final Login login = enter(phone, password);
        waitFor(login::isFinishing);
        racesScreen = Robolectric.buildActivity(AllMyRaces.class, nextStarted()).setup();
        AllMyRaces races = racesScreen.get();
        final ListView list = racesFragment(races).getListView();
        waitFor(() -> list.getAdapter() != null);
        return races;
    }

    /** Fetches the trips again, as the list's polling does once the screen resumes. */
    static void fetchTrips(AllMyRaces races) throws Exception {
        racesFragment(races).new GetMyRacesTask().execute();
        finishTasks();
    }

    static RacesFragment racesFragment(AllMyRaces races) {
        return (RacesFragment) races.getFragmentManager().findFragmentById(R.id.races);
    }

    /** Taps a listed trip and returns its detail. */
    static RaceDetailFragment openTrip(AllMyRaces races, int row) {
        ListView list = racesFragment(races).getListView();
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return (RaceDetailFragment) races.getSupportFragmentManager().findFragmentById(R.id.raceDetail);
    }

    /** Opens the first order of the driver's first listed trip as a user does, by tapping its sender. */
    ActivityController<SenderChat> openOrder() throws Exception {
        RaceDetailFragment trip = openTrip(signedInTrips(PHONE, PASSWORD), 0);
        ListView senders = (ListView) trip.getView().findViewById(R.id.tripSenders);
        senders.performItemClick(null, 0, 0);
        return Robolectric.buildActivity(SenderChat.class, nextStarted()).setup();
    }
}
