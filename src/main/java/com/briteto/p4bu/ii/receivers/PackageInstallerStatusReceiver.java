/*
 * Handles PackageInstaller status broadcasts for installs and uninstalls, told apart by two custom
 * action strings. A pending-user-action status that carries a confirmation intent launches it.
 * Otherwise, a broadcast with a package name either shows a toast with the app label and a
 * localized success text, or reports the failure to ApkManager.
 */
package com.briteto.p4bu.ii.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.text.TextUtils;

import com.briteto.p4bu.common.utils.ToastUtils;
import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils;
import com.briteto.p4bu.ii.lib.utils.LogUtils;
import com.briteto.p4bu.app.managers.ApkManager;

import app.resources.StringIds;

public class PackageInstallerStatusReceiver extends BroadcastReceiver {

    /**
     * Any status other than STATUS_SUCCESS, including -1 without a confirmation intent, is
     * reported as a failure.
     */
    private void handleInstalled(String packageName, int status, String statusMessage) {
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // Formats "%s %s" as the app label, a space, then the install-success text.
            ToastUtils.show(String.format("%s %s", ApplicationUtils.getInstance().getAppNamePackageName(packageName), P4buApplication.context.getText(StringIds.install_success).toString()));
        } else {
            ApkManager.getInstance().notifyPackageInstallFail(packageName, status, statusMessage);
        }
    }

    private void handleUninstalled(String packageName, int status, String statusMessage) {
        if (status == PackageInstaller.STATUS_SUCCESS) {
            ToastUtils.show(String.format("%s %s", ApplicationUtils.getInstance().getAppNamePackageName(packageName), P4buApplication.context.getText(StringIds.uninstall_success).toString()));
        } else {
            // Uninstall failure takes the same failure report as an install failure.
            ApkManager.getInstance().notifyPackageInstallFail(packageName, status, statusMessage);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        // A missing status reads as -1, which equals STATUS_PENDING_USER_ACTION. Pending user
        // action opens the installer's confirmation screen; without one, and for anything else
        // but STATUS_SUCCESS, the failure path runs.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        LogUtils.v("P4buPkgInstallerStatusReceiver", "onReceive action="+action+", packageName="+packageName
                +", status="+status+", statusMessage="+statusMessage);

        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
            // A receiver's context is not an activity, so the new-task flag is needed to start the
            // confirmation screen from it.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }

        // Without a package name nothing else happens; not even a failure is reported.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        // Broadcasts with any other action are logged and then ignored.
        if ("com.briteto.p4bu.installed".equals(action)) {
            handleInstalled(packageName, status, statusMessage);
        } else if ("com.briteto.demo.UNINSTALL_COMPLETE".equals(action)) {
            handleUninstalled(packageName, status, statusMessage);
        }
    }
}
