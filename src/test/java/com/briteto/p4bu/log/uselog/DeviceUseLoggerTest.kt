/*
 * Calls each overload and helper of DeviceUseLogger once and reads back the log file. Each call
 * must have appended exactly one JSON line, in call order, with the type, title and content fields
 * each form fills. Keys a form leaves out are shown as "-", so the expected list also records
 * which slot each helper writes its text to.
 */
package com.briteto.p4bu.log.uselog

import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceUseLoggerTest {

    @Test
    fun everyFormAppendsItsEntryInOrder() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        File(RuntimeEnvironment.getApplication().filesDir, "device_use.log").delete() // the app's start logs too

        DeviceUseLogger.log(DeviceUseType.RecentAppClean)
        DeviceUseLogger.log(type = DeviceUseType.ApplicationInit, content = "started")
        DeviceUseLogger.logTitle(type = DeviceUseType.ApplicationInit, content = "Init")
        DeviceUseLogger.log(DeviceUseType.DoExecuteStrategy, "FREE", "modeChanged")
        DeviceUseLogger.logResult(DeviceUseType.Update, "fail", "timeout")
        DeviceUseLogger.logEvent(DeviceUseType.UpdateNoReDownLoad, "same version")
        DeviceUseLogger.record(DeviceUseType.StartActivity, "UninstallActivity", "open")
        DeviceUseLogger.record(DeviceUseType.PowerOn, content = "on")
        DeviceUseLogger.recordDetail(DeviceUseType.PowerOn, "Powered on")
        DeviceUseLogger.report(DeviceUseType.PowerOff, "Powered off")

        // Each line is parsed as its own JSON object, then reduced to "type|title|content" for one
        // readable comparison.
        val entries = File(LogUtils.context.filesDir, DeviceUseLogger.FILE_NAME).readLines().map {
            val o = JsonParser.parseString(it).asJsonObject
            listOf("type", "title", "content").joinToString("|") { k -> o.get(k)?.asString ?: "-" }
        }
        // Trace: log(type, a, b), logResult and record(type, a, b) fill title then content;
        // logEvent and record with only content= fill content; logTitle, recordDetail and report
        // fill title.
        assertEquals(
            listOf(
                "RecentAppClean|-|-",
                "ApplicationInit|-|started",
                "ApplicationInit|Init|-",
                "DoExecuteStrategy|FREE|modeChanged",
                "Update|fail|timeout",
                "UpdateNoReDownLoad|-|same version",
                "StartActivity|UninstallActivity|open",
                "PowerOn|-|on",
                "PowerOn|Powered on|-",
                "PowerOff|Powered off|-"
            ),
            entries
        )
    }
}
