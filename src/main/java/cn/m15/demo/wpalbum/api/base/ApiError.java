package cn.m15.demo.wpalbum.api.base;

/**
 * Why a request failed: the server's error code and message, or one of the app's codes below.
 */
public class ApiError {
    /**
     * The server could not be reached: no network, refused or timed out.
     */
    public static final int ERROR_NO_CONNECTION = 2005;
    /**
     * The server answered with something that is not the JSON the app expects.
     */
    public static final int ERROR_BAD_RESPONSE = 2006;

    /**
     * Either the server's non-zero "code", or ERROR_NO_CONNECTION or ERROR_BAD_RESPONSE.
     */
    public int mErrorCode;
    /**
     * The server's message, or the exception's text for the app's own codes.
     */
    public String mMessage;

    public ApiError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }
}
