/*
 * Robolectric starts P4buApplication from the manifest, and these tests check the state that
 * startup leaves, the launcher's hidden list and the control-mode approval list. Data flows from
 * fake launchable packages, registered on the shadow package manager by installLaunchable, through
 * settings, the login data source and the per-user app tables, into the packages that the built
 * launcher activity shows. The application class keeps process-wide static lists and caches, and
 * the launcher reads them. A test that changes the app tables therefore clears those caches before
 * building the launcher.
 */
package com.briteto.p4bu.core

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import app.lawnchair.LawnchairLauncher
import app.lawnchair.LoginManager
import appinfo.AppInfoRepository
import com.briteto.p4bu.app.managers.ApkManager
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.ii.lib.entities.UserAppTable
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class P4buApplicationTest {

    @Test
    fun startFromManifestSetsStateAndFailsSignatureCheck() {
        // No @Config overrides the application, so the manifest's class runs, and the test expects
        // startup alone to have filled device, db and the data source.
        assertTrue(RuntimeEnvironment.getApplication() is P4buApplication)
        assertNotNull(P4buApplication.device)
        assertNotNull(P4buApplication.db)
        assertNotNull(LoginManager.getDataSource())
        // The native check answers false: the toast says so and the owner/admin block is skipped.
        assertTrue(ShadowToast.showedToast("校验应用签名失败!"))
    }

    @Test
    fun launcherLeavesOutHiddenAndIconlessPackages() {
        // The labels are only display names; every assertion goes by package name.
        installLaunchable("com.example.game", "游戏")
        installLaunchable("com.example.reader", "阅读")
        installLaunchable("com.example.clock", "时钟")
        // Packages whose icons are not shown go to the end of the hidden list.
        AppSetting.DisShowAppIconPackagesSetting.setValue("[\"com.example.clock\"]")
        val dataSource = LoginManager.getDataSource()!!
        // Worked case: disabled is [clock, game] and icon-hidden is [clock], so the expected
        // hidden list is [game, clock], with clock moved behind the rest.
        dataSource.setDisabledPackages(listOf("com.example.clock", "com.example.game"))

        assertEquals(listOf("com.example.game", "com.example.clock"), dataSource.hiddenPackageList())
        // setup() takes the launcher through create, start and resume, so its shown list is built;
        // reader is neither disabled nor icon-hidden and must appear.
        val launcher = Robolectric.buildActivity(LawnchairLauncher::class.java).setup().get()
        val shown = launcher.shownApps.map { it.packageName }
        assertTrue("com.example.reader" in shown)
        assertTrue("com.example.game" !in shown && "com.example.clock" !in shown)
    }

    @Test
    fun controlModeHidesTheAppsWaitingForApprovalAndFreeModeListsThem() {
        listOf("com.example.game", "com.example.reader", "com.example.chat").forEach { installLaunchable(it, it) }
        // Only chat has an empty third argument, and chat is the package the test expects to be
        // held back for approval in control mode.
        AppInfoRepository.instance.setUserAppTables(listOf(
            UserAppTable("u", "CONTROL", "1", "com.example.game", 1, ""),
            UserAppTable("u", "CONTROL", "2", "com.example.reader", 1, ""),
            UserAppTable("u", "CONTROL", "", "com.example.chat", 1, "")
        ))
        // The launcher's lists are cached per process; this test's process state starts anew.
        P4buApplication.disabledPackageList.clear()
        P4buApplication.loadDisabledPackageListCache = true
        P4buApplication.mWaitApprovalList.clear()
        // ApkManager's own cache is reset as well, so values cached from earlier in the process
        // cannot decide which packages are hidden.
        ApkManager.instance.resetDisablePackageCache()

        // The mode is written before the launcher is built, so the launcher is set up in control
        // mode.
        PrefsHelper.getInstance().putString("current_mode", "CONTROL")
        val shown = Robolectric.buildActivity(LawnchairLauncher::class.java).setup().get().shownApps.map { it.packageName }
        assertTrue("com.example.game" in shown && "com.example.reader" in shown)
        assertTrue("com.example.chat" !in shown)

        // The launcher is not rebuilt after the switch to FREE; the data source's waitApprovalList
        // is asked directly and still names chat.
        PrefsHelper.getInstance().putString("current_mode", "FREE")
        assertEquals(listOf("com.example.chat"), LoginManager.getDataSource()!!.waitApprovalList())
    }

    /**
     * Adds one resolve info for the MAIN/LAUNCHER intent, so a query for launchable activities
     * returns this package with the given label.
     */
    private fun installLaunchable(packageName: String, label: String) {
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                this.packageName = packageName
                name = "$packageName.MainActivity"
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            }
            nonLocalizedLabel = label
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info
        )
    }
}
