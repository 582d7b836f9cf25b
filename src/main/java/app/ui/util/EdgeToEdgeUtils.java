package app.ui.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.core.graphics.b_2;
import androidx.core.view.j0_2;
import androidx.core.view.t0_2;
import androidx.core.view.t1_2;
import androidx.core.view.u0_2;

import fd.l_2;

/**
 * The flags parameter is never read. With applyTopInset false the top padding is forced to 0, not
 * kept.
 */
public abstract class EdgeToEdgeUtils {
    public static final void enableEdgeToEdge(Activity activity, boolean applyTopInset, boolean darkSystemBars, int flags) {
        l_2.e(activity, "<this>");
        t0_2.a(activity.getWindow(), false);
        View contentView = activity.findViewById(android.R.id.content);
        j0_2.B0(contentView, (v, insets) -> applyInsetPadding(applyTopInset, v, insets));
        // On API 35 and up, the appearance flags take the inverse of darkSystemBars; below 35 this
        // block is skipped.
        if (Build.VERSION.SDK_INT >= 35) {
            t1_2 controller = new t1_2(activity.getWindow(), activity.getWindow().getDecorView());
            controller.b(!darkSystemBars);
            controller.a(!darkSystemBars);
        }
        j0_2.m0(contentView);
    }

    /**
     * Padding is overwritten, not added, so repeated inset passes never stack. Example: top inset
     * 24 and nav-bar bottom 48 give padding (left, 24, right, 48).
     */
    private static final u0_2 applyInsetPadding(boolean applyTopInset, View v, u0_2 insets) {
        l_2.e(v, "v");
        l_2.e(insets, "insets");
        b_2 systemBarInsets = insets.f(u0_2.m_2.c());
        l_2.d(systemBarInsets, "getInsets(...)");
        b_2 navBarInsets = insets.f(u0_2.m_2.b());
        l_2.d(navBarInsets, "getInsets(...)");
        if (!applyTopInset) {
            v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), navBarInsets.d);
            return insets;
        }

        v.setPadding(v.getPaddingLeft(), systemBarInsets.b, v.getPaddingRight(), navBarInsets.d);
        return insets;
    }
}
