package com.briteto.p4bu.appsetting

/**
 * The app's settings, each a persisted, typed [Setting] named by its code (the object's name
 * without "Setting").
 */
object AppSetting {

    object VpnAvailableSetting : Setting<Boolean>("VpnAvailable", true)

    object SuspensionOfControlSetting : Setting<Boolean>("SuspensionOfControl", false) {
        @JvmField
        val instance = this
    }

    /** When the suspension of control ends, in epoch milliseconds. */
    object SuspendEndTimeSetting : Setting<Long>("SuspendEndTime", 0L)

    object SYSTEM_DESKTOP_PACKAGE : Setting<String>("system_desktop_package", "")

    object FREE_DESKTOP_PACKAGE : Setting<String>("free_desktop_package", "")

    object DisableRecentAppSetting : Setting<Boolean>("DisableRecentApp", false)

    /** A time-zone id for the weekday of the time rules; empty means the device's zone. */
    object LimitTimeZoneSetting : Setting<String>("LimitTimeZone", "") {
        @JvmField
        val instance = this
    }

    object DisShowAppIconPackagesSetting : Setting<String>("DisShowAppIconPackages", "") {
        @JvmField
        val instance = this
    }

    object BlockTipDialogSetting : Setting<Boolean>("BlockTipDialog", true)

    @JvmField
    val b_unstal = Setting("b_unstal", false)

    @JvmField
    val f_clear = Setting("f_clear", false)

    object SiteRulesIgnorePackageSetting : Setting<String>("SiteRulesIgnorePackage", "")

    object GlobalSiteRulesPackageSetting : Setting<String>("GlobalSiteRulesPackage", "")

    /** Free space, in GB, under which storage counts as very low; 0 leaves only the ratio rule. */
    object MemoryAlarmCleanSizeSetting : Setting<Float>("MemoryAlarmCleanSize", 0f) {
        @JvmField
        val instance = this
    }

    /** Free space, in GB, under which storage counts as low; 0 leaves only the ratio rule. */
    object MemoryAlarmTipSizeSetting : Setting<Float>("MemoryAlarmTipSize", 0f) {
        @JvmField
        val instance = this
    }

    object ForceControlSetting : Setting<Boolean>("ForceControl", false)

    object EnableFakeLauncherIconSetting : Setting<Boolean>("EnableFakeLauncherIcon", false) {
        @JvmField
        val instance = this
    }

    object DoNotLogoutSetting : Setting<Boolean>("DoNotLogout", false)

    object DisallowedRunningAppSetting : Setting<String>("DisallowedRunningApp", "")

    object BindChildAgeSetting : Setting<Int>("BindChildAge", 0) {
        @JvmField
        val instance = this
    }

    object P4buWebAllowAuthoritySetting : Setting<String>("P4buWebAllowAuthority", "") {
        @JvmField
        val instance = this
    }

    private val allowFreeMode = Setting("AllowFreeMode", false)
    private val guardianOpen = Setting("GuardianOpen", false)
    private val needRebootTipDialog = Setting("NeedRebootTipDialog", false)
    private val miUIFirstLoginTipReboot = Setting("MiUIFirstLoginTipReboot", false)
    private val appRulesCache = Setting("AppRulesCache", "")

    @JvmStatic
    fun setAllowFreeMode(allow: Boolean) {
        allowFreeMode.value = allow
    }

    @JvmStatic
    fun isAllowFreeMode(): Boolean = allowFreeMode.value

    @JvmStatic
    fun isGuardianOpen(): Boolean = guardianOpen.value

    /** Control is suspended while the suspension is on and its end time has not passed. */
    @JvmStatic
    fun isControlSuspended(): Boolean =
        SuspensionOfControlSetting.value && System.currentTimeMillis() < SuspendEndTimeSetting.value

    @JvmStatic
    fun setNeedRebootTipDialog(need: Boolean) {
        needRebootTipDialog.value = need
    }

    @JvmStatic
    fun setMiUIFirstLoginTipReboot(need: Boolean) {
        miUIFirstLoginTipReboot.value = need
    }

    @JvmStatic
    fun setAppRulesCacheString(json: String) {
        appRulesCache.value = json
    }
}
