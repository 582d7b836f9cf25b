/*
 * An IOException that carries an int status code beside its message; ThrowableUtils.getErrorCode
 * reads it through getStatusCode.
 */
package app.ui.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class RequestStatusException extends IOException {
    private int statusCode;

    public RequestStatusException(int statusCode, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
        this.statusCode = statusCode;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }
}
