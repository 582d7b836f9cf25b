/*
 * Builds DataService with Robolectric, binds to it in the same process and uses it as a typed
 * key-value store through its IDataService interface. The test checks that values read back by
 * type, that an absent key returns the given default, and that count() covers all keys. A listener
 * registered for one key hears only puts to that key, as a (type, key, value) triple, and stops
 * hearing them after it is unregistered.
 */
package com.briteto.p4bu.ii.services

import android.app.Application
import android.content.Intent
import com.briteto.p4bu.core.DataChangeListener
import com.briteto.p4bu.core.IDataService
import com.briteto.p4bu.ii.lib.utils.LogUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataServiceTest {

    @Test
    fun putIsReadBackAndTheKeysListenerHearsIt() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        val service = Robolectric.buildService(DataService::class.java).create().get()
        // asInterface wraps the binder returned by onBind, so each call below goes through the
        // service's interface.
        val store = IDataService.DataServiceStub.asInterface(service.onBind(Intent()))
        val heard = mutableListOf<List<String?>>()
        val listener = object : DataChangeListener.DataChangeListenerStub() {
            override fun onDataChanged(type: String?, key: String?, name: String?) {
                heard.add(listOf(type, key, name))
            }
        }
        // Registered for "mode" only, so the puts to "other" and "ratio" must not reach it.
        store.registerListener("mode", listener)

        store.putString("mode", "CONTROL")
        store.putLong("other", 3L)
        store.putDouble("ratio", 2.5)

        assertEquals("CONTROL", store.getString("mode"))
        assertEquals(3L, store.getLong("other", 0L))
        assertEquals(2.5, store.getDouble("ratio", 0.0), 0.0)
        // "absent" was never stored, so the default passed in comes back.
        assertEquals(true, store.getBoolean("absent", true))
        // Three distinct keys were put: mode, other and ratio.
        assertEquals(3, store.count())
        // Exactly one notification: the String put to "mode", with its new value as the third
        // element.
        assertEquals(listOf(listOf<String?>("String", "mode", "CONTROL")), heard)

        store.unregisterListener("mode", listener)
        store.putString("mode", "FREE")
        // After unregistering, the put of "FREE" adds nothing, so the list keeps its single entry.
        assertEquals(1, heard.size)
    }
}
