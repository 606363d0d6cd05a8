/*
 * Sends the login fields plus a token to the usage endpoint as a form POST; Volley passes the
 * response string to the listener or the failure to the error listener.
 */
package sy.aya.ayaispusage.request;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class UsageRequest extends StringRequest {
    private static final String USAGE_URL = "https://appwebservices.isp.example/index.php/get_usage";
    private Map<String, String> parameters;


    public UsageRequest(String city_id, String phone, String mobile, String token,
                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, USAGE_URL, listener, errorListener);

        parameters = new HashMap<>();
        parameters.put("city_id", city_id);
        parameters.put("phone", phone);
        parameters.put("mobile", mobile);
        parameters.put("token", token);
    }

    /**
     * Volley calls this while building the POST body; it returns the constructor's four-entry map
     * unchanged.
     */
    @Override
    protected Map<String, String> getParams() {
        return parameters;
    }

}
