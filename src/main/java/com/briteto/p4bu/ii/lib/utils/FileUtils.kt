/*
 * Computes a file's MD5 by streaming it through an 8 KB buffer, so a large file is never held in
 * memory at once.
 */
package com.briteto.p4bu.ii.lib.utils

import java.io.File
import java.io.IOException
import java.security.MessageDigest

object FileUtils {

    /** The file's MD5 as upper-case hex, or null when it cannot be read. */
    fun getFileMD5ToString(filePath: String): String? {
        val digest = MessageDigest.getInstance("MD5")
        try {
            File(filePath).inputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
        } catch (e: IOException) {
            return null
        }
        // Each byte becomes two upper-case hex digits, giving 32 characters; a byte of -1 prints
        // as FF.
        return digest.digest().joinToString("") { "%02X".format(it) }
    }
}
