/*
 * Runs the network layer against a LocalServer that pointApp makes the app's API and storage
 * target, using the real application class. It checks four things: URL building and the locale
 * language in page URLs, device registration and the id it saves, registration failing when the
 * server is down, and object storage through OssHelper. Each test starts from an empty IndexTable
 * and a fresh server, and stops the server afterwards. Registration reports through callbacks, so
 * the register helper blocks on a latch until one of them runs.
 */
package com.briteto.p4bu.network

import com.briteto.p4bu.common.oss.OssHelper
import com.briteto.p4bu.core.ApiUrls
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.DeviceUserRegistry
import com.briteto.p4bu.deviceanduser.model.IndexTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import network.ApiConfig
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = P4buApplication::class)
class LocalServerConnectionTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        // An empty index table, so no device id or storage credentials carry over from another
        // test.
        DeviceUserManager.getInstance().indexTable = IndexTable()
        server = LocalServer.start()
        // pointApp must run after start(), since it needs the server's URL.
        server.pointApp()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun apiUrlsTakeTheLocalUrlOnlyWhenTheSwitchIsTwo() {
        // With the server in use, buildUrl puts the server's base URL in front of the path.
        assertEquals(server.url + "/api/x", ApiConfig.buildUrl("/api/x"))
        // Setting the switch to 0 moves apiUrl off the local server.
        ApiUrls.INSTANCE.switchApiUrl = 0
        assertNotEquals(server.url, ApiUrls.INSTANCE.apiUrl)
    }

    @Test
    fun pageUrlsCarryTheLocaleLanguage() {
        // With Locale.CHINA as the default, both page URLs end with the language code zh.
        Locale.setDefault(Locale.CHINA)
        assertTrue(ApiUrls.INSTANCE.superUrl.endsWith("super?language=zh"))
        assertTrue(ApiUrls.INSTANCE.faqItem94Url.endsWith("&language=zh"))
    }

    @Test
    fun registrationSavesTheDeviceIdTheServerGives() {
        // Registration reads the serial number from this preference.
        PrefsHelper.getInstance().putString("serial_number_app", "SN-0001")
        val outcome = register()
        assertEquals("success", outcome)
        val deviceId = DeviceUserManager.getInstance().indexTable.DeviceId
        // The server issued exactly one id, and that id is the one saved in the index table.
        assertEquals(server.deviceIds.values.single(), deviceId)
        assertTrue(com.briteto.p4bu.common.utils.StatusReporter.instance.isReady())

        // A second registration of the same device keeps its id.
        assertEquals("success", register())
        // Registering again reuses the saved id rather than replacing it.
        assertEquals(deviceId, DeviceUserManager.getInstance().indexTable.DeviceId)
    }

    @Test
    fun registrationWithoutAServerFailsAndSavesNothing() {
        // With the server stopped, the failure callback gets code -1 and the device id stays an
        // empty string.
        server.stop()
        assertTrue(register().startsWith("fail -1"))
        assertEquals("", DeviceUserManager.getInstance().indexTable.DeviceId)
    }

    @Test
    fun objectPutThroughOssHelperReadsBack() {
        DeviceUserManager.getInstance().indexTable = IndexTable().apply {
            // Endpoint is the local server, so OssHelper uploads and downloads go to it under the
            // "kids" bucket.
            Endpoint = server.url; Bucket = "kids"; AccessKeyId = "id"; AccessKeySecret = "secret"; SecurityToken = "sts"
        }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "status.json").apply { writeText("{\"OpenBluetooth\":1}") }

        assertTrue(runBlocking { OssHelper.uploadFile("device-status/D1.json", file.path) })
        // The server holds exactly the bytes of the file under that key.
        assertArrayEquals(file.readBytes(), server.getObject("kids", "device-status/D1.json"))
        assertEquals("{\"OpenBluetooth\":1}", runBlocking { OssHelper.downloadString("device-status/D1.json") })
        // A key that was never uploaded gives null rather than an exception.
        assertNull(runBlocking { OssHelper.downloadString("device-status/none.json") })
        // baseUrl is the endpoint followed by the bucket as a path segment.
        assertEquals(server.url + "/kids", OssHelper.baseUrl)
    }

    /**
     * Registers through the registrar and returns "success" or "fail <code> <message>"; the test
     * fails if neither callback runs within ten seconds.
     */
    private fun register(): String {
        val latch = CountDownLatch(1)
        var outcome = ""
        DeviceUserRegistry.instance.registrar().registerDevice("test", "", "", "", object : DeviceUserRegistry.DeviceRegisterListener {
            override fun onRegisterSuccess(message: String) { outcome = "success"; latch.countDown() }
            override fun onRegisterFail(code: Int, message: String) { outcome = "fail $code $message"; latch.countDown() }
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return outcome
    }
}
