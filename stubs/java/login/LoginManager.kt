// Stands in for the launcher framework's login module: it keeps the work-mode plugin list.
package login

class LoginManager {
    companion object {
        /** The plugin packages of the current work mode; empty until the host app sets it. */
        @Volatile
        var pluginList: List<String> = emptyList()
    }
}
