/*
 * Robolectric tests for MyAppFragment's app tabs. installLaunchable puts packages into the shadow
 * package manager with a launcher entry, and the fragment is attached to a bare FragmentActivity.
 * The tests click tabs and read AppManagerListAdapter's data after each layout pass. The first
 * test also hides one package through ApkManager and then removes it with a package-removed
 * broadcast, checking that the user tab follows. The second test checks that an updated system app
 * is placed under the system tab.
 */
package com.briteto.p4bu.setting.fragments

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.briteto.p4bu.app.managers.ApkManager
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.setting.adapter.AppManagerListAdapter
import com.briteto.p4bu.strategy.manager.AppStatueChangeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyAppFragmentTest {

    @Before
    fun setUp() {
        LogUtils.init(RuntimeEnvironment.getApplication())
    }

    /** A layout pass, as the next frame gives it. */
    private fun layOut(list: RecyclerView) {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
    }

    /**
     * appFlags is copied into ApplicationInfo.flags, and the default 0 carries no system flags;
     * each package gets a MAIN/LAUNCHER resolve entry whose activity is named "<package>.Main".
     */
    private fun installLaunchable(packageName: String, appFlags: Int = 0) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; flags = appFlags }
        })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main" }
        })
    }

    @Test
    fun theUserTabListsTheUserAppsAndDropsOneOnceItIsRemoved() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        // More rows than the recycled-view pool keeps, so switching tabs releases some.
        (1..6).forEach { installLaunchable("com.example.tool$it") }
        installLaunchable("com.example.game")
        // The package receivers are registered once per app context; this test's app is new.
        AppStatueChangeManager.getInstance().initialize()
        // Of the seven packages installed, only this hidden one is expected in the user tab
        // further down.
        ApkManager.instance.setAppHidden("com.example.game", true, false)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = MyAppFragment()
        // commitNow attaches the fragment at once, so requireView() works on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val view = fragment.requireView()
        val list = view.findViewById<RecyclerView>(resources.R.id.appList)!!
        val adapter = list.adapter as AppManagerListAdapter

        // The "all" tab shows the launchable apps; switching tabs recycles its rows.
        view.findViewById<TextView>(resources.R.id.tabAll)!!.performClick()
        layOut(list)
        // The all tab still lists the game after it was hidden.
        assertTrue("com.example.game" in adapter.data.map { it.pkgName })
        view.findViewById<TextView>(resources.R.id.tabUser)!!.performClick()
        layOut(list)
        assertEquals(listOf("com.example.game"), adapter.data.map { it.pkgName })
        // Every row in the user tab allows uninstalling.
        assertTrue(adapter.data.all { it.enableUnInstall })

        // The package leaves the package manager first, so a rescan on the broadcast no longer
        // finds it.
        pm.deletePackage("com.example.game")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")))
        // Runs the broadcast's receivers, which are delivered through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), adapter.data.map { it.pkgName })
    }

    @Test
    fun anUpdatedSystemAppIsListedUnderTheSystemTab() {
        // FLAG_UPDATED_SYSTEM_APP is the only flag given; with it the app must land under the
        // system tab.
        installLaunchable("com.example.camera", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = MyAppFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.requireView().findViewById<TextView>(resources.R.id.tabSystem)!!.performClick()

        val adapter = fragment.requireView().findViewById<RecyclerView>(resources.R.id.appList)!!.adapter as AppManagerListAdapter
        assertTrue("com.example.camera" in adapter.data.map { it.pkgName })
    }
}
