/*
 * Decodes a video-wall response by reading big-endian fields in sequence from offset 21 and
 * merging them into a DeviceInfo. toInt, toString and toBytes share the index cursor and data
 * buffer, so each call reads the bytes right after the previous one, and calls must follow the
 * field order.
 */
package com.valvano.video.command;

public class CommandRespUtil {

    /**
     * Returns a fresh DeviceInfo, left without parsed fields when the buffer is shorter than 30
     * bytes.
     */
    public DeviceInfo respToVideoWall(byte[] buf) {
        index = 21;
        this.data = buf;
        DeviceInfo info = new DeviceInfo();
        respToVideoWall(buf, info);
        return info;
    }

    /**
     * From offset 21: four one-byte sizes, a 4-byte uid and a one-byte orientation, ending at
     * offset 29, hence the 30-byte minimum. Returns true if any field differed and was copied into
     * info.
     */
    public boolean respToVideoWall(byte[] buf, DeviceInfo info) {
        boolean change = false;

        if (buf.length < 30) {
            return change;
        }
        if (info == null) {
            return change;
        }
        index = 21;
        this.data = buf;

        int maxRaw = toInt(1);//大画布宽度
        if (!compare0(maxRaw, info.getMaxRaw())) {
            info.setMaxRaw(maxRaw);
            change = true;
        }

        int maxColumn = toInt(1);//大画布高度
        if (!compare0(maxColumn, info.getMaxColumn())) {
            info.setMaxColumn(maxColumn);
            change = true;
        }

        int raw = toInt(1);//设备拆分宽度
        if (!compare0(raw, info.getRaw())) {
            info.setRaw(raw);
            change = true;
        }

        int column = toInt(1);//设备拆分高度
        if (!compare0(column, info.getColumn())) {
            info.setColumn(column);
            change = true;
        }

        // toInt returns an int, so the value is masked to keep uid values of 0x80000000 and
        // above unsigned when widening to long.
        long uid = toInt(4) & 0xFFFFFFFFL;//uid
        if (uid != info.getUid()) {
            info.setUid(uid);
            change = true;
        }

        int orientation = toInt(1);
        if (orientation != info.getOrientation()) {
            info.setOrientation(orientation);
            change = true;
        }

        return change;
    }

    // 0 and 1 are treated as equal
    private boolean compare0(int val0, int val1) {
        if (val0 == 0 && val1 == 1) {
            return true;
        }
        if (val1 == 0 && val0 == 1) {
            return true;
        }

        return val0 == val1;
    }

    /**
     * Cursor shared by all readers; respToVideoWall resets it to 21 before parsing.
     */
    int index = 20;
    byte[] data;

    /**
     * Decodes with the platform default charset and advances the cursor by len bytes.
     */
    public String toString(int len) {
        String s = new String(data, index, len);
        index += len;
        return s;
    }

    /**
     * Reads len bytes big-endian as unsigned, for example 0x01 0x02 gives 258; with len above 4
     * the earliest bytes are shifted out of the int.
     */
    public int toInt(int len) {

        int val = 0;
        for (int i = 0; i < len; i++) {
            val <<= 8;
            val += data[index + i] & 0xFF;
        }
        index += len;
        return val;
    }

    public byte[] toBytes(int len) {
        byte[] bytes = new byte[len];
        System.arraycopy(data, index, bytes, 0, len);
        index += len;

        return bytes;
    }
}
