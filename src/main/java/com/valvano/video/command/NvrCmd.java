/*
 * Integer command codes for recorder operations, grouped by leading digits: scan, recording start,
 * status and stop, video listing and deletion, disks, system time and daily record counts.
 */
package com.valvano.video.command;

public class NvrCmd {
    public static final int Scan = 200000;
    public static final int RecordeVideo = 210000;
    public static final int RecordeStatus = 211000;
    public static final int StopRecordeVideo = 220000;
    public static final int GetVideos = 230000;
    public static final int GetAllVideos = 231000;
    public static final int GetAllTx = 232000;
    public static final int GetTxVideoSize = 233000;
    public static final int DeleteVideos = 234000;
    public static final int DeleteVideosByTime = 235000;

    public static final int GetDisks = 240000;

    public static final int SetSystemTime = 250000;
    public static final int GetSystemTime = 251000;

    public static final int GetDayRecordCount = 280000;
}
