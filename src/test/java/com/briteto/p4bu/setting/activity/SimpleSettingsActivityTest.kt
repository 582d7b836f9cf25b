/*
 * Robolectric tests for SimpleSettingsActivity: each test sets the ChannelConfig channel flags,
 * starts the activity from an intent, and then reads the row beans from the settings list adapter
 * or clicks rows to see what opens. ChannelConfig is static state, so the fields capture its
 * values, setUp fixes the enabled and local-test flags, and tearDown puts everything back. The
 * channel flags must be set before open(), because the activity builds its rows while it starts.
 * The accessibility grant in setUp has to be written before any activity is created.
 */
package com.briteto.p4bu.setting.activity

import android.content.Intent
import android.provider.Settings
import androidx.recyclerview.widget.RecyclerView
import com.briteto.p4bu.core.ApiUrls
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.setting.adapter.SimpleSettingsListAdapter
import com.briteto.p4bu.setting.bean.SettingsBean
import com.briteto.p4bu.setting.fragments.AboutFragment
import com.briteto.p4bu.setting.fragments.BindDeviceFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SimpleSettingsActivityTest {

    /**
     * Read when JUnit creates the test instance, which happens before setUp changes anything, so
     * these are the values tearDown restores.
     */
    private val general = ChannelConfig.isGeneralChannel
    private val lite = ChannelConfig.isLiteChannel
    private val enabled = ChannelConfig.enabled
    private val localTest = ChannelConfig.isLocalTestMode

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        LogUtils.init(app)
        // The accessibility service is granted, so the screen is not held back for the grant.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/accessibility.AccessibilityMonitor")
        // Fixed for every test here, while the two channel flags are left for each test to choose.
        ChannelConfig.isLocalTestMode = false
        ChannelConfig.enabled = true
    }

    @After
    fun tearDown() {
        ChannelConfig.isGeneralChannel = general
        ChannelConfig.isLiteChannel = lite
        ChannelConfig.enabled = enabled
        ChannelConfig.isLocalTestMode = localTest
    }

    /**
     * setup() takes the activity through create, start and resume, so the list is filled when this
     * returns.
     */
    private fun open(): SimpleSettingsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SimpleSettingsActivity::class.java)
            .putExtra("fromlaunchericon", false)
        return Robolectric.buildActivity(SimpleSettingsActivity::class.java, intent).setup().get()
    }

    /**
     * Gives each row's bean in adapter order, section rows included, so a test can compare the
     * whole layout with a single equality check.
     */
    private fun rows(activity: SimpleSettingsActivity): List<Any?> {
        val rv = activity.findViewById<RecyclerView>(resources.R.id.id_rv)!!
        return (rv.adapter as SimpleSettingsListAdapter).data.map { it.t }
    }

    private fun tap(activity: SimpleSettingsActivity, bean: SettingsBean) {
        val rv = activity.findViewById<RecyclerView>(resources.R.id.id_rv)!!
        // Without a measure and layout pass the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 5000)
        // If the bean is not listed this is -1, no holder is found, and the !! below throws.
        val pos = rows(activity).indexOf(bean)
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    }

    @Test
    fun theGeneralChannelListsItsRowsInGroups() {
        ChannelConfig.isGeneralChannel = true
        ChannelConfig.isLiteChannel = false
        // The general channel has three groups, with a section bean placed before each of the last
        // two.
        val expected = mutableListOf(
            SettingsBean.account, SettingsBean.section, SettingsBean.parentbind, SettingsBean.timeplan,
            SettingsBean.screentime, SettingsBean.myapp, SettingsBean.appstore, SettingsBean.settings,
            SettingsBean.about, SettingsBean.supercontrol, SettingsBean.check
        )
        // The customer service row depends on the region check, so the expected list follows
        // whichever region the build reports.
        if (ApiUrls.INSTANCE.isChinaRegion()) expected.add(SettingsBean.customerservice)
        expected.addAll(listOf(
            SettingsBean.section, SettingsBean.wlan, SettingsBean.mobilenet, SettingsBean.lincesen,
            SettingsBean.section, SettingsBean.display, SettingsBean.phone, SettingsBean.bluetooth
        ))
        assertEquals(expected, rows(open()))
    }

    @Test
    fun theLiteChannelListsItsShortList() {
        ChannelConfig.isGeneralChannel = false
        ChannelConfig.isLiteChannel = true
        assertEquals(
            listOf(SettingsBean.screentime, SettingsBean.settings, SettingsBean.about, SettingsBean.section, SettingsBean.advance),
            rows(open())
        )
    }

    @Test
    fun tappingAboutOnANarrowScreenOpensItsOwnScreen() {
        ChannelConfig.isGeneralChannel = false
        ChannelConfig.isLiteChannel = true
        val activity = open()
        tap(activity, SettingsBean.about)
        // Under the default qualifiers the screen is narrow, so About is opened as an activity
        // rather than shown in place.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SimpleSettingsSubActivity::class.java.name, started.component!!.className)
        // The sub-activity receives the bean by its enum name in this extra.
        assertEquals(SettingsBean.about.name, started.getStringExtra(SimpleSettingsSubActivity.EXTRA_SETTINGS_BEAN))
        // The tapped row is also marked as the checked one.
        assertTrue(SettingsBean.about.isChecked)
    }

    @Test
    @Config(qualifiers = "w900dp-h700dp")
    fun onAWideScreenBindingShowsFirstAndTappingAboutShowsItsPage() {
        ChannelConfig.isGeneralChannel = false
        ChannelConfig.isLiteChannel = false
        val activity = open()
        val bind = activity.findFragment(BindDeviceFragment::class.java)!!
        val about = activity.findFragment(AboutFragment::class.java)!!
        assertFalse(bind.isHidden)
        assertTrue(about.isHidden)

        tap(activity, SettingsBean.about)
        assertTrue(bind.isHidden)
        assertFalse(about.isHidden)
        // On the wide layout switching pages only hides and shows fragments, and no activity is
        // started.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aLongPressOnTheAccountRowOpensTheAdminEntry() {
        ChannelConfig.isGeneralChannel = false
        ChannelConfig.isLiteChannel = false
        val activity = open()
        val rv = activity.findViewById<RecyclerView>(resources.R.id.id_rv)!!
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 5000)
        // This is a long click, not a tap; it uses the same layout pass as tap() so that the
        // holder exists.
        rv.findViewHolderForAdapterPosition(rows(activity).indexOf(SettingsBean.account))!!.itemView.performLongClick()
        // The started activity is read from the application's shadow and not from the activity's.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(AdminActivity::class.java.name, started.component!!.className)
    }
}
