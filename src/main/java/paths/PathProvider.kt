package paths

import com.briteto.p4bu.ii.lib.utils.LogUtils

/** The app's own directories. */
object PathProvider {
    /** The app's private data directory. */
    fun getDataDir(): String = LogUtils.context.applicationInfo.dataDir
}
