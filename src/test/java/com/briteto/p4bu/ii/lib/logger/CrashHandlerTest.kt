/*
 * Checks that installing the crash report makes CrashHandler the default uncaught-exception
 * handler, and that one crash passed to it does three things. It sets the crashed flag in
 * preferences, appends the exception message to the device-use log file, and forwards the same
 * throwable to the handler that was installed before it. The test swaps in a recording handler
 * first and puts the real one back afterwards, so later tests in the JVM get their handler back.
 */
package com.briteto.p4bu.ii.lib.logger

import android.app.Application
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.log.devicestate.DeviceStateRecorder
import com.briteto.p4bu.log.uselog.DeviceUseLogger
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {

    private lateinit var app: Application
    /**
     * Captured when the test instance is built, before setUp replaces it, so tearDown can restore
     * the runner's own handler.
     */
    private val saved = Thread.getDefaultUncaughtExceptionHandler()
    private val handedOn = ArrayList<Throwable>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        LogUtils.init(app)
        // The log file and the crashed flag are cleared first, so the assertions can only pass on
        // what this crash wrote.
        File(app.filesDir, DeviceUseLogger.FILE_NAME).delete()
        PrefsHelper.getInstance().putBoolean(DeviceStateRecorder.KEY_CRASHED, false)
        // Stands in as the previous handler: CrashHandler must capture it when installed, and each
        // throwable it forwards lands in handedOn.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
    }

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved)
    }

    @Test
    fun aCrashIsLoggedRecordedAndHandedOn() {
        // Installing must happen after the stub above is set, or CrashHandler would chain to the
        // runner's handler instead of the recorder.
        P4buApplication.iMdmManager.initCrashReport()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertSame(CrashHandler.getInstance(), handler)

        val crash = IllegalStateException("boom in test")
        handler!!.uncaughtException(Thread.currentThread(), crash)

        assertTrue(PrefsHelper.getInstance().getBoolean(DeviceStateRecorder.KEY_CRASHED, false))
        assertTrue(File(app.filesDir, DeviceUseLogger.FILE_NAME).readText().contains("boom in test"))
        // single() also fails if the crash was forwarded more than once.
        assertSame(crash, handedOn.single())
    }
}
