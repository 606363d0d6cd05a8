/*
 * Drives the login screen, Main, through Robolectric against the local ISP server that the base
 * class uses as the app's proxy. The tests cover the city spinner, the account that a successful
 * login stores, the server's rejection of an account, the order of the form checks, and the toast
 * for each way the city request can fail. Each test opens Main afresh and keeps running the main
 * looper until the network answer has been handled, and only then asserts.
 */
package sy.aya.ayaispusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends StubTestBase {

    @Test
    public void citiesFollowThePromptEntry() throws InterruptedException {
        Main main = openMain();
        SpinnerAdapter cities = ((Spinner) main.findViewById(R.id.spinner)).getAdapter();
        // Index 0 is the prompt entry; the rest are the cities of the get_cities answer, in the
        // order of the server's data file.
        assertEquals(4, cities.getCount());
        assertEquals("اختر المحافظة", cities.getItem(0));
        assertEquals("دمشق", cities.getItem(1));
        assertEquals("حمص", cities.getItem(3));
        // No dialog is left showing once the cities have arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginStoresTheAccountAndOpensUsage() throws Exception {
        Intent next = logIn();
        assertEquals(Usage.class.getName(), next.getComponent().getClassName());
        SharedPreferences login = prefs("Login");
        assertTrue(login.getBoolean("LoggedIn", false));
        assertEquals("1", login.getString("city_id", null));
        // logIn types the mobile with a leading 0, and it is stored without that 0.
        assertEquals("112345678", login.getString("phone", null));
        assertEquals("944123456", login.getString("mobile", null));
        // The server draws its tokens from 100000 to 999999, so this bound only shows that a real
        // token, not the default 0, was stored.
        assertTrue(login.getInt("token", 0) > 1200);
        assertTrue(login.getBoolean("firstLogin", false));
    }

    @Test
    public void wrongAccountToastsTheServersMessage() throws InterruptedException {
        Main main = openMain();
        // These are the numbers of a valid login but with city 2; the server keys accounts by city
        // id, phone and mobile together, so auth fails and its own error message is what gets
        // toasted.
        submit(main, 2, "112345678", "0944123456");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("رقم الهاتف أو رقم الموبايل غير صحيح", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertFalse(prefs("Login").getBoolean("LoggedIn", false));
    }

    @Test
    public void fieldsAreCheckedInOrderAndOfflineIsToldFirst() throws InterruptedException {
        Main main = openMain();
        // With every field empty, the general message comes before any single field is named.
        submit(main, 0, "", "");
        assertEquals(main.getString(R.string.enter_required_data), ShadowToast.getTextOfLatestToast());
        // Each later submit fills the fields checked before it and leaves the next one wrong:
        // city, then phone, then mobile.
        submit(main, 0, "112345678", "944123456");
        assertEquals(main.getString(R.string.enter_required_city), ShadowToast.getTextOfLatestToast());
        submit(main, 1, "", "944123456");
        assertEquals(main.getString(R.string.enter_required_phone), ShadowToast.getTextOfLatestToast());
        // A missing phone is also marked on the field itself, not only toasted.
        assertEquals(main.getString(R.string.enter_required_phone), ((EditText) main.findViewById(R.id.login_phone)).getError().toString());
        submit(main, 1, "112345678", "");
        assertEquals(main.getString(R.string.enter_required_mobile), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.enter_required_mobile), ((EditText) main.findViewById(R.id.login_mobile)).getError().toString());

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network even the empty form gets the connection message, so connectivity
        // is checked before any field.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit(main, 0, "", "");
        assertEquals(main.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCityRequestsToastTheirCause() throws Exception {
        // A one-element array lets the handler lambda see the status when the test changes it
        // later.
        int[] status = {500};
        // Port 0 takes a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers with a body that isn't JSON, so only the status decides which toast
        // appears.
        server.createContext("/", exchange -> {
            byte[] body = "not json".getBytes();
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            proxyTo(server.getAddress().getPort());
            // A 500 gives the server-error toast; a 200 with a body that can't be parsed gives the
            // bad-response toast.
            assertEquals("Server Error", toastOnOpen());
            status[0] = 200;
            assertEquals("Bad Response From Server", toastOnOpen());
        } finally {
            server.stop(0);
        }
        // Nothing listens on this port, so the request can't connect and is toasted as a lost
        // connection. The base class's @Before points the proxy back at the ISP server for the
        // next test.
        proxyTo(closedPort());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_internet_connection), toastOnOpen());
    }

    private static String toastOnOpen() throws InterruptedException {
        // Clears the last toast so that one from an earlier opening can't pass for this one's.
        ShadowToast.reset();
        Robolectric.buildActivity(Main.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
