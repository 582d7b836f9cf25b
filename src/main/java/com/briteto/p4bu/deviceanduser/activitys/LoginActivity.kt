package com.briteto.p4bu.deviceanduser.activitys

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import resources.R

/**
 * The login screen of a login package, named by the extra [EXTRA_PACKAGE_NAME]. It shows the
 * caller's [EXTRA_MESSAGE] and opens the login package's own screen, where the user logs in; the
 * package then hands its token to the app by broadcast. Without the package installed it says so.
 * While it is in the foreground, [isLoginShowing] answers true for that package.
 */
class LoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME).orEmpty()
        val message = intent.getStringExtra(EXTRA_MESSAGE).orEmpty()
        val launch = if (packageName.isEmpty()) null else packageManager.getLaunchIntentForPackage(packageName)
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            text = if (launch != null) message else message + "\n" + getString(R.string.login_package_missing, packageName)
        })
        launch?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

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
