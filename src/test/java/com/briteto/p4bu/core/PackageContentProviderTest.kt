/*
 * Runs PackageContentProvider under a plain Application and reads it back through a
 * ContentResolver. Rows written with the SettingsDao show up in the status table URI and by id, a
 * path the provider does not serve fails, and getType on the open-info URI returns JSON built from
 * saved preferences. setUp registers the provider under the authority that the URI constants use,
 * so resolver calls reach it.
 */
package com.briteto.p4bu.core

import android.app.Application
import android.content.ContentUris
import android.net.Uri
import com.briteto.p4bu.ii.lib.data.PackageStatus
import com.briteto.p4bu.ii.lib.data.SettingsDb
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PackageContentProviderTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        LogUtils.init(context)
        // Queries reach the provider only under this authority, so it has to match the one in
        // STATUS_URI and OPEN_INFO_URI.
        Robolectric.setupContentProvider(PackageContentProvider::class.java, "com.look.packageprovider")
    }

    @Test
    fun packageStatusServesTheRowsSettingsDaoInserted() {
        // The returned row id is used below to build the single-row URI.
        val id = SettingsDb.getDao(context).insertPackageStatus(PackageStatus("com.example.hidden", 0))

        val names = mutableListOf<String>()
        // The table query checks with contains, so it holds no matter what other rows the table
        // has.
        context.contentResolver.query(PackageContentProvider.STATUS_URI, null, null, null, null)!!.use { c ->
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("packageName")))
        }
        assertTrue(names.contains("com.example.hidden"))

        // The appended id selects exactly the inserted row; status 0 is the value given to
        // PackageStatus.
        context.contentResolver.query(ContentUris.withAppendedId(PackageContentProvider.STATUS_URI, id), null, null, null, null)!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals("com.example.hidden", c.getString(c.getColumnIndexOrThrow("packageName")))
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("status")))
        }
    }

    @Test(expected = IllegalArgumentException::class)
    fun queryOfAnotherPathIsRefused() {
        // This path is not one the provider serves, and the test expects IllegalArgumentException
        // instead of an empty cursor.
        context.contentResolver.query(Uri.parse("content://com.look.packageprovider/briteto.info"), null, null, null, null)
    }

    @Test
    fun openInfoCarriesTheSavedDesktopData() {
        PrefsHelper.getInstance().putString("LauncherDate", "desk-42")

        // The open info is read through getType, not query; the returned string is JSON that holds
        // the LauncherDate preference under that key.
        val info = context.contentResolver.getType(PackageContentProvider.OPEN_INFO_URI)!!

        assertTrue(info, info.contains("\"LauncherDate\":\"desk-42\""))
    }
}
