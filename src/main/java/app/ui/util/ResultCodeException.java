package app.ui.util;

import fd.l_2;

import java.io.IOException;

/**
 * The result code is stored as given, with no range check. getErrorCode and getUserMessage read
 * this type.
 */
public final class ResultCodeException extends IOException {
    private int resultCode;

    public ResultCodeException(int resultCode, String message) {
        super(message);
        l_2.e(message, "message");
        this.resultCode = resultCode;
    }

    public final int getResultCode() {
        return this.resultCode;
    }
}
