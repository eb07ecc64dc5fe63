package com.valvano.server

import com.valvano.matrix.TestActivity
import com.valvano.testing.waitFor
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.LkCommand
import com.valvano.video.udp.ShadowSleepingSystemClock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.multiview.MultiviewUnit
import stubs.units.AvUnit
import stubs.units.UnitStandIn
import java.util.concurrent.TimeUnit

/**
 * HttpServer as the server screen's button starts it, over HTTP on 127.0.0.33:8080, against the unit
 * stand-in on 127.0.0.31-32 with broadcasts to 127.0.0.30 (where a multiview unit listens when a
 * test adds one).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSleepingSystemClock::class])
class HttpServerTest {
    private lateinit var units: UnitStandIn
    private lateinit var tx: AvUnit
    private lateinit var rx: AvUnit
    private val control = DeviceControl.get()

    @Before
    fun setUp() {
        LkConfig.broadcastIp = "127.0.0.30"
        System.setProperty("imms.http", "127.0.0.33")
        units = UnitStandIn()
        // The device list reports this TX with txId 4.
        tx = units.add("127.0.0.31", AvUnit.TYPE_TX, "TX Stage", 0, 4)
        // The RX is listed with rxId 5, and its group starts at 4, which the bad-body test checks
        // is left unchanged.
        rx = units.add("127.0.0.32", AvUnit.TYPE_RX, "RX Booth", 5, 4)
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        // This click starts the server that call() reaches, and it is kept in
        // TestActivity.httpServer.
        activity.binding.server.performClick()
    }

    @After
    fun tearDown() {
        TestActivity.httpServer?.stop()
        // The field is static and outlives this test instance, so it is cleared for the next
        // test's click.
        TestActivity.httpServer = null
        LkCommand.release()
        units.close()
        // the command socket on 9199 closes within its 100 ms receive timeout
        Thread.sleep(400)
    }

    /**
     * json parses the body anew on each access and throws if the body is not JSON.
     */
    private class Answer(val status: Int, val body: String) {
        val json get() = JSONObject(body)
    }

    private val client by lazy { OkHttpClient.Builder().readTimeout(8, TimeUnit.SECONDS).build() }

    /**
     * A null body sends the method with no body, as GET needs. The Origin header is sent only when
     * one is given.
     */
    private fun call(method: String, path: String, body: String? = null, origin: String? = null): Answer {
        val request = Request.Builder().url("http://127.0.0.33:8080$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        origin?.let { request.header("Origin", it) }
        // use closes the response after the body has been read in full.
        client.newCall(request.build()).execute().use { return Answer(it.code, it.body!!.string()) }
    }

    /**
     * Polls with waitFor's 20 s default until DeviceControl knows the unit's MAC.
     */
    private fun scanned(unit: AvUnit) = waitFor { control.getDeviceForMac2(unit.mac) != null }

    /**
     * The MAC bytes as unsigned decimals joined by commas; a byte of -1 becomes "255".
     */
    private fun macOf(unit: AvUnit) = unit.mac.joinToString(",") { (it.toInt() and 0xFF).toString() }

    @Test(timeout = 30000)
    fun theDeviceListNamesTheUnits() {
        assertTrue(scanned(tx) && scanned(rx))
        val answer = call("GET", "/devices/get-all-devices-list")
        assertEquals(200, answer.status)
        val data = answer.json.getJSONObject("data")
        val t = data.getJSONArray("TX").getJSONObject(0)
        val r = data.getJSONArray("RX").getJSONObject(0)
        assertEquals("TX Stage", t.getString("name"))
        assertEquals(4, t.getInt("txId"))
        assertEquals("RX Booth", r.getString("name"))
        assertEquals(5, r.getInt("rxId"))
    }

    @Test(timeout = 30000)
    fun rxMatchTxSwitchesTheRx() {
        assertTrue(scanned(rx))
        // Asks for RX 5 to show TX 9, and the unit's group then reads 9.
        val answer = call("POST", "/switch-signal/rx-match-tx", """[{"rxId":5,"txId":9}]""")
        assertEquals(200, answer.status)
        assertEquals(200, answer.json.getInt("code"))
        assertEquals(9, rx.groupId)
    }

    @Test(timeout = 30000)
    fun aNameChangeReachesTheUnit() {
        assertTrue(scanned(tx))
        val body = """{"mac":"${macOf(tx)}","name":"Lectern"}"""
        // a page of another site, in a browser on the LAN, is refused; the server's own page is not
        assertEquals(403, call("POST", "/name", body, "http://example.com").status)
        // The server's own origin is accepted.
        val answer = call("POST", "/name", body, "http://127.0.0.33:8080")
        assertEquals(200, answer.json.getInt("code"))
        // The name reaches the unit later, so this is polled.
        assertTrue(waitFor { tx.name == "Lectern" })
    }

    @Test(timeout = 30000)
    fun aPerDeviceRouteFindsTheRxByItsBoundId() {
        assertTrue(scanned(rx))
        // The scan binds the RX to its own ID 5 and, seen again, lists it under that ID.
        assertTrue(waitFor { call("POST", "/rx/5/change-name", "{\"name\":\"Booth B\"}").json.getInt("code") == 200 })
        assertTrue(waitFor { rx.name == "Booth B" })
        // No unit has ID 6, so the JSON code is 404. The HTTP status is not checked.
        assertEquals(404, call("POST", "/rx/6/change-name", "{\"name\":\"Booth C\"}").json.getInt("code"))
    }

    @Test(timeout = 30000)
    fun theMultiviewModeSetIsReadBack() {
        // The multiview unit listens on the broadcast address, and use closes it when the block
        // ends.
        MultiviewUnit("127.0.0.30", 18933).use {
            // The scan binds the unit to ID 256 and, seen again, lists it under that ID.
            assertTrue(waitFor { call("POST", "/multiview/256/set-mode", """{"mode":"quarter"}""").json.getInt("code") == 200 })
            val data = call("GET", "/multiview/256/get-mode").json.getJSONObject("data")
            assertEquals("quarter", data.getString("mode"))
        }
    }

    @Test(timeout = 30000)
    fun theWindowThatAsksForSoundIsTheOneThatPlaysIt() {
        MultiviewUnit("127.0.0.30", 18933).use { unit ->
            val window = """[{"txId":1,"windowId":2,"windowWidthPixel":960,"windowHeightPixel":540,""" +
                """"marginLeftPixel":0,"marginTopPixel":0,"layerNumber":1,"playSound":true}]"""
            assertTrue(waitFor { call("POST", "/multiview/256/set-windows", window).json.getInt("code") == 200 })
            // Waits until window 2 has reached the unit.
            assertTrue(waitFor { unit.windows.any { it.get("index").asInt == 2 } })
            // Only the window that asked for sound, index 2, has playSound set.
            assertEquals(listOf(2), unit.windows.filter { it.get("playSound").asBoolean }.map { it.get("index").asInt })
        }
    }

    @Test(timeout = 30000)
    fun anUnknownRouteAnswersTheNotFoundJson() {
        assertTrue(scanned(tx))
        val answer = call("POST", "/no-such-route", """{"mac":"${macOf(tx)}"}""")
        assertEquals(404, answer.status)
        assertEquals(404, answer.json.getInt("code"))
        // An unknown route still answers with the JSON shape, not just a bare 404.
        assertEquals("Not found", answer.json.getString("msg"))
    }

    @Test(timeout = 30000)
    fun anIdThatIsNotANumberGetsTheErrorAnswer() {
        // A non-numeric ID is tested in two separate route families.
        for (path in listOf("/rx/five/get-info", "/videowall/five/get-layout")) {
            val answer = call("GET", path)
            // The path is the assert message, so a failure names the route.
            assertEquals(path, 400, answer.status)
            assertEquals(400, answer.json.getInt("code"))
        }
    }

    @Test(timeout = 30000)
    fun aBodyThatIsNotJsonGetsTheErrorAnswer() {
        val answer = call("POST", "/switch-signal/rx-match-tx", "rx 5 to tx 9")
        assertEquals(400, answer.status)
        assertEquals(400, answer.json.getInt("code"))
        assertTrue(answer.json.getString("msg").isNotEmpty())
        // The group is still the initial 4, so the bad body changed nothing.
        assertEquals(4, rx.groupId)
    }
}
