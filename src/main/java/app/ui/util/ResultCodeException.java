/*
 * An IOException that carries an int result code beside its message; ThrowableUtils.getErrorCode
 * and getUserMessage recognize it by this type.
 */
package app.ui.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class ResultCodeException extends IOException {
    private int resultCode;

    public ResultCodeException(int resultCode, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
        this.resultCode = resultCode;
    }

    public final int getResultCode() {
        return this.resultCode;
    }
}
