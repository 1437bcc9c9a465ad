package app.palm.auth.http;

import app.palm.log.PalmUtils;
import app.palm.log.SharedExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * GET requests to the cloud host and to open-API URLs.
 */
public class HttpClient {
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * client.
     */
    public static volatile HttpClient instance;

    /**
     * The cloud host; a run on a machine of its own points it at its server there.
     */
    public volatile String cloudHost = "https://api-cloud.palm.tech";

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                // The second check runs under the lock, so threads that race here still create
                // only one client.
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public String baseUrl() {
        return cloudHost;
    }

    /**
     * Sends the params as the query string and returns the body of a 2xx answer; any other
     * status throws {@link HttpStatusException}.
     */
    public String request(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        if (params != null && !params.isEmpty()) {
            // A URL that already holds "?" gets "&" before the params; any other URL gets "?".
            url += (url.contains("?") ? "&" : "?") + PalmUtils.buildQueryString(params);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A timeout of 15 seconds raises an IOException, which the asynchronous form reports
            // as 40104.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = connection.getResponseCode();
            // Non-2xx answers carry their body on the error stream, and getInputStream would throw
            // for them. getErrorStream may return null, which readAll turns into "".
            InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            String body = readAll(in);
            // The body is read before this throw, so the exception carries the server's answer.
            if (status / 100 != 2) {
                throw new HttpStatusException(status, body);
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The same request on the shared executor: the body goes to onSuccess, an HTTP error status
     * to onFailure(status, body), an I/O failure to onFailure(40104, message).
     */
    public void request(final String url, final Map<String, String> headers, final Map<String, Object> params, final HttpCallback<String> callback) {
        SharedExecutor.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = request(url, headers, params);
                } catch (HttpStatusException e) {
                    callback.onFailure(e.status, e.body);
                    return;
                } catch (Exception e) {
                    // Any other failure, including a malformed URL, is reported as 40104. The
                    // message may be null.
                    callback.onFailure(40104, e.getMessage());
                    return;
                }
                // This call sits outside the try, so an exception thrown by the callback is never
                // reported a second time as a failure.
                callback.onSuccess(body);
            }
        });
    }

    private static String readAll(InputStream in) throws IOException {
        // A null stream means there is no body, and it reads as "".
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            in.close();
        }
    }

    public static class HttpStatusException extends IOException {
        public final int status;
        public final String body;

        public HttpStatusException(int status, String body) {
            super("HTTP " + status);
            this.status = status;
            this.body = body;
        }
    }
}
