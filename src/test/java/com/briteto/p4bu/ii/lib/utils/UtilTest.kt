/*
 * Downloads a local file through Util.downloadFile with the expected MD5 and checks the saved
 * copy's digest and the progress callbacks. The same call with a wrong digest must return null and
 * remove the file.
 */
package com.briteto.p4bu.ii.lib.utils

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    @Test
    fun downloadFileChecksMd5AndReportsProgress() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        // 100 000 bytes of a repeating byte pattern, written to a temp file and served through a
        // file: URI, so no network is involved.
        val source = File.createTempFile("src", ".apk").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        val url = source.toURI().toString()
        val md5 = FileUtils.getFileMD5ToString(source.path)!!
        val progress = mutableListOf<Double>()

        // The digest is passed in lower case while FileUtils reports upper case, so downloadFile
        // must compare without regard to case.
        val path = runBlocking { Util.downloadFile(url, md5.lowercase()) { progress.add(it) } }

        assertEquals(md5, FileUtils.getFileMD5ToString(path!!))
        assertEquals(0.0, progress.first(), 0.0)
        assertEquals(100.0, progress.last(), 0.0)
        // Progress starts at 0.0, ends at 100.0 and never goes down, since the list must already
        // be in sorted order.
        assertEquals(progress.sorted(), progress)

        // The second download targets the same saved path; the test expects this digest to be
        // rejected, so it returns null and the file from the first download no longer exists.
        assertNull(runBlocking { Util.downloadFile(url, "0".repeat(32)) {} })
        assertFalse(File(path).exists())
    }
}
