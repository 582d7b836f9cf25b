/*
 * Lets an activity draw behind the system bars while keeping its content view clear of them.
 * enableEdgeToEdge turns off decor fitting, installs an insets listener on android.R.id.content
 * that delegates to applyInsetPadding, sets the bar icon appearance on API 35 and newer, and
 * finally requests an insets pass.
 */
package app.ui.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

public abstract class EdgeToEdgeUtils {
    public static final void enableEdgeToEdge(Activity activity, boolean applyTopInset, boolean darkSystemBars, int flags) {
        Intrinsics.checkNotNullParameter(activity, "<this>");
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        View contentView = activity.findViewById(android.R.id.content);
        // The listener runs on each insets dispatch and returns the insets unchanged, so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> applyInsetPadding(applyTopInset, v, insets));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
            // A true "light" appearance means dark icons, so darkSystemBars true gives light
            // icons.
            controller.setAppearanceLightStatusBars(!darkSystemBars);
            controller.setAppearanceLightNavigationBars(!darkSystemBars);
        }
        // Needed so the padding is applied at once rather than on the next dispatch.
        ViewCompat.requestApplyInsets(contentView);
    }

    private static final WindowInsetsCompat applyInsetPadding(boolean applyTopInset, View v, WindowInsetsCompat insets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(insets, "insets");
        Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Intrinsics.checkNotNullExpressionValue(systemBarInsets, "getInsets(...)");
        Insets navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Intrinsics.checkNotNullExpressionValue(navBarInsets, "getInsets(...)");
        if (!applyTopInset) {
            // Top padding is forced to 0 rather than kept; bottom padding always comes from the
            // navigation bar alone.
            v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), navBarInsets.bottom);
            return insets;
        }

        // Example: a 24px status bar and a 48px navigation bar give padding (left, 24, right, 48).
        v.setPadding(v.getPaddingLeft(), systemBarInsets.top, v.getPaddingRight(), navBarInsets.bottom);
        return insets;
    }
}
