/*
 * Tests the Usage screen against the local ISP server: the first fetch after login, the
 * thirty-minute cache kept in the Usage preferences, a refused fetch, and logout. A session comes
 * either from a real login or from storeCachedSession, which writes it straight into the Login and
 * Usage preferences; its "time" stamp decides whether Usage fetches. After opening the screen, the
 * tests advance the main looper's clock so the progress bars reach their final values before
 * assertShown reads them.
 */
package sy.aya.ayaispusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UsageTest extends StubTestBase {
    /**
     * The unit suffix that the screen shows after each amount; the cache stores the amounts with
     * this suffix.
     */
    private static final String GB = " غيغا بايت";

    @Test
    public void firstOpeningFetchesShowsAndCachesTheUsage() throws Exception {
        // logIn leaves firstLogin true, which makes Usage fetch the usage.
        Intent next = logIn();
        int loginToken = prefs("Login").getInt("token", 0);
        Usage usage = Robolectric.buildActivity(Usage.class, next).setup().get();
        // firstLogin turning false shows that the usage answer has been handled.
        waitFor(() -> !prefs("Login").getBoolean("firstLogin", true));
        // Advances the main looper's clock by 2.5 s so that timed updates, such as the bars moving
        // to their values, can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        // The server derives the percentages from the account's amounts: with 37.5 used of a total
        // of 100, the remaining share is Math.round(62.5) = 63.
        assertShown(usage, "100" + GB, "5" + GB, "37.5" + GB, "20" + GB, "2026-12-01", 37, 63, 75);
        SharedPreferences cache = prefs("Usage");
        assertEquals("37.5" + GB, cache.getString("monthly_traffic_usage_string", null));
        assertEquals("2026-12-01", cache.getString("traffic_renewed_at", null));
        assertEquals(63, cache.getInt("remained_traffic_usage_int", 0));
        assertEquals(75, cache.getInt("remained_offer_traffic_int", 0));
        // Each usage answer carries a fresh token, which replaces the one from login.
        assertNotEquals(loginToken, prefs("Login").getInt("token", 0));
        // The refresh stamps the time to the minute, in the format that minutesAgo produces.
        assertEquals(minutesAgo(0), prefs("Login").getString("time", null));
    }

    @Test
    public void cacheServesForThirtyMinutesThenUsageIsFetched() throws InterruptedException {
        storeCachedSession(minutesAgo(0));
        Usage usage = Robolectric.buildActivity(Usage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // A stamp from this minute is fresh, so the cached values are shown and no loading dialog
        // appears.
        assertShown(usage, "90" + GB, "1" + GB, "12.3" + GB, "0" + GB, "2026-11-30", 14, 86, 40);
        assertNull(ShadowDialog.getLatestDialog());

        // At 30 minutes old the cache no longer serves, and a dialog appears while the usage is
        // fetched.
        storeCachedSession(minutesAgo(30));
        Robolectric.buildActivity(Usage.class).setup();
        assertNotNull(ShadowDialog.getLatestDialog());
        // Token 5000 can't pass the server's check, which accepts only an issued token less 1200,
        // and every issued token is at least 100000. The fetch is therefore refused and its
        // message toasted.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A refused fetch leaves the old stamp in place.
        assertEquals(minutesAgo(30), prefs("Login").getString("time", null));
    }

    @Test
    public void refusedFetchToastsAndKeepsTokenAndTime() throws InterruptedException {
        // An old stamp and firstLogin set to true both call for a fetch.
        storeCachedSession("2026:01:01:10:00");
        prefs("Login").edit().putBoolean("firstLogin", true).commit();
        Robolectric.buildActivity(Usage.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("انتهت صلاحية الجلسة، الرجاء تسجيل الدخول من جديد", ShadowToast.getTextOfLatestToast());
        // The failure leaves the token, the stamp and firstLogin as they were.
        assertEquals(5000, prefs("Login").getInt("token", 0));
        assertEquals("2026:01:01:10:00", prefs("Login").getString("time", null));
        assertTrue(prefs("Login").getBoolean("firstLogin", false));
    }

    @Test
    public void logoutBlanksBothPreferencesAndOpensMain() {
        storeCachedSession(minutesAgo(0));
        Usage usage = Robolectric.buildActivity(Usage.class).setup().get();
        // The menu is built by hand and passed to onCreateOptionsMenu so that its logout item can
        // be looked up and selected.
        MenuBuilder menu = new MenuBuilder(usage);
        usage.onCreateOptionsMenu(menu);
        MenuItem logout = menu.findItem(R.id.logout);
        assertEquals(usage.getString(R.string.logout), logout.getTitle().toString());
        usage.onOptionsItemSelected(logout);

        // The defaults (null, -1) differ from the blank values, so these asserts show the keys
        // were overwritten with "" and 0 rather than removed.
        assertFalse(prefs("Login").getBoolean("LoggedIn", true));
        assertEquals("", prefs("Login").getString("phone", null));
        assertEquals(0, prefs("Login").getInt("token", -1));
        assertEquals("", prefs("Usage").getString("total_traffic_usage_string", null));
        assertEquals(0, prefs("Usage").getInt("used_traffic_usage_int", -1));
        assertEquals(Main.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(usage.isFinishing());
    }

    private static String minutesAgo(int minutes) {
        // This is the same minute format as the stored "time"; 60000L keeps the multiplication in
        // long.
        return new SimpleDateFormat("yyyy:MM:dd:HH:mm", Locale.US).format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /** A logged-in account with a usage cache, as a refresh at the given time leaves them. */
    private static void storeCachedSession(String time) {
        // Token 5000 can never match an issued token less 1200, so any fetch made for this session
        // is refused.
        prefs("Login").edit().putBoolean("LoggedIn", true).putString("city_id", "1").putString("phone", "112345678")
                .putString("mobile", "944123456").putInt("token", 5000).putString("time", time)
                .putBoolean("firstLogin", false).commit();
        prefs("Usage").edit().putString("total_traffic_usage_string", "90" + GB).putString("extra_traffic_string", "1" + GB)
                .putString("monthly_traffic_usage_string", "12.3" + GB).putString("total_offer_string", "0" + GB)
                .putString("traffic_renewed_at", "2026-11-30").putInt("used_traffic_usage_int", 14)
                .putInt("remained_traffic_usage_int", 86).putInt("remained_offer_traffic_int", 40).commit();
    }

    private static void assertShown(Usage usage, String total, String extra, String monthly, String offer, String renewed,
                                    int used, int remained, int offerLeft) {
        // Each amount is compared as shown on screen, with its unit suffix.
        assertEquals(total, ((TextView) usage.findViewById(R.id.total_traffic_usage)).getText().toString());
        assertEquals(extra, ((TextView) usage.findViewById(R.id.extra_traffic)).getText().toString());
        assertEquals(monthly, ((TextView) usage.findViewById(R.id.monthly_traffic_usage)).getText().toString());
        assertEquals(offer, ((TextView) usage.findViewById(R.id.total_offer)).getText().toString());
        assertEquals(renewed, ((TextView) usage.findViewById(R.id.traffic_renewed_at)).getText().toString());
        // The three bars are read through getProgress, which holds the value the last animation
        // frame set.
        assertEquals(used, ((NumberProgressBar) usage.findViewById(R.id.used_traffic_usage_npb)).getProgress());
        assertEquals(remained, ((NumberProgressBar) usage.findViewById(R.id.remained_traffic_usage_npb)).getProgress());
        assertEquals(offerLeft, ((NumberProgressBar) usage.findViewById(R.id.remained_offer_traffic_npb)).getProgress());
    }
}
