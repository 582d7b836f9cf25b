/*
 * Checks LoginActivity as opened by DeviceUserManager.showLogin. The screen shows the given
 * message. While the stored login package is not installed, the text also names that package. Once
 * the package is installed with a launcher activity, the text is the message alone and the screen
 * starts that activity.
 */
package com.briteto.p4bu.deviceanduser.activitys

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.widget.TextView
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The screen showLogin opens, created only: a resumed one would count as in use in later tests. */
    private fun openLogin(): LoginActivity {
        // showLogin's intent is captured by the shadow application, not started; openLogin then
        // builds the activity from it.
        DeviceUserManager.getInstance().showLogin(0, "请登录。", "test")
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(LoginActivity::class.java, intent).create().get()
    }

    private fun text(activity: LoginActivity) =
        (activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

    @Test
    fun theLoginScreenShowsTheMessageAndOpensTheLoginPackage() {
        PrefsHelper.getInstance().putString("login_desktop_package", "com.kid.login")

        // The login package is not installed yet, so the text must also carry its name.
        val missing = openLogin()
        assertTrue(text(missing).startsWith("请登录。"))
        assertTrue(text(missing).contains("com.kid.login"))

        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "com.kid.login"
            applicationInfo = ApplicationInfo().apply { packageName = "com.kid.login" }
        })
        // The launcher query is scoped with setPackage, so this resolve info answers only a lookup
        // for that package's launcher activity.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.kid.login"), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.kid.login"; name = "com.kid.login.Main" }
        })
        val shown = openLogin()
        assertEquals("请登录。", text(shown))
        // This reads the intents started by the activity itself, not the ones queued on the
        // application.
        assertEquals("com.kid.login.Main", shadowOf(shown).nextStartedActivity.component!!.className)
    }
}
