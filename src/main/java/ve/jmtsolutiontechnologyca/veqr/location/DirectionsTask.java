/*
 * Fetches routes between an origin and a destination and hands them to a RouteCallback. start()
 * clears the old polylines, builds the request URL from a string resource plus the URL-encoded
 * origin and destination, and runs FetchTask, which downloads the reply off the main thread. Back
 * on the main thread, parseRoutes turns each route of the JSON reply into a Route and passes the
 * whole list to drawRoutes in one call. A failed download or a malformed reply is only printed,
 * and drawRoutes is then not called.
 */
package ve.jmtsolutiontechnologyca.veqr.location;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class DirectionsTask {
    /**
     * Receives clearPolylines from start() and the parsed routes from parseRoutes.
     */
    private RouteCallback listener;
    private String origin;
    private String destination;

    public DirectionsTask(RouteCallback listener, String origin, String destination) {
        this.listener = listener;
        this.origin = origin;
        this.destination = destination;
    }

    /**
     * Does nothing for a null body, which is what download returns on failure. A body missing any
     * expected field throws JSONException before drawRoutes, so the listener then gets no routes
     * at all, not even the ones already parsed.
     */
    private void parseRoutes(String json) throws JSONException {
        if (json != null) {
            List<Route> routes = new ArrayList<>();
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("routes");

            for (int i = 0; i < array.length(); i++) {
                JSONObject itemObject = array.getJSONObject(i);

                Route route = new Route();

                JSONObject polyObject = itemObject.getJSONObject("overview_polyline");
                JSONArray legs = itemObject.getJSONArray("legs");

                // Only the first leg is read, so distance, duration, addresses and endpoints
                // describe that leg even when a route has several.
                JSONObject legObject = legs.getJSONObject(0);

                JSONObject distanceObject = legObject.getJSONObject("distance");
                JSONObject durationObject = legObject.getJSONObject("duration");

                JSONObject endObject = legObject.getJSONObject("end_location");
                JSONObject startObject = legObject.getJSONObject("start_location");

                route.distance = new Distance(distanceObject.getString("text"), distanceObject.getInt("value"));
                route.duration = new Duration(durationObject.getString("text"), durationObject.getInt("value"));

                route.endAddress = legObject.getString("end_address");
                route.startAddress = legObject.getString("start_address");

                route.startLocation = new LatLng(startObject.getDouble("lat"), startObject.getDouble("lng"));
                route.endLocation = new LatLng(endObject.getDouble("lat"), endObject.getDouble("lng"));

                route.points = decodePolyline(polyObject.getString("points"));
                // The summary is optional: a route without one gets an empty name instead of an
                // exception.
                route.info.name = itemObject.optString("summary", "");

                routes.add(route);
            }

            listener.drawRoutes(routes);
        }
    }

    private String buildUrl() throws UnsupportedEncodingException {
        // URLEncoder turns spaces into '+' and escapes commas and other reserved characters, so
        // free-text addresses or "lat,lng" pairs each stay a single query value.
        String url = veQrApp.getAppContext().getString(R.string.directions_url) + "?origin=" + URLEncoder.encode(origin, "utf-8") +
                "&destination=" + URLEncoder.encode(destination, "utf-8") + "&key=";

        return url;
    }

    /**
     * Decodes the encoded-polyline format. Every point is two signed deltas, latitude then
     * longitude, each added to a running total before scaling.
     */
    private List<com.google.android.gms.maps.model.LatLng> decodePolyline(final String encoded) {
        final int length = encoded.length();
        int index = 0;
        int lat = 0;
        int lng = 0;

        List<LatLng> path = new ArrayList<>();

        while (index < length) {
            int shift = 0;
            int result = 0;

            while (true) {
                // Each character minus 63 is a 6-bit group. Its low 5 bits are payload, placed
                // least-significant group first, and bit 0x20 says another group follows.
                final int b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;

                if (b < 0x20) {
                    break;
                }
            }

            // The low bit carries the sign: a result of 4 gives +2, and a result of 3 gives ~1,
            // which is -2. The delta is added to the running latitude.
            lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            shift = 0;
            result = 0;

            while (true) {
                final int b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;

                if (b < 0x20) {
                    break;
                }
            }

            lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            // The totals are in units of 1e-5 degrees, so a running latitude of 1050000 becomes
            // 10.5.
            LatLng pos = new LatLng((lat / 1E5), (lng / 1E5));
            path.add(pos);
        }

        return path;
    }

    /**
     * clearPolylines runs on the caller's thread before the fetch begins.
     */
    public void start() throws UnsupportedEncodingException {
        // The old routes disappear at once, before the network answers, and nothing is redrawn if
        // the fetch or parse fails.
        listener.clearPolylines();
        FetchTask t = new FetchTask();
        String url = buildUrl();
        t.execute(new String[]{url});
    }

    private class FetchTask extends AsyncTask {

        /**
         * Runs on the background thread. It keeps line breaks by appending a newline to each line
         * read, and returns null on a malformed URL or an I/O error.
         */
        protected String download(String... url) {
            String address = url[0];
            String data = null;

            try {
                URL loadUrl = new URL(address);
                InputStream stream = loadUrl.openConnection().getInputStream();
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }
                reader.close();

                data = buffer.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return data;
        }

        protected void handleResponse(String result) {
            try {
                parseRoutes(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return download((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the listener's drawRoutes is called there.
            handleResponse((String) result);
        }
    }
}
