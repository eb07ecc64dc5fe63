/*
 * Turns frame timestamps into elapsedRealtime targets so playback can be paced. The first pts seen
 * after a reset becomes the base. Each later frame is due at the base time plus its pts distance
 * divided by the speed. setSpeed and initFileTime both reset the base.
 */
package com.valvano.nvr.video;

import android.os.SystemClock;
import android.util.Log;

public class AVPlaySync {

    private long mBaseSystemTime = 0;
    private long mBasePts = 0;
    private boolean mHasInit = false;
    private float mSpeed = 1.0f;
    private long mFileCreateTime = 0;

    public void initFileTime(long time) {
        this.mFileCreateTime = time;
        reset();
    }

    public void setSpeed(float speed) {
        // Speed stays in (0, 4]: a value of zero or less becomes 1, and a value above 4 becomes 4.
        mSpeed = speed <= 0 ? 1.0f : speed;
        mSpeed = mSpeed > 4.0f ? 4.0f : mSpeed;
        reset();
    }

    public float getSpeed() {
        return mSpeed;
    }

    public long getTargetTime(long pts, boolean isAudio) {
        long now = SystemClock.elapsedRealtime();
        if (!mHasInit) {
            mBaseSystemTime = now;
            mBasePts = pts;
            mHasInit = true;
            return now;
        }

        // An audio pts that goes backwards or below zero moves the base to this frame instead of
        // giving a target in the past.
        if (isAudio && (pts < mBasePts || pts < 0)) {
            mBaseSystemTime = now;
            mBasePts = pts;
            return now;
        }

        // At speed 2, a pts 1000 past the base is due 500 ms after the base time.
        long offset = (long) ((pts - mBasePts) / mSpeed);
        return mBaseSystemTime + offset;
    }

    public long getWaitTime(long pts) {
        return getWaitTime(pts, false);
    }

    public long getWaitTime(long pts, boolean isAudio) {
        long target = getTargetTime(pts, isAudio);
        long now = SystemClock.elapsedRealtime();
        long wait = Math.max(0, target - now);

        // A wait over 100 ms moves the base to this frame and returns 20 ms, so a jump in
        // timestamps cannot stall playback.
        if (wait > 100) {
            Log.e("AVPlaySync", "audio p:" +pts +"target:"+target+"; max"+wait);

            mBaseSystemTime = now;
            mBasePts = pts;
            return 20;
        }

        return wait;
    }

    public long getCurrentPlayDate(long pts) {
        if (!mHasInit) {
            getTargetTime(pts, false);
        }

        // The play date is the file creation time plus the pts distance from the base; an earlier
        // or negative pts gives the creation time itself.
        long delta = (pts >= mBasePts && pts >= 0) ? (pts - mBasePts) : 0;
        return mFileCreateTime + delta;
    }

    public void reset() {
        mHasInit = false;
        mBasePts = 0;
        mBaseSystemTime = 0;
    }
}
