/*
 * Turns a Throwable into values for the UI: a numeric code, a user-facing message, a one-line
 * description and category checks. getErrorCode matches the throwable against five exception types
 * that carry a code and returns -1 for anything else, and describeThrowable builds on it.
 * getUserMessage chooses its text by the default locale's language. Only the throwable itself is
 * examined; its cause is never inspected.
 */
package app.ui.util;

import com.alibaba.sdk.android.oss.ServiceException;
import com.briteto.p4bu.command.mainhub.MainHubConnManager;
import com.google.gson.JsonSyntaxException;

import kotlin.jvm.internal.Intrinsics;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public abstract class ThrowableUtils {
    public static final String describeThrowable(Throwable throwable) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");

        // toString on a Class gives "class " plus the full name, such as "class
        // java.net.ConnectException".
        String errorName = throwable.getClass().toString();
        int errorCode = getErrorCode(throwable);
        String localizedMessage = throwable.getLocalizedMessage();
        // Parts are joined with full-width commas and a closing full stop, such as "class
        // java.net.ConnectException，-1，Connection refused。"; a null message appears as the text
        // null.
        return errorName + "，" + errorCode + "，" + localizedMessage + "。";
    }

    /** The throwable's class name without its package, for example "ConnectException". */
    public static final String getType(Throwable throwable) {
        return throwable.getClass().getSimpleName();
    }

    public static final int getErrorCode(Throwable throwable) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        if (throwable instanceof retrofit2.HttpException) {
            return ((retrofit2.HttpException) throwable).code();
        }
        if (throwable instanceof ServiceException) {
            return ((ServiceException) throwable).getStatusCode();
        }
        if (throwable instanceof MainHubConnManager.MainHubConnException) {
            return ((MainHubConnManager.MainHubConnException) throwable).getCode();
        }
        if (throwable instanceof RequestStatusException) {
            return ((RequestStatusException) throwable).getStatusCode();
        }
        // Any type not matched above, such as ConnectException, yields -1.
        return throwable instanceof ResultCodeException ? ((ResultCodeException) throwable).getResultCode() : -1;
    }

    public static final String getUserMessage(Throwable throwable) {
        String message;
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        // Chinese locales get friendly messages; other locales get the raw message.
        if (Intrinsics.areEqual(Locale.getDefault().getLanguage(), "zh")) {
            // Both timeout types share one fixed text.
            if ((throwable instanceof SocketTimeoutException) || (throwable instanceof TimeoutException)) {
                message = "连接超时,请稍后再试！";
            } else if (throwable instanceof retrofit2.HttpException) {
                int statusCode = ((retrofit2.HttpException) throwable).code();
                // 404 and 416 each get a fixed text; any other code, such as 500, gets a generic
                // text ending in that number.
                message = statusCode != 404 ? statusCode != 416 ? "请求异常，错误码：" + statusCode : "请求范围不符合要求" : "请求地址未找到";
            } else if (throwable instanceof JsonSyntaxException) {
                message = "数据解析失败,请稍后再试";
            } else if (throwable instanceof MainHubConnManager.MainHubConnException) {
                message = throwable.getMessage();
            } else if (throwable instanceof RequestStatusException) {
                message = throwable.getMessage();
            } else if (throwable instanceof ResultCodeException) {
                message = throwable.getMessage();
            } else {
                message = throwable.getMessage();
            }
            // A null message falls back to toString, which then gives just the class name.
            if (message == null) {
                return throwable.toString();
            }
            return message;
        }
        // Outside Chinese locales no type gets special text, only the localized message with the
        // same toString fallback.
        String localizedMessage = throwable.getLocalizedMessage();
        if (localizedMessage == null) {
            return throwable.toString();
        }
        return localizedMessage;
    }

    public static final boolean isRequestStatusException(Throwable throwable) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        if (throwable instanceof RequestStatusException) {
            return true;
        }
        return false;
    }

    /**
     * Parse failures and retrofit2.HttpException both count as data errors, even though retrofit2.HttpException also carries a code.
     */
    public static final boolean isDataError(Throwable throwable) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        if (throwable instanceof JsonSyntaxException) {
            return true;
        }
        return throwable instanceof retrofit2.HttpException;
    }

    public static final boolean isNetworkError(Throwable throwable) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        // These four types are the network category; ConnectException and UnknownHostException
        // still get their raw message from getUserMessage.
        if ((throwable instanceof UnknownHostException) || (throwable instanceof SocketTimeoutException) || (throwable instanceof TimeoutException) || (throwable instanceof ConnectException)) {
            return true;
        }
        return false;
    }
}
