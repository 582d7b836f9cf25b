/*
 * Bridges a store web page in RealStoreActivity to app actions. DoAction and DoActions hand their
 * click type and application ids to a "js_event" HandlerThread as a message whose what is the
 * click type. The handler looks each id up in P4buApplication.db and then opens, installs or
 * uninstalls the apps found. DoExit and DoReady call the activity directly on whatever thread
 * invokes them. onDestroy stops the thread and drops the activity, after which new clicks are no
 * longer handled.
 */
package com.briteto.p4bu.app.managers;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.activities.RealStoreActivity;
import com.briteto.p4bu.ii.lib.entities.AppViewModel;
import com.briteto.p4bu.ii.lib.entities.ApplicationTable;
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils;
import com.briteto.p4bu.ii.lib.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import app.systemban.AppBanManager;

public class StoreJsInterface implements JsBridge {
    private RealStoreActivity activity;
    private HandlerThread jsThread;
    private JsActionHandler handler;

    public StoreJsInterface(RealStoreActivity activity) {
        this.activity = activity;
        jsThread = new HandlerThread("js_event");
        jsThread.start();
        handler = new JsActionHandler(jsThread.getLooper());
    }

    @JavascriptInterface
    public void DoAction(int clickType, String applicationId) {
        LogUtils.d("P4buLibStoreJsMngr", "DoAction() clickType=" + clickType + ",applicationId=" + applicationId);
        // A single id is wrapped in a one-element array so both entry points reach the handler in
        // the same form.
        Message message = handler.obtainMessage(clickType);
        message.obj = new String[]{applicationId};
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void DoActions(int clickType, String[] applicationIds) {
        LogUtils.d("P4buLibStoreJsMngr", "DoActions() clickType=" + clickType + ",applicationIds=" + applicationIds);
        Message message = handler.obtainMessage(clickType);
        message.obj = applicationIds;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void DoExit() {
        LogUtils.d("P4buLibStoreJsMngr", "DoExit()");
        // Null after onDestroy, so a late exit call from the page does nothing.
        if (this.activity != null) {
            this.activity.exitStore();
        }
    }

    @JavascriptInterface
    public void DoReady() {
        LogUtils.d("P4buLibStoreJsMngr", "DoReady()");
        // Shows the list only when the database, its index and a non-empty app list are all
        // present; otherwise the page gets nothing.
        if (this.activity != null
                && P4buApplication.db != null
                && P4buApplication.db.getIndex() != null) {
            List<AppViewModel> appViewModels = P4buApplication.db.getAppViewModelLists();
            if (appViewModels != null && appViewModels.size() > 0) {
                this.activity.showApplications(appViewModels, P4buApplication.db.getIndex().Option);
            }
        }
    }

    public void onDestroy() {
        LogUtils.d("P4buLibStoreJsMngr", "onDestroy()");
        // quitSafely lets messages already due finish; later DoAction calls post to a stopped
        // looper and are dropped.
        jsThread.quitSafely();
        this.activity = null;
    }

    /**
     * Static, so it holds no reference to the activity; it reaches the database, MDM manager and
     * core through P4buApplication.
     */
    private static class JsActionHandler extends Handler {

        JsActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            try {
                String[] applicationIds = (String[]) msg.obj;
                if (applicationIds != null && applicationIds.length != 0) {
                    List<ApplicationTable> applicationTables = new ArrayList<>();
                    for (String applicationId : applicationIds) {
                        ApplicationTable applicationTable = P4buApplication.db.getApplicationById(applicationId);
                        // Unknown ids are skipped; if none resolves, no action runs.
                        if (applicationTable != null) {
                            applicationTables.add(applicationTable);
                        }
                    }
                    if (applicationTables.size() == 0) {
                        LogUtils.e("P4buLibStoreJsMngr", "handleMessage() applicationTables is null.");
                        return;
                    }
                    // Click types: 1 opens, 2 and 4 install, 3 uninstalls; any other value
                    // resolves the ids and then does nothing.
                    switch (msg.what) {
                        case 1: //OPEN
                            try {
                                // Only the first resolved app is opened, even when DoActions
                                // passed several ids.
                                String packageName = applicationTables.get(0).PackageName;
                                LogUtils.d("P4buLibStoreJsMngr", "DoAction() OPEN packageName=" + packageName);
                                try {
                                    // A disabled app is re-enabled before launch; a failure in
                                    // that check is ignored and the launch is still tried.
                                    boolean isEnabled = P4buApplication.iMdmManager.isApplicationEnable(packageName);
                                    if (!isEnabled) {
                                        P4buApplication.iMdmManager.setApplicationEnable(packageName, true);
                                    }
                                } catch (Exception e) {
                                }

                                Intent i = P4buApplication.context.getPackageManager().getLaunchIntentForPackage(packageName);
                                LogUtils.d("P4buLibStoreJsMngr", "DoAction() OPEN intent=" + i);
                                if (i != null) {
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    P4buApplication.context.startActivity(i);
                                } else {
                                    // Without a launch intent, it waits 500 ms on the main
                                    // handler. It then broadcasts an open request only if the
                                    // package is installed and is not the package AppBanManager
                                    // reports as the current activity.
                                    P4buApplication.mMainHandler.postDelayed(() -> {
                                        if (ApplicationUtils.isPackageInstalled(packageName)) {
                                            if (!packageName.equals(AppBanManager.instance.currentActivity.packageName)) {
                                                Intent launchIntent = new Intent("com.briteto.p4bu.openapp");
                                                launchIntent.putExtra("PackageName", packageName);
                                                launchIntent.putExtra("From", "FdAppStore");
                                                P4buApplication.context.sendBroadcast(launchIntent);
                                            }
                                        }
                                    }, 500);
                                }
                            } catch (Exception e) {
                                LogUtils.d("P4buLibStoreJsMngr", "DoAction() OPEN failed." + e.getMessage());
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                        case 4:
                            // The whole resolved list is passed on; an exception here reaches the
                            // outer catch and is logged.
                            P4buApplication.device.getCore().installAppByStore(applicationTables);
                            break;
                        case 3:
                            try {
                                // Uninstall failures are printed here and do not reach the outer
                                // log.
                                P4buApplication.device.getCore().uninstallAppByStore(applicationTables);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                } else {
                    LogUtils.e("P4buLibStoreJsMngr", "handleMessage() applicationIds is null.");
                    return;
                }
            } catch (Throwable e) {
                // Catches anything else, including a null database or an msg.obj that is not a
                // String array, so the handler thread keeps running.
                LogUtils.e("P4buLibStoreJsMngr", "handleMessage() failed.", e);
            }
        }

    }

}
