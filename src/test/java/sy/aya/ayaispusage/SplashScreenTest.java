/*
 * Checks that the launcher intent starts the splash screen, and that the splash routes to Main
 * with no stored login and to Usage once LoggedIn is set in the Login preferences.
 */
package sy.aya.ayaispusage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashScreenTest extends StubTestBase {

    @Test
    public void launcherOpensMainWhenLoggedOutAndUsageWhenLoggedIn() throws InterruptedException {
        assertEquals(Main.class.getName(), routeFromLauncher());
        // commit writes synchronously, so the next splash reads the new value.
        prefs("Login").edit().putBoolean("LoggedIn", true).commit();
        assertEquals(Usage.class.getName(), routeFromLauncher());
    }

    /** Starts the app as Android does and returns the screen that the splash opens when it finishes. */
    private static String routeFromLauncher() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // The splash finishes on its own; waitFor keeps running the main looper until it does.
        waitFor(splash::isFinishing);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only
        // the screen that this splash opened.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }
}
