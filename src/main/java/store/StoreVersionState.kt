package store

import com.briteto.p4bu.ii.lib.utils.PrefsHelper

/** Whether the app store was opened for an update, so its version is to be checked again. */
object StoreVersionState {

    fun setCheckStoreVersion(check: Boolean) {
        PrefsHelper.getInstance().putBoolean("check_store_version", check)
    }
}
