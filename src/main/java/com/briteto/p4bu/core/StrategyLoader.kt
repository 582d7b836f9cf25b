package com.briteto.p4bu.core

import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.strategy.manager.StrategyManager
import com.briteto.p4bu.strategy.manager.StrategySyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Loads the strategy tables from the cloud storage when the device holds none, then applies them. */
object StrategyLoader {

    fun requestStrategyTable() {
        MainScope().launch(Dispatchers.IO) {
            try {
                StrategySyncManager.getInstance().updateStrategy("StrategyLoader")
                StrategyManager.executeStrategy("StrategyLoader")
            } catch (t: Throwable) {
                LogUtils.e("P4buStrategyLoader", "requestStrategyTable Throwable = $t")
            }
        }
    }
}
