/*
 * Keeps one process-wide registry of player controllers keyed by group id, reached through get().
 * Video controllers live in VideoPlayers and are mirrored into the Players registry on add and
 * remove. Audio-only controllers live in audioPlayers and are created by playAudio only when no
 * video controller already serves that group. Image callbacks are also kept in a set, so a
 * controller added later picks up the ones for its group. The fan-out methods push one change
 * (pause, capture, views, callbacks) to every current video controller.
 */
package com.valvano.matrix.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import androidx.lifecycle.LiveData;

import com.valvano.matrix.ui.ScalePlayerView;
import com.valvano.video.DataReceiverUdp;
import com.valvano.video.LogUtil;
import com.valvano.video.Players;
import com.valvano.video.command.DeviceControl;
import com.valvano.video.command.DeviceInfo;
import com.valvano.video.model.PlayControll;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PlayerLiveData extends LiveData<PlayControll> {

    /**
     * The key is the id passed to addPlayer, which can differ from the controller's own
     * getGroupId(); the lookup loops in the audio methods match on getGroupId(), not on the key.
     */
    private final HashMap<Integer, PlayControll> VideoPlayers = new HashMap<>();
    private final HashMap<Integer, PlayControll> audioPlayers = new HashMap<>();
    private final HashMap<Integer, TextureView> rtspTexture = new HashMap<>();
    private final HashMap<Integer, View> views = new HashMap<>();
    /**
     * Image callbacks that outlive individual controllers; addPlayer attaches the ones whose group
     * matches.
     */
    private final HashSet<PlayControll.ImageCallback> callbacks = new HashSet<>();

    private static PlayerLiveData sInstance;

    /**
     * Created lazily; release() clears it, so the next call builds a fresh, empty registry.
     */
    public static synchronized PlayerLiveData get() {
        if (sInstance == null) {
            sInstance = new PlayerLiveData();
        }
        return sInstance;
    }

    private PlayerLiveData() {

    }

    public PlayControll getPlayer(int groupId) {
        return VideoPlayers.get(groupId);
    }

    public DataReceiverUdp dataReceiverUdp = null;
    /** The receiver on 5028, where the audio previews come. */
    public DataReceiverUdp audioReceiverUdp = null;

    /**
     * After registering, attaches each stored image callback whose group equals groupId. That way
     * callbacks added before this controller existed still reach it.
     */
    public void addPlayer(int groupId, PlayControll playControll) {
        Log.i("matrixl", "addPlayer:" + groupId + ";" + playControll.getGroupId());
        Players.addPlayer(groupId, playControll);
        VideoPlayers.put(groupId, playControll);
        for (PlayControll.ImageCallback callback : callbacks) {
            if (callback.getGroupId() == groupId) {
                playControll.addImageCallback(callback);
            }
        }
    }

    /**
     * An unknown id is ignored.
     */
    public void startScreenShot(int groupId) {
        PlayControll playControll = VideoPlayers.get(groupId);
        if (playControll != null) {
            playControll.setEnable(true);
        }
    }

    /**
     * Matches on each controller's own group id: controllers outside the set pause and the rest
     * resume, so an empty set pauses every one.
     */
    public void setVisiblePlayer(HashSet<Integer> visiblePlayer) {
        for (PlayControll playControll : VideoPlayers.values()) {
            if (!visiblePlayer.contains(playControll.getGroupId())) {
                playControll.setPause(true);
            } else {
                playControll.setPause(false);
            }
            System.out.println("setVisiblePlayer:" + playControll.getGroupId() + ";Pause:" + !visiblePlayer.contains(playControll.getGroupId()));
        }
    }

    /**
     * Moves an existing controller to a new source. It is removed under the old id, cleared of
     * images and callbacks, started on the new device, and registered under the device's group id.
     * Clearing before addPlayer drops the old group's callbacks, and addPlayer then attaches the
     * new group's. Nothing happens if groupId has no controller.
     */
    public void txIdChanged(int groupId, DeviceInfo deviceInfo) {
        PlayControll playControll = removePlayer(groupId);
        if (playControll == null)
            return;

        System.out.println("txIdChanged");
        playControll.clearImages();
        playControll.clearImageCallback();
        playControll.play(deviceInfo, deviceInfo.featVideo());
        addPlayer(deviceInfo.getGroupId(), playControll);
    }

    /**
     * Removes the controller without releasing it; the caller owns the returned value, which is
     * null if the id was absent.
     */
    public PlayControll removePlayer(int groupId) {
        PlayControll playControll = VideoPlayers.remove(groupId);
        Log.i("matrixl", "removePlayer:" + groupId + ";" + (playControll != null ? playControll.getGroupId() : -1));
        Players.removePlayer(groupId);
        return playControll;
    }

    public PlayControll removeAudio(int groupId) {
        PlayControll playControll = audioPlayers.remove(groupId);
        Log.i("matrixl", "removeAudio:" + groupId + ";" + (playControll != null ? playControll.getGroupId() : -1));
        Players.removePlayer(groupId);
        return playControll;
    }

    /**
     * clearImageCallback must run before VideoPlayers.clear(), because it reaches the controllers
     * through that map. audioPlayers keeps its entries here.
     */
    public void removeAll() {
        for (PlayControll playControll : VideoPlayers.values()) {
            playControll.release();
        }
        for (PlayControll playControll : audioPlayers.values()) {
            playControll.release();
        }
        clearImageCallback();
        VideoPlayers.clear();
    }

    /**
     * Stops the audio controllers that removeAll already released, empties their map, and drops
     * the singleton.
     */
    public void release() {
        removeAll();
        for (Map.Entry<Integer, PlayControll> controllEntry : audioPlayers.entrySet()) {
            controllEntry.getValue().stop();
        }
        audioPlayers.clear();
        sInstance = null;
    }

    public void addRx(ScalePlayerView scalePlayerView) {
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            controllEntry.getValue().addRxView(scalePlayerView);
        }
    }

    public void addView(View textureView) {
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            controllEntry.getValue().addCacheView(textureView);
        }
    }

    public void clearViews() {
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            controllEntry.getValue().clearCacheView();
        }
    }

    /**
     * Unlike image callbacks, the screen callback is not stored, so controllers added later do not
     * receive it.
     */
    public void addScreenShot(PlayControll.ScreenCallback screenCallback) {
        System.out.println("addScreenShot,VideoPlayers size:" + VideoPlayers.size());
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            controllEntry.getValue().addScreenCallback(screenCallback);
            controllEntry.getValue().setEnable(true);
        }
    }

    /**
     * Attached to every current controller whatever its group, but only same-group controllers
     * added later get it.
     */
    public void addImageCallback(PlayControll.ImageCallback imageCallback) {
        callbacks.add(imageCallback);
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            controllEntry.getValue().addImageCallback(imageCallback);
        }
    }

    /**
     * Only the stored set changes; controllers that already hold the callback keep it.
     */
    public void removeImageCallback(PlayControll.ImageCallback imageCallback) {
        callbacks.remove(imageCallback);
        System.out.println("removeImageCallback:" + callbacks.size());
    }

    public void clearImageCallback() {
        System.out.println("PlayLive clearScreenShots");
        callbacks.clear();
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            controllEntry.getValue().clearImageCallback();
        }
    }

    public void clearScreenShots() {
        System.out.println("PlayLive clearScreenShots");
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            controllEntry.getValue().clearScreenCallback();
        }
    }

    public void clearImageCallbackWithType(int type) {
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            controllEntry.getValue().removeWithType(type);
        }
    }

    /**
     * First opens a preview on the transmitter: on the device itself if it is a Tx, otherwise on
     * the Tx found for its group, skipped when none exists. If a video controller already shows
     * the group, only its audio is switched on. Otherwise the group's audio-only controller is
     * reused or created and fed from audioReceiverUdp.
     */
    public void playAudio(DeviceInfo deviceInfo) {
        playAudio(deviceInfo, null);
    }

    public void playAudio(DeviceInfo deviceInfo, LogUtil logUtil) {
        if (deviceInfo.isTx()) {
            DeviceControl.Companion.get().openPreview(deviceInfo.getMac());
        } else {
            DeviceInfo txDeviceInfo = DeviceControl.Companion.get().getTxDevice(deviceInfo.getGroupId());
            if (txDeviceInfo != null) {
                DeviceControl.Companion.get().openPreview(txDeviceInfo.getMac());
            }
        }
        // With this at -1, a stopAudio call with a negative id returns at once.
        audioGroupId = -1;
        int groupId = deviceInfo.getGroupId();
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            if (controllEntry.getValue().getGroupId() == groupId) {
                controllEntry.getValue().audioEnable(true);
                return;
            }
        }
        PlayControll playControll = audioPlayers.containsKey(groupId) ? audioPlayers.get(groupId) : null;
        if (playControll == null) {
            playControll = new PlayControll();
            audioPlayers.put(groupId, playControll);
        }
        playControll.setLogUtil(logUtil);
        playControll.playAudio(deviceInfo, audioReceiverUdp);
    }

    /**
     * Fallback group for stopAudio when it gets a negative id.
     */
    int audioGroupId = -1;

    /**
     * Runs on the main thread and treats the message's what field as a group id, so
     * sendEmptyMessage(5) stops audio for group 5.
     */
    Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int groupId = msg.what;
            stopAudio(groupId);
            return false;
        }
    });

    private Runnable task = () -> stopAudio(-1);

    /**
     * Mirrors playAudio. A matching video controller only has its audio switched off and the
     * preview stays open. Otherwise the audio-only controller, if any, is muted and the preview is
     * closed by group id; playAudio opened it by MAC.
     */
    public void stopAudio(int groupId) {
        if (groupId < 0) {
            groupId = audioGroupId;
        }
        if (groupId < 0)
            return;
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            if (controllEntry.getValue().getGroupId() == groupId) {
                controllEntry.getValue().audioEnable(false);
                return;
            }
        }
        PlayControll playControll = audioPlayers.containsKey(groupId) ? audioPlayers.get(groupId) : null;
        if (playControll != null) {
            playControll.audioEnable(false);
        }
        DeviceControl.Companion.get().closePreview(groupId);
    }

    /**
     * Mutes every controller of both kinds but closes no preview.
     */
    public void stopAllAudio() {
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            controllEntry.getValue().audioEnable(false);
        }
        for (Map.Entry<Integer, PlayControll> controllEntry : audioPlayers.entrySet()) {
            controllEntry.getValue().audioEnable(false);
        }
    }

    public void pauseAll() {
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            controllEntry.getValue().setPause(true);
        }
    }

    public void playAll() {
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            controllEntry.getValue().setPause(false);
        }
    }

    /**
     * Looks in the same order as playAudio: video controllers by their own group id first, then
     * the audio map. The answer is false when neither has the group.
     */
    public boolean audioIsPlay(int groupId) {
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            if (controllEntry.getValue().getGroupId() == groupId) {
                return controllEntry.getValue().getMAudioEnable();
            }
        }
        PlayControll playControll = audioPlayers.containsKey(groupId) ? audioPlayers.get(groupId) : null;

        if (playControll == null)
            return false;
        return playControll.getMAudioEnable();
    }

    public void buildRtspPlayer(int groupId, String ip, TextureView textureView) {
    }

    public void stopRtspPlayer(int groupId) {
    }

    public TextureView getTexture(int groupId) {
        return rtspTexture.get(groupId);
    }

    private void invalidate() {
    }

    /**
     * Re-enables capture on every video controller.
     */
    public void refreshAll() {
        for (Map.Entry<Integer, PlayControll> controllEntry : VideoPlayers.entrySet()) {
            controllEntry.getValue().setEnable(true);
        }
    }
}
