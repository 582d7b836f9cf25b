/*
 * Checks AppRuleManager's answer to an app start against rules put into the app's memory store.
 * True means blocked, and the tests expect each block to add a warning to
 * AppManager.shownWarnings. Each test sets one CONTROL strategy through rules, runs check, then
 * reads the warnings, countdown and lock dialog the answer left.
 */
package app.rule

import android.app.Application
import android.os.Looper
import app.manager.AppManager
import app.manager.WarnAction
import com.briteto.p4bu.appdata.AppTimeDataManager
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.strategy.model.RuleUsableTimes
import com.briteto.p4bu.strategy.model.TimeRangeRuleItem
import kotlinx.coroutines.runBlocking
import lock.LockDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.FutureTask

@RunWith(RobolectricTestRunner::class)
class AppRuleManagerTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        LogUtils.init(app)
        PrefsHelper.getInstance().putString("current_mode", "CONTROL")
        // The manager and the warning list are process-wide, so the last package and the shown
        // warnings are reset before each test. The list is cleared while holding its lock.
        AppRuleManager.instance.lastPackageName = ""
        synchronized(AppManager.shownWarnings) { AppManager.shownWarnings.clear() }
    }

    private fun rules(vararg items: TimeRangeRuleItem) {
        P4buApplication.db.strategies = mutableListOf(StrategyTable().apply {
            setMode("CONTROL")
            AppRules = items.toMutableList()
        })
    }

    private fun rule(pkg: String, type: Int, seconds: Int = -1, times: List<RuleUsableTimes> = emptyList()) =
        TimeRangeRuleItem().apply {
            IsEnabled = true
            TagName = "规则"
            WeekDay = 127
            RuleType = type
            AppPackageNames = listOf(pkg)
            CanUseSecond = seconds
            CanUseSecondMode = 1
            UsableTimes = times
        }

    /** Runs the check off the main thread, as the monitors do, while the main looper works. */
    private fun check(pkg: String, fromAccessibility: Boolean = true): Boolean {
        val task = FutureTask { runBlocking { AppRuleManager.instance.checkAppLimit(pkg, "$pkg.Main", WarnAction.FApp, fromAccessibility) } }
        Thread(task).start()
        // Robolectric keeps the main looper paused, so anything the check posts to the main thread
        // runs only when this loop idles it. Polling every 5 ms until the task is done keeps such
        // a wait from hanging the test.
        while (!task.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return task.get()
    }

    private fun warned(): List<String> = synchronized(AppManager.shownWarnings) { AppManager.shownWarnings.map { it.packageName } }

    @Test
    fun anAppOverItsTimeLimitIsBlocked() {
        val pkg = "com.example.overlimit"
        rules(rule(pkg, 1, seconds = 60))
        // This records a use of 120 000 against an allowance of 60 seconds. The check must block
        // and warn, in Chinese, that today's usable time is used up.
        AppTimeDataManager.instance.addDuration(pkg, 120_000)

        assertTrue(check(pkg))

        val warning = AppManager.shownWarnings.single()
        assertEquals(pkg, warning.packageName)
        assertTrue(warning.message, warning.message.contains("今日可使用时长已用完"))
    }

    @Test
    fun anAppInsideItsWindowIsAllowed() {
        val pkg = "com.example.inwindow"
        // A window from 00:00 to 23:59 covers the moment the test runs, so this type-2 rule lets
        // the app through with no warning.
        rules(rule(pkg, 2, times = listOf(RuleUsableTimes().apply { Start = "00:00"; End = "23:59" })))

        assertFalse(check(pkg))
        assertTrue(warned().isEmpty())
    }

    @Test
    fun aBlockRuleBlocksAtOnce() {
        val pkg = "com.example.blocked"
        rules(rule(pkg, 3))

        assertTrue(check(pkg))
        assertTrue(AppManager.shownWarnings.single().message.contains("该应用已被禁止使用"))
    }

    @Test
    fun anAppWithoutRulesIsAllowed() {
        // A rule for another package must leave com.example.free alone.
        rules(rule("com.example.other", 3))

        assertFalse(check("com.example.free"))
        assertTrue(warned().isEmpty())
    }

    @Test
    fun theCountdownWarnsTheAppThatStartedIt() {
        val limited = "com.example.countdown"
        rules(rule(limited, 1, seconds = 300))

        // The app is allowed with 300 s left, and the check starts a countdown. Checking a second,
        // unlimited app must not move that countdown to it, so after 301 s only the first app is
        // warned.
        assertFalse(check(limited))
        assertFalse(check("com.example.unlimited"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301))

        assertEquals(listOf(limited), warned())
    }

    @Test
    fun theTipShowsTheTimeLeftWhenItShows() {
        val pkg = "com.example.tip"
        rules(rule(pkg, 1, seconds = 600))

        assertFalse(check(pkg))
        // With 600 s allowed and 420 s gone, 180 s are left, which the tip must show as 3 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(420))

        val dialog = LockDialog.current!!
        assertTrue(dialog.isShowing)
        val message = shadowOf(dialog).message.toString()
        assertTrue(message, message.contains("3分钟"))
        // The tip is the lock dialog, and it must also be the latest dialog shown.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }
}
