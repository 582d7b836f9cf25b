/*
 * Collects the shared constants the library's code compares against: SDK levels, build flavors,
 * channels, device model and product strings, property keys, package and process names, key names,
 * command names, and switch and permission keys. Apart from static initialization there is no
 * behavior. The one value that depends on the running device is SDK, read from
 * Build.VERSION.SDK_INT when the class first loads. Every other field is a static final String or
 * int with a constant initializer, so javac inlines it into the code that reads it, and changing a
 * value means recompiling those callers as well.
 */
package com.briteto.p4bu.ii.lib;

import android.os.Build;

import java.nio.charset.StandardCharsets;

/**
 * Every member is static, and the nested classes are static too, so callers reach them as
 * LibConsts.Command.CMD_REBOOT without any outer instance.
 */
public class LibConsts {

    /**
     * A fixed tag string kept in one place so that every user shares the same text.
     */
    public static final String LogPrefix = "P4buLib";

    /**
     * Pinned to UTF-8 rather than the platform default, so bytes encoded on one device decode the
     * same way on any other.
     */
    public static final java.nio.charset.Charset Charset = StandardCharsets.UTF_8;

    /**
     * Zero sets no bit, so OR-ing DISABLE_NONE into any flag set leaves that set unchanged.
     */
    public static final int DISABLE_NONE = 0x00000000;
    /**
     * Sets only bit 16, so the test (flags & STATUS_BAR_DISABLE_EXPAND) != 0 checks this one
     * restriction, and the value can be OR-ed with other single-bit flags without a clash.
     */
    public static final int STATUS_BAR_DISABLE_EXPAND = 0x00010000;//禁用下拉

    /* * 手机版本 */
    public static int SDK = Build.VERSION.SDK_INT;

    /**
     * Maps a release number, written in the field name with underscores, to its platform API
     * level: _8_1 is 27 and _12 is 31. Compare these against SDK, which holds the running device's
     * level. For example, SDK >= SDK_VERSION._10 is true on a device at level 30, because 30 >=
     * 29.
     */
    public static class SDK_VERSION{
        public static final int _5 = 21;
        public static final int _5_1 = 22;
        public static final int _6 = 23;
        public static final int _7 = 24;
        public static final int _7_1 = 25;
        public static final int _8 = 26;
        public static final int _8_1 = 27;

        /**
         * Levels continue without a gap from 27, so _9 is 28 and each later entry adds one, up to
         * _12 at 31.
         */
        public static final int _9 = 28;
        public static final int _10 = 29;
        public static final int _11 = 30;
        public static final int _12 = 31;
    }

    /**
     * flavor
     */
    public static final String FLAVOR_impl_MI = "mi";
    /**
     * These values, like the one above, are all lower case, and String.equals is case-sensitive,
     * so a flavor given as "Oppo" matches none of them.
     */
    public static final String FLAVOR_impl_OPPO = "oppo";
    public static final String FLAVOR_impl_HONOR = "honor";
    public static final String FLAVOR_impl_HUAWEI = "huawei";
    /**
     * The harmony value appears only in this group and has no FLAVORCLASS_ counterpart below.
     */
    public static final String FLAVOR_impl_HARMONY = "harmony";
    public static final String FLAVOR_impl_APP = "app";
    public static final String FLAVOR_impl_ROM = "rom";

    /**
     * flavorClass
     */
    public static final String FLAVORCLASS_MI = "mi";
    /**
     * Each entry in this group holds the same text as the FLAVOR_impl_ field of the same suffix,
     * so a string comparison cannot tell a flavor value from a flavor-class value.
     */
    public static final String FLAVORCLASS_OPPO = "oppo";
    public static final String FLAVORCLASS_HONOR = "honor";
    public static final String FLAVORCLASS_HUAWEI = "huawei";
    public static final String FLAVORCLASS_APP = "app";
    public static final String FLAVORCLASS_ROM = "rom";

    /**
     * Holds the same text as FLAVOR_impl_ROM, so equality checks treat the two fields as one
     * value.
     */
    public static final String FLAVOR_impl_ROM12 = "rom";

    /**
     * flavor
     */
    public static final String FLAVOR_product_JZSHCUS = "JZSHCUS";
    /**
     * Product flavor values are upper case, unlike the impl flavors above. Note that CUS is the
     * tail of both JZSHCUS and OSCUS, so endsWith or contains checks against CUS also match those
     * two.
     */
    public static final String FLAVOR_product_CUS = "CUS";
    public static final String FLAVOR_product_OSCUS = "OSCUS";
    public static final String FLAVOR_product_DET = "DET";

    /**
     * 无障碍服务名
     */
    public static final String ACCESSIBILITY_SERVICE_NAME = "com.yqjc.child/com.yqjc.child.services.MyAccessibilityService";
    /**
     * Uses the short "package/.Class" form, where the class is relative to com.briteto.p4bu
     * (PackageName.P4BUOLD). It expands to com.briteto.p4bu.ii.services.MyAccessibilityService, so
     * a plain string match against one form never matches the other.
     */
    public static final String ACCESSIBILITY_SERVICE_NAME_ALIAS = "com.briteto.p4bu/.ii.services.MyAccessibilityService";
    /**
     * This is the part of ACCESSIBILITY_SERVICE_NAME after the slash. The part before the slash
     * equals PackageName.P4BU, and together they form the package/class component form that the
     * platform uses when it flattens a component name.
     */
    public static final String ACCESSIBILITY_SERVICE_CLASS_NAME = "com.yqjc.child.services.MyAccessibilityService";

    /**
     * channel
     */
    public static final String CHANNEL_GENERAL = "GENERAL";
    //C30的渠道名
    public static final String CHANNEL_C30 = "C30";
    /**
     * Channel values are upper-case tags matched by their exact text, so a channel given as "jc"
     * does not equal CHANNEL_JC.
     */
    public static final String CHANNEL_JC = "JC";
    public static final String CHANNEL_MKWZM = "MKWZM";
    public static final String CHANNEL_MTG = "MTG";
    public static final String CHANNEL_QINGHU = "QINGHU";
    public static final String CHANNEL_XSJ = "XSJ";
    public static final String CHANNEL_XYW = "XYW";
    public static final String CHANNEL_ZXJY = "ZXJY";

    /* * 手机型号 */
    public static class DeviceModel{
        /**
         * C1S here has the same text as DeviceProduct.C1S, and T1 has the same text as
         * DeviceProduct.T1, so a string compare alone does not show which of the two groups a
         * value came from.
         */
        public static final String C1S = "C1S";
        public static final String G128 = "G128";
        public static final String G128_A13 = "G128_A13";
        public static final String T10 = "T10";
        public static final String T1 = "T1";
        public static final String G25 = "G25";
        public static final String S11 = "S11";
        public static final String G15 = "G15";
        /**
         * The field name carries a prefix, but the value is only G6, so it is the value that gets
         * matched, not the field name.
         */
        public static final String HUARUIAN_G6 = "G6";
        /**
         * This value extends DeviceProduct.RK3566 with a suffix. An equals check against the
         * product constant fails for it, while startsWith(DeviceProduct.RK3566) succeeds.
         */
        public static final String RK3566 = "RK3566-android11";
        /**
         * Values keep their inner spaces and hyphens, so they only match text written the same
         * way, with nothing trimmed or normalized.
         */
        public static final String PhhTreble = "Phh-Treble vanilla";
        public static final String ZHONGYU_D868H14_10 = "D868H14_10";
        public static final String ZHONGYU_O107H3 = "O107H3";
        public static final String ERAZER_X13A = "ERAZER X13A";
        /**
         * This value is the first word of every Lenovo entry below (LenovoTBX505F, LENOVOX306FC,
         * LENOVOX6C6F, LENOVO606, LENOVOX616F). startsWith(LENOVO) therefore matches all five,
         * while equals matches only a value made of that one word.
         */
        public static final String LENOVO = "Lenovo";

        public static final String LenovoTBX505F = "Lenovo TB-X505F";
        /**
         * X101 is a prefix of X101E and X101B, so a prefix check on X101 also accepts both of
         * those variants, while equals keeps the three apart.
         */
        public static final String X101 = "X101";
        public static final String X101E = "X101E";
        public static final String X101B = "X101B";
        public static final String LENOVOX306FC = "Lenovo TB-X306FC_PRC";
        public static final String LENOVOX6C6F = "Lenovo TB-X6C6F";
        public static final String LENOVO606 = "Lenovo TB-J606F";
        public static final String LENOVOX616F = "Lenovo TB-X616F";
        /**
         * These two values and AGM_W09HN use hyphens where other entries use underscores or
         * spaces, which matters for exact matching.
         */
        public static final String HW_BZC_W00 = "BZC-W00";
        public static final String HW_BZW_AL10 = "BZW-AL10";
        public static final String x39_c15 = "x39_c15";
        public static final String AGM_W09HN = "AGM-W09HN";
        public static final String D13 = "D13";
        public static final String D7Z = "D7Z";
        /**
         * HITV is a prefix of HITV101C, HITV102C and HITV201C, so only an equals check separates
         * the plain model from its numbered variants.
         */
        public static final String HITV = "HITV";
        public static final String HITV101C = "HITV101C";
        public static final String HITV102C = "HITV102C";
        public static final String HITV201C = "HITV201C";
    }

    /* * 设备产品名 */
    public static class DeviceProduct{
        /**
         * Kept apart from DeviceModel because these are compared against a different identifier.
         * RK3566 here is the shorter text without the model's suffix.
         */
        public static final String C1S = "C1S";
        public static final String T1 = "T1";
        public static final String RK3566 = "RK3566";
    }

    /**
     * 获取设备序列号和IMEI需要传递的property
     */
    public static class PROPERTY{
        /**
         * Key strings, not values. The matching value is looked up or passed under each key.
         * SERIAL, IMEI and MAC_ADDRESS share the property_ prefix.
         */
        public static final String SERIAL = "property_serial";
        public static final String IMEI = "property_imei";
        public static final String MAC_ADDRESS = "property_mac_address";
        /**
         * Unlike the other three keys, this one carries an extra p4bu_ prefix before property_, so
         * code that builds keys from the common prefix would not produce it.
         */
        public static final String MEID = "p4bu_property_meid";
    }

    /**
     * A mixed-case key; exact case is needed wherever it is compared or used as a map or bundle
     * key.
     */
    public static final String USER_ID = "UserId";

    /**
     * 常用包名
     */
    public static class PackageName{
        /**
         * Values here are mostly application package names and are compared as exact strings. A
         * few entries further down are process names instead.
         */
        public static final String CONTACTS_PROVIDER = "com.android.providers.contacts";
        public static final String HWWebView = "com.huawei.webview";
        public static final String ANT_SERVER = "com.dsi.ant.server";

        public static final String ONT_TIME_INITIALIZER = "com.android.onetimeinitializer";

        public static final String CHROME = "com.android.chrome";

        /**
         * These three are process names rather than package names. system_process and the two
         * android.process names belong to processes, so comparing them against a package name does
         * not match, and they are meant for checks on a process name.
         */
        public static final String PROCESS_MEDIA = "android.process.media";
        public static final String A_CORE = "android.process.acore";
        public static final String SYSTEM_PROCESS = "system_process";
        /**
         * The bare framework package name. Because it is a prefix of many other names here, a
         * startsWith(ANDROID) check matches far more than this one package.
         */
        public static final String ANDROID = "android";

        /**
         * Equals the package part of ACCESSIBILITY_SERVICE_NAME, so a service entry for this
         * package takes the form P4BU + "/" + ACCESSIBILITY_SERVICE_CLASS_NAME.
         */
        public static final String P4BU = "com.yqjc.child";

        public static final String WEB_VIEW = "com.android.webview";

        public static final String CELL_BROADCAST_CEIVER = "com.android.cellbroadcastreceiver";

        /**
         * Equals the package part of ACCESSIBILITY_SERVICE_NAME_ALIAS, so the two service-name
         * constants refer to components in different packages.
         */
        public static final String P4BUOLD = "com.briteto.p4bu";

        public static final String SE = "com.android.se";

        public static final String SMS_PUSH = "com.android.smspush";

        // 包安装器
        public static final String PACKAGE_INSTALLER = "com.android.packageinstaller";
        public static final String SETTINGS = "com.android.settings";
        /**
         * Starts with the full SETTINGS value, so a prefix test on SETTINGS also matches this
         * package, while equals separates the two.
         */
        public static final String SETTINGS_INTELLIGENCE = "com.android.settings.intelligence";

        public static final String DAX_SERVICE = "com.dolby.daxservice";
        public static final String SYSTEM_UI = "com.android.systemui";
        public static final String PHONE = "com.android.phone";
        public static final String EX_SERVICES = "android.ext.services";
        public static final String TELECOM_SERVER = "com.android.server.telecom";
        public static final String DESK_CLOCK = "com.android.deskclock";
        // com.android.defcontainer
        public static final String DEF_CONTAINER = "com.android.defcontainer";

        /**
         * PERMISSION_GOOGLE_CONTROLLER below differs from this value in its middle segment, so
         * checks that must cover both packages need both constants.
         */
        public static final String PERMISSION_CONTROLLER = "com.android.permissioncontroller";

        public static final String GOOGLE_PINYIN = "com.google.android.inputmethod.pinyin";
        public static final String DING_DING = "com.alibaba.android.rimet";

        public static final String MUSIC_FX = "com.android.musicfx";
        public static final String FUSED = "com.android.location.fused";
        public static final String CALENDAR_PROVIDERS = "com.android.providers.calendar";
        public static final String MEDIA_PROVIDERS = "com.android.providers.media";
        /**
         * Adds .module to MEDIA_PROVIDERS, so the two are distinct under equals but the same under
         * a startsWith check on MEDIA_PROVIDERS.
         */
        public static final String MEDIA_PROVIDERS_MODULE = "com.android.providers.media.module";
        public static final String PROVIDERS_DOWNLOADS = "com.android.providers.downloads";
        public static final String KEY_CHAIN = "com.android.keychain";
        public static final String VPN_DIALOG = "com.android.vpndialogs";
        public static final String PERMISSION_GOOGLE_CONTROLLER = "com.google.android.permissioncontroller";
        // 联发科安全服务
        public static final String MTK_SECURITY_SERVICE = "com.mediatek.security.service";
        //华为百度输入法
        public static final String Baidu_huawei = "com.baidu.input_huawei";
        //荣耀百度输入法
        public static final String Baidu_hihonor = "com.baidu.input_hihonor";
        //搜狗杭州输入法
        public static final String SogoHz_Inputmethod = "com.sohu.inputmethod.sogou.hangzhi";
        //讯飞输入法
        public static final String Ifly_Inputmethod = "com.iflytek.inputmethod";
        /**
         * Each constant holds one exact package id. The trailing comments label the app, and the
         * field name does not have to match the value.
         */
        public static final String FenBI = "com.fenbi.android.gaozhong";//fenbi作业
        public static final String MTG_Launcher = "com.maitiange.pad";
        /**
         * WYT_Launcher, like the other _Launcher fields, is named for a home-screen app, but the
         * value is only a package id and is compared as text.
         */
        public static final String WYT_Launcher = "com.wyt.wangkexueximvvm";// 网课学习桌面
        public static final String ZKYX_Launcher = "com.android.zkyx.learningassistant";
        public static final String C30_Launcher = "com.datedu.study.launcher";//C30桌面
        /**
         * Shares the com.briteto prefix with P4BUOLD's base, but this is a separate package, so
         * equality against P4BUOLD fails.
         */
        public static final String P4BU_CARD_LOGIN = "com.briteto.fdcardnologin";
        public static final String MOBILE_QQ = "com.tencent.minihd.qq";//QQ
        public static final String ZhiTiao = "zwzt.fangqiu.edu.com.zwzt";//知条直播

        /**
         * Lower-case field name, unlike most entries. The value is compared in full, like any
         * other here.
         */
        public static final String oplusbattery = "com.oplus.battery";

        public static final String YOUDAO_DICT = "com.youdao.dict";

        //课堂自习包名
        public static final String classroom = "com.datedu.classroom";

        /**
         * This value and the two com.briteto packages below share the com.briteto. prefix, so a
         * prefix check on that text covers all three together with P4BU_CARD_LOGIN.
         */
        public static final String Custom_Screen = "com.briteto.customscreen";

        public static final String Briteto_Setting = "com.briteto.settings";

        public static final String Briteto_Imessage = "com.briteto.imessage";

        //百词斩的英语卡包名
        public static final String BAICIZHAN_CARD = "com.jiongji.andriod.card";

        //守护精灵
        public static final String colorosoppoguardelf = "com.coloros.oppoguardelf";
        /**
         * This entry and the ones next to it share the com.coloros. prefix, while oplusbattery
         * uses a different vendor prefix, so a single prefix check does not cover the whole group.
         */
        public static final String colorossafecenter = "com.coloros.safecenter";
        public static final String colorosphonemanager = "com.coloros.phonemanager";

        /**
         * The field name carries a number that is not in the value. Only the package text below is
         * compared.
         */
        public static final String WPS1500 = "cn.wps.moffice_eng";

        /**
         * A plain package id with no further segments.
         */
        public static final String WE_CHAT = "com.tencent.mm";
    }

    /**
     * Button names in mixed case. The value for RECENT is the plural Recents, so it does not match
     * a key name built from the field name.
     */
    public static class KEY_BUTTON{
        public static final String HOME = "Home";
        public static final String BACK = "Back";
        public static final String RECENT = "Recents";
    }

    /**
     * Holds action text compared in full. The text of this entry differs from Command.CMD_REBOOT,
     * so the two are not interchangeable.
     */
    public static class ACTION{
        // 重启
        public static final String REBOOT = "com.action.briteto.poweroff";
    }

    /**
     * 移动设备管理系统指令
     */
    public static class Command{

        /**
         * Command names follow no single pattern: some are PascalCase, some camelCase, some carry
         * an On or _Callback suffix, and some keep a CMD_ prefix inside the value. Always use the
         * constant rather than rebuilding the text from a field name.
         */
        public static final String TASK_ASSIST = "TaskAssist";
        public static final String DEVICE_CHANNEL = "DeviceChannel";
        public static final String DEVICE_ACTIVE = "DeviceActive";

        /**
         * Field names do not predict values. For example, CMD_FILEDIRDELETA_ON further down holds
         * FileBatchDeleteOn, and CMD_SWITCH_APP_CALLBACK holds App_Switch_Callback.
         */
        public static final String CMD_FORCE_SIGN_OUT = "ForceSignOut";
        /**
         * The callback constant below is this value plus _Callback, which pairs a request with its
         * reply by text.
         */
        public static final String CMD_GET_TOP_ACTIVITY = "GetTopActivity";
        public static final String CMD_GET_TOP_ACTIVITY_CALLBACK = "GetTopActivity_Callback";
        public static final String CMD_ON_SCREEN_TAP_TIPS = "OnScreenTapTips";
        public static final String CMD_PERMISSION_OPEN_ON = "PermissionOpenOn";
        public static final String CMD_PERMISSION_CHECK_ON = "PermissionCheckOn";
        // app切换
        public static final String CMD_SWITCH_APP_CALLBACK = "App_Switch_Callback";
        // 截图指令
        public static final String CMD_SCREEN_SHOT_CALLBACK = "Screenshot_Callback";
        /* * 亮屏 */
        public static final String CMD_SCREEN_ON = "TakeScreenOn";
        /* * 熄屏 */
        public static final String CMD_SCREEN_OFF = "TakeScreenOff";
        /* * 安装程序 */
        public static final String CMD_INSTALL_PACKAGE = "package_install";
        /* * 卸载程序 */
        public static final String CMD_UNINSTALL_PACKAGE = "package_uninstall";
        /* * 关机 */
        public static final String CMD_POWER_OFF = "PowerOff";
        /* * 重启 */
        public static final String CMD_REBOOT = "Reboot";
        /* * 设置时间 */
        public static final String CMD_SET_TIME = "setTime";
        /* * 恢复出厂设置 */
        public static final String CMD_FACTORY_RESET = "FactoryReset";
        /* * 程序列表 */
        public static final String CMD_INSTALL_LIST = "installList";
        /* * 截屏 */
        public static final String CMD_TakeScreenshot = "TakeScreenshot";
        /**
         * Paired with CMD_TakeScreenshot, and the record commands below follow the same pattern:
         * each Take value has an End value that differs only in that first word.
         */
        public static final String CMD_EndScreenshot = "EndScreenshot";
        /* * 录制屏幕 */
        public static final String CMD_TakeScreenRecord = "TakeScreenRecord";
        /**
         * End counterpart of CMD_TakeScreenRecord.
         */
        public static final String CMD_EndScreenRecord = "EndScreenRecord";
        /* * 录音 */
        public static final String CMD_TakeAudioRecord = "TakeAudioRecord";
        /**
         * End counterpart of CMD_TakeAudioRecord.
         */
        public static final String CMD_EndAudioRecord = "EndAudioRecord";
        /* * 相机录制 */
        public static final String CMD_TakeCameraRecord = "TakeCameraRecord";
        /**
         * End counterpart of CMD_TakeCameraRecord. CMD_TakeKeyframe below has no End partner.
         */
        public static final String CMD_EndCameraRecord = "EndCameraRecord";
        /* * 关键帧 */
        public static final String CMD_TakeKeyframe = "TakeKeyframe";

        /**
         * Written in PascalCase with no On suffix, so it does not follow the ...On naming used by
         * the request commands further down.
         */
        public static final String CMD_OnGuardBind = "OnGuardBind";

        public static final String CMD_INJECT_TOUCH_EVENT ="InjectTouchEvent";

        /* * 更新程序版本 */
        public static final String CMD_UPDATE_VERSION_ON = "UpdateVersionOn";

        /* * 更新程序 */
        public static final String CMD_UPDATE_ON = "UpdateOn";
        /* * 更新程序 */
        public static final String CMD_UPDATE_VERSION_AppStore = "UpdateVersionAppStore";
        /* * 运行数据手动上传 */
        public static final String CMD_DeviceStateData_ON = "DeviceStateDataOn";
        /**
         * Like the two entries after it, this value ends in On, and exact matching means the
         * suffix is required.
         */
        public static final String CMD_LOCATION_ON = "LocationOn";
        public static final String CMD_CameraImageOn = "CameraImageOn";
        public static final String CMD_RecordAudioOn = "RecordAudioOn";
        //通讯录更新
        public static final String CMD_ContactsInfo_ON = "ContactsInfoOn";
        //文件删除
        public static final String CMD_FILEDELETA_ON = "FileDeleteOn";
        //目录删除
        public static final String CMD_FILEDIRDELETA_ON = "FileBatchDeleteOn";
        //移除应用程序
        public static final String CMD_RemovePackage_ON = "RemovePackageOn";
        /* * 远程控制 */
        public static final String CMD_REQ_REMOTECONTROL_ON = "ReqRemoteControlOn";
        /* * 隐藏状态栏 */
        public static final String CMD_HideStatusBar = "HideStatusBar";
        /* * 重开 */
        public static final String CMD_Restart_MDM = "RestartMDM";
        /* * 禁用屏幕截屏 */
        public static final String CMD_BanScreenCapture = "BanScreenCapture";
        /* * 软件禁用 */
        public static final String CMD_ApplicationsDisable = "CMD_ApplicationsDisable";
        /* * 软件允许 */
        public static final String CMD_ApplicationsEnable = "CMD_ApplicationsEnable";
        /* * 杀进程 */
        public static final String CMD_KillApplication = "CMD_KillApplication";

        /* * 设置应用程序白名单 */
        public static final String CMD_INSTALL_WHITELIST = "setInstallWhiteList";
        /* * 文件扫描 */
        public static final String CMD_SCANER_FILE = "scanerFile";

        //杀进程
        public static final String CMD_KillApp_ON = "KillAppOn";
        //变更导航栏显示方式
        public static final String CMD_SET_NAVBARTYPE = "setNavBartype";
        //设置亮度
        public static final String CMD_SET_BRIGHTNESS = "setBrightness";
        //设置音量
        public static final String CMD_SET_VOLUM = "setVolum";
        //变更导航栏显示方式
        public static final String CMD_SET_SYSTEM_NAV_MODEL = "setSystemNavModel";
        //设置多窗口禁用
        public static final String CMD_MultiWindowDisabled = "CMD_MultiWindowDisabled";

        //home键的跳转
        public static final String CMD_HOME_ACTION_ON = "HomeActionOn";
        //返回键的跳转
        public static final String CMD_BACK_ACTION_ON = "BackActionOn";
        //最近任务键的跳转
        public static final String CMD_RECENT_ACTION_ON = "RecentActionOn";
        //移除P4BU程序
        public static final String CMD_REMOVE_FORCE_ACTIVATE = "RemoveForceActivate";
        /**
         * Separate from CMD_REMOVE_FORCE_ACTIVATE and CMD_Restart_MDM. The three have different
         * text and never match one another.
         */
        public static final String CMD_EXIT_MDM = "ExitMdm";
        //Reactivate activate
        public static final String CMD_ReSetMdmActive = "ReSetMdmActive";
        /**
         * camelCase value, so the leading letter is lower case, unlike most neighboring commands.
         */
        public static final String CMD_REFRESH_CLASSROOM_PERMISSIONS = "refreshClassroomPermissions";
        /**
         * re-set macaddress and sn
         */
        public static final String CMD_ReSet_MACAndSN_ON = "ReSetMacAndSnOn";

        /**
         * These values keep the CMD_ prefix inside the string itself, while
         * CMD_Enable_Accessibility below does not.
         */
        public static final String CMD_hiddenManagerIcon = "CMD_hiddenManagerIcon";
        public static final String CMD_removePersistentApp = "CMD_removePersistentApp";
        public static final String CMD_ReActivate = "CMD_ReActivate";
        public static final String CMD_Enable_Accessibility = "Enable_Accessibility";

        /**
         * Ends in On, matching the request-style suffix used by many of the commands above.
         */
        public static final String CMD_LauncherForceReload_ON = "LauncherForceReloadOn";

        /**
         * Different from CMD_CLEAR_APP_USERDATA below, which holds clearAppUserData. Case and
         * suffix both differ, so the two are distinct commands under exact matching.
         */
        public static final String CMD_CLEAR_APP_USERDATA_ON = "ClearAppUserDataOn";

        /**
         * Not the same text as CMD_SCANER_FILE, which is scanerFile, so the two are separate
         * commands.
         */
        public static final String CMD_FILESCANER_ON = "FileScanerOn";
        public static final String CMD_FILEUPLOAD_ON = "FileUploadOn";

        /**
         * Paired with the profile-owner variant below. The two differ only in the word after
         * Clear.
         */
        public static final String CMD_APP_CLEAN_DEVICEOWNER = "AppClearDeviceOwner";
        public static final String CMD_APP_CLEAN_PROFILEOWNER = "AppClearProfileOwner";

        /**
         * camelCase values, unlike the PascalCase ...On commands elsewhere in this class.
         */
        public static final String CMD_CLEAR_APP_USERDATA = "clearAppUserData";
        public static final String CMD_FORCE_STOP_PACKAGE = "forceStopPackage";
        //激活
        public static final String CMD_HemActive = "HemActive";
        /**
         * camelCase like the role-holder and input-method commands below. The exact case is
         * required.
         */
        public static final String CMD_SET_REALCHANNEL = "setRealChannel";
        //启动器角色分配
        public static final String CMD_SET_ROLE_HOLDER_LAUNCHER = "setRoleHolderLauncher";
        //浏览器角色分配
        public static final String CMD_SET_ROLE_HOLDER_BROWSER = "setRoleHolderBrowser";

        /**
         * Last entry in Command. Any new command needs a value that differs from every existing
         * one, because callers tell commands apart only by their text.
         */
        public static final String CMD_SET_DEFAULT_INPUT_METHOD = "setDefaultInputMethod";

    }

    /**
     * 开关
     */
    public static class Switch{
        //挂载SD卡
        public final static String SDCARD_MOUNT = "AllowSdCard";
        /* * 单设备模式 */
        public static final String SOLE_DEVICE = "SoleDevice";
        /* * 锁定设备 */
        public static final String LOCK_DEVICE = "LockDevice";
        // 解锁设备
        public static final String UNLOCK_DEVICE = "UnlockDevice";
        // 传输
        public static final String USB_TRANSFER = "AllowUsbTransfer";
        /* * USB调试 */
        public static final String USB_DEBUG = "AllowUsbDebug";
        /* * 蓝牙 */
        public static final String BLUETOOTH = "AllowBluetooth";
        /* * 强制控制 */
        public static final String FORCE_CONTROL = "ForceControl";
        // 客控
        public static final String AllowFreeMode = "AllowFreeMode";
        public static final String ALLOW_MINUS_SCREEN = "AllowMinusScreen";
        public static final String ALLOW_CONTROL_MODE = "AllowControlMode";
        /**
         * Holds the same text as the AllowFreeMode field above, so the two fields name one key and
         * either one matches it.
         */
        public static final String ALLOW_FREE_MODE = "AllowFreeMode";

        /* * 调用隐藏状态栏 */
        public static final String HIDE_STATUS_BAR = "Hidestatus";
        /* * 护眼模式 */
        public static final String EYE_PROTECT = "EyeProtect";

        /**
         * Field name and value are identical here, unlike most switch keys.
         */
        public static final String DisableBlueToothIncomingFile = "DisableBlueToothIncomingFile";
        /* * 指纹开关 */
        public static final String FINGERPRINT_BUTTON = "FingerPrintButton";
        /* * 隐藏导航栏 */
        public static final String HIDE_NAVIGATION_BAR = "change_navigation_bar";

        //屏幕锁定数据
        public static final String SCREEN_LOCK = "ScreenLock";

        /* * 禁用应用 */
        public static final String DISABLE_APP = "setDisableApp";

        /**
         * This key and the next two share a set prefix, like DISABLE_APP, and the prefix belongs
         * to the key text.
         */
        public static final String SAFE_MODE = "setSafeMode";

        public static final String NOTIFICATION_ENABLE = "setNotificationEnable";

        public static final String RESET = "setReset";

        /**
         * Kept in Switch despite its CMD_ field prefix, and its value has no CMD_ part.
         */
        public static final String CMD_SET_WIDGETLIST = "setWidgetList";

        //开启关闭小助手
        public static final String ASSIST_SWITCH = "AssistSwitch";
    }

    /**
     * Values are camelCase keys. The set prefix on PERMISSION_GRANT is part of the text, while
     * GRANT_ES_FILE_MANAGER has no such prefix.
     */
    public static class Permission{
        /* * 授予权限 */
        public static final String PERMISSION_GRANT = "setPermissionGrant";
        /* * 允许访问SD卡 */
        public static final String GRANT_ES_FILE_MANAGER = "grantEsFileManager";
    }
}
