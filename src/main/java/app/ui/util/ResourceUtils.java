/*
 * Static helpers that look up colors, dimensions and strings by resource id. The getApp methods
 * resolve against the context returned by P4buApplication.Companion.getContext(), so they need no
 * activity at hand, while the activity and fragment variants use the component passed in. The
 * Intrinsics checks throw when a required argument is null, and each string helper also asserts
 * that getString returned non-null.
 */
package app.ui.util;

import android.app.Activity;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.briteto.p4bu.core.P4buApplication;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public abstract class ResourceUtils {
    public static final int getActivityColor(Activity activity, int resId) {
        Intrinsics.checkNotNullParameter(activity, "<this>");
        return ContextCompat.getColor(activity, resId);
    }

    public static final int getAppColor(int resId) {
        return ContextCompat.getColor(P4buApplication.Companion.getContext(), resId);
    }

    public static final int getAppDimensionPixelSize(int resId) {
        // The dimension is rounded to whole pixels, and any nonzero size yields at least 1 pixel,
        // so 0.4px becomes 1.
        return P4buApplication.Companion.getContext().getResources().getDimensionPixelSize(resId);
    }

    public static final String getAppString(int resId) {
        String string = P4buApplication.Companion.getContext().getString(resId);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    public static final String getAppStringFormatted(int resId, Object... formatArgs) {
        Intrinsics.checkNotNullParameter(formatArgs, "formatArgs");
        // The arguments fill the string's format specifiers, so "%1$d items" with 3 gives "3
        // items".
        String string = P4buApplication.Companion.getContext().getString(resId, Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    public static final String getActivityString(Activity activity, int resId) {
        Intrinsics.checkNotNullParameter(activity, "<this>");
        String string = activity.getString(resId);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    public static final String getFragmentString(Fragment fragment, int resId) {
        Intrinsics.checkNotNullParameter(fragment, "<this>");
        // requireActivity throws IllegalStateException when the fragment is not attached to an
        // activity.
        String string = fragment.requireActivity().getString(resId);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    public static final String getFragmentStringFormatted(Fragment fragment, int resId, Object... formatArgs) {
        Intrinsics.checkNotNullParameter(fragment, "<this>");
        Intrinsics.checkNotNullParameter(formatArgs, "formatArgs");
        String string = fragment.requireActivity().getString(resId, Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }
}
