/*
 * Plays PCM audio carried in framed packets through an AudioTrack. play() checks each packet and,
 * when no player runs, builds one at the rate its byte 12 selects; otherwise it queues the packet.
 * A thread per track drains the queue, rebuilds the cipher when the key check in bytes 36 and 37
 * changes, runs the cipher on the packet and writes from offset 40. That thread stops itself when
 * byte 12 announces another rate, and after any release a new track can be built only once a
 * second has passed.
 */
package com.valvano.video;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.SystemClock;
import android.util.Log;

import com.valvano.video.util.AesUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioPlay {
	private static final int DEFAULT_STREAM_TYPE = AudioManager.STREAM_MUSIC;
	private static final int DEFAULT_CHANNAL_CONFIG = AudioFormat.CHANNEL_OUT_STEREO;
	private static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int DEFAULT_SAMPLE_RATE = 44100;
	private final ConcurrentLinkedQueue<byte[]> mData = new ConcurrentLinkedQueue<>();
	private volatile boolean mIsPlayStarted = false;
	private int mSampleRateConfig = -1;
	private int mMinBufferSize = -1;
	private volatile AudioTrack mAudioTrack = null;
	private String DEF_TAG = "11";
	PlaybackParams playbackParams = new PlaybackParams();
	AesUtil cipher = AesUtil.buildAes(LkConfig.crc);
	/**
	 * Key check the current cipher was built for, compared with each packet's bytes 36 and 37.
	 */
	int crc = LkConfig.crc;
	 
	 
	private long stopTime = 0;
	public AudioPlay() {
		super();
		initAudioPlayer(DEFAULT_SAMPLE_RATE);
	}

	public AudioPlay(int sampleRateConfig) {
		mSampleRateConfig = sampleRateConfig;
		initAudioPlayer(FrameConfig.Companion.getSampleRate(sampleRateConfig));
	}

	private synchronized boolean initAudioPlayer(int sampleRate) {
		// Refuses within 1000 ms of the last release; mIsPlayStarted stays false, so play()
		// retries on later packets. Stopped at t, a packet at t+0.4 s is dropped and one at t+1.2
		// s builds the track.
		if(System.currentTimeMillis() - stopTime<1000){
			return false;
		}
		return initAudioPlayer(DEFAULT_STREAM_TYPE, sampleRate, DEFAULT_CHANNAL_CONFIG, DEFAULT_AUDIO_FORMAT);
	}

	private boolean initAudioPlayer(int streamType, int sampleRateInHz, int channelConfig, int audioFormat) {
		if (mIsPlayStarted) {
			Log.e(DEF_TAG, "[audio play] already started");
			return false;
		}
		playbackParams.setSpeed(1.0f);
		try {
			// The buffer is the smallest the platform allows for this rate, channel layout and
			// format.
			mMinBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
			mAudioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, mMinBufferSize,
					AudioTrack.MODE_STREAM);
			mAudioTrack.play();
			mData.clear();
			// set before the thread starts, which runs only while it is set
			mIsPlayStarted = true;
			startPlay();
			Log.e(DEF_TAG, "[audio play] start! rate: " + sampleRateInHz);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(DEF_TAG, "[audio play] start exception! " + e.toString());
		}
		return mIsPlayStarted;
	}


	private void startPlay(){
		final AudioTrack track = mAudioTrack;
		new Thread(){
			@Override
			public void run() {
				super.run();
				// Ends when stopPlay() clears the flag or a newer track replaces this one, so an
				// old thread never writes to a later track.
				while (mIsPlayStarted && track == mAudioTrack){
					byte[] data = mData.poll();
					if (data == null) {
						SystemClock.sleep(2);
						continue;
					}
					// 采样率变化，重新设定采样率
					if (data[12] >= 0 && mSampleRateConfig != (int) data[12] ) {
						System.out.println("audio play mSampleRateConfig:"+mSampleRateConfig+",current config:"+data[12]);
						// The default constructor leaves the config at -1, so its first queued
						// packet with byte 12 = 3 stops this track and the next play() rebuilds at
						// config 3.
						stopPlay();
						break;
					}
					int check = ((data[36] & 0xFF) << 8) + (data[37] & 0xFF);
					if (check != crc) {
						crc = check;
						cipher = AesUtil.buildAes(check);
					}
					int dlen = cipher.decrypt(data);
					// The cipher's result is taken as the payload length and must fit after the
					// 40-byte header; for a 1064-byte packet it may be 1 to 1024.
					if (dlen <= 0 || dlen > data.length - 40) {
						continue;
					}
					long ms = System.currentTimeMillis();
					track.write(data, 40, dlen);
				}
				release(track);
			}
		}.start();
	}

	public void stopPlay() {
		mIsPlayStarted = false;
		mData.clear();
	}

	/**
	 * Stops and releases the track of one play thread. The fields are cleared only while they
	 * still hold that track, so a track that play() has built since stays in use.
	 */
	private synchronized void release(AudioTrack track) {
		try {
			// Records the release time that the one-second guard in initAudioPlayer checks.
			stopTime = System.currentTimeMillis();
			if (track != null) {
				track.stop();
				track.release();
			}
			Log.e(DEF_TAG, "[audio play] stop!");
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
 
	public void play(byte[] data) {

		// Packets under the 40-byte header, or with byte 4 below 2, are ignored.
		if(data.length<40||data[4]<2) {
			return;
		}
		if (!mIsPlayStarted) {
			//根据音频数据，创建播放器
			if(data[12]>=0&&data[12]<8){
				mSampleRateConfig = (int) data[12];
				initAudioPlayer(FrameConfig.Companion.getSampleRate(data[12]));
			}
			return;
		}


		mData.offer(data);
		// Caps the backlog at 20 packets by dropping the oldest, which keeps latency bounded.
		if (mData.size() > 20) {
			mData.poll();
		}
	}

	public void play2(byte[] data) {
		if (data.length < 400) {
			return;
		}
		// Writes raw PCM straight to the current track, bypassing the queue, header and cipher; a
		// track must already exist.
		mAudioTrack.write(data, 0, data.length);
	}

 

	 
}
