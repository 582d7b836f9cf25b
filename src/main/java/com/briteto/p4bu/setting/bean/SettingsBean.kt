package com.briteto.p4bu.setting.bean

import androidx.fragment.app.Fragment
import com.briteto.p4bu.permissionguidance.fragment.SuperControlFragment
import com.briteto.p4bu.setting.fragments.AboutFragment
import com.briteto.p4bu.setting.fragments.AdvanceSettingFragment
import com.briteto.p4bu.setting.fragments.BindDeviceFragment
import com.briteto.p4bu.setting.fragments.DevicesSettingsFragment
import com.briteto.p4bu.setting.fragments.MyAppFragment
import com.briteto.p4bu.setting.fragments.ScreenTimeFragment
import com.briteto.p4bu.setting.fragments.TimePlanFragment
import com.briteto.p4bu.setting.fragments.UserInfoFragment

/**
 * An entry of the settings screen; a sub-screen shows the entry under its title. Entries with a
 * page of their own make it in [itemFragment]; [section] is the divider between groups.
 */
enum class SettingsBean(val title: String) {
    account("账号"),
    section(""),
    /** Binding the device to a guardian. */
    parentbind("绑定家长"),
    timeplan("时间计划"),
    screentime("屏幕时间"),
    myapp("我的应用"),
    appstore("应用商店"),
    settings("设备设置"),
    about("关于"),
    supercontrol("超级管控"),
    supercontrolwifi("WiFi 管控码"),
    supercontrolphone("手机管控"),
    supercontrolpc("电脑管控"),
    check("检查与卸载"),
    customerservice("联系客服"),
    advance("高级设置"),
    storage("存储空间"),
    wlan("WLAN"),
    mobilenet("移动网络"),
    lincesen("隐私协议"),
    display("显示"),
    phone("通话设置"),
    bluetooth("蓝牙"),
    wallpaper("壁纸"),
    update("检查更新");

    /** The row the list shows as selected. */
    var isChecked: Boolean = false

    /** The entry's code; a plugin named by it hides the row. */
    fun label(): String = name

    /** A new page for the entries shown inside the settings screen, else null. */
    fun itemFragment(): Fragment? = when (this) {
        account -> UserInfoFragment()
        parentbind -> BindDeviceFragment()
        timeplan -> TimePlanFragment()
        screentime -> ScreenTimeFragment()
        myapp -> MyAppFragment()
        settings -> DevicesSettingsFragment()
        about -> AboutFragment()
        supercontrol -> SuperControlFragment()
        advance -> AdvanceSettingFragment()
        else -> null
    }
}
