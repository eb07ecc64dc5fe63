/*
 * Plays encrypted PCM audio frames through a streaming AudioTrack. Before playback runs, byte 12
 * of the 40-byte header passed to play() picks the sample rate and starts a track; after that,
 * frames go into a queue capped at 20. A worker thread per track polls the queue, rebuilds the
 * AesUtil when the crc in bytes 36 and 37 changes, decrypts in place and writes the payload from
 * offset 40. The worker stops when mIsPlayStarted is cleared or a newer track replaces its own,
 * then releases its track. A new start is refused for one second after a release.
 */
package com.valvano.nvr.video;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.SystemClock;
import android.util.Log;

import com.valvano.nvr.AesUtil;
import com.valvano.video.FrameConfig;
import com.valvano.video.model.FrameInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioPlayRecord {
    public FileOutputStream fos ;

    private static final int DEFAULT_STREAM_TYPE = AudioManager.STREAM_MUSIC;
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int DEFAULT_CHANNAL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
    private static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Shared between the thread that calls play and the worker thread, so it is a concurrent
     * queue.
     */
    private final ConcurrentLinkedQueue<byte[]> mData = new ConcurrentLinkedQueue<>();

    private volatile boolean mIsPlayStarted;

    /**
     * Config value taken from header byte 12. A queued frame with a different non-negative value
     * stops playback.
     */
    private volatile int mSampleRateConfig = -1;
    private int mMinBufferSize = -1;
    private volatile AudioTrack mAudioTrack = null;
    private String DEF_TAG;


    public AudioPlayRecord() {
        mIsPlayStarted = false;
        DEF_TAG = "AudioPlayRecord";
        initAudioPlayer(DEFAULT_SAMPLE_RATE);

    }

    public AudioPlayRecord(int sampleRateConfig) {
        mIsPlayStarted = false;
        DEF_TAG = "AudioPlayRecord";
        mSampleRateConfig = sampleRateConfig;
        initAudioPlayer(FrameConfig.Companion.getSampleRate(sampleRateConfig));
    }

    PlaybackParams playbackParams = new PlaybackParams();

    /**
     * Built for crc 0, so frames whose crc bytes are zero use this cipher without a rebuild.
     */
    AesUtil cipher  = AesUtil.buildAes(0);
    int crc = 0;
    FrameInfo lastFrame = null;

    private long stopTime =0;
    private synchronized boolean initAudioPlayer(int sampleRateInHz) {
        // 停止后1秒内不重新初始化
        if (System.currentTimeMillis()-stopTime<1000){
            return false;
        }
        Log.e("record","sampleRateInHz:"+sampleRateInHz);
        return initAudioPlayer(DEFAULT_STREAM_TYPE,
                sampleRateInHz,
                DEFAULT_CHANNAL_CONFIG,
                DEFAULT_AUDIO_FORMAT);
    }

    private boolean initAudioPlayer(int streamType, int sampleRateInHz, int channalConfig, int audioFormat) {

        if (mIsPlayStarted) {
            Log.e(DEF_TAG, "[audio play] already started");
            return false;
        }
        playbackParams.setSpeed(1);
        try {
            // The track buffer is the minimum size for this rate and format, which suits the
            // low-latency mode.
            mMinBufferSize = AudioTrack.getMinBufferSize(
                    sampleRateInHz,
                    channalConfig,
                    audioFormat
            );

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

           AudioTrack playRecord =  new AudioTrack.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(sampleRateInHz)
                            .setChannelMask(channalConfig)
                            .setEncoding(audioFormat)
                            .build())
                    .setBufferSizeInBytes(mMinBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            mAudioTrack = playRecord;
           playRecord.play();


            mData.clear();
            // Set before startPlay, because the worker loop exits at once while mIsPlayStarted is
            // false.
            mIsPlayStarted = true;
            startPlay();
            Log.e(DEF_TAG, "[audio play] start!" + mMinBufferSize);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(DEF_TAG, "[audio play] start exception! " + e.toString());
        }
        return mIsPlayStarted;
    }



    private void startPlay() {
        // Each worker holds its own track. Once mAudioTrack points to a newer track, the loop
        // stops and this worker releases only its own.
        final AudioTrack track = mAudioTrack;
        new Thread() {
            public void run() {
                super.run();
                mData.clear();

                while (mIsPlayStarted && track == mAudioTrack) {
                    byte[] poll = mData.poll();
                    if (poll == null) {
                        SystemClock.sleep(2);
                        continue;
                    }else {
                        // 采样率配置变化时停止播放
                        if (poll[12]>=0  && mSampleRateConfig != poll[12]){
                            System.out.println("audio play mSampleRateConfig:" + mSampleRateConfig + ",current config:" + poll[12]);
                            stopPlay();
                            break;
                        }
                        // The crc is little-endian, with byte 36 low and byte 37 high, so 0x34 and
                        // 0x12 give 0x1234.
                        int crc = ((poll[37]&0xff)<<8) +(poll[36]&0xff);
                        if (crc != AudioPlayRecord.this.crc){
                            AudioPlayRecord.this.crc = crc;
                            cipher = AesUtil.buildAes(crc);
                        }

                        // Decrypts the payload in place and returns the number of bytes to write,
                        // with padding removed.
                        int len = cipher.decrypt(poll);

                        // 记录开始时间
                        long startTime = System.currentTimeMillis();
                        FrameInfo frameInfo = new FrameInfo(poll);
                        // A gap above 1 in frame numbers since the previous frame is only logged,
                        // and playback goes on.
                        if (lastFrame!=null && frameInfo.getFrameNo()-lastFrame.getFrameNo()>1){
                            Log.e("audio","lost frame \n"+frameInfo +"\n"+lastFrame);
                        }
                        lastFrame = frameInfo;
                        // In stream mode this write blocks until the track takes the data, which
                        // paces the loop.
                        track.write(poll,40,len);


                    }

                }
                release(track);
            }
        }.start();
    }

    /**
     * Appends the payload from offset 40 when fos has been set; otherwise it does nothing.
     */
    private void saveToFile(byte[] bytes,int len) {
        if (fos==null){
            return;
        }
        try {
            fos.write(bytes,40,len);
            System.out.println("字节数组已成功保存到文件: ");
        } catch (IOException e) {
            System.err.println("保存文件时发生错误: " + e.getMessage());
        }

    }


    /**
     * Only clears the flag and the queue. The worker sees this on its next pass and releases the
     * track.
     */
    public void stopPlay() {
        Log.e(DEF_TAG, "[audio play] stopPlay!");
        mIsPlayStarted = false;
        mData.clear();
    }

    /**
     * Stops and releases the track of one play thread. The fields are cleared only while they
     * still hold that track, so a track that play() has built since stays in use.
     */
    private synchronized void release(AudioTrack track) {
        try {
            // Set first, so the one-second restart gate starts even if stop or release throws.
            stopTime = System.currentTimeMillis();
            if (null != track) {
                track.stop();
                track.release();
            }
            Log.e(DEF_TAG, "[audio play] release!");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(DEF_TAG, "[audio play] stop exception! " + e);
        } finally {
            if (mAudioTrack == track) {
                mAudioTrack = null;
                mData.clear();
            }
        }
    }

    public void play(byte[] audiodata) {

        // Frames shorter than the header, or with byte 4 below 2, are ignored.
        if (audiodata.length<40 || audiodata[4]<2){
            return;
        }

        if (!mIsPlayStarted) {
            // Only configs 0 to 7 start a track, and the frame that starts it is not queued.
            if (audiodata[12]>=0 && audiodata[12]<8 ){
                mSampleRateConfig = audiodata[12];
                initAudioPlayer(FrameConfig.Companion.getSampleRate(audiodata[12]));
            }
            return;
        }

        mData.offer(audiodata);
        // 队列最多保留20帧
        if (mData.size() > 20) {
            mData.poll();
        }
    }

}
