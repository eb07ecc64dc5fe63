package com.valvano.matrix.livedata;

import androidx.lifecycle.LiveData;

import com.valvano.video.model.CaptureIrRsp;

/**
 * Process-wide: the latest IR capture result or IR notice from a multiview unit.
 */
public class IrLiveData extends LiveData<CaptureIrRsp> {
    private static IrLiveData sInstance;

    private IrLiveData() {
    }

    public static synchronized IrLiveData get() {
        if (sInstance == null) {
            sInstance = new IrLiveData();
        }
        return sInstance;
    }

    /**
     * Safe from any thread; observers get it on the main thread.
     */
    public void setNewMsg(CaptureIrRsp rsp) {
        postValue(rsp);
    }
}
