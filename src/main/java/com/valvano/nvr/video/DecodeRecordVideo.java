/*
 * Feeds H.265 frames to an asynchronous MediaCodec decoder that renders onto a Surface. The codec
 * is built on a worker thread. Its Callback queues each free input-buffer index in indexQueue and
 * sets isAvalible, and putData accepts nothing until that flag is set. putData buffers frames in
 * mData, drops the backlog on overflow or on a new type-1 frame, and passes the oldest frame to
 * decodeAsync while a free index exists. decodeAsync swaps the cipher when the crc changes,
 * decrypts, skips frames after a numbering gap, and queues the payload. stopDecode resets all
 * state and releases the codec.
 */
package com.valvano.nvr.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.valvano.nvr.AesUtil;
import com.valvano.video.model.FrameInfo;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DecodeRecordVideo {

    public interface ErrorListener {
        void onError(String msg);
    }

    private final String MIME_TYPE = "video/hevc"; // H.265
    private final long DEFAULT_TIMEOUT_US = 15000;

    private MediaCodec mDecoder = null;
    private MediaFormat mFormat = null;
    private final Queue<byte[]> mData = new ConcurrentLinkedQueue<byte[]>();
    private Queue<Integer> indexQueue = new ConcurrentLinkedQueue<Integer>();
    private MediaCodec.BufferInfo mBufferInfo;
    private Surface mSurface = null;
    private String DEF_TAG = "11";
    public int mWidth = 1280;
    public int mHeight = 720;
    private final boolean async = true;
    public boolean isAvalible = false;
    public boolean ouputAvalible = false;
    public String name = "default";
    public boolean onlyIfram = false;
    public boolean playOnPrepare = true;
    public int cacheFrameMax = 4;
    public int cachePlaySize = 0;
    public int decodeOutimeCount;
    public ErrorListener errorListener;

    public void setSurface(Surface surface) {
        mSurface = surface;
        if (playOnPrepare) {
            initVideoDecode();
        }
    }

    /**
     * Returns before the codec exists, because creation, configuration and start run on a new
     * thread. isAvalible stays false until the codec first offers an input buffer. An earlier
     * decoder is released first, unless test is set, in which case the call does nothing. On
     * failure the partly built codec is released and mDecoder is left null, so isRuning reports
     * false.
     */
    public void initVideoDecode() {
        if (mDecoder != null) {
            if (test) {
                return;
            }
            mDecoder.release();
            Log.e("decode", " init relese: ");
        }
        Log.e("decodeRecord", "init: " + name);
        isAvalible = false;
        isLostFrame = false;
        lastFrameNo = 0;
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    indexQueue = new ConcurrentLinkedQueue<>();
                    mDecoder = MediaCodec.createDecoderByType(MIME_TYPE);
                    if (async) {
                        mDecoder.setCallback(new Callback());
                    }

                    mFormat = MediaFormat.createVideoFormat(MIME_TYPE, 720, 480);
                    mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 102 * 1024);
                    mDecoder.configure(mFormat, mSurface, null, 0);
                    dropFrameCount = 0;
                    mDecoder.start();
                    mBufferInfo = new MediaCodec.BufferInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(DEF_TAG, "[video decode] init exception! " + e.toString());
                    if (mDecoder != null) {
                        mDecoder.release();
                    }
                    mDecoder = null;
                }
            }
        }.start();
    }

    public MediaCodecInfo getCodecInfo() {
        MediaCodecInfo info = mDecoder.getCodecInfo();
        System.out.println("code name:" + info.getName());
        return mDecoder.getCodecInfo();
    }

    /**
     * Frames are dropped until a type-1 frame arrives whose byte 4 is not 1, which sets
     * hasCodecConfig. A type-1 frame with byte 4 equal to 1 clears it again. Synchronized so the
     * queue and the flag change under one producer at a time.
     */
    public synchronized void putData(byte[] data) {
        if (!isAvalible) {
            return;
        }
        byte frameType = data[6];
        if (frameType == 1) {
            if (data[4] == 1) {
                hasCodecConfig = false;
            } else {
                hasCodecConfig = true;
            }
        }
        if (!hasCodecConfig) {
            return;
        }
        if (frameType == 1 && mData.size() > 1) {
            //expire old data
            Log.e("decode", name + ":drop frame count:" + mData.size());
            mData.clear();
        }
        mData.add(data);
        // With cachePlaySize 0, one free index is enough: the oldest queued frame is decoded at
        // once. With no free index it waits in mData.
        if (indexQueue.size() > cachePlaySize && mData.size() > 0) {
            decodeAsync(mData.poll());
        }
        // With cacheFrameMax 4, the fifth pending frame flushes all five, including the one just
        // added, and dropFrameCount grows by 4.
        if (mData.size() > cacheFrameMax) {
            long newFrameNo = FrameInfo.Companion.getFrameNo(data);
            Log.e("decode", name + ":drop frameNo" + newFrameNo + "," + data[6]);
            dropFrameCount += cacheFrameMax;
            mData.clear();
        }

    }

    //====异步解码

    int index = 0;

    class Callback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            //将编码器可用的索引入列
            indexQueue.add(index);
            if (!isAvalible) {
                Log.e("video decode", "onInputBufferAvailable :" + name);
            }
            isAvalible = true;
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // The true flag renders the decoded picture to the Surface given to configure.
            // ouputAvalible records that at least one picture was shown.
            if (isAvalible) {
                try {
                    codec.releaseOutputBuffer(index, true);
                    ouputAvalible = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.e("video decode", "callback onError");
            if (errorListener != null) {
                errorListener.onError(e.getMessage());
            }
            e.printStackTrace();
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.e("video decode", "onOutputFormatChanged:" + format.getInteger(MediaFormat.KEY_WIDTH) + "," + format.getInteger(MediaFormat.KEY_HEIGHT));

        }
    }

    //====异步解码就绪

    AesUtil cipher = AesUtil.buildAes(0);


    int crc = 0;

    boolean test = false;
    int dropFrameCount = 0;

    /**
     * Each putData overflow adds cacheFrameMax, and each decodeAsync call resets the count. With
     * cacheFrameMax 4, this becomes true after 61 overflows (244 > 240) with no decode in between.
     */
    public boolean isError() {
        return dropFrameCount > cacheFrameMax * 60;
    }

    long lastFrameNo = 0;
    boolean hasCodecConfig = false;

    /**
     * An input index is taken only after the skip check. On the other failing paths the index is
     * put back, so codec buffers are not lost.
     */
    public void decodeAsync(byte[] data) {
        dropFrameCount = 0;
        if (data == null) {
            Log.e("decode", "data is null");
            return;
        }
        FrameInfo frame = new FrameInfo(data);
        // The cipher is rebuilt only when a frame's crc differs from the current one, so a run of
        // frames reuses it.
        if (frame.getCrc() != cipher.getCrc()) {
            crc = frame.getCrc();
            cipher = AesUtil.buildAes(crc);
        }

        int decryptSize = cipher.decrypt(data);

        // Example: lastFrameNo 10 and frameNo 13 add 2; consecutive numbers add 0. A gap on a
        // non-slice frame starts skipping.
        decodeOutimeCount += frame.getFrameNo() - lastFrameNo - 1;
        if (!frame.isSlice() && frame.getFrameNo() - lastFrameNo > 1) {
            isLostFrame = true;
            Log.e("decode", name + ":decode time out frameNo:" + frame.getFrameNo() + ",lastFrameNo:" + lastFrameNo);
        }

        lastFrameNo = frame.getFrameNo();
        // Precedence makes this isLostFrame & (subtype != 1). Skipping therefore lasts until a
        // subtype-1 frame, which clears the flag and is itself decoded.
        isLostFrame = isLostFrame & frame.getCodeSubtype() != 1;

        if (isLostFrame) {
            return;
        }
        Integer inputIndex = indexQueue.poll();
        if (isAvalible) {

            try {
                ByteBuffer inputBuffer = mDecoder.getInputBuffer(inputIndex);
                inputBuffer.clear();
                // Skips the 40-byte frame header and copies only the decryptSize bytes that
                // follow.
                inputBuffer.put(data, 40, decryptSize);
                mDecoder.queueInputBuffer(inputIndex, 0, inputBuffer.position(), timestamp_us, 0);
            } catch (Exception e) {
                Log.w("videoDecode", "decodeAsync exception");
                e.printStackTrace();
                if (inputIndex != null) {
                    indexQueue.add(inputIndex);
                }
            }
        } else if (inputIndex != null) {
            indexQueue.add(inputIndex);
        }
    }

    long timestamp_us = 0;
    boolean isLostFrame = false;

    /**
     * Clearing isAvalible first makes putData reject frames at once. Clearing playOnPrepare stops
     * a later setSurface from restarting decoding.
     */
    public void stopDecode() {
        dropFrameCount = 0;
        mData.clear();
        indexQueue.clear();
        hasCodecConfig = false;
        isAvalible = false;
        playOnPrepare = false;
        ouputAvalible = false;
        if (mDecoder != null) {
            Log.e(DEF_TAG, "[video decode] stop!" + name);
            mDecoder.release();
            mDecoder = null;
        }
    }


    public boolean isRuning() {
        return mDecoder != null;
    }

}
