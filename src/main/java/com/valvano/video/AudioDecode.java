/*
 * Decodes AAC audio packets with an Android MediaCodec set up for mono 16 kHz AAC-LC. The
 * constructor creates, configures and starts the codec. decode() parses each packet's 12-byte
 * header, feeds the payload to the codec and drains all ready output on the calling thread.
 * startDecode() launches a worker that idles until stopDecode() clears isDecoding, then stops and
 * releases the codec and sets mDecoder to null, so decode() needs that worker not to have finished
 * yet.
 */
package com.valvano.video;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 音频解码
 */
public class AudioDecode {
    private final String TAG = "AudioDecode";

    private final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Wait limit in microseconds for each dequeue call, so decode() blocks only briefly per
     * buffer.
     */
    private final int DEFAULT_TIMEOUT_US = 50;
    private MediaCodec mDecoder = null;
    private BufferInfo mBufferInfo;
    private MediaFormat mFormat = null;
    private boolean isDecoding = false;
    private Queue<byte[]> mData = new ConcurrentLinkedQueue<>();

    public AudioDecode.OnErrorListener onErrorListener = null;

    public interface OnErrorListener {
        void onError(String msg);
        void onRecvData(long diff);
    }

    private String DEF_TAG = "";
    int SAMPLERATE = 16000;

    public AudioDecode() {
        try {
            mDecoder = MediaCodec.createDecoderByType(MIME_TYPE);
            mFormat = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLERATE, 1);
            mFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // Largest input the codec must accept: 32 * 1024 * 8 = 262144 bytes, so a payload up
            // to that size fits in one input buffer.
            mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 32 * 1024*8);
            switch (SAMPLERATE) {
                case 8000:
                    byte[] progData = new byte[]{};
                    ByteBuffer csd = ByteBuffer.wrap(progData);
                    mFormat.setByteBuffer("", csd);
                    break;
                case 16000:
                    progData = new byte[]{};
                    csd = ByteBuffer.wrap(progData);
                    mFormat.setByteBuffer("", csd);
                    break;
                default:
                    break;
            }
            // No output surface and no crypto, so decoded PCM comes back in ByteBuffers; start()
            // must follow configure() before any buffer is dequeued.
            mDecoder.configure(mFormat, null, null, 0);
            mDecoder.start();
            mBufferInfo = new BufferInfo();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(DEF_TAG, "[audio decode] init exception! " + e.toString());
            if (null != onErrorListener) {
                onErrorListener.onError("[audio decode] init exception! ");
            }
        }
    }

    public void setListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void startDecode() {
        isDecoding = true;
        Log.i(DEF_TAG, "[audio decode] start!");
        new Thread(new Runnable() {
            long ts = SystemClock.currentThreadTimeMillis();

            @Override
            public void run() {
                try {
                    Log.i(DEF_TAG, "[audio decode] thread is running...");
                    Thread.currentThread().setName("audioDecode");
                    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                    mData.clear();
                    // Checks the flag every 200 ms while the queue is empty; the codec is released
                    // only after the loop sees the flag cleared.
                    while (isDecoding) {
                        if (mData.size() > 0) {
                            continue;
                        } else {
                            SystemClock.sleep(200);
                            continue;
                        }
                    }
                    Log.i(DEF_TAG, "[audio decode] thread is stopping...");
                    mData.clear();
                    mDecoder.stop();
                    mDecoder.release();
                    mDecoder = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(DEF_TAG, "[audio decode] release exception! " + e.toString());
                    if (null != onErrorListener) {
                        onErrorListener.onError("audio decode exception");
                    }
                }
                Log.i(DEF_TAG, "[audio decode] thread is done.");
            }
        }).start();
    }

    public void decode(byte[] _data) {
        // Null packets and packets shorter than the 12-byte header are ignored.
        if (_data != null && _data.length >= 12) {
            final byte[] data = _data;
            // Bytes 0 to 3 hold the flags as a big-endian int; 00 00 00 02 gives 2, the
            // codec-config flag, and 00 00 00 00 gives a plain frame.
            int flags = ((data[0] << 24) & 0xFF000000) | ((data[1] << 16) & 0x00FF0000) | ((data[2] << 8) & 0x0000FF00) | ((data[3]) & 0x000000FF);
            // Bytes 4 to 11 give timeUs, which is only written to the log; the codec is queued
            // with a presentation time of 0.
            long timeUs = (long) (((long) (data[4] << 56) & 0xFF00000000000000L) | ((long) (data[5] << 48) & 0x00FF000000000000L) | ((long) (data[6] << 40) & 0x0000FF0000000000L)
                    | ((long) (data[7] << 32) & 0x000000FF00000000L) | ((long) (data[8] << 24) & 0x00000000FF000000L) | ((long) (data[9] << 16) & 0x0000000000FF0000L)
                    | ((long) (data[10] << 8) & 0x000000000000FF00L) | ((long) (data[11]) & 0x00000000000000FFL));
            // The payload follows the header, so a 100-byte packet carries 88 bytes of AAC.
            int dataLen = data.length - 12;

            // Only flags 0 and 2 reach the codec; any other value drops the packet.
            if (flags != 2 && flags != 0) {
                Log.e(TAG, "[" + timeUs + "]invalid packet! flags = " + flags);
                return;
            }

            // If no input buffer frees up within the timeout, the packet is dropped, but the
            // output drain below still runs.
            int inputBufferIndex = mDecoder.dequeueInputBuffer(DEFAULT_TIMEOUT_US);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = mDecoder.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();
                inputBuffer.put(data, 12, dataLen);
                // The size comes from the position after put, which equals dataLen; passing the
                // header flags on lets a config packet prime the decoder.
                mDecoder.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), 0, flags);
            }
            int outputBufferIndex = 0;
            // Drains every output buffer ready now; negative codes such as a format change loop
            // again, and only INFO_TRY_AGAIN_LATER ends the loop.
            do {
                outputBufferIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, DEFAULT_TIMEOUT_US);
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = mDecoder.getOutputBuffer(outputBufferIndex);
                    final byte[] chunk = new byte[mBufferInfo.size];
                    outputBuffer.get(chunk);
                    outputBuffer.clear();
                    // Each output buffer must go back to the codec or it runs out of buffers;
                    // false means nothing is rendered to a surface.
                    mDecoder.releaseOutputBuffer(outputBufferIndex, false);
                } else {
                    continue;
                }
            } while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER);
        }
    }

    public void stopDecode() {
        // Only clears the flag; the worker sees it on its next check and then releases the codec.
        isDecoding = false;
        Log.i(DEF_TAG, "[audio decode] stop!");
    }
}
