/*
 * Sends a Volley POST to the auth endpoint with city_id, phone and mobile as form fields. Volley
 * reads them through getParams when it encodes the body, then passes the reply string to the
 * listener.
 */
package sy.aya.ayaispusage.request;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends StringRequest {
    private static final String LOGIN_URL = "https://appwebservices.isp.example/index.php/auth";
    private Map<String, String> parameters;

    public LoginRequest(String city_id, String phone, String mobile,
                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, LOGIN_URL, listener, errorListener);

        // The three keys are distinct, so no value overwrites another; each argument is stored
        // exactly as passed.
        parameters = new HashMap<>();
        parameters.put("city_id", city_id);
        parameters.put("phone", phone);
        parameters.put("mobile", mobile);
    }

    /**
     * Returns the map built in the constructor, so the fields are fixed once the request exists.
     */
    @Override
    protected Map<String, String> getParams() {
        return parameters;
    }
}
