/*
 * post opens an HTTPS connection using Tls12SocketFactory, or a plain HTTP one for other URLs. It
 * sends the params as a UTF-8 form built by buildQuery, with the app version code added under "v",
 * and reads the body only on a 200. A 401, or a 400 whose screenname is shorter than two
 * characters, triggers resetSession. The timeouts come from two static fields shared by every
 * instance.
 */
package ve.jmtsolutiontechnologyca.veqr.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import ve.jmtsolutiontechnologyca.veqr.activities.IntroActivity;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

/**
 * Posts URL-encoded form data and returns the outcome in an HttpResponse. Errors never propagate; they
 * are recorded in the returned object instead.
 */
public class HttpClient {

    /**
     * Both limits are 30 seconds. Being static, a change to either applies to every later
     * connection from any instance.
     */
    static int readTimeoutMs = 30000; // milliseconds
    static int connectTimeoutMs = 30000; // milliseconds

    /**
     * Joins the entries as key=value pairs separated by "&", in the map's iteration order, with
     * both parts URL-encoded. For example, a="x y" becomes "a=x+y".
     */
    private String buildQuery(final Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean isFirst = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (isFirst)
                isFirst = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Clears the signed-in user's id and sends the user back to IntroActivity.
     */
    private void resetSession() {
        // Assumes AppSession holds a user. The blank id is persisted by save before the intro
        // screen opens.
        AppSession.getInstance().user.id = "";
        AppSession.getInstance().save();
        Intent i = new Intent(veQrApp.getAppContext(), IntroActivity.class);
        // Needed because the activity is started from the application context rather than from an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        veQrApp.getAppContext().startActivity(i);
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    public int getAppVersionCode(final Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int versionCode = 0;

        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }

        return versionCode;
    }

    public HttpResponse post(String targetUrl, Map<String, String> params) {
        HttpResponse result = new HttpResponse();
        try {
            HttpURLConnection connection;

            URL url = new URL(targetUrl);

            // Only URLs starting with lowercase "https" get the custom factory that limits the TLS
            // protocol versions.
            if (targetUrl.startsWith("https")) {
                connection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) connection).setSSLSocketFactory(new Tls12SocketFactory());
            }
            else {
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setReadTimeout(readTimeoutMs);
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                String androidId = Settings.Secure.getString(veQrApp.getAppContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // The user agent is the system's http.agent followed by a space and the device's
                // ANDROID_ID.
                connection.setRequestProperty("User-agent", System.getProperty("http.agent") + " " + androidId);

                OutputStream os = connection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

                // Puts "v" into the caller's own map, so the caller's map still holds it after the
                // call.
                params.put("v", String.valueOf(getAppVersionCode(veQrApp.getAppContext())));
                writer.write(buildQuery(params));

                writer.flush();

                writer.close();
                os.close();

                // This call completes the request and blocks for the response within the read
                // timeout.
                result.statusCode = connection.getResponseCode();

                switch (result.statusCode) {
                    case HttpsURLConnection.HTTP_OK:

                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));

                        String line;
                        // readLine strips line breaks, so the lines are appended to body with no
                        // separators.
                        while ((line = br.readLine()) != null) {
                            result.body += line;
                        }
                        br.close();
                        break;                  

                    case HttpsURLConnection.HTTP_BAD_REQUEST:
                        // An empty user id gives SyncManager's screenname "P", whose length 1
                        // triggers the reset; "P123" (length 4) does not.
                        if (params.containsKey("screenname") && params.get("screenname").length() < 2) {
                            resetSession();
                        }
                        break;

                    case HttpsURLConnection.HTTP_UNAUTHORIZED:
                        resetSession();
                        break;

                    default :
                        break;
                }
                connection.disconnect();
            } catch (SocketTimeoutException e) {
                // Marks a timeout as 408 so callers can tell it apart from other failures.
                result.statusCode = HttpsURLConnection.HTTP_CLIENT_TIMEOUT;
                if (e != null) {
                    result.value = e.getMessage();
                }
            } catch (Exception e) {
                if (e != null) {
                    // For any other failure, only the message is recorded; statusCode keeps
                    // HttpResponse's initial value.
                    result.value = e.getMessage();
                }
            }

        return result;
    }
}
