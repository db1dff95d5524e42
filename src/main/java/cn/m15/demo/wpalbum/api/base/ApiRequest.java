/*
 * Base of the app's server requests: a subclass supplies the path and a JSON parser, and execute
 * fetches the URL on a new thread. The body goes to a ParseJsonResponseListener built in the
 * constructor. That listener checks the answer's code, calls back into the subclass's parse and
 * posts the result or error to the main thread. cancel stops only that delivery, not the network
 * thread.
 */
package cn.m15.demo.wpalbum.api.base;

import android.content.Context;

import com.gomo.alock.theme.loveyou.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP GET to the album server at R.string.wpa_server_url, run off the main thread; its answer
 * goes through a ParseJsonResponseListener to the caller's listeners.
 */
public abstract class ApiRequest<T> {
    /**
     * Applied separately to connecting and to each read, so a slow answer can take longer than
     * this in total.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String mServerUrl;
    private final ParseJsonResponseListener<T> mResponseListener;

    protected ApiRequest(Context context, ParseJsonResponseListener.ResultListener<T> resultListener,
            ParseJsonResponseListener.ApiErrorListener errorListener) {
        mServerUrl = context.getString(R.string.wpa_server_url);
        // The tag passed to error listeners is the subclass's simple name, for example
        // GetAlbumsRequest.
        mResponseListener = new ParseJsonResponseListener<T>(getClass().getSimpleName(),
                resultListener, errorListener) {
            @Override
            protected T parse(JSONObject json) throws JSONException {
                return ApiRequest.this.parse(json);
            }
        };
    }

    /**
     * The path and query that follow the server's address.
     */
    protected abstract String getPath();

    protected abstract T parse(JSONObject json) throws JSONException;

    public void execute() {
        // The URL is built on the calling thread, so params changed after execute do not affect
        // this request.
        final String url = mServerUrl + getPath();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    // Bodies of 4xx and 5xx answers are read from the error stream, so the
                    // server's own code and message still reach the listener. A null stream
                    // becomes an empty body, which fails JSON parsing as ERROR_BAD_RESPONSE.
                    InputStream in = connection.getResponseCode() < 400
                            ? connection.getInputStream() : connection.getErrorStream();
                    mResponseListener.onResponse(in == null ? "" : read(in));
                } catch (IOException e) {
                    // Any IOException, from connecting or from reading, becomes
                    // ERROR_NO_CONNECTION.
                    mResponseListener.onNoConnection(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    public void cancel() {
        mResponseListener.cancel();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
