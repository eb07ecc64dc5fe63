package com.valvano.nvr.video;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a recording's frames on a TextureView: video frames (code type 7 or 8 at byte 5) go to
 * DecodeRecordVideo, audio frames to AudioPlayRecord while audio is enabled.
 */
public class RecordPlayer {

    private final DecodeRecordVideo videoDecode = new DecodeRecordVideo();
    private AudioPlayRecord audioPlay;
    private boolean playOnPrepare = false;
    private boolean mAudioEnable = false;
    private boolean isRun = false;
    private Surface mSurface;
    private TextureView textureView;

    public void setPlayOnPrepare(boolean playOnPrepare) {
        this.playOnPrepare = playOnPrepare;
    }

    /**
     * The listener hears when the decoder fails on the video.
     */
    public void setCallback(DecodeRecordVideo.ErrorListener callback) {
        videoDecode.errorListener = callback;
    }

    public void addTextureView(TextureView textureView) {
        this.textureView = textureView;
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                mSurface = new Surface(surfaceTexture);
                videoDecode.playOnPrepare = playOnPrepare;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Log.e("RecordPlayer", "surfacetexture destroyed");
                videoDecode.stopDecode();
                isRun = false;
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
    }

    /**
     * Starts the decoder on the view's surface. Does nothing while running or before the surface
     * exists; release() lets the next start build a new decoder.
     */
    public void start() {
        if (isRun || mSurface == null) {
            return;
        }
        isRun = true;
        videoDecode.playOnPrepare = true;
        videoDecode.setSurface(mSurface);
        if (mAudioEnable && audioPlay == null) {
            audioPlay = new AudioPlayRecord();
        }
    }

    public void addData(byte[] data) {
        if (data[5] == 8 || data[5] == 7) {
            videoDecode.putData(data);
        } else if (mAudioEnable && audioPlay != null) {
            audioPlay.play(data);
        }
    }

    public void audioEnable(boolean enable) {
        mAudioEnable = enable;
        if (enable && audioPlay == null) {
            audioPlay = new AudioPlayRecord();
        }
    }

    /**
     * After a seek the decoder waits for the next I frame, so frames from before the seek point
     * are not decoded against the new ones.
     */
    public void onSeek() {
        videoDecode.hasCodecConfig = false;
    }

    public void release() {
        isRun = false;
        videoDecode.stopDecode();
        if (audioPlay != null) {
            audioPlay.stopPlay();
        }
        audioPlay = null;
    }

    public Surface getMSurface() {
        return mSurface;
    }
}
