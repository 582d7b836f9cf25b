/*
 * Tests StorageMonitor's free-space check and StorageScanHelper's file tree on Robolectric. Free
 * space is faked with ShadowStatFs on the data directory. The result is read from the started
 * activities and from DeviceUseLogger's file, which setUp deletes so that log() sees only this
 * test's entries. The channel flags are set to the kids channel for each test and restored
 * afterwards, since ChannelConfig outlives a test.
 */
package app.storage

import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.log.uselog.DeviceUseLogger
import com.briteto.p4bu.setting.activity.StorageManagerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageMonitorTest {

    private lateinit var app: Application
    /**
     * These are taken when the test object is built, before setUp changes them, so that tearDown
     * can restore the flags.
     */
    private val savedKids = ChannelConfig.isKidsChannel
    private val savedGeneral = ChannelConfig.isGeneralChannel

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        LogUtils.init(app)
        File(app.filesDir, DeviceUseLogger.FILE_NAME).delete()
        ChannelConfig.isKidsChannel = true
        ChannelConfig.isGeneralChannel = false
        // Clears a skip flag that a previous test may have left set.
        StorageMonitor.INSTANCE.setSkipNextCheck(false)
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    @After
    fun tearDown() {
        ChannelConfig.isKidsChannel = savedKids
        ChannelConfig.isGeneralChannel = savedGeneral
    }

    /** 64 GB of 4 KB blocks with [freeBlocks] available. */
    private fun storage(freeBlocks: Int) {
        // registerStats takes the total, free and available block counts; free and available are
        // set to the same value.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 * 1024 * 1024, freeBlocks, freeBlocks)
    }

    private fun log(): String = File(app.filesDir, DeviceUseLogger.FILE_NAME).let { if (it.exists()) it.readText() else "" }

    @Test
    fun storageBelowTheThresholdOpensTheStorageScreenAndLogsThePercentage() {
        storage(256 * 1024) // 1 GB of 64: 1.5625 %

        StorageMonitor.INSTANCE.checkStorage(true)

        assertEquals(StorageManagerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(log(), log().contains("MemoryAlarmTip"))
        assertTrue(log(), log().contains("1.5625%"))
    }

    @Test
    fun enoughStorageOpensNothing() {
        // 32 GB free of 64, which is 50 %, must open nothing.
        storage(8 * 1024 * 1024) // 32 GB free

        StorageMonitor.INSTANCE.checkStorage(true)

        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun veryLowStorageOpensTheScreenEvenWithoutAlarms() {
        storage(256 * 1024)

        // At 1.5625 %, even a check without alarms opens the storage screen. It logs
        // MemoryAlarmClean instead of MemoryAlarmTip.
        StorageMonitor.INSTANCE.checkStorage(false)

        assertEquals(StorageManagerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(log().contains("MemoryAlarmClean"))
    }

    @Test
    fun aSkippedCheckOpensNothingOnce() {
        storage(256 * 1024)
        StorageMonitor.INSTANCE.setSkipNextCheck(true)

        // The skip flag holds for one check only: the first check is skipped, and the second opens
        // the screen.
        StorageMonitor.INSTANCE.checkStorage(true)
        assertNull(shadowOf(app).nextStartedActivity)

        StorageMonitor.INSTANCE.checkStorage(true)
        assertEquals(StorageManagerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theMinuteTickStartedWithTheAppChecksStorage() {
        storage(256 * 1024)
        // No check has run in this test's minute yet.
        StorageMonitor::class.java.getDeclaredField("lastCheckTime").apply { isAccessible = true }.setLong(StorageMonitor.INSTANCE, 0L)

        // This test registers no receiver, so the tick reaches only one that the application set
        // up. Idling the looper delivers it.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(StorageManagerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theScanTreeGroupsFilesUnderTheirDirectoriesLargestFirst() {
        // Sizes are in bytes. a/one.jpg (10), a/b/two.mp4 (20) and a/report.xlsb (1) add up to the
        // 31 expected for a. The 100 bytes of skip.xyz are left out, because its extension is not
        // among getFileExtensions.
        val root = File(app.cacheDir, "scan").apply { deleteRecursively(); mkdirs() }
        File(root, "a/b").mkdirs()
        File(root, "top.txt").writeBytes(ByteArray(5))
        File(root, "a/one.jpg").writeBytes(ByteArray(10))
        File(root, "a/b/two.mp4").writeBytes(ByteArray(20))
        File(root, "a/b/skip.xyz").writeBytes(ByteArray(100))
        File(root, "a/report.xlsb").writeBytes(ByteArray(1))

        val found = com.dhl.filescanner.FileScanner.scan(root.path, StorageScanHelper.INSTANCE.getFileExtensions())
        @Suppress("UNCHECKED_CAST")
        val tree = StorageScanHelper.INSTANCE.getScannedFiles(root.path, found) as List<com.briteto.p4bu.setting.bean.StorageFileItem>

        // The tree is ordered largest first, so a at 31 bytes comes before top.txt at 5.
        assertEquals(listOf(root.path + "/a", root.path + "/top.txt"), tree.map { it.path })
        assertEquals(31L, tree[0].size)
        assertTrue(tree[0].isDir)
        // Within a, the only directory child is a/b.
        assertEquals(listOf(root.path + "/a/b"), tree[0].children.filter { it.isDir }.map { it.path })
    }
}
