package com.briteto.p4bu.setting.fragments

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.briteto.p4bu.app.managers.ApkManager
import com.briteto.p4bu.core.lib.data.PackageEvent
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.setting.adapter.AppManagerListAdapter
import org.greenrobot.eventbus.EventBus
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

    @Test
    fun theUserTabListsTheUserAppsAndDropsOneOnceItIsRemoved() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "com.example.game"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.game"; name = "game" }
        })
        ApkManager.instance.setAppHidden("com.example.game", true, false)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = MyAppFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val view = fragment.requireView()
        val adapter = view.findViewById<RecyclerView>(resources.R.id.appList)!!.adapter as AppManagerListAdapter

        view.findViewById<TextView>(resources.R.id.tabUser)!!.performClick()
        assertEquals(listOf("com.example.game"), adapter.data.map { it.pkgName })
        assertTrue(adapter.data.all { it.enableUnInstall })

        pm.deletePackage("com.example.game")
        EventBus.getDefault().post(PackageEvent("com.example.game", Intent.ACTION_PACKAGE_REMOVED))
        assertEquals(emptyList<String>(), adapter.data.map { it.pkgName })
    }
}
