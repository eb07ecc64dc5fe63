/*
 * Wraps an Android MediaCodec H.264 encoder that takes raw YUV frames from a caller and hands
 * encoded frames to a listener on a separate thread. The constructor configures and starts the
 * codec, but encode accepts frames only after startEncode sets isRunning and launches the
 * "videoSend" thread. Each encode call queues one frame, then drains output until the codec
 * reports none ready. Each output becomes a byte array with a 12-byte header (4-byte flags, 8-byte
 * presentation time) and goes into the shared queue mData. The sender thread polls that queue and
 * calls the current listener; once stopEncode clears isRunning, that thread leaves its loop and
 * releases the codec.
 */
package com.valvano.video;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * H.264视频编码
 */
public class VideoEncode {
    private final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    /**
     * Wait of 250 000 microseconds for a free input buffer in encode; if none frees up in time,
     * that frame is not queued but pending output is still drained.
     */
    private final long DEFAULT_TIMEOUT_US = 250000;

    private MediaCodec mEncoder;
    private MediaFormat mFormat;
    private MediaCodec.BufferInfo mBufferInfo;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mFrameRate = 0;
    private int mBitRate = 0;
    /**
     * Holds System.nanoTime()/1000, so microseconds; 0 marks it unset, and each frame's pts is
     * measured from it.
     */
    private long mTimestampMs = 0;
    /**
     * Gates encode and keeps the sender thread alive; volatile so the thread started in
     * startEncode sees the write made by stopEncode.
     */
    public volatile boolean isRunning;

    public boolean sIsRecoding;
    private OnVideoEncode videoEncode = null;
    /**
     * Shared between encode as producer and the sender thread as consumer; put blocks the encoding
     * thread once 500 frames are waiting.
     */
    private ArrayBlockingQueue<byte[]> mData = new ArrayBlockingQueue<byte[]>(500);

    /**
     * Counts encode calls that pass the state check; every third one is dropped.
     */
    private int mFrameCount = 0;
    private byte[] bdata;
    int Spslen, Ppslen;
    /**
     * Latest codec-config output, kept so key frames can be prefixed with it; static, so all
     * instances share it, and startEncode resets it to null.
     */
    public static byte[] mCodecConfig;
    /**
     * When true and bdata is non-null, encode feeds bdata to the codec instead of the caller's
     * frame.
     */
    public static boolean sendBlackData;
    /**
     * Filled by spsPpsInit from each config buffer; static and public, so they hold the last
     * values parsed by any instance.
     */
    public static byte[] Sps, Pps;
    private int mInputVideoFormat = 0;//input image format
    private int mEncodeConfigFormat = 0;//encode support format

    /**
     * Defaults to 1920x1080 at 30 fps and 1 500 000 bits per second.
     */
    public VideoEncode(int videoFormat) {
        this(1920, 1080, 30, 1500000, videoFormat);
    }

    public VideoEncode(int width, int height, int frameRate, int bitRate, int videoFormat) {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mBitRate = bitRate;
        mTimestampMs = 0;
        mData.clear();
        mInputVideoFormat = videoFormat;

        // NV21 input maps to the semi-planar YUV420 color format; any other value asks the codec
        // for the flexible YUV420 layout.
        if(mInputVideoFormat == ImageFormat.NV21){
            mEncodeConfigFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        } else {
            mEncodeConfigFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        }
        initVideoEncode();
        initBlackData();
    }

    private static final String DEF_TAG = "11";

    private void initVideoEncode() {
        // Bit rate is logged in whole Mbps by integer division, so the default 1 500 000 shows as
        // 1.
        Log.i(DEF_TAG, "[video encode] " + mWidth + "x" + mHeight + "@" + mFrameRate + "fps. " + mBitRate / 1000000 + "Mbps.");
        try {
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mFormat = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
            mFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
            mFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mEncodeConfigFormat);
            // Requests a key frame every second, so a receiver joining mid-stream waits about a
            // second for a frame that carries the codec config.
            mFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            mEncoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();

            mBufferInfo = new MediaCodec.BufferInfo();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(DEF_TAG, "[video encode] init exception! " + e.toString());
        }
    }

    /**
     * Clears the flag and drops the listener; the codec is released later by the sender thread
     * once it sees isRunning false, so nothing is released if startEncode was never called.
     */
    public void stopEncode() {
        isRunning = false;
        setOnVideoEncodeListener(null);
    }

    /**
     * Runs on the sender thread after its loop ends; stop and release errors are logged rather
     * than thrown.
     */
    private void release() {
        try {
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(DEF_TAG, "[video encode] release exception! " + e.toString());
        }
        mData.clear();
        Log.i(DEF_TAG, "[video encode] stop! bdata=" + bdata);
    }

    /**
     * Swaps each byte pair in the interleaved chroma plane in place, turning NV21 (V,U) into NV12
     * (U,V) order, and returns the same array. For 4x2 the chroma starts at 8 and holds 4 bytes,
     * so pairs 8-9 and 10-11 swap.
     */
    public byte[] NV21_TO_YUV420SP(int width, int height, byte[] yuv420sp) {
        byte[] data = yuv420sp;
        byte tmp;
        int uvoffset = width * height;
        for (int i = 0; i < uvoffset / 2; i += 2) {
            tmp = yuv420sp[uvoffset + i];
            data[uvoffset + i] = yuv420sp[uvoffset + i + 1];
            data[uvoffset + i + 1] = tmp;
        }
        return data;
    }

    /**
     * Returns false only when the codec is missing or encoding has not started; dropped frames and
     * caught exceptions still return true.
     */
    public boolean encode(byte[] data) {
        if (mEncoder == null || !isRunning) {
            Log.e(DEF_TAG, "[video encode] invalid state!");
            return false;
        }
        //每3帧丢弃1帧
        mFrameCount++;
        // The counter is incremented first, so calls 3, 6, 9 and so on are skipped; a 30 fps
        // source leaves 20 frames per second.
        if (mFrameCount % 3 == 0) {
            return true;
        }

        try {
            // The first accepted frame fixes time zero, so it gets pts 0 and later frames carry
            // elapsed microseconds.
            if (0 == mTimestampMs) {
                mTimestampMs = System.nanoTime() / 1000;
            }
            long pts = System.nanoTime() / 1000 - mTimestampMs;
            int inputBufferIndex = mEncoder.dequeueInputBuffer(DEFAULT_TIMEOUT_US);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = mEncoder.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();

                if (sendBlackData && bdata != null) {
                    inputBuffer.put(bdata);
                } else {
                    inputBuffer.put(data);
                }

                mEncoder.queueInputBuffer(inputBufferIndex, 0, data.length, pts, 0);
            }

            int outputBufferIndex;
            do {
                // Waits up to 1 ms per dequeue; the loop ends only on -1 (no output ready), so
                // other negative codes such as a format change just lead to another try.
                outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, 1000);
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = mEncoder.getOutputBuffer(outputBufferIndex);

                    ByteBuffer byteBuffer;
                    // Any buffer with the config flag set takes this branch, even if other flags
                    // are set too.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Header is 4 bytes of flags plus 8 bytes of time, then the config bytes;
                        // a 30-byte config yields a 42-byte array.
                        byteBuffer = ByteBuffer.allocate(12 + mBufferInfo.size);
                        byteBuffer.putInt(mBufferInfo.flags);
                        byteBuffer.putLong(mBufferInfo.presentationTimeUs);

                        mCodecConfig = new byte[mBufferInfo.size];
                        outputBuffer.get(mCodecConfig, 0, mBufferInfo.size);

                        // Refreshes the static Sps and Pps arrays from this config.
                        spsPpsInit(mCodecConfig);

                        // Reading into mCodecConfig advanced the buffer position, so it is rewound
                        // before the same bytes are copied again after the header.
                        outputBuffer.position(0);
                        outputBuffer.get(byteBuffer.array(), 12, mBufferInfo.size);
                        mData.put(byteBuffer.array());
                    } else if (mBufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                        // Layout is header, saved config, then frame data; it needs mCodecConfig
                        // set by an earlier config buffer in this run.
                        byteBuffer = ByteBuffer.allocate(12 + mCodecConfig.length + mBufferInfo.size);
                        byteBuffer.putInt(mBufferInfo.flags);
                        byteBuffer.putLong(mBufferInfo.presentationTimeUs);

                        byteBuffer.put(mCodecConfig);
                        // The header and config were written with put, so the frame is copied into
                        // the backing array right after them at offset 12 plus the config length.
                        outputBuffer.get(byteBuffer.array(), 12 + mCodecConfig.length, mBufferInfo.size);
                        mData.put(byteBuffer.array());
                    } else {
                        byteBuffer = ByteBuffer.allocate(12 + mBufferInfo.size);
                        byteBuffer.putInt(mBufferInfo.flags);
                        byteBuffer.putLong(mBufferInfo.presentationTimeUs);

                        outputBuffer.get(byteBuffer.array(), 12, mBufferInfo.size);
                        mData.put(byteBuffer.array());
                    }

                    if (sIsRecoding) {
                        record(outputBuffer, mBufferInfo.flags);
                    }

                    outputBuffer.clear();
                    // Hands the buffer back to the codec for reuse; nothing is rendered since no
                    // surface was configured.
                    mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                }
            } while (outputBufferIndex != -1);

            return true;
        } catch (Exception e) {
            Log.e(DEF_TAG, "[video encode] exception! " + e.toString());
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Clears config left from a previous run so key frames are not prefixed with old SPS/PPS,
     * empties the queue, then starts the consumer thread.
     */
    public void startEncode() {
        mCodecConfig = null;
        mData.clear();
        isRunning = true;
        Log.e(DEF_TAG, "[video encode] start!");

        new Thread(() -> {
            Thread.currentThread().setName("videoSend");
            while (isRunning) {
                // Sleeps 20 ms when empty instead of blocking, so the loop notices isRunning going
                // false within about that time.
                if (mData.size() <= 0) {
                    SystemClock.sleep(20);
                    continue;
                }

                byte[] poll = mData.poll();
                // Reads the listener once into a local so clearing it between the null check and
                // the call cannot cause a null dereference; while it is null, polled frames are
                // discarded.
                OnVideoEncode listener = videoEncode;
                if (poll != null && listener != null) {
                    listener.onEncodeFrame(poll);
                }
            }

            // Pending frames are discarded and the codec released on this thread once the loop
            // ends.
            mData.clear();
            release();

        }).start();

        Log.e("is record:", sIsRecoding + "");
    }

    public boolean isEncodeStart() {
        return isRunning;
    }

    /**
     * Scans for 00 00 00 01 start codes and classifies each by the next byte; SPS runs from its
     * start code to the byte before the PPS start code, and PPS runs to the end. Example: 20 bytes
     * with SPS at 0 and PPS at 12 give Spslen 12 and Ppslen 8. If either is not found, Sps and Pps
     * keep their previous values.
     */
    private void spsPpsInit(byte[] configbyte) {
        int spsStart = -1, ppsStart = -1, spsEnd = -1, length = configbyte.length - 1;
        for (int i = 0; i < configbyte.length; i++) {
            if (configbyte[i] == 0 && configbyte[i + 1] == 0 && configbyte[i + 2] == 0 && configbyte[i + 3] == 1) {
                byte nalType = configbyte[i + 4];
                if (nalType == 0x67) { //sps
                    spsStart = i;
                } else if (nalType == 0x68) {//pps
                    ppsStart = i;
                    spsEnd = i - 1;
                }
            }
        }

        if (spsStart == -1 || ppsStart == -1 || spsEnd == -1) {
            return;
        }

        Spslen = spsEnd - spsStart + 1;
        Ppslen = length - ppsStart + 1;
        Sps = new byte[Spslen];
        Pps = new byte[Ppslen];

        System.arraycopy(configbyte, spsStart, Sps, 0, Spslen);
        System.arraycopy(configbyte, ppsStart, Pps, 0, Ppslen);
    }

    private void initBlackData() {
    }

    /**
     * Returns null when the bitmap is missing or smaller than the requested size; a larger bitmap
     * contributes only its top-left width x height pixels.
     */
    private byte[] bitmapToNv21(Bitmap bitmap, int width, int height) {
        if (null == bitmap || bitmap.getWidth() < width || bitmap.getHeight() < height) {
            return null;
        }
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        return argbToNv21(argb, width, height);
    }

    /**
     * Writes a full-resolution Y plane, then V,U pairs taken from pixels on even rows at even
     * index, stopping once uvIndex reaches the array length minus 2.
     */
    private byte[] argbToNv21(int[] argb, int width, int height) {
        int frameSize = width * height;

        int yIndex = 0;
        int uvIndex = frameSize;

        int R, G, B, Y, U, V;
        int index = 0;
        byte[] nv21 = new byte[frameSize * 3 / 2];
        for (int j = 0; j < height; j++) {   //高
            for (int i = 0; i < width; i++) { //宽
                // Alpha is ignored; each channel is masked out of the packed ARGB int.
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff);

                // well known RGB to YUV algorithm
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // Clamps to 0..255 before the narrowing cast so an out-of-range value cannot wrap.
                nv21[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                if (j % 2 == 0 && index % 2 == 0 && uvIndex < frameSize * 3 / 2 - 2) {
                    // V before U is the NV21 byte order.
                    nv21[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    nv21[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }
                index++;
            }
        }
        return nv21;
    }

    public void record(ByteBuffer data, int flag) {
    }

    /**
     * Called on the videoSend thread with each framed buffer: flags, presentation time, then
     * payload.
     */
    public interface OnVideoEncode {
        /**
         * @param data 编码后的视频数据
         */
        void onEncodeFrame(byte[] data);
    }

    /**
     * Applies from the next frame the sender thread polls.
     */
    public void setOnVideoEncodeListener(OnVideoEncode listener) {
        videoEncode = listener;
        Log.i(DEF_TAG, "[video encode] set listener " + listener);
    }

}
