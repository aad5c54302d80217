/*
 * Checks the splash delay and where it leads. Nothing starts before 2 s; then the splash finishes
 * and opens Login, or AllMyRaces once a sign-in has been stored.
 */
package su.quadarel.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends ServerTest {

    String screenAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling 1900 ms and then 100 ms more brackets the delay: nothing has started at 1.9 s,
        // and a start has happened by 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        String opened = nextStarted().getComponent().getClassName();
        // The README's start command runs opensLoginWhenNobodyIsSignedIn and reads this line
        System.out.println("Opened: " + opened);
        return opened;
    }

    @Test
    public void opensLoginWhenNobodyIsSignedIn() {
        assertEquals(Login.class.getName(), screenAfterSplash());
    }

    @Test
    public void opensTripsForASignedInUser() throws Exception {
        Login login = enter(PHONE, PASSWORD);
        waitFor(login::isFinishing);
        // Takes the trips screen that Login started, so the next check sees only what the splash
        // starts.
        nextStarted();
        assertEquals(AllMyRaces.class.getName(), screenAfterSplash());
    }
}
