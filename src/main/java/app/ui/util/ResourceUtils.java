package app.ui.util;

import android.app.Activity;

import androidx.core.content.a_2;
import androidx.fragment.app.Fragment;

import com.briteto.p4bu.core.P4buApplication;

import fd.l_2;

import java.util.Arrays;

public abstract class ResourceUtils {
    /**
     * Resolves against the given activity rather than the application context.
     */
    public static final int getActivityColor(Activity activity, int resId) {
        l_2.e(activity, "<this>");
        return a_2.c(activity, resId);
    }

    /**
     * These helpers use the application context, so they work without an activity. An unknown
     * resId throws Resources.NotFoundException.
     */
    public static final int getAppColor(int resId) {
        return a_2.c(P4buApplication.Companion.getContext(), resId);
    }

    public static final int getAppDimensionPixelSize(int resId) {
        return P4buApplication.Companion.getContext().getResources().getDimensionPixelSize(resId);
    }

    public static final String getAppString(int resId) {
        String string = P4buApplication.Companion.getContext().getString(resId);
        l_2.d(string, "getString(...)");
        return string;
    }

    /**
     * The varargs are copied before formatting. Placeholders are filled with String.format rules
     * in the default locale.
     */
    public static final String getAppStringFormatted(int resId, Object... formatArgs) {
        l_2.e(formatArgs, "formatArgs");
        String string = P4buApplication.Companion.getContext().getString(resId, Arrays.copyOf(formatArgs, formatArgs.length));
        l_2.d(string, "getString(...)");
        return string;
    }

    public static final String getActivityString(Activity activity, int resId) {
        l_2.e(activity, "<this>");
        String string = activity.getString(resId);
        l_2.d(string, "getString(...)");
        return string;
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached, so call this
     * only while it is.
     */
    public static final String getFragmentString(Fragment fragment, int resId) {
        l_2.e(fragment, "<this>");
        String string = fragment.requireActivity().getString(resId);
        l_2.d(string, "getString(...)");
        return string;
    }

    /**
     * Same attachment rule as getFragmentString. An argument count that does not match the format
     * placeholders fails at formatting time.
     */
    public static final String getFragmentStringFormatted(Fragment fragment, int resId, Object... formatArgs) {
        l_2.e(fragment, "<this>");
        l_2.e(formatArgs, "formatArgs");
        String string = fragment.requireActivity().getString(resId, Arrays.copyOf(formatArgs, formatArgs.length));
        l_2.d(string, "getString(...)");
        return string;
    }
}
