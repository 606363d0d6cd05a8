package sy.aya.ayaispusage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.IspStub;

/** Runs each test against the stubs/ stand-in of the ISP's web service, reached as the app's proxy and trusted for its host. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {
    private static ServerSocket stub;

    @Before
    public void proxyToStub() throws IOException, GeneralSecurityException {
        if (stub == null) {
            stub = IspStub.start(0, Path.of("stubs/isp-data.tsv"));
            HttpsURLConnection.setDefaultSSLSocketFactory(IspStub.tls().getSocketFactory());
        }
        proxyTo(stub.getLocalPort());
    }

    static void proxyTo(int port) {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    /** A port of this machine that nothing listens on. */
    static int closedPort() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            return closed.getLocalPort();
        }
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

    /**
     * Logs in through Main and returns the intent of the screen that it opened. Once the cities are in,
     * plain HTTP reaches nothing: the account's identifiers and token go over HTTPS alone.
     */
    static Intent logIn() throws InterruptedException, IOException {
        Main main = openMain();
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        submit(main, 1, "112345678", "0944123456");
        waitFor(main::isFinishing);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
