/*
 * Describes one display's place in a video wall: the grid size, its own row and column, a group
 * id, orientation and preview status. Values are either parsed from a received byte buffer or
 * built as a one-by-one default.
 */
package com.valvano.server.mode;

public class VideoWallMode {
    public int groupid = 0;
    public int maxRow;
    public int maxColumn;
    public int row;
    public int column;
    public int orientation;
    public int previewStatus;
    public VideoWallMode(){}

    /**
     * A buffer shorter than 31 bytes leaves every field at 0.
     */
    public VideoWallMode(byte[] buffer){
        // bytes 21..30 are read below, so at least 31 bytes are needed
        if(buffer.length<31){

        }else{
            maxRow = buffer[21];
            maxColumn = buffer[22];
            row = buffer[23];
            column = buffer[24];

            // Bytes 25 to 28 form a big-endian group id, so 00 00 01 02 gives 258.
            groupid = toInt(buffer, 25, 4);
            orientation = buffer[29];
            previewStatus = buffer[30];
        }
    }

    /**
     * Reads length bytes from start as a big-endian unsigned number with the last byte lowest; a
     * length above 4 shifts bytes out of the int.
     */
    public int toInt(byte[] buffer,int start,int length){
        int bit = 0;
        int value = 0;
        for(int i=0;i<length;i++){
            bit = (buffer[start+length-1-i] & 0xff);
            value += (bit << (8*i));
        }
        return value;
    }


    @Override
    public String toString() {
        return "maxColumn:"+maxColumn+" ; maxRow:"+maxRow+" ; row:"+row+" ; column:"+column
                +" ; orientation:"+orientation+" ; groupid:"+groupid+" ; previewStatus:"+previewStatus;
    }

    public static VideoWallMode buildDefault(){
        VideoWallMode mode = new VideoWallMode();
        mode.groupid = 0;
        mode.maxColumn = 1;
        mode.maxRow = 1;
        mode.column = 1;
        mode.row = 1;
        mode.previewStatus = 0;
        mode.orientation = 0;
        return mode;
    }
}
