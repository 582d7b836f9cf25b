/*
 * Robolectric tests for TimePlanFragment. A strategy is stored for the mode named by the
 * "current_mode" preference, the fragment is opened on a bare FragmentActivity, and the tests read
 * the title and strategy text of each row in the screen-rule list and the app-rule list. When no
 * strategy is stored, each list has to show its single placeholder row.
 */
package com.briteto.p4bu.setting.fragments

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.setting.adapter.TimePlanRuleAdapter
import com.briteto.p4bu.strategy.model.RuleUsableTimes
import com.briteto.p4bu.strategy.model.TimeRangeRuleItem
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimePlanFragmentTest {

    @Before
    fun setUp() {
        LogUtils.init(RuntimeEnvironment.getApplication())
    }

    /**
     * Every rule gets the same WeekDay bits (the five lowest), and each start-end pair becomes one
     * RuleUsableTimes in the order given.
     */
    private fun rule(name: String, enabled: Boolean, type: Int, seconds: Int, vararg times: Pair<String, String>) =
        TimeRangeRuleItem().apply {
            IsEnabled = enabled
            TagName = name
            RuleType = type
            WeekDay = 0b11111
            CanUseSecond = seconds
            UsableTimes = times.map { (s, e) -> RuleUsableTimes().apply { Start = s; End = e } }
        }

    private fun open(): TimePlanFragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = TimePlanFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun rows(fragment: TimePlanFragment, id: Int) =
        (fragment.requireView().findViewById<RecyclerView>(id)!!.adapter as TimePlanRuleAdapter).data

    @Test
    fun listsTheEnabledRulesOfTheCurrentModesStrategy() {
        // The fragment reads the strategy whose Mode matches this preference.
        PrefsHelper.getInstance().putString("current_mode", "CONTROL")
        P4buApplication.db.updateStrategies(mutableListOf(StrategyTable().apply {
            Mode = "CONTROL"
            TimeRangeRules.add(rule("上学日", true, 1, 3725))
            // This rule is disabled, so it is left out and the numbering goes on from 1 to 2
            // without a gap.
            TimeRangeRules.add(rule("关闭的规则", false, 1, 60))
            TimeRangeRules.add(rule("周末", true, 2, 0, "8:00" to "9:30", "19:00" to "20:00"))
            // The package list holds a blank entry and a duplicate; the expected text below shows
            // the name only once.
            AppRules.add(rule("游戏", true, 3, 0).apply { AppPackageNames = listOf("com.example.game", "", "com.example.game") })
        }))

        val fragment = open()

        val screen = rows(fragment, resources.R.id.rv_screen_rules)
        assertEquals(listOf("1. 上学日", "2. 周末"), screen.map { it.title })
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds, which is the duration shown.
        assertEquals("可用时长：1小时2分钟5秒", screen[0].strategy)
        // The periods are each written as start-end and joined with "、".
        assertEquals("可用时段：8:00-9:30、19:00-20:00", screen[1].strategy)
        val classes = rows(fragment, resources.R.id.rv_class_rules)
        assertEquals(listOf("1. 游戏"), classes.map { it.title })
        assertEquals("应用：com.example.game\n禁止使用", classes[0].strategy)
    }

    @Test
    fun withoutAStrategyEachListShowsItsPlaceholder() {
        // No strategy was stored for "NONE", so each list falls back to its placeholder.
        PrefsHelper.getInstance().putString("current_mode", "NONE")
        val fragment = open()
        assertEquals(listOf("暂无策略，未设置屏幕使用规则"), rows(fragment, resources.R.id.rv_screen_rules).map { it.title })
        assertEquals(listOf("暂无策略，未设置应用使用规则"), rows(fragment, resources.R.id.rv_class_rules).map { it.title })
    }
}
