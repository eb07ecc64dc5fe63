package com.valvano.matrix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valvano.video.RxView;
import com.valvano.video.model.PlayControll;

/**
 * A tile that shows the preview frames of one TX group: the PlayControll of that group hands it
 * each frame through setBitmap, scaled to the tile.
 */
public class ScalePlayerView extends ImageView implements RxView {

    private int groupId = -1;
    private PlayControll player;
    private boolean timeOut = false;
    private boolean video = true;

    public ScalePlayerView(Context context) {
        super(context);
    }

    public ScalePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public int getGroupId1() {
        return groupId;
    }

    /**
     * Leaves the former player, if any, and takes frames from this one (none when null).
     */
    public void setPlayer(PlayControll player) {
        if (this.player != null) {
            this.player.removeRxView(this);
        }
        this.player = player;
        if (player != null) {
            player.addRxView(this);
        }
    }

    /**
     * A unit that stopped answering shows black until it answers again.
     */
    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
        if (timeOut) {
            setImageBitmap(null);
            setBackgroundColor(Color.BLACK);
        }
    }

    public boolean getVideo() {
        return video;
    }

    /**
     * A tile of an audio-only or control-only unit shows its icon and takes no frames.
     */
    public void setVideo(boolean video) {
        this.video = video;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        if (timeOut || !video) {
            return;
        }
        setImageBitmap(bitmap);
    }
}
