package com.briteto.p4bu.appsetting

import com.briteto.p4bu.ii.lib.entities.SettingItem
import com.briteto.p4bu.netcontroller.AccessControl
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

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

    /** The per-app site rules the VPN was last given; empty when none are cached. */
    @JvmStatic
    fun getAppRulesCache(): Map<String, List<AccessControl.AccessRule>> {
        val json = appRulesCache.value
        if (json.isEmpty()) return HashMap()
        val type = object : TypeToken<HashMap<String, List<AccessControl.AccessRule>>>() {}.type
        return Gson().fromJson<HashMap<String, List<AccessControl.AccessRule>>>(json, type) ?: HashMap()
    }

    /** The settings a setting strategy may carry, found by code. */
    private val strategySettings: List<Setting<*>> = listOf(
        VpnAvailableSetting, SuspensionOfControlSetting, SuspendEndTimeSetting, SYSTEM_DESKTOP_PACKAGE,
        FREE_DESKTOP_PACKAGE, DisableRecentAppSetting, LimitTimeZoneSetting, DisShowAppIconPackagesSetting,
        BlockTipDialogSetting, b_unstal, f_clear, SiteRulesIgnorePackageSetting, GlobalSiteRulesPackageSetting,
        MemoryAlarmCleanSizeSetting, MemoryAlarmTipSizeSetting, ForceControlSetting, EnableFakeLauncherIconSetting,
        DoNotLogoutSetting, DisallowedRunningAppSetting, BindChildAgeSetting, P4buWebAllowAuthoritySetting,
        allowFreeMode, guardianOpen, needRebootTipDialog, miUIFirstLoginTipReboot
    )

    /**
     * Writes a setting strategy's item into the setting of its code: a flag takes IsEnabled, any
     * other setting its Value read in the setting's type, or an empty value when the item is
     * disabled. False when no setting has the code.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun applySetting(item: SettingItem): Boolean {
        val setting = strategySettings.firstOrNull { it.key == item.Code } ?: return false
        val text = if (item.IsEnabled) item.Value?.trim() ?: "" else ""
        when (setting.value) {
            is Boolean -> (setting as Setting<Boolean>).value = item.IsEnabled
            is Int -> (setting as Setting<Int>).value = text.toIntOrNull() ?: 0
            is Long -> (setting as Setting<Long>).value = text.toLongOrNull() ?: 0L
            is Float -> (setting as Setting<Float>).value = text.toFloatOrNull() ?: 0f
            else -> (setting as Setting<String>).value = text
        }
        return true
    }
}
