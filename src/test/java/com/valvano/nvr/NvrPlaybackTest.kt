package com.valvano.nvr

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import com.valvano.nvr.video.DownloadUtil
import com.valvano.nvr.video.VideoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import stubs.nvr.NvrStandIn
import java.io.File
import java.time.Duration
import java.util.Collections

/**
 * Playback of a recording from the NVR stand-in: VideoPlayer fetches config.txt and the .h265
 * files it names over HTTP and hands their frames, decrypted, to the H.265 decoder.
 */
@RunWith(RobolectricTestRunner::class)
class NvrPlaybackTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var nvr: NvrStandIn
    private var player: VideoPlayer? = null
    private val decoded = Collections.synchronizedList(mutableListOf<ByteArray>())

    @Before
    fun setUp() {
        nvr = NvrStandIn("127.0.0.31", tmp.newFolder("nvr")).start()
        ShadowMediaCodec.addDecoder("video/hevc", ShadowMediaCodec.CodecConfig(102 * 1024, 102 * 1024) { input, _ ->
            val bytes = ByteArray(input.remaining())
            input.get(bytes)
            decoded.add(bytes)
        })
    }

    @After
    fun tearDown() {
        player?.stop()
        nvr.close()
        ShadowMediaCodec.clearCodecs()
    }

    /**
     * Runs the main looper, where the decoder hands back its buffers, and moves the device clock
     * along with the real one, which paces playback.
     */
    private fun idleFor(millis: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        var last = System.currentTimeMillis()
        while (last < end && !done()) {
            Thread.sleep(2)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }
    }

    @Test(timeout = 60_000)
    fun playbackDownloadsTheRecordingAndDecodesItsFramesInOrder() {
        // 4 s at 10 frames/s in two files: 30 frames, then 10.
        nvr.segmentMillis = 3000
        val start = 1_700_000_000_000L
        val record = nvr.addRecording(byteArrayOf(1, 2, 3, 4, 5, 6), 5, start, start + 4000)

        val textureView = TextureView(RuntimeEnvironment.getApplication())
        val player = VideoPlayer(textureView)
        this.player = player
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1920, 1080)
        player.prepare()
        idleFor(500)

        player.rootPath = tmp.newFolder("cache").absolutePath
        player.totalDuration = 4000
        player.playUrl("127.0.0.31", record.fileName())
        idleFor(30_000) { player.finished }
        idleFor(1000)

        // Each frame reaches the decoder decrypted, an H.265 NAL unit that names its frame number
        // at bytes 6-7. Frames come in order from the first I frame on, through both files; the
        // decoder may drop a backlog while its one test buffer is busy, never reorder.
        decoded.forEach { assertEquals(listOf<Byte>(0, 0, 0, 1), it.take(4)) }
        val frameNos = decoded.map { (it[6].toInt() and 0xff) or ((it[7].toInt() and 0xff) shl 8) }
        assertEquals(1, frameNos.first())
        assertEquals(frameNos.sorted().distinct(), frameNos)
        assertTrue("second file reached: $frameNos", frameNos.last() > 30)
        assertTrue("frames fed: $frameNos", frameNos.size >= 20)
    }

    @Test(timeout = 30_000)
    fun aDownloadThatFailedIsTriedAgainOnTheNextCall() {
        // a file the NVR doesn't have: each call gets its answer, not only the first
        val failed = Collections.synchronizedList(mutableListOf<String>())
        val listener = object : DownloadUtil.OnDownloadListener {
            override fun onDownloadSuccess(urlSrc: String) {}
            override fun onDownloading(progress: Int) {}
            override fun onDownloadFailed(msg: String) { failed.add(msg) }
        }
        repeat(2) { n ->
            DownloadUtil.get().download("http://127.0.0.31:8080/storage/none/1", File(tmp.root, "1").path, listener)
            idleFor(5000) { failed.size > n }
        }
        assertEquals(2, failed.size)

        // playing a recording whose list the NVR doesn't have ends in the NVR's answer, not a wait
        val player = VideoPlayer(TextureView(RuntimeEnvironment.getApplication()))
        this.player = player
        val codes = Collections.synchronizedList(mutableListOf<Int>())
        player.listener = VideoPlayer.Listener { code, _ -> codes.add(code) }
        player.rootPath = tmp.newFolder("cache").absolutePath
        player.playUrl("127.0.0.31", "storage/none")
        idleFor(5000) { codes.isNotEmpty() }
        assertEquals(listOf(406), codes)
    }
}
