// Stands in for XXPermissions' result callback (XXPermissions is served on JitPack only).
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** Some or ({@code all}) every requested permission is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** Some permissions were refused; {@code never} when the system will not ask again. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
