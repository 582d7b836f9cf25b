package accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Context
import com.briteto.p4bu.core.P4buApplication

/**
 * The app's accessibility service while it is connected. Screens started from the background
 * start from it, and the recent-apps check reads its active window.
 */
object AccessibilityServiceHolder {

    @Volatile
    private var current: AccessibilityService? = null

    /** The connected service, or null. */
    val service: AccessibilityService?
        @JvmName("connectedService") get() = current

    fun attach(service: AccessibilityService) {
        current = service
    }

    fun detach(service: AccessibilityService) {
        if (current === service) current = null
    }

    /** The connected service, else the app's context, to start screens from. */
    @JvmStatic
    fun getService(): Context = current ?: P4buApplication.context
}
