/*
 * Runs the login screen: it first fetches a city list into a spinner, then checks the city, phone
 * and mobile inputs when the login button is pressed and sends them. The cities request and the
 * login request share one Volley queue, and each shows a non-cancelable progress dialog that its
 * success and error listeners dismiss. City names and ids are kept in two parallel lists, so a
 * spinner position maps to the id at the same index, which onItemSelected copies into cityCode. A
 * successful login writes the credentials, the token and the screen's creation time to the "Login"
 * preferences, opens Usage and finishes this activity.
 */
package sy.aya.ayaispusage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sy.aya.ayaispusage.request.CitiesRequest;
import sy.aya.ayaispusage.request.LoginRequest;

public class Main extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    RequestQueue requestQueue;

    /**
     * Parallel lists: index i of cities_ar_name is shown in the spinner, and index i of cities_id
     * is its id. Index 0 holds the prompt entry with id "0".
     */
    private ArrayList<String> cities_ar_name, cities_id;
    private Spinner spinner;
    /**
     * Set only by onItemSelected, so it stays null until the spinner reports a selection.
     */
    private String cityCode;
    EditText phoneLogin, mobileLogin;
    /**
     * mobileNumberWithout0 is filled by remove0FromMobile just before each login. currentTime is
     * taken once in onCreate and later stored as the login time.
     */
    private String mobileNumberWithout0, currentTime;
    Button loginButton;
    /**
     * The token returned by the last successful login, written to preferences exactly as received.
     */
    private int token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        requestQueue = Volley.newRequestQueue(this);
        cities_ar_name = new ArrayList<>();
        cities_id = new ArrayList<>();
        spinner = findViewById(R.id.spinner);
        phoneLogin = findViewById(R.id.login_phone);
        mobileLogin = findViewById(R.id.login_mobile);
        loginButton = findViewById(R.id.login_button);
        spinner.setOnItemSelectedListener(this);
        // The prompt entry takes position 0, which the click handler treats as no city chosen.
        // Server cities are appended after it, so their positions start at 1.
        cities_ar_name.add("اختر المحافظة");
        cities_id.add("0");
        // Formatted to the minute, so the time stored on login is when this screen opened, not
        // when the server answered.
        currentTime = getCurrentTime();
        getCities();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connectivity check comes first, so no input is checked while offline.
                if (isNetworkAvailable()) {
                    // matches("") is true only for an empty string, so a field holding only spaces
                    // counts as filled. When all three inputs are missing, one general message is
                    // shown. Otherwise the first missing input is reported, in the order city,
                    // phone, mobile.
                    if (spinner.getSelectedItemPosition() == 0 && phoneLogin.getText().toString().matches("") && mobileLogin.getText().toString().matches("")) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.enter_required_data), Toast.LENGTH_LONG).show();
                    } else if (spinner.getSelectedItemPosition() == 0) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.enter_required_city), Toast.LENGTH_LONG).show();
                    } else if (phoneLogin.getText().toString().matches("")) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.enter_required_phone), Toast.LENGTH_LONG).show();
                        phoneLogin.setError(getString(R.string.enter_required_phone));
                        phoneLogin.requestFocus();
                    } else if (mobileLogin.getText().toString().matches("")) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.enter_required_mobile), Toast.LENGTH_LONG).show();
                        mobileLogin.setError(getString(R.string.enter_required_mobile));
                        mobileLogin.requestFocus();
                    } else {
                        // Reached only when a city other than position 0 is selected and both text
                        // fields are non-empty.
                        login();
                    }
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    void getCities() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.please_wait);
        progressDialog.setMessage(getString(R.string.getting_data));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The response must be a JSON object holding data.cities, an array of objects each with
        // "ar_name" and "id". A missing key stops parsing with a toast and the adapter is not set,
        // although entries parsed before the failing one stay in the lists.
        CitiesRequest citiesRequest = new CitiesRequest(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray array = data.getJSONArray("cities");
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject city = array.getJSONObject(i);
                        cities_ar_name.add(city.getString("ar_name"));
                        cities_id.add(city.getString("id"));
                    }
                    // The adapter is built only after the whole array has been read, so the
                    // spinner shows the prompt and every city together.
                    spinner.setAdapter(new ArrayAdapter(Main.this, R.layout.spinner_item, cities_ar_name));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(Main.this, "Bad Response From Server", Toast.LENGTH_SHORT).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Only these three error types show a message; any other VolleyError just closes
                // the dialog.
                if (error instanceof ServerError) {
                    Toast.makeText(Main.this, "Server Error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(Main.this, "Connection Timed Out", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(Main.this, R.string.check_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
        requestQueue.add(citiesRequest);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // This works only because both lists were filled in the same order. Position 0 yields "0".
        cityCode = cities_id.get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, hence the null check
        // before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Strips at most one leading zero: "0912345678" becomes "912345678" and "00912" becomes
     * "0912". A number without a leading zero is kept as typed.
     */
    void remove0FromMobile() {
        String mobileNumber = mobileLogin.getText().toString();
        if (mobileNumber.startsWith("0")) {
            mobileNumberWithout0 = mobileNumber.substring(1);
        } else {
            mobileNumberWithout0 = mobileNumber;
        }
    }

    String getCurrentTime() {
        // Uses minute precision with Locale.US digits. Usage parses the stored value with the same
        // pattern, so the two patterns must stay identical.
        SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd:HH:mm", Locale.US);
        return df.format(new Date());
    }

    void login() {
        // Must run before the request is built, because mobileNumberWithout0 is read in the
        // LoginRequest constructor call below.
        remove0FromMobile();
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.please_wait);
        progressDialog.setMessage(getString(R.string.logging_in));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The phone is sent as typed and the mobile without its leading zero. cityCode is the id
        // of the selected spinner entry.
        LoginRequest loginRequest = new LoginRequest(cityCode, phoneLogin.getText().toString(), mobileNumberWithout0, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        // The token is read as an int and stored unchanged; Usage applies its
                        // offset only when it sends the token.
                        token = jsonObject.getInt("token");
                        SharedPreferences.Editor editor = getSharedPreferences("Login", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("LoggedIn", true);
                        editor.putString("city_id", cityCode);
                        editor.putString("phone", phoneLogin.getText().toString());
                        editor.putString("mobile", mobileNumberWithout0);
                        editor.putInt("token", token);
                        editor.putString("time", currentTime);
                        // Setting firstLogin to true makes Usage fetch fresh data on its first
                        // open instead of using the 30-minute cache.
                        editor.putBoolean("firstLogin", true);
                        editor.apply();
                        startActivity(new Intent(Main.this, Usage.class));
                        // Finishing removes the login screen from the back stack, so pressing back
                        // in Usage does not return here.
                        Main.this.finish();

                    } else {
                        // When the success flag is false, the server message is read from the
                        // nested error object's "error" field and nothing is stored.
                        JSONObject error = jsonObject.getJSONObject("error");
                        String message = error.getString("error");
                        Toast.makeText(Main.this, message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(Main.this, "Bad Response From Server", Toast.LENGTH_SHORT).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();
                if (error instanceof ServerError) {
                    Toast.makeText(Main.this, "Server Error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(Main.this, "Connection Timed Out", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(Main.this, R.string.check_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
        requestQueue.add(loginRequest);
    }

}
