/*
 * Checks that per-app site rules handed to SiteRulesManager reach the AccessControl singleton and
 * start NetControlActivity with the affected packages. setUp empties AccessControl's global and
 * app rules and resets the static SiteRulesManager.lastRuleJson, so no test sees rules left by
 * another. The manager does its work on its own "site_rule" handler, so each test idles that
 * handler's looper through reflection before asserting.
 */
package com.briteto.p4bu.app.managers

import android.content.Intent
import android.os.Handler
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.netcontroller.AccessControl
import com.briteto.p4bu.netcontroller.NetControlActivity
import com.briteto.p4bu.netcontroller.NetControlService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteRulesManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        LogUtils.init(app)
        AccessControl.getInstance().setGlobalAccessRules(ArrayList())
        AccessControl.getInstance().setAppAccessRules(HashMap())
        SiteRulesManager.lastRuleJson = ""
    }

    private fun blockRule(vararg urls: String) = StrategyTable.SiteRuleItem().apply {
        // With IsEnabled false the item blocks its Urls; the assertions show that the listed site
        // is refused.
        IsEnabled = false
        // Urls mixes host names and IP addresses; the assertions below show the manager splitting
        // them into sites and ips.
        Urls = urls.toMutableList()
    }

    /** Runs what is queued on the manager's "site_rule" thread. */
    private fun idle(manager: SiteRulesManager): Handler {
        // handler is private and is reached by reflection, so renaming the field breaks this
        // helper.
        val field = SiteRulesManager::class.java.getDeclaredField("handler").apply { isAccessible = true }
        val handler = field.get(manager) as Handler
        // Runs everything queued on that looper so far before returning, so the rules are in place
        // when the caller asserts.
        shadowOf(handler.looper).idle()
        return handler
    }

    /**
     * Takes started activities off the queue until the first NetControlActivity, skipping and
     * dropping any others, and returns null once the queue is empty. Because the entries are
     * consumed, a later call sees only activities started after it.
     */
    private fun startedVpnIntent(): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.component?.className == NetControlActivity::class.java.name }

    @Test
    fun appSiteRuleReachesTheVpn() {
        val manager = SiteRulesManager(app)
        manager.setAppSiteRule(mapOf("com.kid.game" to listOf(blockRule("games.example", "192.0.2.9"))))
        idle(manager)

        val rule = AccessControl.getInstance().appAccessRules["com.kid.game"]!!.single()
        assertEquals(setOf("games.example"), rule.sites)
        assertEquals(setOf("192.0.2.9"), rule.ips)
        assertFalse(AccessControl.getInstance().isSiteAllowed("com.kid.game", "www.games.example"))
        assertTrue(AccessControl.getInstance().isSiteAllowed("com.kid.game", "school.example"))
        val intent = startedVpnIntent()!!
        // EXTRA_PACKAGES carries the packages that have rules, here only com.kid.game.
        assertEquals(arrayListOf("com.kid.game"), intent.getStringArrayListExtra(NetControlService.EXTRA_PACKAGES))
    }

    @Test
    fun nullSiteRuleMapDropsTheAppRulesWithoutKillingTheThread() {
        val manager = SiteRulesManager(app)
        manager.setAppSiteRule(mapOf("com.kid.game" to listOf(blockRule("games.example"))))
        idle(manager)
        // Consumes the VPN start caused by the first rule set, so the final null check sees only
        // what the null map causes.
        startedVpnIntent()

        manager.setAppSiteRule(null)
        // An exception thrown on the handler's thread would end it; the isAlive check covers a
        // null map.
        val handler = idle(manager)

        assertTrue(AccessControl.getInstance().appAccessRules.isEmpty())
        assertTrue(handler.looper.thread.isAlive)
        // Dropping every app rule starts no new VPN activity.
        assertNull(startedVpnIntent())
    }
}
