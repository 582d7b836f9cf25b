// Stands in for the launcher framework's hidden-list push: the host app's calls reach its own DataSource.
package app.lawnchair

/** What the host app's package code tells the launcher; nothing happens before a DataSource is installed. */
class a_2 private constructor() {

    /** The packages the launcher hides from now on. */
    fun j(packages: List<String>) {
        LoginManager.getDataSource()?.setDisabledPackages(ArrayList(packages))
    }

    /** Reloads the launcher's app list. */
    fun c() {
        LoginManager.getDataSource()?.onForceReload()
    }

    /** Reloads the app icons. */
    fun e() {
        LoginManager.getDataSource()?.onReloadIcon()
    }

    /** Whether the launcher clears its stored app list at its next start. */
    fun k(forceClear: Boolean) {
        LoginManager.getDataSource()?.setForceClearLauncherDb(forceClear)
    }

    companion object {
        private val instance = a_2()

        @JvmStatic
        fun b(): a_2 = instance
    }
}
