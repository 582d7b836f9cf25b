package uninstall

import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * Remembers the apps whose uninstall was ordered by command: the label of the latest one and their
 * package names.
 */
object UninstallTracker {

    @JvmStatic
    var currentPackageLabel: String? = null

    private val trackedPackages = LinkedHashSet<String>()

    @JvmStatic
    @Synchronized
    fun trackPackage(packageName: String?) {
        if (packageName.isNullOrEmpty()) return
        LogUtils.d("P4buUninstallTracker", "trackPackage $packageName label=$currentPackageLabel")
        trackedPackages.add(packageName)
    }
}
