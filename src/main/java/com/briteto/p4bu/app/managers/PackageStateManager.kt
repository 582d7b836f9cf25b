package com.briteto.p4bu.app.managers

/**
 * The disabled state of packages, as ApkManager keeps it for the current mode.
 */
class PackageStateManager private constructor() {

    /** The packages hidden and disabled now (ApkManager.needDisablePackages). */
    fun getDisabledPackages(): List<String> = ApkManager.instance.needDisablePackages

    /** The packages the current mode disables from the start (ApkManager.getSystemDisablePackages). */
    fun getDisableSystemPackages(): List<String> = ApkManager.instance.getSystemDisablePackages()

    companion object {
        private val instance = PackageStateManager()

        @JvmStatic
        fun getInstance(): PackageStateManager = instance
    }
}
