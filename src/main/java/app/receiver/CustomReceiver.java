/*
 * Listens for launcher and device-control broadcasts and turns each action into a call on the
 * user, device-management, app-ban and storage singletons. registerBroadcast registers one
 * anonymous receiver twice: once with a filter any sender can reach, and once with a filter whose
 * senders must hold PERMISSION_COMMAND, so the filter an action sits in decides who may trigger
 * it. Some open-filter actions (whitelist, launcher data, factory reset, uninstall) check a caller
 * signature before acting. Home-key presses pass from the receiver to a main-looper handler as a
 * delayed message, so registerBroadcast must have run before such a message is posted. Install and
 * uninstall results arrive as broadcasts and become toasts or failure reports.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.storage.StorageMonitor;

import com.briteto.p4bu.appmanager.warn.AppManagerWarnActivity;
import com.briteto.p4bu.appmanager.warn.AppManagerWarnModel;
import com.briteto.p4bu.appsetting.AppSetting;
import com.briteto.p4bu.app.managers.ApkManager;
import com.briteto.p4bu.common.utils.StatusReporter;
import com.briteto.p4bu.common.utils.SystemUtils;
import com.briteto.p4bu.common.utils.ToastUtils;
import com.briteto.p4bu.core.ChannelConfig;
import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.core.P4buManager;
import com.briteto.p4bu.ii.activities.RealStoreActivity;
import com.briteto.p4bu.core.lib.data.MemoryDb;
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils;
import com.briteto.p4bu.ii.lib.utils.LogUtils;
import com.briteto.p4bu.ii.lib.utils.PrefsHelper;
import com.briteto.p4bu.deviceanduser.DeviceUserManager;
import com.briteto.p4bu.deviceanduser.UpdateMngr;
import com.briteto.p4bu.log.uselog.DeviceUseLogger;
import com.briteto.p4bu.log.uselog.DeviceUseType;
import com.briteto.p4bu.setting.activity.AdminActivity;
import com.briteto.p4bu.setting.activity.SimpleSettingsActivity;
import com.briteto.p4bu.strategy.manager.FixesMngr;

import helper.RebootTipManager;
import helper.SignatureVerifier;

import appinfo.AppInfoRepository;
import device.DeviceFlags;

import java.util.ArrayList;

import statusbar.RecentCleanHelper;

import app.manager.WarnAction;

import app.resources.StringIds;
import app.systemban.AppBanManager;
import app.ui.util.ResourceUtils;

public class CustomReceiver {
    private static final String TAG = "P4buCustomReceiver";
    /**
     * Code carried by the delayed home-key message; handleMessage acts only on this value.
     */
    private static final int MSG_GO_HOME = 1;
    /** Signature permission: only apps holding it may send the unsigned commands or receive the service token. */
    public static final String PERMISSION_COMMAND = "com.briteto.p4bu.permission.COMMAND";

    /**
     * Main-looper handler created in registerBroadcast; it stays null until that call, and the
     * home-key branch of the receiver posts to it.
     */
    private Handler handler;

    /**
     * Reads the package name, status and message extras of an install result and does nothing when
     * the package name is null or empty. Status 0, the PackageInstaller success code, shows a
     * toast of the app name followed by the install-success text. A missing status defaults to -1,
     * and like any other non-zero status it is passed on to ApkManager as a failure.
     */
    private void printInstallResult(Intent intent) {
        String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        LogUtils.v(TAG, "printInstallResult packageName=" + packageName + ",status=" + status + ",statusMessage = " + statusMessage);
        if (!TextUtils.isEmpty(packageName)) {
            if (status == 0) {
                //toast
                ToastUtils.show(String.format("%s %s", ApplicationUtils.getInstance().getAppNamePackageName(packageName), P4buApplication.context.getText(StringIds.install_success).toString()));
            } else {
                ApkManager.getInstance().notifyPackageInstallFail(packageName, status, statusMessage);
            }
        }
    }

    /**
     * Handles an uninstall result the same way as printInstallResult. Status 0 toasts the app name
     * with the uninstall-success text, and any other status, including the -1 default, goes to the
     * same notifyPackageInstallFail call that install results use.
     */
    private void printUninstallResult(Intent intent) {
        String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        LogUtils.v(TAG, "printUninstallResult packageName=" + packageName + ",status=" + status + ",statusMessage=" + statusMessage);

        if (!TextUtils.isEmpty(packageName)) {
            if (status == 0) {
                //toast
                ToastUtils.show(String.format("%s %s", ApplicationUtils.getInstance().getAppNamePackageName(packageName), P4buApplication.context.getText(StringIds.uninstall_success).toString()));
            } else {
                ApkManager.getInstance().notifyPackageInstallFail(packageName, status, statusMessage);
            }
        }
    }

    private void startAdminActivity() {
        LogUtils.d(TAG, "to start AdminActivity");
        AdminActivity.start("P4buCustomReceiverto start AdminActivity");
    }

    private void startSettingActivity() {
        LogUtils.d(TAG, "to start SettingActivity");
        SimpleSettingsActivity.launch(P4buApplication.context, false);
    }

    private void openAppStore() {
        LogUtils.d(TAG, "to start AppStore");
        // The activity is started from the application context, outside any activity, which is why
        // FLAG_ACTIVITY_NEW_TASK is set on the next line.
        Intent i = new Intent(P4buApplication.context, RealStoreActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        P4buApplication.context.startActivity(i);
    }

    /**
     * A single receiver instance is shared by both registrations. onReceive runs on the main
     * thread and dispatches on the action string; actions with no matching case are only logged.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.d(TAG, "onReceive action = " + action);
            switch (action) {
                case "com.datedu.launcher.login":
                case "com.datedu.study.launcher.login":
                    // Null token or data extras are replaced with empty strings. The caller and
                    // source action are passed as fixed strings rather than taken from the intent.
                    DeviceUserManager.getInstance().login(false, intent.getStringExtra("token") == null ? "" : intent.getStringExtra("token"), "com.datedu.study.launcher", intent.getStringExtra("data") == null ? "" : intent.getStringExtra("data"), "com.datedu.study.launcher.login", null);
                    break;
                case "com.datedu.study.launcher.logout":
                    // The request is dropped in free mode, or when no token is stored under
                    // "dat_token". Otherwise there is no break, so control falls through into the
                    // logout case below.
                    if (PrefsHelper.getInstance().getString("current_mode").equals("FREE")) {
                        LogUtils.w(TAG, "ignore datedu logout request in free mode.");
                        break;
                    }
                    if (TextUtils.isEmpty(PrefsHelper.getInstance().getString("dat_token"))) {
                        LogUtils.w(TAG, "ignore datedu logout request when logout no token.");
                        break;
                    }
                case "com.briteto.launcher.logout":
                    // Both the direct logout action and the checked fall-through from the case
                    // above reach this single logout call.
                    DeviceUserManager.getInstance().logout(true, -1, "从桌面退出登录", 0, null);
                    break;
                case "com.briteto.launcher.login":
                    // The "data" extra is passed twice, as the second and fourth argument, and
                    // "caller" is the third. Each null extra becomes an empty string.
                    DeviceUserManager.getInstance().login(false, intent.getStringExtra("data") == null ? "" : intent.getStringExtra("data"), intent.getStringExtra("caller") == null ? "" : intent.getStringExtra("caller"), intent.getStringExtra("data") == null ? "" : intent.getStringExtra("data"), intent.getAction(), null);
                    break;
                case "com.briteto.launcher.install_whitelist":
                    String channelWhiteList = intent.getStringExtra("channel");
                    String useridWhiteList = intent.getStringExtra("userid");
                    // A missing timeStamp reads as 0 and is handed to the verifier unchanged.
                    long timeStampWhiteList = intent.getLongExtra("timeStamp", 0);
                    String signWhiteList = intent.getStringExtra("sign");
                    String calldWhiteList = intent.getStringExtra("caller");
                    //验签失败
                    if (!SignatureVerifier.verifyUser(calldWhiteList, channelWhiteList, useridWhiteList, timeStampWhiteList, signWhiteList, true, "安装白名单：")) {
                        break;
                    }

                    ArrayList<String> paklistWhiteList = intent.getStringArrayListExtra("packageNames");
                    String addPackageName = intent.getStringExtra("addPackageName");
                    String removePackageName = intent.getStringExtra("removePackageName");
                    // Only one change applies per broadcast, chosen in the order add, then remove,
                    // then full replace. Example: an intent with addPackageName "a" and
                    // packageNames ["b"] only adds "a"; an intent with none of the three extras
                    // changes nothing.
                    if (!TextUtils.isEmpty(addPackageName)) {
                        FixesMngr.getInstance().addPackage(addPackageName);
                    } else if (!TextUtils.isEmpty(removePackageName)) {
                        FixesMngr.getInstance().removePackage(removePackageName);
                    } else if (paklistWhiteList != null) {
                        FixesMngr.getInstance().setPackages(paklistWhiteList);
                    }
                    break;
                case "com.briteto.demo.UNINSTALL_COMPLETE":
                    printUninstallResult(intent);
                    break;
                case "com.briteto.p4bu.setting":
                    startSettingActivity();
                    break;
                case "com.briteto.p4bu.store":
                    openAppStore();
                    break;
                case "com.briteto.p4bu.admin":
                    startAdminActivity();
                    break;
                case "com.briteto.p4bu.nav-hide":
                    // Hides the bar through the MDM manager, then records the hidden state in both
                    // AppInfoRepository and AppBanManager.
                    P4buApplication.iMdmManager.setNavigationBarVisible(false);
                    AppInfoRepository.getInstance().setNavigationBarHidden(true);
                    String packagename= intent.getStringExtra("packagename");
                    LogUtils.d(TAG, "CustomReceiver ACTION_HIDE_NAVIGATION_BAR packagename="+packagename);
                    AppBanManager.INSTANCE.setNavigationBarHidden(true);
                    // Picks the package kept in front while the bar is hidden. The sender's
                    // package is used if it is installed, and a warning screen about it is shown
                    // with a delay argument of 50. Otherwise a fixed classroom package is used if
                    // it is installed; failing both, the keep package is cleared to an empty
                    // string.
                    if (!TextUtils.isEmpty(packagename) && ApplicationUtils.isPackageInstalled(packagename)) {
                        AppBanManager.INSTANCE.setKeepPackage(packagename);
                        AppManagerWarnActivity.showDelayed(new AppManagerWarnModel(AppBanManager.INSTANCE.getKeepPackage(),ResourceUtils.getAppString(StringIds.keepAppWarning), WarnAction.FKeepApp), 50);
                    }else if (ApplicationUtils.isPackageInstalled("com.datedu.classroom")) {
                        AppBanManager.INSTANCE.setKeepPackage("com.datedu.classroom");
                    }else{
                        AppBanManager.INSTANCE.setKeepPackage("");
                    }
                    break;
                case "com.briteto.p4bu.nav-show":
                    P4buApplication.iMdmManager.setNavigationBarVisible(true);
                    AppInfoRepository.getInstance().setNavigationBarHidden(false);
                    AppBanManager.INSTANCE.setNavigationBarHidden(false);
                    // Showing the bar also clears any kept package that nav-hide set.
                    AppBanManager.INSTANCE.setKeepPackage("");
                    break;
                case "com.briteto.p4bu.home-hide":
                    P4buApplication.iMdmManager.setHomeKeyVisible(false);
                    break;
                case "com.briteto.p4bu.home-show":
                    P4buApplication.iMdmManager.setHomeKeyVisible(true);
                    break;
                case "com.briteto.p4bu.recent-hide":
                    P4buApplication.iMdmManager.setRecentKeyVisible(false);
                    break;
                case "com.briteto.p4bu.recent-show":
                    P4buApplication.iMdmManager.setRecentKeyVisible(true);
                    break;
                case "com.briteto.p4bu.launcherdate":
                    String data = intent.getStringExtra("data");
                    // The signature is checked over the data string itself. Only when it passes is
                    // the data stored under "LauncherDate" and the change announced through
                    // P4buManager.
                    if (!SignatureVerifier.verify(intent.getStringExtra("caller"), data, intent.getLongExtra("timeStamp", 0), intent.getStringExtra("sign"), true, "保存桌面数据：")) {
                        break;
                    }
                    PrefsHelper.getInstance().putString("LauncherDate", data);
                    P4buManager.notifyOpenInfoChange();
                    break;
                case "com.briteto.p4bu.poweroff":
                    P4buApplication.iMdmManager.shutdown();
                    break;
                case "android.intent.action.ACTION_SHUTDOWN":
                    // On power-off the pending reboot-tip flags are cleared, the event is logged
                    // locally and reported, and the home key, back key and navigation bar are set
                    // visible again.
                    RebootTipManager.setRebootPending(false);
                    AppSetting.setMiUIFirstLoginTipReboot(false);
                    AppSetting.setNeedRebootTipDialog(false);
                    DeviceUseLogger.record(DeviceUseType.PowerOff, "孩子设备关机了");
                    DeviceUseLogger.report(DeviceUseType.PowerOff, ResourceUtils.getAppString(StringIds.powerOffPrefix) + ResourceUtils.getAppString(StringIds.powerOffSuffix));
                    P4buApplication.iMdmManager.setHomeKeyVisible(true);
                    P4buApplication.iMdmManager.setBackKeyVisible(true);
                    P4buApplication.iMdmManager.setNavigationBarVisible(true);
                    break;
                case "com.briteto.p4bu.get_service_token":
                    MemoryDb db = P4buApplication.db;
                    // A reply is sent only when the in-memory database and its index both exist;
                    // otherwise the request gets no answer.
                    if (db != null && db.getIndex() != null) {
                        Intent token = new Intent("com.briteto.p4bu.update_service_token");
                        token.putExtra("token", P4buApplication.db.getIndex().UserToken);
                        // The reply names PERMISSION_COMMAND as the receiver permission, so only
                        // apps holding it get the token.
                        P4buApplication.context.sendBroadcast(token, PERMISSION_COMMAND);
                    }
                    break;
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    String reason = intent.getStringExtra("reason");
                    LogUtils.d(TAG, "CustomReceiver CLOSE_SYSTEM_DIALOGS reason=" + reason);
                    // Substrings of the reason drive the result. Example: "recentapps" with
                    // keepAppOnRecent false returns to the desktop and then runs the recent-key
                    // cleanup; with keepAppOnRecent true, only the cleanup runs. "homekey" returns
                    // to the desktop and, when goHomeOnHomeKey, DeviceFlags and shouldSkipHome all
                    // allow it, posts MSG_GO_HOME. A null reason does nothing.
                    if (reason != null) {
                        if ((reason.contains("recent") && !ChannelConfig.keepAppOnRecent) || reason.contains("home")) { // 单独判断recentapps键
                            AppBanManager.INSTANCE.returnToDesktop(false); // 返回桌面
                        }
                        if (reason.contains("recent")) {//单独判断recentapps键
                            RecentCleanHelper.handleRecentActivityFromNavkey();
                        }else if (reason.contains("home")) {
                            // KEYCODE_HOME
                            if (ChannelConfig.goHomeOnHomeKey) {
                                if (DeviceFlags.INSTANCE.isEnabled()) {
                                    if (!SystemUtils.shouldSkipHome()) {
                                        // Which home app is active is checked in handleMessage,
                                        // 200 ms after the press, not here.
                                        handler.sendEmptyMessageDelayed(MSG_GO_HOME, 200);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "com.briteto.p4bu.check_update":
                    // Starts the update check as a user-requested one.
                    UpdateMngr.Companion.getInstance()
                            .checkUpdateByUser();
                    break;
                case "com.briteto.launcher.factoryReset":
                    String channelReset = intent.getStringExtra("channel");
                    String useridReset = intent.getStringExtra("userid");
                    long timeStampReset = intent.getLongExtra("timeStamp", 0);
                    String signReset = intent.getStringExtra("sign");
                    String calldReset = intent.getStringExtra("caller");
                    //验签失败
                    if (!SignatureVerifier.verifyUser(calldReset, channelReset, useridReset, timeStampReset, signReset, true, "恢复出厂：")) {
                        break;
                    }
                    // Reached only after verifyUser accepts the caller, channel, user id,
                    // timestamp and sign.
                    P4buApplication.iMdmManager.factoryReset();
                    break;
                case "com.briteto.p4bu.uninstall":
                    String packageName = intent.getStringExtra("packageName");
                    String sign = intent.getStringExtra("sign");
                    String caller = intent.getStringExtra("caller");
                    //验签失败
                    if (!SignatureVerifier.verify(caller, packageName, intent.getLongExtra("timeStamp", 0), sign, true, "卸载应用：")) {
                        break;
                    }
                    // The signature is checked over the package name. After it passes, the
                    // uninstall block on that package is lifted before the uninstall request for
                    // the same package.
                    P4buApplication.iMdmManager.setApplicationUninstallBlocked(packageName, false);
                    P4buApplication.iMdmManager.uninstallApk(packageName);
                    break;
                case "com.briteto.p4bu.check_storage":
                    StorageMonitor.INSTANCE.checkStorage(true);
                    break;
                case "com.briteto.p4bu.installed":
                    printInstallResult(intent);
                    break;
            }
        }
    };

    /**
     * Builds the two filters. Actions in commandFilter (logins, logouts, nav/home/recent key
     * visibility, power-off and the service token) are delivered only from senders holding
     * PERMISSION_COMMAND. Actions in filter reach the receiver from any sender, including the
     * system shutdown and close-dialogs broadcasts.
     */
    public void registerBroadcast() {
        LogUtils.d(TAG, "registerBroadcast");
        IntentFilter filter = new IntentFilter();
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.datedu.launcher.login");
        commandFilter.addAction("com.datedu.study.launcher.login");
        commandFilter.addAction("com.datedu.study.launcher.logout");
        commandFilter.addAction("com.briteto.launcher.login");
        commandFilter.addAction("com.briteto.launcher.logout");
        // The store, admin and setting screens sit in the open filter, so any app can open them
        // with these actions.
        filter.addAction("com.briteto.p4bu.store");
        filter.addAction("com.briteto.p4bu.admin");
        filter.addAction("com.briteto.p4bu.setting");
        commandFilter.addAction("com.briteto.p4bu.nav-hide");
        commandFilter.addAction("com.briteto.p4bu.nav-show");
        commandFilter.addAction("com.briteto.p4bu.home-hide");
        commandFilter.addAction("com.briteto.p4bu.home-show");
        commandFilter.addAction("com.briteto.p4bu.recent-hide");
        commandFilter.addAction("com.briteto.p4bu.recent-show");
        filter.addAction("com.briteto.p4bu.launcherdate");
        commandFilter.addAction("com.briteto.p4bu.poweroff");
        filter.addAction(Intent.ACTION_SHUTDOWN);
        commandFilter.addAction("com.briteto.p4bu.get_service_token");
        filter.addAction("com.briteto.p4bu.installed");
        filter.addAction("com.briteto.demo.UNINSTALL_COMPLETE");
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction("com.briteto.p4bu.check_update");
        filter.addAction("com.briteto.launcher.install_whitelist");
        filter.addAction("com.briteto.launcher.factoryReset");
        filter.addAction("com.briteto.p4bu.uninstall");
        filter.addAction("com.briteto.p4bu.check_storage");
//        Android14 动态注册广播接收器需要明确指定 exported 标志，它用来控制接收器是否可以接收来自其他应用（外部）的广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            P4buApplication.context.registerReceiver(this.receiver, filter, Context.RECEIVER_EXPORTED);
            // A null scheduler delivers these broadcasts on the main thread, and the permission
            // argument restricts senders to those holding PERMISSION_COMMAND.
            P4buApplication.context.registerReceiver(this.receiver, commandFilter, PERMISSION_COMMAND, null, Context.RECEIVER_EXPORTED);
        } else {
            P4buApplication.context.registerReceiver(this.receiver, filter);
            P4buApplication.context.registerReceiver(this.receiver, commandFilter, PERMISSION_COMMAND, null);
        }
        // Handles MSG_GO_HOME on the main looper. goMyHome is called only when AppBanManager
        // reports that another home app is active; any other message code is ignored.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_GO_HOME) {//CLOSE_SYSTEM_DIALOGS  KEYCODE_HOME 滑动监听桌面
                    // 在系统桌面不执行goMyHome
                    if (AppBanManager.INSTANCE.isOtherHomeAppActive()) {
                        LogUtils.d(TAG, "CLOSE_SYSTEM_DIALOGS homekey not isInOtherLauncher goMyHome");
                        StatusReporter.getInstance().goMyHome(false, P4buApplication.context, "CustomReceiver MSG_GO_HOME");
                    }
                }
            }

        };
    }
}
