/*
 * A Robolectric test that writes usage events into the shadow UsageStatsManager, opens
 * ScreenTimeFragment, and polls until the adapter holds a ScreenTimeSummaryModel. It then checks
 * the 24 hourly durations, the total in the subtitle, the bar chart that the summary row binds,
 * and the single app row. Everything is measured against the real clock, so the length of the
 * session is derived from the current time.
 */
package com.briteto.p4bu.setting.fragments

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.briteto.p4bu.common.utils.TimeUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.setting.usagetime.adapter.ScreenTimeRecyclerAdapter
import com.github.mikephil.charting.charts.BarChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import screentime.ScreenTimeSummaryModel

@RunWith(RobolectricTestRunner::class)
class ScreenTimeFragmentTest {

    @Before
    fun setUp() {
        LogUtils.init(RuntimeEnvironment.getApplication())
    }

    /**
     * Tries up to 200 rounds; each round idles the main looper, returns the first non-null value,
     * and otherwise sleeps 20 ms, for roughly four seconds in all before it throws.
     */
    private fun <T> waitFor(what: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun theChartShowsTheHourlyBarsOfTodaysUsageEvents() {
        val now = System.currentTimeMillis()
        val todayStart = TimeUtils.getInstance().getTodayStartMillis()
        // Up to 30 whole minutes in front, ending a minute ago and starting today.
        val minutes = minOf(30L, (now - todayStart) / 60_000L - 2)
        // In the first minutes after midnight the session cannot fit, so the test is skipped
        // rather than failed.
        assumeTrue(minutes >= 2)
        val app = RuntimeEnvironment.getApplication()
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        val end = now - 60_000L
        val start = end - minutes * 60_000L
        // An app still in front from yesterday counts from midnight only when it leaves today;
        // this one left yesterday, so only today's stretch is counted.
        usage.addEvent("com.example.reader", todayStart - 20 * 60_000L, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.example.reader", todayStart - 10 * 60_000L, UsageEvents.Event.ACTIVITY_PAUSED)
        usage.addEvent("com.example.reader", start, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.example.reader", end, UsageEvents.Event.ACTIVITY_PAUSED)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ScreenTimeFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val recycler = fragment.requireView().findViewById<RecyclerView>(resources.R.id.recycler_view)!!
        val adapter = recycler.adapter as ScreenTimeRecyclerAdapter
        val summary = waitFor { adapter.data.mapNotNull { it.t as? ScreenTimeSummaryModel }.firstOrNull() }

        val hourly = summary.hourlyUsage.map { it.duration }
        assertEquals(24, hourly.size)
        // The sum may be one minute short of the exact length, but never more.
        assertTrue("minutes $hourly", hourly.sum().toLong() in minutes - 1..minutes)
        // The hour of the stretch's middle holds at least half of it, whatever hour it is now.
        val middleHour = ((start + end) / 2 - todayStart) / 3_600_000L
        assertTrue(hourly[middleHour.toInt()] > 0)
        assertEquals("今日使用总时长：${minutes}分钟", summary.subtitle)

        // The summary row binds those bars into its chart.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 4000)
        val chart = (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .firstNotNullOf { it.findViewById<BarChart?>(resources.R.id.chart_usage) }
        val bars = chart.data.getDataSetByIndex(0)
        assertEquals(24, bars.entryCount)
        assertEquals(hourly, (0 until 24).map { bars.getEntryForIndex(it).y.toInt() })
        // Rows of type 1 are the per-app rows, and only the reader app was used.
        val apps = adapter.data.filter { it.itemType == 1 }
        assertEquals(1, apps.size)
        assertTrue((0 until recycler.childCount).any {
            recycler.getChildAt(it).findViewById<TextView?>(resources.R.id.text_summary)?.text?.contains("${minutes}分钟") == true
        })
    }
}
