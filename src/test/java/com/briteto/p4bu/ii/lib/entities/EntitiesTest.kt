/*
 * Parses server-style JSON with Gson into the entity classes and checks that each key lands in the
 * property callers read. Keys the JSON leaves out get fixed defaults: -1, false or empty lists,
 * never null. IsMatch compares only the identity fields of two items, never the values that get
 * merged. TimeDuration.isInDuration is checked with a range that covers the whole day and with one
 * that covers none of it, so the results do not depend on the time the test runs.
 */
package com.briteto.p4bu.ii.lib.entities

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EntitiesTest {

    /**
     * reified lets T::class.java be passed to Gson without a class argument at each call.
     */
    private inline fun <reified T> parse(json: String): T = Gson().fromJson(json, T::class.java)

    @Test
    fun serverJsonFillsTheFieldsCallersRead() {
        // Keys use the server's capitalised names, while the asserts read a mix of property names;
        // each assert pins one key to one property.
        val table = parse<StrategyTable>("""{"Mode":"CONTROL",
            "Switchs":[{"Name":"蓝牙","Code":"AllowBluetooth","IsEnabled":true}],
            "ModeRanges":[{"IsEnabled":true,"Mode":"FREE","UsableTimes":[{"WeekDay":31,"Start":"8:00","End":"12:00"}]}],
            "TimeRangeRules":[{"IsEnabled":true,"WeekDay":127,"UsableTimes":[{"Start":"8:00","End":"9:00"}]}],
            "SiteRules":[{"Code":"r1","IsEnabled":false,"Urls":["a.example","10.0.0.1"]}],
            "Applications":[{"Id":"app-1","PackageName":"com.example.a","Sort":3,"IsAllow":true,"IsSystemApp":true,
                "SiteRules":[{"Code":"r2","IsEnabled":true,"Urls":["b.example"]}]}],
            "Widgets":[{"Name":"时钟","Code":"clock","ids":["1","2"],"IsEnabled":true}],
            "AppTimes":[{"PackageName":"com.example.a","IsEnabled":true,"CanUseSecond":3600}],
            "ClassTimes":[{"Code":"c1","TagName":"学习","TagId":"t1","PackageNames":["com.example.a"]}]}""")
        assertEquals("CONTROL", table.mode)
        assertEquals("AllowBluetooth", table.switchs[0].Code)
        val modeRange = table.modeRanges[0]
        // WeekDay is checked only as a value passed through unchanged.
        assertEquals(listOf("FREE", 31, "8:00", "12:00"),
            listOf(modeRange.mode, modeRange.usableTimes[0].weekDay, modeRange.usableTimes[0].start, modeRange.usableTimes[0].end))
        assertEquals("9:00", table.timeRangeRules[0].UsableTimes[0].End)
        assertEquals(listOf("a.example", "10.0.0.1"), table.siteRules[0].Urls)
        val app = table.Applications[0]
        assertEquals(listOf("app-1", "com.example.a", 3, true, true, false),
            listOf(app.id, app.PackageName, app.sort, app.isAllow, app.isSystemApp, app.isAutoInstall))
        assertEquals("b.example", app.siteRules[0].Urls[0])
        assertEquals(listOf("1", "2"), table.widgets[0].ids)
        assertEquals(3600, table.AppTimes[0].CanUseSecond)
        assertEquals("学习", table.classTimes[0].tagName)
        // keeps and appRules are absent from the JSON yet read as empty lists, not null.
        assertTrue(table.keeps.isEmpty() && table.appRules.isEmpty())

        val status = parse<DeviceStatusTable>("""{"OpenBluetooth":0}""")
        // OpenUsbDebug is absent and defaults to -1; OpenBluetooth keeps the 0 it was given.
        assertEquals(listOf(0, -1), listOf(status.OpenBluetooth, status.OpenUsbDebug))
        val pool = parse<ApplicationTable>("""{"Id":"app-1","Channel":"XS","VersionCode":2010000294,"DownloadUrl":"u","FileMd5":"m"}""")
        // The L suffix matters: versionCode is a Long, and a boxed Int would not equal it inside
        // the list.
        assertEquals(listOf("XS", 2010000294L, "u", "m"), listOf(pool.channel, pool.versionCode, pool.downloadUrl, pool.fileMd5))
        val reply = parse<BatchPreApplyResponse>("""{"Code":200,"Message":"ok","Data":{"com.example.a":"app-1"}}""")
        // Data is a map from package name to application id.
        assertEquals(listOf(200, "app-1"), listOf(reply.Code, reply.Data["com.example.a"]))
    }

    @Test
    fun isMatchComparesTheIdentityNotTheMergedValues() {
        val switch = parse<StrategyTable.SwitchItem>("""{"Code":"AllowBluetooth","IsEnabled":true}""")
        // Same Code with a different IsEnabled matches; a different Code does not.
        assertTrue(switch.IsMatch(parse<StrategyTable.SwitchItem>("""{"Code":"AllowBluetooth","IsEnabled":false}""")))
        assertFalse(switch.IsMatch(parse<StrategyTable.SwitchItem>("""{"Code":"EyeProtect","IsEnabled":true}""")))
        assertTrue(parse<StrategyTable.SiteRuleItem>("""{"Code":"r1","Urls":["a"]}""")
            .IsMatch(parse<StrategyTable.SiteRuleItem>("""{"Code":"r1","Urls":["b"]}""")))

        // Plugins match on Package and Code together; the same Code under another package does not
        // match.
        val plugin = parse<StrategyTable.PluginsItem>("""{"Package":"com.yqjc.child","Code":"wlan"}""")
        assertTrue(plugin.IsMatch(parse<StrategyTable.PluginsItem>("""{"Package":"com.yqjc.child","Code":"wlan","IsEnabled":true}""")))
        assertFalse(plugin.IsMatch(parse<StrategyTable.PluginsItem>("""{"Package":"com.other","Code":"wlan"}""")))

        assertTrue(parse<StrategyTable.AppTimesItem>("""{"PackageName":"a","CanUseSecond":60}""")
            .IsMatch(parse<StrategyTable.AppTimesItem>("""{"PackageName":"a","CanUseSecond":120}""")))
        assertTrue(parse<StrategyTable.AppKeepsBean>("""{"PackageName":"a","IsEnabled":true}""")
            .IsMatch(parse<StrategyTable.AppKeepsBean>("""{"PackageName":"a"}""")))
        assertTrue(parse<StrategyTable.ClassTimesItem>("""{"Code":"c1","TagId":"t1"}""")
            .IsMatch(parse<StrategyTable.ClassTimesItem>("""{"Code":"c1","TagId":"t2"}""")))
        // Settings with different Codes do not match, even when their Values are equal.
        assertFalse(parse<SettingItem>("""{"Code":"ForceControl","Value":"1"}""")
            .IsMatch(parse<SettingItem>("""{"Code":"DoNotLogout","Value":"1"}""")))
    }

    @Test
    fun timeDurationHoldsFromStartUntilEnd() {
        // 0:00 to 24:00 covers any moment and 0:00 to 0:00 covers none, so both results hold
        // whenever the test runs.
        assertTrue(parse<TimeDuration>("""{"Start":"0:00","End":"24:00"}""").isInDuration())
        assertFalse(parse<TimeDuration>("""{"Start":"0:00","End":"0:00"}""").isInDuration())
    }
}
