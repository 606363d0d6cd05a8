/*
 * Posts to the cities endpoint with no form fields; Volley delivers the raw response string to the
 * given listener, or the failure to the error listener.
 */
package sy.aya.ayaispusage.request;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class CitiesRequest extends StringRequest {
    private static final String CITIES_URL = "http://appwebservices.isp.example/index.php/get_cities";
    private Map<String, String> parameters;

    public CitiesRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, CITIES_URL, listener, errorListener);

        // The map stays empty, so the POST body carries no form fields.
        parameters = new HashMap<>();
    }

    @Override
    protected Map<String, String> getParams() {
        return parameters;
    }
}
