// Stands in for XXPermissions (com.github.getActivity:XXPermissions, served on JitPack only): asks Android for runtime permissions.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** with(activity).permission(...).request(callback); unchecked() skips the manifest check. */
public final class XXPermissions {
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();
    private IPermissionInterceptor interceptor;
    /**
     * Manifest checking is on in this stub until unchecked() is called, unlike XXPermissions,
     * which by default checks only in a debuggable app.
     */
    private boolean checkMode = true;

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String[]... groups) {
        for (String permission : flatten(groups)) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        return this;
    }

    public XXPermissions permission(String... permissions) {
        return permission(new String[][]{permissions});
    }

    public XXPermissions unchecked() {
        checkMode = false;
        return this;
    }

    public XXPermissions interceptor(IPermissionInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    /**
     * Permissions already granted go straight to the callback; otherwise Android is asked for
     * them. Unless unchecked(), every permission must be declared in the manifest.
     */
    public void request(OnPermissionCallback callback) {
        IPermissionInterceptor steps = interceptor != null ? interceptor : new IPermissionInterceptor() {
        };
        if (checkMode) {
            List<String> declared = declaredPermissions(activity);
            for (String permission : permissions) {
                if (!declared.contains(permission)) {
                    throw new IllegalStateException(permission + " is not declared in the manifest");
                }
            }
        }
        if (isGranted(activity, permissions.toArray(new String[0]))) {
            steps.grantedPermissionRequest(activity, permissions, new ArrayList<>(permissions), true, callback);
        } else {
            steps.launchPermissionRequest(activity, permissions, callback);
        }
    }

    public static boolean isGranted(Context context, String[]... groups) {
        for (String permission : flatten(groups)) {
            // This stub checks every permission, special ones included, with checkSelfPermission,
            // unlike XXPermissions, which checks special permissions such as the overlay window
            // through their own system APIs.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static List<String> flatten(String[][] groups) {
        List<String> all = new ArrayList<>();
        for (String[] group : groups) {
            all.addAll(Arrays.asList(group));
        }
        return all;
    }

    private static List<String> declaredPermissions(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null ? Arrays.asList(info.requestedPermissions) : new ArrayList<>();
        } catch (PackageManager.NameNotFoundException e) {
            return new ArrayList<>();
        }
    }
}
