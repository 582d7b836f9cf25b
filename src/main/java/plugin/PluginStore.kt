package plugin

import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.utils.PrefsHelper

/** The plugins the strategy of the current mode names. */
object PluginStore {

    @JvmStatic
    fun getPlugins(): List<StrategyTable.PluginsItem> {
        val mode = PrefsHelper.getInstance().getString("current_mode")
        return P4buApplication.db.getStrategy(mode)?.plugins.orEmpty()
    }
}
