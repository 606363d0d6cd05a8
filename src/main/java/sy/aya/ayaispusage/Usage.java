/*
 * Shows the account's traffic usage, either fetched from the server or, when the last fetch was
 * under 30 minutes ago, read back from the "Usage" preferences cache. onCreate reads the
 * credentials, token, last-fetch time and firstLogin flag from the "Login" preferences, which Main
 * writes and getData later updates, and picks one of the two paths. getData sends the request,
 * fills the views, caches the values, then stores the new token, the current time and firstLogin
 * false. The logout menu item overwrites both preference files with empty and zero values and
 * returns to Main.
 */
package sy.aya.ayaispusage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import sy.aya.ayaispusage.request.UsageRequest;

public class Usage extends AppCompatActivity {

    RequestQueue requestQueue;
    /**
     * Text views for the formatted amounts and the renewal text, filled either from a fresh
     * response or from the cache.
     */
    TextView total_traffic_usage, extra_traffic, monthly_traffic_usage, total_offer, traffic_renewed_at;
    /**
     * Bars filled by animation; the cached path and the fresh path animate them the same way.
     */
    NumberProgressBar remained_traffic_usage_npb, used_traffic_usage_npb, remained_offer_traffic_npb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage);
        requestQueue = Volley.newRequestQueue(this);
        total_traffic_usage = findViewById(R.id.total_traffic_usage);
        extra_traffic = findViewById(R.id.extra_traffic);
        monthly_traffic_usage = findViewById(R.id.monthly_traffic_usage);
        total_offer = findViewById(R.id.total_offer);
        traffic_renewed_at = findViewById(R.id.traffic_renewed_at);
        used_traffic_usage_npb = findViewById(R.id.used_traffic_usage_npb);
        remained_traffic_usage_npb = findViewById(R.id.remained_traffic_usage_npb);
        remained_offer_traffic_npb = findViewById(R.id.remained_offer_traffic_npb);

        SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Defaults of "" and 0 apply when a key was never written. Logout stores these same empty
        // values.
        String city_id = sharedPreferences.getString("city_id", "");
        String phone = sharedPreferences.getString("phone", "");
        String mobile = sharedPreferences.getString("mobile", "");
        int token = sharedPreferences.getInt("token", 0);
        String timeLogin = sharedPreferences.getString("time", "");
        boolean firstLogin = sharedPreferences.getBoolean("firstLogin", false);
        long diff;
        // Thirty minutes in milliseconds, 1,800,000, the unit that Date.getTime differences use.
        long thirtyMinutes = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
        Date currentTime = new Date();
        // Must match the pattern Main and getCurrentTime use to write "time", or parsing fails.
        SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd:HH:mm", Locale.US);
        Date sharedTime = null;
        try {
            sharedTime = df.parse(timeLogin);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Elapsed milliseconds since the stored time. The stored time is cut to the minute, so a
        // time written at 12:10:50 reads back as 12:10:00, and diff can exceed the real gap by up
        // to 59 seconds.
        diff = currentTime.getTime() - sharedTime.getTime();

        // The stored token is sent back offset by 1200
        token -= 1200;
        // For example, a stored token of 5000 is sent as "3800", while the preferences keep the
        // unreduced value.
        String token_new = String.valueOf(token);

        // A fresh login always fetches, however recent the stored time is.
        if (firstLogin) {
            getData(city_id, phone, mobile, token_new);
        } else {
            // For example, stored 12:10 and now 12:45 gives 35 minutes, or 2,100,000 ms, which is
            // at least 1,800,000, so the data is fetched again. At 12:35 the gap is 1,500,000 ms
            // and the cache is used.
            if (diff >= thirtyMinutes) {
                getData(city_id, phone, mobile, token_new);
            } else {
                // Refreshed less than 30 minutes ago: show the cached usage
                SharedPreferences usagePreferences = getSharedPreferences("Usage", Context.MODE_PRIVATE);
                String total_traffic_usage_string = usagePreferences.getString("total_traffic_usage_string", "");
                String extra_traffic_string = usagePreferences.getString("extra_traffic_string", "");
                String monthly_traffic_usage_string = usagePreferences.getString("monthly_traffic_usage_string", "");
                String total_offer_string = usagePreferences.getString("total_offer_string", "");
                String traffic_renewed_at_string = usagePreferences.getString("traffic_renewed_at", "");
                // Bar values default to 0 when nothing was cached, so the bars then animate to 0.
                int used_traffic_usage_int = usagePreferences.getInt("used_traffic_usage_int", 0);
                int remained_traffic_usage_int = usagePreferences.getInt("remained_traffic_usage_int", 0);
                int remained_offer_traffic_int = usagePreferences.getInt("remained_offer_traffic_int", 0);

                total_traffic_usage.setText(total_traffic_usage_string);
                extra_traffic.setText(extra_traffic_string);
                monthly_traffic_usage.setText(monthly_traffic_usage_string);
                total_offer.setText(total_offer_string);
                traffic_renewed_at.setText(traffic_renewed_at_string);
                // Each bar animation is built with 0 and the cached value and runs for 2000 ms,
                // the same as in the fresh-data path in getData.
                ProgressBarAnimation anim = new ProgressBarAnimation(used_traffic_usage_npb, 0, used_traffic_usage_int);
                anim.setDuration(2000);
                used_traffic_usage_npb.startAnimation(anim);
                ProgressBarAnimation anim1 = new ProgressBarAnimation(remained_traffic_usage_npb, 0, remained_traffic_usage_int);
                anim1.setDuration(2000);
                remained_traffic_usage_npb.startAnimation(anim1);
                ProgressBarAnimation anim2 = new ProgressBarAnimation(remained_offer_traffic_npb, 0, remained_offer_traffic_int);
                anim2.setDuration(2000);
                remained_offer_traffic_npb.startAnimation(anim2);
            }
        }
    }

    String getCurrentTime() {
        // Uses the same minute-precision pattern as the parse in onCreate. Its result becomes the
        // reference time for the next refresh.
        SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd:HH:mm", Locale.US);
        return df.format(new Date());
    }

    /**
     * Sends one usage request for the given credentials. The results arrive on the Volley
     * listeners, and every listener path dismisses the dialog.
     */
    void getData(String city_id, String phone, String mobile, String token_new) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.please_wait);
        progressDialog.setMessage(getString(R.string.logging_in));
        progressDialog.setCancelable(false);
        progressDialog.show();

        UsageRequest usageRequest = new UsageRequest(city_id, phone, mobile, token_new, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String total_traffic_usage_response = data.getString("total_traffic_usage");
                        int used_traffic_usage = data.getInt("used_traffic_usage");
                        int remained_traffic_usage = data.getInt("remained_traffic_usage");
                        String extra_traffic_response = data.getString("extra_traffic");
                        // getDouble lets the monthly value carry a fraction, which is formatted
                        // below. The other amounts are read as strings and shown as received.
                        Double monthly_traffic_usage_response = data.getDouble("monthly_traffic_usage");
                        String total_offer_response = data.getString("total_offer");
                        int remained_offer_traffic = data.getInt("remained_offer_traffic");
                        String renewed = data.getString("traffic_renewed_at");
                        String total_traffic_usage_string = total_traffic_usage_response + " " + "غيغا بايت";
                        String extra_traffic_string = extra_traffic_response + " " + "غيغا بايت";
                        // "%.1f" with Locale.US rounds to one decimal with a dot separator, so
                        // 12.34 becomes "12.3" and 7.0 becomes "7.0". A fixed unit suffix follows
                        // each amount.
                        String monthly_traffic_usage_string = String.format(Locale.US, "%.1f", monthly_traffic_usage_response) + " " + "غيغا بايت";
                        String total_offer_string = total_offer_response + " " + "غيغا بايت";
                        // The cache is written before the views are set, under the same keys that
                        // the cached path in onCreate reads.
                        SharedPreferences.Editor usageEditor = getSharedPreferences("Usage", Context.MODE_PRIVATE).edit();
                        usageEditor.putString("total_traffic_usage_string", total_traffic_usage_string);
                        usageEditor.putString("extra_traffic_string", extra_traffic_string);
                        usageEditor.putString("monthly_traffic_usage_string", monthly_traffic_usage_string);
                        usageEditor.putString("total_offer_string", total_offer_string);
                        usageEditor.putString("traffic_renewed_at", renewed);
                        usageEditor.putInt("used_traffic_usage_int", used_traffic_usage);
                        usageEditor.putInt("remained_traffic_usage_int", remained_traffic_usage);
                        usageEditor.putInt("remained_offer_traffic_int", remained_offer_traffic);
                        usageEditor.apply();
                        total_traffic_usage.setText(total_traffic_usage_string);
                        extra_traffic.setText(extra_traffic_string);
                        monthly_traffic_usage.setText(monthly_traffic_usage_string);
                        total_offer.setText(total_offer_string);
                        traffic_renewed_at.setText(renewed);
                        ProgressBarAnimation anim = new ProgressBarAnimation(used_traffic_usage_npb, 0, used_traffic_usage);
                        anim.setDuration(2000);
                        used_traffic_usage_npb.startAnimation(anim);
                        ProgressBarAnimation anim1 = new ProgressBarAnimation(remained_traffic_usage_npb, 0, remained_traffic_usage);
                        anim1.setDuration(2000);
                        remained_traffic_usage_npb.startAnimation(anim1);
                        ProgressBarAnimation anim2 = new ProgressBarAnimation(remained_offer_traffic_npb, 0, remained_offer_traffic);
                        anim2.setDuration(2000);
                        remained_offer_traffic_npb.startAnimation(anim2);
                        // The token is read only after the usage data has been cached and shown.
                        // If the key is missing, the JSONException path shows an error toast, and
                        // the stored token, time and firstLogin flag stay as they were.
                        int token = jsonObject.getInt("token");
                        SharedPreferences.Editor editor = getSharedPreferences("Login", Context.MODE_PRIVATE).edit();
                        editor.putInt("token", token);
                        // Recording the fetch time and clearing firstLogin is what lets the next
                        // onCreate within 30 minutes take the cached path.
                        editor.putString("time", getCurrentTime());
                        editor.putBoolean("firstLogin", false);
                        editor.apply();

                    } else {
                        // A false success flag leaves both preference files untouched, so the
                        // previous cache and token stay in effect.
                        JSONObject error = jsonObject.getJSONObject("error");
                        String message = error.getString("error");
                        Toast.makeText(Usage.this, message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(Usage.this, "Bad Response From Server", Toast.LENGTH_SHORT).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();
                // Only server, timeout and network errors show a message; any other VolleyError
                // just closes the dialog.
                if (error instanceof ServerError) {
                    Toast.makeText(Usage.this, "Server Error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(Usage.this, "Connection Timed Out", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(Usage.this, R.string.check_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
        requestQueue.add(usageRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items other than logout fall through to the superclass handler unchanged.
        if (id == R.id.logout) {
            // Each key is overwritten with an empty or zero value rather than removed, so later
            // reads get these values instead of their defaults.
            SharedPreferences.Editor editor = getSharedPreferences("Login", Context.MODE_PRIVATE).edit();
            editor.putBoolean("LoggedIn", false);
            editor.putString("city_id", "");
            editor.putString("phone", "");
            editor.putString("mobile", "");
            editor.putInt("token", 0);
            editor.putString("time", "");
            editor.putBoolean("firstLogin", false);
            editor.apply();
            // The usage cache is reset to the same empty and zero values that the cached path
            // would fall back to.
            SharedPreferences.Editor usageEditor = getSharedPreferences("Usage", Context.MODE_PRIVATE).edit();
            usageEditor.putString("total_traffic_usage_string", "");
            usageEditor.putString("extra_traffic_string", "");
            usageEditor.putString("monthly_traffic_usage_string", "");
            usageEditor.putString("total_offer_string", "");
            usageEditor.putString("traffic_renewed_at", "");
            usageEditor.putInt("used_traffic_usage_int", 0);
            usageEditor.putInt("remained_traffic_usage_int", 0);
            usageEditor.putInt("remained_offer_traffic_int", 0);
            usageEditor.apply();
            startActivity(new Intent(Usage.this, Main.class));
            // Finishing after Main starts removes this screen from the back stack.
            Usage.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
