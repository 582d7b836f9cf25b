package bootstrap

import android.app.Application
import android.util.Log

/**
 * The first step of the application's onCreate: it keeps the application for the process and
 * logs which process started.
 */
object Bootstrap {
    private const val TAG = "P4buBootstrap"

    lateinit var application: Application
        private set

    fun init(application: Application) {
        this.application = application
        Log.i(TAG, "process started: " + Application.getProcessName())
    }
}
