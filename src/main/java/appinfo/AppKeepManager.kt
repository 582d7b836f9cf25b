package appinfo

import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * The apps the current strategy keeps running (the strategy's "keeps"): the packages of its
 * enabled entries.
 */
class AppKeepManager private constructor() {

    @Volatile
    var keepPackages: List<String> = emptyList()
        private set

    /** Replaces the kept packages with the enabled entries of [keeps]; null keeps none. */
    fun updateKeeps(keeps: List<StrategyTable.AppKeepsBean>?) {
        keepPackages = keeps.orEmpty().filter { it.IsEnabled && !it.PackageName.isNullOrEmpty() }.map { it.PackageName }.distinct()
        LogUtils.d("P4buAppKeepManager", "updateKeeps $keepPackages")
    }

    companion object {
        private val instance = AppKeepManager()

        @JvmStatic
        fun getInstance(): AppKeepManager = instance
    }
}
