package com.valvano.video.model

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.TextureView
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.testing.awaitFree
import com.valvano.testing.idleUntil
import com.valvano.video.CommandUdp
import com.valvano.video.DataReceiverUdp
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.units.AvUnit
import stubs.units.UnitStandIn
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Previews of a stand-in TX on 127.0.0.131 (broadcasts to 127.0.0.130, replies to 19299 and up, preview
 * to 15005 and 15028, apart from other classes) through DeviceInfo.createPlayer / PlayControll and
 * DataReceiverUdp, the decoder and the audio track being Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    private lateinit var units: UnitStandIn
    private lateinit var tx: AvUnit
    private lateinit var control: DeviceControl
    private val receivers = mutableListOf<DataReceiverUdp>()
    private val decoderInput = CopyOnWriteArrayList<ByteArray>()
    private var player: PlayControll? = null
    private val broadcastIp = LkConfig.broadcastIp
    private val commandPort = CommandUdp.MULTICAST_PORT

    @Before
    fun setUp() {
        // a DeviceControl left running by another test class keeps its own address and port
        DeviceControl.get().stopScan()
        LkConfig.broadcastIp = "127.0.0.130"
        // each test its own reply port, so a socket the app still holds from the last one is no bother
        CommandUdp.MULTICAST_PORT = 19299 + nextPort++
        awaitFree(CommandUdp.MULTICAST_PORT)
        units = UnitStandIn()
        tx = units.add("127.0.0.131", AvUnit.TYPE_TX, "TX Stage", 0, 4)
        tx.previewPort = VIDEO_PORT
        tx.audioPort = AUDIO_PORT
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, _ ->
            val frame = ByteArray(input.remaining())
            input.get(frame)
            decoderInput.add(frame)
        })
        val avc = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("video/avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                    .setProfileLevels(arrayOf()).setColorFormats(intArrayOf()).build()
            ).build()
        )
        control = DeviceControl.get()
        control.scan { }
    }

    @After
    fun tearDown() {
        // ends the players' picture request loops, which would build a new DeviceControl
        player?.onReceiveJpeg = false
        player?.release()
        PlayerLiveData.get().release()
        receivers.forEach { it.stop() }
        control.stopScan()
        units.close()
        ShadowMediaCodec.clearCodecs()
        ShadowMediaCodecList.reset()
        Thread.sleep(200)
        LkConfig.broadcastIp = broadcastIp
        CommandUdp.MULTICAST_PORT = commandPort
    }

    private fun receiver(port: Int) = DataReceiverUdp().also {
        assertTrue(it.start(port))
        receivers.add(it)
    }

    private fun txInfo(): DeviceInfo {
        assertTrue(idleUntil { control.getDeviceForMac(tx.mac) != null })
        return control.getDeviceForMac(tx.mac)!!
    }

    private fun playVideo(info: DeviceInfo): PlayControll {
        control.openPreview(info.mac)
        val textureView = TextureView(RuntimeEnvironment.getApplication())
        val p = info.createPlayer(textureView, receiver(VIDEO_PORT))!!
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 240)
        player = p
        return p
    }

    private fun idr(n: Int) = n % 25 == 0

    @Test(timeout = 60000)
    fun framesSentInSeveralPacketsReachTheDecoderWholeAndInOrder() {
        assertTrue(tx.videoPackets(0, true).size > 1)
        playVideo(txInfo())
        // from the first whole IDR frame on, 30 frames in a row
        assertTrue(idleUntil(25000) { decoderInput.size >= 40 })
        // each input is one whole frame, known by its place in its group of 25; within a group
        // the places rise (the decoder may drop a backlog before an IDR), a new group starts at 0
        val places = decoderInput.map { input -> (0 until 25).first { AvUnit.h264Frame(it, idr(it)).contentEquals(input) } }
        assertEquals(0, places[0])
        for (i in 1 until places.size) {
            assertTrue("${places[i - 1]} then ${places[i]}", places[i] > places[i - 1] || places[i] == 0)
        }
        assertTrue(places.count { it == 0 } >= 2)
    }

    @Test(timeout = 60000)
    fun aPacketWithAnotherCrcIsDropped() {
        // a unit with a manager keeps its account crc
        tx.managerName = "admin"
        tx.managerPwd = "secret"
        tx.crc = 0x1234
        val p = playVideo(txInfo())
        idleUntil(3000) { false }
        assertEquals(0, decoderInput.size)
        assertFalse(p.hasFrame)
        tx.crc = LkConfig.crc
        assertTrue(idleUntil(15000) { p.hasFrame })
    }

    @Test(timeout = 60000)
    fun audioPacketsReachTheAudioTrack() {
        val written = CopyOnWriteArrayList<ByteArray>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written.add(data.clone()) }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            PlayerLiveData.get().audioReceiverUdp = receiver(AUDIO_PORT)
            PlayerLiveData.get().playAudio(txInfo())
            assertTrue(idleUntil(20000) { written.size >= 3 })
            val pcm = written.last()
            assertTrue((0..5000).any { AvUnit.pcm(it).contentEquals(pcm) })
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test(timeout = 60000)
    fun aScreenshotOfAPlayingPreviewGivesABitmap() {
        val p = playVideo(txInfo())
        assertTrue(idleUntil(25000) { p.screenShotSucc })
        PlayerLiveData.get().addPlayer(p.getGroupId(), p)
        PlayerLiveData.get().startScreenShot(p.getGroupId())
        val shot = p.getScreenShot()
        assertNotSame(p.blackBitmap, shot)
        assertEquals(p.bitmap.width, shot.width)
    }

    companion object {
        private var nextPort = 0
        const val VIDEO_PORT = 15005
        const val AUDIO_PORT = 15028
    }
}
