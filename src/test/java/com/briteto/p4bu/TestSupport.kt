package com.briteto.p4bu

import android.os.Looper
import com.briteto.p4bu.app.managers.MdmManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** An MdmManager that hands each call, its method's name and arguments, to [onCall] and answers false, 0 or null. */
fun recordingMdmManager(onCall: (String, List<Any?>) -> Unit): MdmManager =
    Proxy.newProxyInstance(MdmManager::class.java.classLoader, arrayOf(MdmManager::class.java)) { proxy, method, args ->
        when (method.name) {
            "equals" -> return@newProxyInstance proxy === args?.get(0)
            "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
            "toString" -> return@newProxyInstance "recordingMdmManager"
        }
        onCall(method.name, args?.toList().orEmpty())
        when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            else -> null
        }
    } as MdmManager

/** An MdmManager that records the names of the methods called and answers false, 0 or null. */
fun recordingMdmManager(calls: MutableList<String>): MdmManager = recordingMdmManager { name, _ -> calls.add(name) }

/** Runs the main looper until [done] holds, for at most 20 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    assertTrue(done())
}
