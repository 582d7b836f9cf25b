/*
 * Checks RealStoreActivity's WebView: how its client answers requests and how its JavaScript
 * bridge, registered as "briteto", reaches the app. Requests to a host built from the app's
 * versionCode are served from the store assets. Other hosts go through the same allow list as
 * BaseWebViewActivity. Bridge calls run on a HandlerThread named js_event. Their results reach the
 * page as JavaScript evaluated on the main looper, so tests idle the js_event looper first and
 * then the main looper. setUp sets the mode, the device user and the allow list before the
 * activity is built.
 */
package com.briteto.p4bu.ii.activities

import android.app.Application
import android.net.Uri
import android.os.HandlerThread
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.briteto.p4bu.app.managers.StoreJsInterface
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.model.IndexTable
import com.briteto.p4bu.ii.lib.entities.AppViewModel
import com.briteto.p4bu.ii.lib.entities.ApplicationTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RealStoreActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var store: RealStoreActivity
    private val webView: WebView get() = store.webView

    @Before
    fun setUp() {
        LogUtils.init(app)
        // Mode, device user and allow list are set before the activity is built, so its setup sees
        // them.
        PrefsHelper.getInstance().putString("current_mode", "CONTROL")
        DeviceUserManager.getInstance().indexTable = IndexTable()
        AppSetting.P4buWebAllowAuthoritySetting.value = "[\"allowed.example\"]"
        store = Robolectric.buildActivity(RealStoreActivity::class.java).setup().get()
    }

    @Test
    fun theStorePageIsAnsweredFromTheAssets() {
        // The host comes from domain(): a versionCode of 7, for example, gives "7.assets.example".
        val response = intercept("http://${domain()}/store/index.html")!!

        assertEquals("text/html", response.mimeType)
        val page = app.assets.open("store/index.html").readBytes()
        // The response body must equal the asset file byte for byte.
        assertArrayEquals(page, response.data.readBytes())
    }

    @Test
    fun aForeignHostIsRefusedAndAnAllowedOneLoads() {
        // tracker.other.example is not allowed, while cdn.allowed.example is a subdomain of the
        // allowed host and loads.
        val refused = intercept("https://tracker.other.example/x.js")!!
        assertEquals("text/plain", refused.mimeType)
        assertNull(refused.data)

        assertNull(intercept("https://cdn.allowed.example/x.js"))
    }

    @Test
    fun aUriWithoutAuthorityIsRefusedNotACrash() {
        // A data URI has no authority; the client still returns a refusing response and does not
        // throw.
        val refused = intercept("data:text/html,hello")!!
        assertNull(refused.data)
    }

    @Test
    fun theInstallActionOfThePageReachesApkManager() {
        val table = ApplicationTable().apply { Id = "app-1"; PackageName = "com.example.game"; PackageLabel = "游戏" }
        // The application row and the view model share the id "app-1", which the page action
        // passes.
        P4buApplication.db.updateApplications(mutableListOf(table))
        P4buApplication.db.updateAppViewModel(AppViewModel().apply { Id = "app-1"; PackageName = "com.example.game"; IsShowInstall = true })

        // Action code 2 with the app id is expected to add the package to the current user's app
        // tables.
        bridge().DoAction(2, "app-1")
        // The bridge work runs on the js_event thread, so that looper is idled before the tables
        // are checked.
        idleJsThread()

        assertTrue(P4buApplication.db.getCurrentUserAppTables().any { it.PackageName == "com.example.game" })
        // ApkManager marks the app as downloading; the store hands the new state to the page.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("store.updateApplication("))
    }

    @Test
    fun readyHandsThePageTheAppList() {
        P4buApplication.db.updateAppViewModel(AppViewModel().apply { Id = "app-2"; PackageName = "com.example.read" })

        bridge().DoReady()
        // showApplications is evaluated only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()

        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("store.showApplications([") && js.contains("com.example.read"))
    }

    /**
     * The object the activity registered under the name "briteto", cast to its bridge class.
     */
    private fun bridge() = shadowOf(webView).getJavascriptInterface("briteto") as StoreJsInterface

    private fun domain(): String =
        app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString() + ".assets.example"

    private fun intercept(url: String): WebResourceResponse? =
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url))

    private fun idleJsThread() {
        // Finds live js_event threads by name; if none is alive, nothing is idled.
        Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>()
            .filter { it.name == "js_event" && it.isAlive }
            .forEach { shadowOf(it.looper).idle() }
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
