package com.briteto.p4bu.setting.bean

/**
 * An entry of the settings screen; a sub-screen shows the entry under its title.
 */
enum class SettingsBean(val title: String) {
    /** Binding the device to a guardian. */
    parentbind("绑定家长")
}
