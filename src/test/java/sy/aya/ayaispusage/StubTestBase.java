package sy.aya.ayaispusage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.IspStub;

/** Runs each test against the stubs/ stand-in of the ISP's web service, reached as the app's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {
    private static HttpServer stub;

    @Before
    public void proxyToStub() throws IOException {
        if (stub == null) {
            stub = IspStub.start(0, Path.of("stubs/isp-data.tsv"));
        }
        proxyTo(stub.getAddress().getPort());
    }

    static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Opens Main and waits for its city list. */
    static Main openMain() throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> ((Spinner) main.findViewById(R.id.spinner)).getAdapter() != null);
        return main;
    }

    /** Fills Main's form as a user would and presses its button. */
    static void submit(Main main, int city, String phone, String mobile) {
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(city);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) main.findViewById(R.id.login_mobile)).setText(mobile);
        main.findViewById(R.id.login_button).performClick();
    }

    /** Logs in through Main and returns the intent of the screen that it opened. */
    static Intent logIn() throws InterruptedException {
        Main main = openMain();
        submit(main, 1, "112345678", "0944123456");
        waitFor(main::isFinishing);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
