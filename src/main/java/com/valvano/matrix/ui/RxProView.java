/*
 * plyainfos is the model of the receiver's windows, and items holds one Item per entry in the same
 * order; rebuildItems recreates items whenever the list changes. A layout comes either from
 * buildInfos, which splits rxProWidth x rxProHeight into a grid, or from the unit through
 * getPlayInfos. Local changes from the layout buttons, a drop or a sound tap go back through
 * sendInfos. Each Item registers as an image callback on the PlayControll that PlayerLiveData
 * holds for its group, keeps the last frame and posts a redraw. Nothing is sent until setSender,
 * and getPlayInfos does nothing until setDeviceInfo_2 or setDeviceInfo.
 */
package com.valvano.matrix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.valvano.matrix.util.PlayerLiveData;
import com.valvano.matrix.util.PreviewHelper;
import com.valvano.video.MsgInterface;
import com.valvano.video.command.DeviceInfo;
import com.valvano.video.command.LkCommand;
import com.valvano.video.model.PlayControll;
import com.valvano.video.model.PlayerInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The screen of a multiview receiver drawn to scale: one window per PlayerInfo, each showing the
 * preview of the TX whose group it plays. Positions in a PlayerInfo are in the unit's pixels
 * (rxProWidth x rxProHeight); a non-zero count lays the windows out as a count x count grid.
 * Full, quarter and nine send a 1x1, 2x2 or 3x3 layout to the unit, a TX dropped on a window
 * (getItemView, then Item.setPlayer) switches that window, and a tap on a window makes it the one
 * whose sound plays.
 */
public class RxProView extends View {
    /**
     * Image callback type of the windows, apart from the tiles (0) and the IR list (1).
     */
    public static final int CALLBACK_TYPE = 2;
    /**
     * Code of a whole layout (a JSON list of PlayerInfo) sent to the unit.
     */
    private static final int CODE_SET_INFOS = 101008;

    /**
     * Side of the grid last applied. It is copied into rxProBack so the backdrop matches.
     */
    private int spanCount = 1;
    /**
     * Divisor applied to the unit's reported size in setPixels. setDivide keeps it at 1 or more.
     */
    private int divide = 1;
    /**
     * Caps how many windows buildInfos makes. For example, with 4 the nine layout yields only 4
     * windows.
     */
    private int maxView = 9;
    private int rxProWidth = 1920;
    private int rxProHeight = 1080;
    /**
     * Size that onMeasure asks for, and that Item.rect uses before layout has given the view a
     * size.
     */
    private int childMaxWidth = 0;
    private int childMaxHeight = 0;
    /**
     * Stays false until touchAble() is called, so onTouchEvent ignores touches until then.
     */
    private boolean touchAble = false;
    /**
     * Tracks the press in progress and the window it started on, so a tap can be told apart from a
     * drag.
     */
    private boolean touchBegin = false;
    private Item touchItem;

    private DeviceInfo deviceInfo;
    private MsgInterface sender;
    private RxProBack rxProBack;
    private SeekBar volumeSeekBar;
    private PreviewHelper previewHelper;
    private List<DeviceInfo> txDevices = new ArrayList<>();
    /**
     * Later entries are drawn later and are hit-tested first, so overlapping windows behave
     * consistently.
     */
    private final List<PlayerInfo> plyainfos = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final Gson gson = new Gson();
    /**
     * getPlayInfos replies arrive on another thread and are posted here to reach the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Paint borderPaint = new Paint();
    private final Paint soundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public RxProView(Context context) {
        super(context);
        initPaint();
    }

    public RxProView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        borderPaint.setColor(RxProBack.Gray3);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.5f);
        soundPaint.setColor(Color.WHITE);
        soundPaint.setStyle(Paint.Style.STROKE);
        soundPaint.setStrokeWidth(4f);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(24f);
    }

    /**
     * Builds the windows of the current layout when no layout has come from the unit yet.
     */
    public void initView() {
        // A layout already received from the unit is left as it is.
        if (plyainfos.isEmpty()) {
            plyainfos.addAll(buildInfos(spanCount));
            rebuildItems();
        }
    }

    public void setFull() {
        setLayout(1);
    }

    public void setQuarter() {
        setLayout(2);
    }

    public void setNine() {
        setLayout(3);
    }

    /**
     * Switches to an n x n grid, keeping what each remaining window plays, and sends it.
     */
    private void setLayout(int n) {
        // buildInfos reads the old plyainfos to keep each window's source by index, so it must run
        // before the clear.
        List<PlayerInfo> infos = buildInfos(n);
        plyainfos.clear();
        plyainfos.addAll(infos);
        setSpanCount(n);
        rebuildItems();
        sendInfos();
    }

    private List<PlayerInfo> buildInfos(int n) {
        List<PlayerInfo> infos = new ArrayList<>();
        // For n = 3 with maxView 9 there are 9 windows of 640 x 360 in a 1920 x 1080 unit. Index 4
        // then sits at x = 4 % 3 * 640 = 640 and y = 4 / 3 * 360 = 360.
        int count = Math.min(n * n, maxView);
        for (int i = 0; i < count; i++) {
            PlayerInfo info = null;
            // Reusing the old entry keeps its group, IP, port and sound flag. For example, going
            // from 3 x 3 to 2 x 2 keeps windows 0 to 3 and drops 4 to 8.
            for (PlayerInfo old : plyainfos) {
                if (old.getIndex() == i) {
                    info = old;
                    break;
                }
            }
            if (info == null) {
                info = new PlayerInfo();
                info.setIndex(i);
                // Group -1 marks the window as empty for hasSource.
                info.setGruopId(-1);
            }
            info.setCount(n);
            info.setX((float) (i % n * (rxProWidth / n)));
            info.setY((float) (i / n * (rxProHeight / n)));
            info.setWidth(rxProWidth / n);
            info.setHeight(rxProHeight / n);
            infos.add(info);
        }
        return infos;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        // rxProBack may not be set yet; setRxProBack copies the count over when it is.
        if (rxProBack != null) {
            rxProBack.setSpanCount(spanCount);
        }
        invalidate();
    }

    /**
     * The windows as the unit reported them, with the known TXs to play in them.
     */
    public void setInfos(List<PlayerInfo> infos, List<DeviceInfo> txs) {
        // Kept by reference and read only by Item.name to label windows.
        txDevices = txs;
        for (Item item : items) {
            item.detach();
        }
        plyainfos.clear();
        plyainfos.addAll(infos);
        rebuildItems();
    }

    public List<PlayerInfo> getPlyainfos() {
        return plyainfos;
    }

    private void rebuildItems() {
        // Old Items are detached so they stop getting frames from their players and are no longer
        // referenced by them.
        for (Item item : items) {
            item.detach();
        }
        items.clear();
        for (PlayerInfo info : plyainfos) {
            Item item = new Item(info);
            items.add(item);
            if (hasSource(info)) {
                // When PlayerLiveData has no player for the group, attach(null) leaves the window
                // blank until setPlayer(tx) supplies one.
                item.attach(PlayerLiveData.get().getPlayer(info.getGruopId()));
                if (previewHelper != null) {
                    previewHelper.addTemp(info.getGruopId());
                }
            }
        }
        invalidate();
    }

    private static boolean hasSource(PlayerInfo info) {
        // A window counts as playing only with a group of 0 or more and a non-empty group IP. The
        // IP is expected to be non-null here.
        return info.getGruopId() >= 0 && !info.getGruopIp().isEmpty();
    }

    /**
     * A TX got a player (or a new group): the windows playing its group show it.
     */
    public void setPlayer(DeviceInfo tx) {
        PlayControll player = PlayerLiveData.get().getPlayer(tx.getGroupId());
        // Without a player for the group nothing changes, and the windows keep what they show.
        if (player == null) {
            return;
        }
        for (Item item : items) {
            // Several windows may play the same group, and each of them gets the player.
            if (hasSource(item.info) && item.info.getGruopId() == tx.getGroupId()) {
                item.attach(player);
            }
        }
    }

    public Set<Integer> getGroupIds() {
        // Keeps the first-seen window order and drops repeats. For example, windows on groups 5, 2
        // and 5 give [5, 2].
        Set<Integer> set = new LinkedHashSet<>();
        for (PlayerInfo info : plyainfos) {
            if (hasSource(info)) {
                set.add(info.getGruopId());
            }
        }
        return set;
    }

    /**
     * The window under the touch (raw screen coordinates), the top one where windows overlap.
     */
    public Item getItemView(MotionEvent motionEvent) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Raw coordinates minus the view's screen position give view-local ones, so a drag that
        // began in another view can still find a window here.
        return itemAt(motionEvent.getRawX() - location[0], motionEvent.getRawY() - location[1]);
    }

    private Item itemAt(float x, float y) {
        // Scanning from the end returns the last-drawn window, the one on top.
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (item.rect().contains(x, y)) {
                return item;
            }
        }
        return null;
    }

    private void sendInfos() {
        if (sender != null) {
            // The whole list goes as JSON, so the unit always receives every window and not just
            // the changed one.
            sender.sendText(gson.toJson(plyainfos), CODE_SET_INFOS);
        }
    }

    public void setSender(MsgInterface sender) {
        this.sender = sender;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Selects the unit and takes its screen size and volume from it.
     */
    public void setDeviceInfo_2(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        // setPixels ignores sizes of 0 or less, so a unit that reports none keeps the previous
        // size.
        setPixels(deviceInfo.getWindowWidth(), deviceInfo.getWindowHeight());
        setVolume(deviceInfo);
    }

    /**
     * Asks the selected unit for its windows; on the main thread they are shown, then callback
     * runs.
     */
    public void getPlayInfos(Runnable callback) {
        if (deviceInfo == null) {
            return;
        }
        // The unit asked is captured. If another unit is selected, or release clears deviceInfo
        // before the reply, the reply is dropped and the callback does not run.
        final DeviceInfo requested = deviceInfo;
        LkCommand.getPlayinfos(requested, (data, error, status) -> handler.post(() -> {
            if (deviceInfo != requested) {
                return;
            }
            // An empty or failed reply keeps the current windows but still runs the callback.
            if (data != null && !data.isEmpty()) {
                // A count of 0 means the windows are freely placed, and the span count falls back
                // to 1.
                setSpanCount(data.get(0).getCount() != 0 ? data.get(0).getCount() : 1);
                setInfos(data, txDevices);
            }
            if (callback != null) {
                callback.run();
            }
        }));
    }

    /**
     * The unit's screen size in pixels, taken divided by divide. Sizes of 0 keep the last one.
     */
    public void setPixels(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Integer division: 3840 x 2160 with divide 2 gives 1920 x 1080. Windows already built
        // keep their old positions until the next buildInfos.
        rxProWidth = width / divide;
        rxProHeight = height / divide;
        invalidate();
    }

    public int getRxProWidth() {
        return rxProWidth;
    }

    public int getRxProHeight() {
        return rxProHeight;
    }

    public void setDivide(int divide) {
        // Values below 1 become 1, so setPixels never divides by zero. The new divisor applies
        // only from the next setPixels.
        this.divide = Math.max(divide, 1);
    }

    public void setMaxView(int maxView) {
        this.maxView = maxView;
    }

    /**
     * The size the view takes when its layout does not fix one.
     */
    public void setChildViewMaxSize(int width, int height) {
        childMaxWidth = width;
        childMaxHeight = height;
        // requestLayout makes onMeasure run again with the new size.
        requestLayout();
    }

    public RxProBack getRxProBack() {
        return rxProBack;
    }

    public void setRxProBack(RxProBack rxProBack) {
        this.rxProBack = rxProBack;
        rxProBack.setSpanCount(spanCount);
    }

    public SeekBar getVolumeSeekBar() {
        return volumeSeekBar;
    }

    public void setVolumeSeekBar(SeekBar volumeSeekBar) {
        this.volumeSeekBar = volumeSeekBar;
    }

    public void setVolume(DeviceInfo info) {
        if (volumeSeekBar != null) {
            // Max is set before progress, so the progress is not clamped to the old maximum.
            volumeSeekBar.setMax(info.getVolMax());
            volumeSeekBar.setProgress(info.getVolNum());
        }
    }

    public void setPreviewHelper(PreviewHelper previewHelper) {
        this.previewHelper = previewHelper;
    }

    public void touchAble() {
        touchAble = true;
    }

    public void setTouchBegin(boolean touchBegin) {
        this.touchBegin = touchBegin;
        if (!touchBegin) {
            // Ending a press forgets its window, so a later UP without a DOWN selects nothing.
            touchItem = null;
        }
    }

    /**
     * Every window stops showing video; the layout stays.
     */
    public void stopAll() {
        for (Item item : items) {
            item.detach();
        }
        invalidate();
    }

    public void release() {
        // Afterwards sendInfos and getPlayInfos do nothing until a sender and unit are set again,
        // and a pending reply fails its identity check.
        stopAll();
        items.clear();
        plyainfos.clear();
        sender = null;
        deviceInfo = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = childMaxWidth > 0 ? childMaxWidth : getSuggestedMinimumWidth();
        int height = childMaxHeight > 0 ? childMaxHeight : getSuggestedMinimumHeight();
        // resolveSize keeps an EXACTLY size and caps the request under AT_MOST. For example, 800
        // under AT_MOST 600 measures 600.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchAble) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setTouchBegin(true);
                // DOWN and UP use view-local coordinates, unlike getItemView.
                touchItem = itemAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                // Only a press that ends on the window it began on counts. Dragging from window 0
                // to window 1 changes nothing.
                if (touchBegin && touchItem != null && touchItem == itemAt(event.getX(), event.getY())) {
                    for (PlayerInfo info : plyainfos) {
                        // Exactly one window gets the sound flag and all others lose it; the
                        // identity test works because each Item shares its PlayerInfo object with
                        // plyainfos.
                        info.setPlaySound(info == touchItem.info);
                    }
                    sendInfos();
                    invalidate();
                    performClick();
                }
                setTouchBegin(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                setTouchBegin(false);
                return true;
        }
        // Other actions, such as MOVE, are consumed only while a press is in progress.
        return touchBegin;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        for (Item item : items) {
            RectF rect = item.rect();
            Bitmap bitmap = item.bitmap;
            // A missing or recycled frame is skipped, leaving the black background inside the
            // border.
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
            }
            // The window whose sound plays gets the thick white border; the others get the thin
            // gray one.
            canvas.drawRect(rect, item.info.getPlaySound() ? soundPaint : borderPaint);
            String name = item.name();
            if (!name.isEmpty()) {
                // The baseline at top + text size + 4 keeps the name just inside the window's
                // top-left corner.
                canvas.drawText(name, rect.left + 8, rect.top + textPaint.getTextSize() + 4, textPaint);
            }
        }
    }

    /**
     * One window of the unit's screen. It takes frames from the player of the group it plays.
     */
    public class Item implements PlayControll.ImageCallback {
        /**
         * Shared with plyainfos, so edits made here are what sendInfos sends.
         */
        final PlayerInfo info;
        PlayControll player;
        Bitmap bitmap;

        Item(PlayerInfo info) {
            this.info = info;
        }

        /**
         * Plays the player's TX in this window and sends the new layout to the unit.
         */
        public void setPlayer(PlayControll player) {
            // Group, IP and port are written into the shared info before sendInfos, so the unit
            // receives the new source.
            info.setGruopId(player.getGroupId());
            info.setGruopIp(player.getHightGroupIp());
            info.setGroupPort(player.getHightPort());
            attach(player);
            sendInfos();
            invalidate();
        }

        void attach(PlayControll newPlayer) {
            // The same player is not registered twice, which would deliver each frame twice.
            if (player == newPlayer) {
                return;
            }
            detach();
            player = newPlayer;
            if (newPlayer != null) {
                newPlayer.addImageCallback(this);
            }
        }

        void detach() {
            if (player != null) {
                // Removing this Item from the player's list stops the frames, and clearing the
                // bitmap keeps a stale frame from being drawn.
                player.getImageCallbacks().remove(this);
                player = null;
            }
            bitmap = null;
        }

        RectF rect() {
            // Before layout, the requested size stands in, so hit tests and drawing still line up.
            float width = getWidth() > 0 ? getWidth() : childMaxWidth;
            float height = getHeight() > 0 ? getHeight() : childMaxHeight;
            int count = info.getCount();
            if (count != 0) {
                float cellWidth = width / count;
                float cellHeight = height / count;
                // Grid case: a 900 x 540 view with count 3 gives 300 x 180 cells. Index 5 starts
                // at left = 5 % 3 * 300 = 600 and top = 5 / 3 * 180 = 180.
                float left = info.getIndex() % count * cellWidth;
                float top = info.getIndex() / count * cellHeight;
                return new RectF(left, top, left + cellWidth, top + cellHeight);
            }
            // Free case: unit pixels scale to view pixels. A 1920-wide unit in a 960-wide view
            // maps x 960 to 480.
            float scaleX = width / rxProWidth;
            float scaleY = height / rxProHeight;
            return new RectF(info.getX() * scaleX, info.getY() * scaleY,
                    (info.getX() + info.getWidth()) * scaleX, (info.getY() + info.getHeight()) * scaleY);
        }

        String name() {
            if (!hasSource(info)) {
                return "";
            }
            // The first TX on the window's group supplies the label; with no match the window
            // stays unlabeled.
            for (DeviceInfo tx : txDevices) {
                if (tx.getGroupId() == info.getGruopId()) {
                    return tx.getName();
                }
            }
            return "";
        }

        @Override
        public int isShort() {
            return 0;
        }

        @Override
        public void invoke(Bitmap bp, int groupId) {
            // Frames for any group other than the one this window plays are ignored.
            // postInvalidate may be called from any thread.
            if (hasSource(info) && groupId == info.getGruopId()) {
                bitmap = bp;
                postInvalidate();
            }
        }

        @Override
        public int getGroupId() {
            // An empty window reports -1 instead of a stale group.
            return hasSource(info) ? info.getGruopId() : -1;
        }

        @Override
        public int getType() {
            return CALLBACK_TYPE;
        }
    }
}
