package state

import com.briteto.p4bu.ii.lib.utils.PrefsHelper

/** Whether this app has just been upgraded and its permission setup still has to be gone through. */
object UpgradeState {

    fun setJustUpgraded(justUpgraded: Boolean) {
        PrefsHelper.getInstance().putBoolean("just_upgraded", justUpgraded)
    }
}
