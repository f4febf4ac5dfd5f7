/*
 * Network helpers for the publisher server: a base address that a system property can override, a
 * connectivity check, and a blocking HTTP request that turns every failure into null. PostData
 * runs that request off the UI thread as a POST to /link. It then hands the answer, null included,
 * to an OnResult callback on the UI thread.
 */
package com.garrolia.bilibs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    /**
     * The publisher server's base address; the system property publisher.server points it
     * elsewhere.
     */
    public static String server() {
        // The property is read on every call, so setting it later redirects every later request.
        return System.getProperty("publisher.server", "http://goto.publisher.example");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sends a request to the publisher server and returns its answer, or null when it fails or
     * the server has nothing for it. A body makes it a POST.
     */
    static String request(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server() + path)
                    .openConnection();
            // Ten-second connect and read timeouts bound how long a dead server can hold the
            // calling thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // setDoOutput makes HttpURLConnection send a POST, and the body must be written before
            // the response code is asked for.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // A body of only whitespace counts as no answer, the same as an error or a non-200
            // status.
            String result = answer.toString("UTF-8").trim();
            return result.isEmpty() ? null : result;
        } catch (IOException e) {
            return null;
        }
    }

    public interface OnResult {
        void onResult(String result);
    }

    /**
     * Asks the publisher server for the store link of the first app of an app pair
     * ("wanted/asking", e.g. the full version and this free one).
     */
    public static class PostData extends AsyncTask<String, Void, String> {
        private final OnResult onResult;

        public PostData(OnResult onResult) {
            this.onResult = onResult;
        }

        @Override
        protected String doInBackground(String... params) {
            // The first argument becomes the POST body.
            return request("/link", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result still reaches the callback, so every OnResult must handle null.
            onResult.onResult(result);
        }
    }
}
