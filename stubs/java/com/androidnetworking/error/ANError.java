// Stands in for Fast Android Networking's request error (not served).
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorDetail;

    public ANError(int errorCode, String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    /** The HTTP status of a server error; 0 when no reply came. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
