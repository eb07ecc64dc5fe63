/*
 * Runs FeedBackHttp.feedback against a FeedbackServer on port 18888, reached through the
 * imms.feedback system property. Each test checks that the message stored in MMKV is posted as
 * form fields and then cleared, and that a second send within a minute is held back.
 */
package com.valvano.matrix.util

import com.tencent.mmkv.MMKV
import com.valvano.testing.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.feedback.FeedbackServer

/**
 * The periodic feedback send, against the feedback service stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class FeedBackHttpTest {
    private lateinit var server: FeedbackServer

    @Before
    fun setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        server = FeedbackServer(18888)
        System.setProperty("imms.feedback", "http://127.0.0.1:18888/imms/feedback")
        // lastSendTime is shared by every test, so it is reset here. Otherwise a send from an
        // earlier test would hold this one back.
        FeedBackHttp.lastSendTime = 0
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("imms.feedback")
    }

    @Test(timeout = 20000)
    fun storedMessageReachesTheServiceAndIsCleared() {
        val kv = MMKV.defaultMMKV()
        kv.putString("feedbackmsg", "The preview stutters")
        kv.putString("feedbackemail", "user@example.com")
        kv.putString("uniqueID", "controller-1")

        FeedBackHttp.feedback("1.0")

        // After a send succeeds, the message is stored as an empty string. The test waits for that
        // before it reads the form.
        assertTrue(waitFor { kv.getString("feedbackmsg", null) == "" })
        val form = server.received.single()
        assertEquals("The preview stutters", form["content"])
        assertEquals("controller-1", form["unique_id"])
        assertEquals("1.0", form["version"])
    }

    @Test(timeout = 20000)
    fun aSecondSendWithinAMinuteIsHeldBack() {
        val kv = MMKV.defaultMMKV()
        kv.putString("feedbackmsg", "first")
        FeedBackHttp.feedback("1.0")
        assertTrue(waitFor { kv.getString("feedbackmsg", null) == "" })

        kv.putString("feedbackmsg", "second")
        FeedBackHttp.feedback("1.0")
        // The sleep gives a second send time to happen before the test checks that none did.
        Thread.sleep(500)
        assertEquals(1, server.received.size)
        // The held-back message stays stored for a later send.
        assertEquals("second", kv.getString("feedbackmsg", null))
    }
}
