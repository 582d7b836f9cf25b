/*
 * Declares the device-control operations the rest of the app calls through one object. These cover
 * installing, uninstalling, enabling and killing apps, and toggling system restrictions such as
 * USB, camera, Bluetooth, SD card, screen capture, navigation keys and the status bar. They also
 * cover power actions, screen, audio, camera and location capture whose results come back through
 * callbacks, push and device callbacks, and device identifiers. Many restrictions come as a setter
 * with a matching is-query. StoreJsInterface, for instance, reads isApplicationEnable and calls
 * setApplicationEnable only when that returns false, before launching an app.
 */
package com.briteto.p4bu.app.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.IBinder;

import com.briteto.p4bu.ii.lib.interfaces.AliyunPushCallBack;
import com.briteto.p4bu.ii.lib.interfaces.FdocationCallback;
import com.briteto.p4bu.ii.lib.interfaces.IDeviceCallBack;
import com.briteto.p4bu.ii.lib.interfaces.LocationModel;
import com.briteto.p4bu.ii.lib.interfaces.MediaRecorderCallback;
import com.briteto.p4bu.ii.lib.interfaces.ScreenCaptureCallback;
import com.briteto.p4bu.ii.lib.interfaces.ScreenShotModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface MdmManager {

   void setDefaultInputMethod(String pkgName);

   boolean killApplicationProcess(String pkgName);

   void resetPackageHookCache(String pkgName);

   void setDefaultLauncher(String pkgName);

   void setUsbTransferEnable(boolean flag);

   void setScreenCaptureDisabled(boolean flag);

   void setFileShareDisabled(boolean flag);

   void setSMSDisabled(boolean flag);

   void setScreenOff();

   void setScreenOn();

   /**
    * Returns nothing, so the capture result can only reach the caller through the supplied
    * callback; recordAudio, locationInfo and cameraImage follow the same pattern.
    */
   void captureScreen(ScreenShotModel model, ScreenCaptureCallback callback);

   void recordAudio(String path, MediaRecorderCallback callback);

   void locationInfo(LocationModel model, FdocationCallback callback);

   void cameraImage(String path, MediaRecorderCallback callback);

   void initSetting();

   /**
    * Takes the package name first and the file path second, the reverse of installPackage below,
    * which is easy to mix up since both are plain strings.
    */
   void installApk(String packageName, String path, String url);

   void installPackage(String path, String packageName, boolean isUpdate);

   void uninstallApk(String packageName);

   boolean isApplicationEnable(String packageName);

   void setApplicationEnable(String packageName, boolean enable);

   /**
    * List form of setApplicationEnable, taking several package names and one shared enable flag.
    */
   void setApplicationsEnable(List<String> packageNames, boolean enable);

   void setApplicationUninstallBlocked(String packageName, boolean blocked);

   void setAllowInstallList(List<String> packageNames);

   void clearAllowInstallList();

   void reboot();

   void shutdown();

   void factoryReset();

   void setDisabledSetLockPassword(boolean disable);

   void setBackKeyVisible(boolean visible);

   void setRecentKeyVisible(boolean visible);

   void setHomeKeyVisible(boolean visible);

   void setNavigationBarVisible(boolean visible);

   /**
    * Query counterpart of setNavigationBarVisible; the back, recent and home key setters have no
    * such query here.
    */
   boolean isNavigationBarVisible();

   void setBluetoothEnable(boolean enable);

   void setScreenOffDo();

   /**
    * Query counterpart of setScreenCaptureDisabled, as isFileShareDisabled is for
    * setFileShareDisabled.
    */
   boolean isScreenCaptureDisabled();

   boolean isFileShareDisabled();

   void hemActive();

   void mdmInit(Activity activity);

   IBinder getBinder();

   void initCloudChannel(Context appContext);

   void adminReceiverOnEnabled(Context context);

   /**
    * Get and set pair for one push callback, while the device callback below can only be set.
    */
   AliyunPushCallBack getAliyunPushCallBack();

   void setAliyunPushCallBack(AliyunPushCallBack aliyunPushCallBack);

   void setDeviceCallBack(IDeviceCallBack deviceCallBack);

   boolean checkAccessibilityServices();

   void devicePushBind(boolean isBind);

   void restartMDM();

   String getIMEI();

   String getMacAddress();

   void initShizuku(Application application);

   boolean isMediaProjectionServiceStart();

   void setProfileOwner();

   void setDeviceOwner();

   void exitMdm();

   void stopScreenShort();

   void reStartScreenShot();

   void stopScreenShortState();

   /**
    * Takes an application Context, whereas mdmInit takes an Activity.
    */
   void reSetMDMInit(Context appContext);

   void clearAppUserData(String awpCode);

   boolean clearAppUserDataForUpgrade(String programPackage);

   void setAddUserDisabled(boolean flag);

   boolean isAddUserDisabled();

   boolean isGestureNavigation();

   void setGestureNavigation(boolean isGestureNavigation);

   void setUsbDebugEnable(boolean isUsbDebugEnable);

   void viewSuperControlWifiCodeShow(boolean isShow);

   void hiddenControlIcon(boolean isHiddenIcon);

   void refreshClassroomPermissions();

   void removeForceActivate();

   // 设置护眼模式
   void setEyeProtectModeEnable(boolean value);

   void putRemoteString(String key, String value);

   void strategyModelChange();

   void initCrashReport();

   /**
    * The only setter in this interface that returns a value.
    */
   boolean setMultiWindowDisabled(boolean disabled);

   // 默认禁止使用后台程序
   void setDefaultDisallowedRunningApp(boolean disabled);

   // 更改系统时间
   void setSystemTime(Date sysTimeDate);

   // 添加MDM管控的电话号码
   void addMdmNumberList(ArrayList<String> phoneNumberList, int callType, boolean isClear, boolean isOut);

   /**
    * Has the same parameter list as addMdmNumberList above.
    */
   void removeMdmNumberList(ArrayList<String> callNumberList, int callType, boolean isClear, boolean isOut);

   // 设置SD卡使用
   void setSdCardEnable(boolean isSDCard);

   // 更改定位服务状态
   void setLocationServiceDisabled(boolean isEnabled);

   // 更改是否隐藏状态栏
   void setHideStatusBar(boolean isHide);

   // 添加运行时权限白名单
   void addRuntimePermissionWhiteList(List<String> packageNames);

   // 添加特殊权限白名单
   void addAppOpsPermissionWhiteList(List<String> packageNames);

   void setCameraDisabled(boolean enabled);

   void setRandomMacDisabled(boolean status);

   /**
    * Query counterpart of setCameraDisabled; isRandomMacDisabled and isLocationServiceDisabled
    * pair the same way with their setters.
    */
   boolean isCameraDisabled();

   boolean isRandomMacDisabled();

   boolean isLocationServiceDisabled();

   void setModifyDeviceNameDisabled(boolean status);

   boolean isNavigationTypeThreeButton();

   void setNavigationTypeThreeButton(boolean isNavigationType);

   void setCustomSettingsMenu(List<String> menus);

   void reloadCustomSettingsMenu();

   void injectTouchEvent(String name);

   void lockScreenOff();

   void addAndSyncAccount();

   void addSsidToTrustList(ArrayList<String> ssidList);

   String getCurrentRecordAudioPath();

   String getSerialNumber();
}
