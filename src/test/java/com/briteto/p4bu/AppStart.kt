package com.briteto.p4bu

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import app.lawnchair.LawnchairLauncher
import com.android.launcher3.R
import com.briteto.p4bu.core.ApiUrls
import localserver.LocalServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start command: mvn -B test -pl app -am -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Starts the local server stand-in, points the app's API setting at it, lets Robolectric create
 * the application from the manifest, starts the HOME activity and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppStart {

    @Test
    fun start() {
        val server = LocalServer.start()
        try {
            writeApiSetting(server.url)
            // The application is created here, on first use, from the manifest.
            val app = RuntimeEnvironment.getApplication()
            if (ApiUrls.INSTANCE.getSwitchApiUrl() != LOCAL_API) {
                // The preferences file was not where Robolectric keeps this app's data: set it now.
                ApiUrls.INSTANCE.setSwitchApiUrl(LOCAL_API)
                ApiUrls.INSTANCE.setLocalApiUrl(server.url)
            }
            println("application: ${app.javaClass.name} (${app.packageName})")
            println("API: switchAPIUrl=${ApiUrls.INSTANCE.getSwitchApiUrl()} localAPIUrl=${ApiUrls.INSTANCE.getLocalApiUrl()}")
            println("toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast())

            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val launcher = Robolectric.buildActivity(LawnchairLauncher::class.java, home).setup().get()
            shadowOf(Looper.getMainLooper()).idle()

            val apps = launcher.shownApps
            println("launcher shows ${apps.size} app(s):")
            apps.forEach { println("  ${it.label} (${it.packageName})") }
            val background = launcher.findViewById<View>(R.id.cl_launcher_bg)
            val image = launcher.findViewById<ImageView>(R.id.iv_launcher_bg)
            println("background: " + (if (background.visibility == View.VISIBLE) "shown" else "hidden") +
                    ", image: " + (image.drawable?.let { "${it.intrinsicWidth}x${it.intrinsicHeight}" } ?: "none"))
            println("requests to the local server: " + server.requests)
        } finally {
            server.stop()
        }
    }

    /**
     * Writes switchAPIUrl and localAPIUrl into the app's preferences file before the application
     * exists, in the data directory Robolectric gives the package.
     */
    private fun writeApiSetting(url: String) {
        val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("$PACKAGE-dataDir").toFile()
        val prefs = File(dataDir, "shared_prefs/${PACKAGE}_preferences.xml")
        prefs.parentFile!!.mkdirs()
        prefs.writeText(
            "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n" +
                    "    <int name=\"switchAPIUrl\" value=\"$LOCAL_API\" />\n" +
                    "    <string name=\"localAPIUrl\">$url</string>\n</map>\n"
        )
    }

    companion object {
        private const val PACKAGE = "com.yqjc.child"
        private const val LOCAL_API = 2
    }
}
