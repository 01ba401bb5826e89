/*
 * Sends HTTP requests off the main thread in three forms: a fire-and-forget GET whose body is
 * drained, a GET whose JSON body Gson turns into a given class, and a HEAD that answers the header
 * fields. Each fetch builds a Request and starts a new thread for it. Request.run calls load,
 * wraps the outcome in a FetchResponse and, when a callback was given, posts a Delivery to the
 * main looper, so callbacks run on the main thread. Requests share no state.
 */
package com.ixrario.sdk;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Runs each request on a background thread and posts its result to the main looper, where the
 * callbacks drive the player and the dialog. A status of 400 or more, an I/O error or a body that
 * does not parse gives an unsuccessful response holding the error.
 */
final class HttpFetcher {

    /**
     * Called once per request that has a callback, on the main thread.
     */
    interface FetchCallback<T> {
        void onResponse(FetchResponse<T> response);
    }

    static final class FetchResponse<T> {
        /**
         * True exactly when error is null; a successful pixel GET still carries null data.
         */
        final boolean success;
        final T data;
        final Exception error;
        FetchResponse(T data, Exception error) {
            this.success = null == error;
            this.data = data;
            this.error = error;
        }
    }

    /**
     * GET for a pixel: the body is read and dropped, and nobody is told.
     */
    void fetch(String url) {
        new Thread(new Request<Void>("GET", url, null, 0, null, null)).start();
    }

    /**
     * GET, the body parsed with Gson into type.
     */
    <T> void fetch(String url, Class<T> type, FetchCallback<T> callback) {
        new Thread(new Request<T>("GET", url, null, 0, type, callback)).start();
    }

    /**
     * HEAD, answering the response's header fields; timeout is in milliseconds, 0 for none.
     */
    void fetch(String url, Map<String, String> requestHeaders, FetchCallback<Map<String, List<String>>> callback, int timeout) {
        // The unchecked cast in load relies on T being this header map type whenever the method is
        // HEAD.
        new Thread(new Request<Map<String, List<String>>>("HEAD", url, requestHeaders, timeout, null, callback)).start();
    }

    private static final class Request<T> implements Runnable {
        final String method;
        final String url;
        final Map<String, String> requestHeaders;
        final int timeout;
        final Class<T> type;
        final FetchCallback<T> callback;
        Request(String method, String url, Map<String, String> requestHeaders, int timeout, Class<T> type, FetchCallback<T> callback) {
            this.method = method;
            this.url = url;
            this.requestHeaders = requestHeaders;
            this.timeout = timeout;
            this.type = type;
            this.callback = callback;
        }

        @Override
        public void run() {
            FetchResponse<T> response;
            try {
                // Catching Exception, not just IOException, also turns Gson's unchecked parse
                // errors into an unsuccessful response.
                response = new FetchResponse<T>(load(), null);
            } catch (Exception e) {
                response = new FetchResponse<T>(null, e);
            }
            if (null != callback) {
                new Handler(Looper.getMainLooper()).post(new Delivery<T>(callback, response));
            }
        }

        @SuppressWarnings("unchecked")
        private T load() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod(method);
                // HttpURLConnection treats 0 as no timeout, so the two GET forms wait
                // indefinitely.
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                if (null != requestHeaders) {
                    for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                int status = connection.getResponseCode();
                // This is checked before the body is touched, so error responses are never parsed;
                // a 404 becomes an IOException naming the status and URL.
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " from " + url);
                }
                // HEAD has no body, so the header map is returned as it is.
                if ("HEAD".equals(method)) {
                    return (T) connection.getHeaderFields();
                }
                InputStream body = connection.getInputStream();
                try {
                    if (null == type) {
                        byte[] buffer = new byte[4096];
                        while (body.read(buffer) != -1) {
                        }
                        return null;
                    }
                    Reader reader = new InputStreamReader(body, "UTF-8");
                    T data = new Gson().fromJson(reader, type);
                    // Gson answers null for an empty body, so that case becomes an error rather
                    // than a successful response with null data.
                    if (null == data) {
                        throw new IOException("empty body from " + url);
                    }
                    return data;
                } finally {
                    body.close();
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    private static final class Delivery<T> implements Runnable {
        final FetchCallback<T> callback;
        final FetchResponse<T> response;
        Delivery(FetchCallback<T> callback, FetchResponse<T> response) {
            this.callback = callback;
            this.response = response;
        }
        @Override
        public void run() {
            callback.onResponse(response);
        }
    }
}
