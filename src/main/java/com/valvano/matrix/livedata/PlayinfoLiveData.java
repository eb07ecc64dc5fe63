package com.valvano.matrix.livedata;

import androidx.lifecycle.LiveData;

/**
 * Process-wide: the source (IP or WebSocket URI) whose player infos just arrived; the infos
 * themselves are in MultiviewLiveData.getPlayInfo(source).
 */
public class PlayinfoLiveData extends LiveData<String> {
    private static PlayinfoLiveData sInstance;

    private PlayinfoLiveData() {
    }

    public static synchronized PlayinfoLiveData get() {
        if (sInstance == null) {
            sInstance = new PlayinfoLiveData();
        }
        return sInstance;
    }

    /**
     * Safe from any thread; observers get it on the main thread.
     */
    public void setNewMsg(String source) {
        postValue(source);
    }
}
