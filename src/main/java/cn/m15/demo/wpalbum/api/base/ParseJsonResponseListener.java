package cn.m15.demo.wpalbum.api.base;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Turns the server's answer, {"code":0,"data":...} or {"code":N,"message":"..."}, into T or into an
 * ApiError, and hands either to its listener on the main thread, unless cancelled before that.
 */
public abstract class ParseJsonResponseListener<T> {
    /**
     * Tied to the main looper, so onResponse may be called from any thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mTag;
    private final ResultListener<T> mResultListener;
    private final ApiErrorListener mErrorListener;
    /**
     * Set by cancel and read in the posted task, both on the main thread.
     */
    private boolean mCancelled;

    public ParseJsonResponseListener(String tag, ResultListener<T> resultListener,
            ApiErrorListener errorListener) {
        mTag = tag;
        mResultListener = resultListener;
        mErrorListener = errorListener;
    }

    /**
     * Reads T from an answer whose code is 0.
     */
    protected abstract T parse(JSONObject json) throws JSONException;

    /**
     * Runs off the main thread with the body of the server's answer.
     */
    public void onResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // A body with no integer "code" counts as a bad response, not as success.
            int code = json.getInt("code");
            if (code == 0) {
                // A JSONException from parse is caught below, so a code-0 answer with bad data
                // still gets exactly one callback.
                deliver(parse(json), null);
            } else {
                deliver(null, new ApiError(code, json.optString("message")));
            }
        } catch (JSONException e) {
            deliver(null, new ApiError(ApiError.ERROR_BAD_RESPONSE, e.getMessage()));
        }
    }

    /**
     * Runs off the main thread when the server could not be reached.
     */
    public void onNoConnection(IOException e) {
        // toString keeps the exception's class in the message, so a timeout and a refused
        // connection can be told apart.
        deliver(null, new ApiError(ApiError.ERROR_NO_CONNECTION, e.toString()));
    }

    private void deliver(final T result, final ApiError error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it is posted. A cancel made after the
                // answer arrives but before it is handled still silences it.
                if (mCancelled) {
                    return;
                }
                if (error == null) {
                    mResultListener.onResult(result);
                } else {
                    mErrorListener.onError(mTag, error);
                }
            }
        });
    }

    /**
     * Called on the main thread; no listener hears of the answer after it.
     */
    public void cancel() {
        mCancelled = true;
    }

    public interface ResultListener<T> {
        void onResult(T result);
    }

    public interface ApiErrorListener {
        void onError(String tag, ApiError error);
    }
}
