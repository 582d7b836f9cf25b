/*
 * Checks that getFileMD5ToString returns an upper-case hex digest for a file that exists and null
 * for a path with no file.
 */
package com.briteto.p4bu.ii.lib.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class FileUtilsTest {

    @Test
    fun md5OfKnownContentIsUpperCaseHex() {
        val file = File.createTempFile("md5", ".txt").apply { writeText("hello") }
        assertEquals("5D41402ABC4B2A76B9719D911017C592", FileUtils.getFileMD5ToString(file.path))
        assertNull(FileUtils.getFileMD5ToString(File(file.parent, "missing-file").path))
    }
}
