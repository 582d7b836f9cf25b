package com.briteto.p4bu.deviceanduser.activitys

import android.app.Activity

/**
 * The login screen of a login package, named by the extra [EXTRA_PACKAGE_NAME]. While it is in
 * the foreground, [isLoginShowing] answers true for that package.
 */
class LoginActivity : Activity() {

    override fun onResume() {
        super.onResume()
        showingPackage = intent.getStringExtra(EXTRA_PACKAGE_NAME)
    }

    override fun onPause() {
        showingPackage = null
        super.onPause()
    }

    companion object {
        const val EXTRA_PACKAGE_NAME = "packageName"

        /** The text the caller shows the user with the login, such as "请登录。". */
        const val EXTRA_MESSAGE = "message"

        @Volatile
        private var showingPackage: String? = null

        @JvmStatic
        fun isLoginShowing(packageName: String): Boolean = packageName == showingPackage
    }
}
