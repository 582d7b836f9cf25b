package upgrade

import android.content.Context
import com.briteto.p4bu.core.P4buApplication

/** Records the version step of an upgrade, so the clean-up after it runs once for that step. */
object UpgradeCleanup {

    /** Writes the step synchronously; false when it could not be written. */
    fun commit(oldVersionCode: Long, newVersionCode: Long): Boolean =
        P4buApplication.context.getSharedPreferences("upgrade_cleanup", Context.MODE_PRIVATE).edit()
            .putLong("old_version_code", oldVersionCode)
            .putLong("new_version_code", newVersionCode)
            .commit()
}
