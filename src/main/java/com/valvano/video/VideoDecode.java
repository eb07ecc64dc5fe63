/*
 * Decrypts framed video packets and feeds them to a MediaCodec decoder that renders to a Surface.
 * Each packet has a 40-byte header, read by FrameInfo and by direct byte checks, followed by the
 * encrypted payload. In the default async mode, the codec's Callback stores free input buffer
 * indices in indexQueue and opens the isAvalible gate. putData then queues packets in mData and
 * hands the oldest to decodeAsync while an index is free. The sync path instead runs
 * startDecodeSync, whose thread feeds decodeSync; stopDecode tears either path down.
 */
package com.valvano.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.valvano.video.model.FrameInfo;
import com.valvano.video.util.AesUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoDecode {
    static String TAG = "VideoDecode";
    private static final int HEADER_SIZE = 40;
    public String MIME_TYPE = "video/hevc";
    private final long DEFAULT_TIMEOUT_US = 15000L;
    private MediaCodec mDecoder = null;
    private MediaFormat mFormat = null;
    /**
     * Pending packets, taken oldest first; emptied on backlog overflow, when a new 0x01 packet
     * finds a backlog, and on stop.
     */
    private Queue<byte[]> mData = new ConcurrentLinkedQueue<>();
    private Queue<Integer> indexQueue = new ConcurrentLinkedQueue<>();
    private Surface mSurface = null;
    private String DEF_TAG = "11";
    public int mWidth = 1280;
    public int mHeight = 720;
    private boolean async = true;
    /**
     * Gate read by putData and decodeAsync: opened by the first free input buffer (async) or by
     * startDecodeSync, and closed by init, codec error and stop.
     */
    public boolean isAvalible = false;
    public boolean ouputAvalible = false;
    public String name = "default";
    public boolean onlyIfram = false;
    public boolean playOnPrepare = true;
    private boolean isRun = false;
    public int cacheFrameMax = 4;
    public int cachePlaySize = 0;
    long timestamp_us = 0;
    AesUtil cipher = AesUtil.buildAes(0);
    int crc = 0;
    boolean test = false;
    int dropFrameCount = 0;
    int i = 0;

    public void setSurface(Surface surface) {

        mSurface = surface;
        if (playOnPrepare) {
            initVideoDecode();
        }
    }

    /**
     * If test is set and a codec exists, returns at once. Otherwise releases the old codec, resets
     * loss tracking and the gate, and then creates, configures and starts a new one on a
     * background thread, so the call returns before the codec exists and errors are only logged.
     */
    public void initVideoDecode() {
        if (mDecoder != null) {
            if (!test) {
                mDecoder.release();
                Log.e("decode", " init relese: ");
            } else {
                return;
            }
        }
        Log.e("decode", "init: " + name + "; type:" + MIME_TYPE);
        // While the gate is closed, putData drops packets until the new codec offers an input
        // buffer or startDecodeSync runs.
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
                    // The size is fixed at 720x480 and the input size hint at 10 KiB, regardless
                    // of mWidth and mHeight.
                    mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 10 * 1024);
                    mDecoder.configure(mFormat, mSurface, null, 0);
                    dropFrameCount = 0;
                    mDecoder.start();
                    getCodecInfo();
                    cipher = AesUtil.buildAes(LkConfig.crc);

                    if (!async) {
                        mBufferInfo = new MediaCodec.BufferInfo();
                        startDecodeSync();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(DEF_TAG, "[video decode] init exception! " + e.toString());
                }
            }
        }.start();
    }


    /**
     * Every 10 ms while isRun holds, decodes the oldest packet if a free index is waiting, then
     * empties both queues once isRun is cleared.
     */
    private void startDecode() {
        isRun = true;
        new Thread() {
            @Override
            public void run() {
                super.run();

                while (isRun) {
                    if (mData.size() > 0 && indexQueue.size() > 0) {
                        decodeAsync(mData.poll());
                    }
                    SystemClock.sleep(10);
                }
                mData.clear();
                indexQueue.clear();
            }
        }.start();
    }

    public MediaCodecInfo getCodecInfo() {
        MediaCodecInfo codecInfo = mDecoder.getCodecInfo();
        Log.d(TAG, "code name:" + codecInfo.getName());
        return mDecoder.getCodecInfo();
    }

    boolean hasCodecConfig = false;

    /**
     * A packet is queued only with the gate open, hasCodecConfig set and, under onlyIfram, byte 6
     * equal to 0x01; queuing can trigger an inline decode or a full backlog flush.
     */
    public void putData(byte[] data) {
        if (data == null || data.length < HEADER_SIZE) {
            return;
        }
        if (isAvalible && !(onlyIfram && data[6] != 0x01)) {
            if (data[6] == 0x01) {
                // A 0x01 packet whose byte 4 is 0x01 turns queuing off; any other 0x01 packet
                // turns it on for the packets that follow.
                if (data[4] == 0x01) {
                    hasCodecConfig = false;
                } else {
                    hasCodecConfig = true;
                }
            }
            if (hasCodecConfig) {
                // Two or more waiting packets are discarded, so decoding resumes from this 0x01
                // packet.
                if (data[6] == 0x01 && mData.size() > 1) {
                    Log.w("decode", name + ":drop frame count:" + mData.size());
                    mData.clear();
                }
                mData.add(data);
                // Decodes oldest first on the caller's thread when more than cachePlaySize input
                // buffers are free; with the default 0, one is enough.
                if (async && indexQueue.size() > cachePlaySize && mData.size() > 0) {
                    decodeAsync(mData.poll());
                }
                // With cacheFrameMax 4, the fifth waiting packet flushes mData, the new one
                // included, and adds 4 to dropFrameCount.
                if (mData.size() > cacheFrameMax) {

                    long frameNo = FrameInfo.Companion.getFrameNo(data);
                    Log.w("decode", name + ":drop frameNo" + frameNo + "," + data[6]);
                    dropFrameCount += cacheFrameMax;
                    mData.clear();
                }
            }
        }
    }


    /**
     * With cacheFrameMax 4 the limit is 240, so the 61st flush in a row makes this true; any
     * decodeAsync call, or decodeSync getting an input buffer, resets the count.
     */
    public boolean isError() {
        return dropFrameCount > cacheFrameMax * 60;
    }

    /**
     * Opens the gate and starts a thread that takes packets from mData, tracks frame-number gaps
     * and passes each packet to decodeSync; when the loop ends, the codec is stopped and released.
     */
    public void startDecodeSync() {
        Log.i(DEF_TAG, "[video decode] start!");

        isAvalible = true;
        new Thread(() -> {
            Log.e(DEF_TAG, "[video decode] thread is running...");
            mData.clear();
            try {
                if (mDecoder == null) {
                    return;
                }
                boolean hadCodecConfig = false;
                while (!isRun) {
                    if (mData.size() <= 0) {
                        SystemClock.sleep(10);
                        continue;
                    }
                    if (async) {
                        if (indexQueue.size() == 0) {
                            continue;
                        }
                    }

                    byte[] data = mData.poll();
                    if (data == null) {
                        Log.e(DEF_TAG, "[video decode] data  = null");
                        continue;
                    }
                    final long curTime = System.currentTimeMillis();
                    int frameNo = FrameInfo.Companion.getFrameNo(data);
                    byte frameType = data[6];
                    // Packets are skipped until one whose byte 6 is 0x01 or 0x02 arrives; that
                    // packet also seeds lastFrameNo, so no gap is counted for it.
                    if (!hadCodecConfig) {
                        if (frameType == 0x02 || frameType == 0x01) {
                            lastFrameNo = frameNo;
                            Log.i(DEF_TAG, "[video decode] found codec config!");
                            hadCodecConfig = true;
                        } else {
                            continue;
                        }
                    }
                    // After frame 10, frame 13 adds 3 to decodeOutimeCount and marks loss, so
                    // decodeSync skips packets until one with subtype 1.
                    if ((long) frameNo - lastFrameNo > 1) {
                        Log.e(DEF_TAG, "[video decode] lost frame = " + frameNo + ",," + lastFrameNo);

                        decodeOutimeCount += ((long) frameNo - lastFrameNo);
                        isLostFrame = true;
                    }
                    lastFrameNo = frameNo;
                    decodeSync(data);

                }
            } catch (Exception e) {
                e.printStackTrace();
                decodeOutimeCount++;
                Log.e(DEF_TAG, "[video decode] exception! " + e.toString());
            }
            Log.i(DEF_TAG, "[video decode] thread is stopping...");

            try {
                if (mDecoder != null) {
                    mDecoder.stop();
                    mDecoder.release();
                    mDecoder = null;
                }
                mData.clear();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            Log.i(DEF_TAG, "[video decode] thread is done.");
        }
        ).start();
    }

    /**
     * Public loss counter, fed by frame-number gaps, input buffer timeouts in decodeSync and
     * exceptions on the sync thread.
     */
    public int decodeOutimeCount;
    // input buffers taken for frames in decodeAsync
    public int pollCount;
    long lastFrameNo = 0;
    boolean isLostFrame = false;

    /**
     * Decodes one packet on the calling thread: skips it during loss, swaps the cipher on a crc
     * change, queues the decrypted payload minus its padding, then releases every ready output
     * buffer.
     */
    public void decodeSync(byte[] data) {
        if (data == null || data.length < HEADER_SIZE) {
            return;
        }
        FrameInfo frameInfo = new FrameInfo(data);
        isLostFrame &= frameInfo.getCodeSubtype() != 1;
        if (isLostFrame) return;
        if (frameInfo.getCrc() != crc) {
            crc = frameInfo.getCrc();
            cipher = AesUtil.buildAes(crc);
        }
        long start = System.currentTimeMillis();
        // Timeout 0 does not block; with no free buffer the packet is dropped and loss is marked,
        // so decoding waits for the next subtype 1 packet.
        int inIndex = mDecoder.dequeueInputBuffer(0);
        if (inIndex < 0) {
            isLostFrame = true;
            decodeOutimeCount ++;
            Log.e("decode", "deque in time out:" + inIndex + Thread.currentThread().getName());
            return;
        }
        dropFrameCount = 0;
        ByteBuffer buffer = mDecoder.getInputBuffer(inIndex);
        ((Buffer) buffer).clear();
        byte[] dataout = cipher.decryptVideo(data);
        // The low four bits of byte 35 give the padding to strip: 0x27 gives 7, so a 100-byte
        // decrypted payload queues 93 bytes.
        int padding = data[35] & 0x0f;
        if (dataout != null && padding <= dataout.length
                && dataout.length - padding <= buffer.remaining()) {
            buffer.put(dataout, 0, dataout.length - padding);
            // The subtype is passed as the buffer flags, so 1 means BUFFER_FLAG_KEY_FRAME and 2
            // means BUFFER_FLAG_CODEC_CONFIG.
            mDecoder.queueInputBuffer(inIndex, 0, buffer.position(), timestamp_us, frameInfo.getCodeSubtype());
            int outIndex;
            long duration = System.currentTimeMillis() - start;
            if (duration > 5) {
                System.out.println("cost time:" + duration);
            }
            // Drains without waiting; negative codes other than INFO_TRY_AGAIN_LATER, such as a
            // format change, loop again.
            do {
                outIndex = mDecoder.dequeueOutputBuffer(mBufferInfo,0);
                if (outIndex >= 0) {
                    mDecoder.releaseOutputBuffer(outIndex, timestamp_us);
                }

            } while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER);
        }


    }


    public FileOutputStream fos;



    private MediaCodec.BufferInfo mBufferInfo;

    /**
     * When a caller has set fos, writes dataout bytes starting after the 40-byte header, as they
     * stand after cipher.decrypt.
     */
    private void saveToFile(byte[] data, int dataout) {

        if (fos == null) return;
        try {
            fos.write(data, 40, dataout);
            System.out.println("字节数组已成功保存到文件: ");
        } catch (IOException e) {
            System.err.println("保存文件时发生错误: " + e.getMessage());
        }
    }

    // renders every other output frame
    private boolean isRender() {
        // i cycles 1 to 9 then 0, so calls landing on 2, 4, 6, 8 and 0 render: five of every ten.
        i = (i + 1) % 10;
        return i % 2 == 0;
    }

    class Callback extends MediaCodec.Callback {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            indexQueue.add(index);
            if (!isAvalible) {
                Log.e("video decode", "onInputBufferAvailable :" + name);
            }
            isAvalible = true;


        }


        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {

            if (isAvalible) {
                try {
                    // The buffer goes back to the codec either way; isRender only decides whether
                    // it is shown.
                    codec.releaseOutputBuffer(index, isRender());
                    ouputAvalible = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.e("video decode", "callback onError");
            // With the gate closed, putData stops queuing and decodeAsync puts indices back until
            // the codec offers another input buffer.
            isAvalible = false;
            e.printStackTrace();
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.e("video decode", "onOutputFormatChanged:"
                    + format.getInteger("width") + "," +
                    format.getInteger("height"));
        }


    }



    /**
     * Runs cipher.decrypt on a packet and queues len bytes from after the header into the next
     * free input buffer; the frame-number bookkeeping runs before the loss and length checks, so
     * lastFrameNo also follows packets that are skipped afterwards.
     */
    public void decodeAsync(byte[] data) {
        dropFrameCount = 0;
        if (data == null) {
            Log.e("decode", "data is null");
            return;
        }
        if (data.length < HEADER_SIZE) {
            return;
        }
        FrameInfo frameInfo = new FrameInfo(data);
        if (frameInfo.getCrc() != cipher.getCrc()) {
            crc = frameInfo.getCrc();
            cipher = AesUtil.buildAes(crc);
        }

        // len must lie between 0 and the number of bytes after the header, or the packet is
        // dropped below.
        int len = cipher.decrypt(data);

        // Adds the count of missing frames: after frame 10, frame 13 adds 2, frame 11 adds 0, and
        // an older or repeated number subtracts.
        decodeOutimeCount += (int) (frameInfo.getFrameNo() - lastFrameNo - 1);
        if ((frameInfo.getFrameNo() - lastFrameNo) > 1) {
            isLostFrame = true;
        }
        lastFrameNo = frameInfo.getFrameNo();

        isLostFrame &= frameInfo.getCodeSubtype() != 1;
        if (isLostFrame) {
            return;
        }
        if (len < 0 || len > data.length - HEADER_SIZE) {
            return;
        }
        Integer index = indexQueue.poll();
        pollCount++;
        // With the gate closed, the index is put back and the packet is discarded.
        if (!isAvalible) {
            if (index != null) {
                indexQueue.add(index);
            }
            return;
        }
        try {
            ByteBuffer buffer = mDecoder.getInputBuffer(index);
            saveToFile(data, len);

            ((Buffer) buffer).clear();
            buffer.put(data, 40, len);
            mDecoder.queueInputBuffer(index, 0, buffer.position(), timestamp_us, 0);
        } catch (Exception e) {
            Log.e("videoDecode", "decodeAsync exception");
            e.printStackTrace();
            if (index != null) {
                indexQueue.add(index);
            }
        }
    }


    /**
     * Empties the async queues, closes the gate, clears isRun and playOnPrepare, releases the
     * codec and closes fos; calling initVideoDecode starts decoding again.
     */
    public void stopDecode() {
        dropFrameCount = 0;
        if (async) {
            mData.clear();
            indexQueue.clear();
        }
        hasCodecConfig = false;
        isAvalible = false;
        isRun = false;
        playOnPrepare = false;
        ouputAvalible = false;

        if (mDecoder != null) {
            Log.e(DEF_TAG, "[video decode] stop!" + name);
            mDecoder.release();
            mDecoder = null;
        }
        if (fos != null) {
            try {
                fos.flush();
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    public boolean isRuning() {
        return mDecoder != null;
    }
}
