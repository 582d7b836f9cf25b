/*
 * Robolectric tests of RecentCleanHelper's decision to block the recent-apps view, from the
 * navigation key or otherwise. They cover the disable setting, suspension of control, and the
 * channel. setUp makes the app's AdminReceiver an active device admin, turns suspension off and
 * registers this test with EventBus, so `events` counts the RecentAppsEvent posts of one test.
 * tearDown unregisters the test and restores the global channel flag.
 */
package statusbar

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.lib.data.RecentAppsEvent
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.ii.receivers.AdminReceiver
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecentCleanHelperTest {

    private lateinit var app: Application
    private var events = 0
    /**
     * Captured when the test instance is built, before any test changes the global flag, so
     * tearDown can put it back.
     */
    private val savedGeneral = ChannelConfig.isGeneralChannel

    /**
     * EventBus calls this on the posting thread by default, so the count is already updated when
     * the helper call returns.
     */
    @Subscribe
    fun onEvent(event: RecentAppsEvent) {
        events++
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        LogUtils.init(app)
        EventBus.getDefault().register(this)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setActiveAdmin(ComponentName(app, AdminReceiver::class.java))
        AppSetting.SuspensionOfControlSetting.value = false
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        ChannelConfig.isGeneralChannel = savedGeneral
    }

    private fun toast(): String? {
        // Toasts go through the main looper, so its pending tasks must run before the latest toast
        // text can be read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun disabledRecentsAreRestrictedFromTheNavKey() {
        AppSetting.DisableRecentAppSetting.value = true

        assertTrue(RecentCleanHelper.handleRecentActivityFromNavkey())

        assertEquals("最近任务已被禁用", toast())
        // A blocked request from the navigation key posts exactly one RecentAppsEvent.
        assertEquals(1, events)
    }

    @Test
    fun suspendedControlAllowsRecents() {
        AppSetting.DisableRecentAppSetting.value = true
        AppSetting.SuspensionOfControlSetting.value = true

        assertFalse(RecentCleanHelper.handleRecentActivityFromNavkey())
        assertFalse(RecentCleanHelper.handleRecentActivity())
        // When control is suspended, neither entry point blocks the request or posts an event.
        assertEquals(0, events)
    }

    @Test
    fun theChannelModeRestrictsRecentsOnTheGeneralChannel() {
        AppSetting.DisableRecentAppSetting.value = false
        ChannelConfig.isGeneralChannel = true
        // On the general channel with the stored real channel set to C30, the request is blocked
        // and the mode toast is shown.
        PrefsHelper.getInstance().putString("realchannel", "C30")

        assertTrue(RecentCleanHelper.handleRecentActivity())
        assertEquals("当前模式下不能使用最近任务", toast())
    }

    @Test
    fun offTheGeneralChannelRecentsAreAlwaysRestricted() {
        AppSetting.DisableRecentAppSetting.value = false
        ChannelConfig.isGeneralChannel = false

        // Off the general channel, the request is blocked even though the disable setting is off
        // and no real channel is stored.
        assertTrue(RecentCleanHelper.handleRecentActivity())
    }
}
