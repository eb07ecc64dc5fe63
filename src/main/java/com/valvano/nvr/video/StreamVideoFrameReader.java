/*
 * Streams a list of .265 recordings over HTTP, one file at a time. Each stream is split into
 * frames of a 40-byte header plus payload and queued as FrameInfo objects in a video or audio
 * queue, which consumers poll. One reader thread per stream reads frames. It sleeps while paused
 * or while more than 30 video frames wait, and after a clean end it starts the next file unless
 * cancel was called. isRunning keeps a second reader from starting and is cleared whenever a
 * reader stops.
 */
package com.valvano.nvr.video;

import android.os.SystemClock;
import android.util.Log;

import com.valvano.video.model.FrameInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

public class StreamVideoFrameReader {

    private static final int FRAME_HEADER_SIZE = 40; // 帧头大小

    private Queue<FrameInfo> videoDeque = new LinkedBlockingDeque<>(); // 视频帧队列
    private Queue<FrameInfo> audioDeque = new LinkedBlockingDeque<>(); // 音频帧队列

    private volatile boolean isRunning = false;
    private volatile boolean isPaused = false;
    private volatile boolean cancelled = false;

    private InputStream inputStream;
    private HttpURLConnection conn;
    private Callback callback;
   String TAG= "StreamVideoFrameReader";
    int index = 0;
    /**
     * Restarts from the first list entry; a null or empty list is ignored.
     */
    public void start( List<FileInfo> config) {
        if(config==null||config.isEmpty()){
            return;
        }
        this.config=config;
        index=0;
        cancelled = false;
        startStream(getUrl());
    }
    /**
     * Advances index on every call, so each finished stream moves on to the next entry.
     */
    private String getUrl(){
        FileInfo fileInfo=config.get(index);
        String url = fileInfo.getAbsPath()+ File.separator+fileInfo.getFilePath();
        index++;
        return url;
    }
    List<FileInfo> config;
    public void startStream(String videoUrl) {
        // URLs not ending in "265" are ignored without error. A call while a reader is active does
        // nothing.
        if(videoUrl.endsWith("265")) {
            Log.i(TAG, "start. url=" + videoUrl);
        }else {
            return;
        }

        if (isRunning) {
            return;
        }

        isRunning = true;


        new Thread() {
            @Override
            public void run() {
                super.run();
                boolean closed = false;
                try {
                    URL urlObj = new URL(videoUrl);
                    conn = (HttpURLConnection) urlObj.openConnection();
                    conn.setRequestMethod("GET");
                    inputStream = conn.getInputStream();
                    Log.i(TAG, "开始 边下载边读取 视频帧...,url:" + videoUrl);
                    readFramesFromStream(inputStream);

                    inputStream.close();
                    conn.disconnect();
                    closed = true;
                    Log.i(TAG, "流读取完成");
                    // 自动播放下一段
                    if (!cancelled) startStream(getUrl());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // closed records whether the normal path already closed the stream, so
                    // closeStream runs only after an exception.
                    if (!closed) closeStream();
                    Log.i(TAG, "读取线程已退出");
                }
            }
        }.start();
    }

    // 获取下一帧视频
    public FrameInfo getVideoFrame() {
        return videoDeque.poll();
    }

    // 获取下一帧音频
    public FrameInfo getAudioFrame() {
        return audioDeque.poll();
    }

    private void closeStream() {
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException ignored) {}
        if (conn != null) conn.disconnect();
    }

    // 暂停
    public void pause() {
        isPaused = true;
        System.out.println("=== 已暂停 ===");
    }

    // 恢复
    public void resume() {
        isPaused = false;
        System.out.println("=== 已恢复 ===");
    }
    // 取消 / 停止
    public void cancel() {
        // cancelled stops the chaining to the next file, and clearing isRunning ends the read loop
        // at its next check.
        cancelled = true;
        isRunning = false;
        isPaused = false;
        new Thread() {
            @Override
            public void run() {
                super.run();
                closeStream(); // 立即断开网络，让 read() 抛 IOException
                System.out.println("=== 已取消/停止 ===");
            }
        }.start();

    }

    public void readFramesFromStream(InputStream inputStream) throws IOException {
        // 读取固定长度的帧头
        byte[] header = new byte[FRAME_HEADER_SIZE];
        while (true) {
            // 暂停或视频帧缓存已满时等待
            if ((isPaused || videoDeque.size() > 30) && isRunning) {
                SystemClock.sleep(200);
                continue;
            }
            if (!isRunning || readFully(inputStream, header, 0) != FRAME_HEADER_SIZE) {
                isRunning = false;
                return;
            }
            FrameInfo frameInfo = new FrameInfo(header);
            int frameSize = frameInfo.getFrameLen(); // 帧数据长度

            // Rejects lengths whose sum with the 40-byte header would overflow an int.
            if (frameSize < 0 || frameSize > Integer.MAX_VALUE - FRAME_HEADER_SIZE) {
                Log.i(TAG, "帧长度无效，结束解析");
                isRunning = false;
                return;
            }

            int bufferLen = frameSize + FRAME_HEADER_SIZE;
            byte[] frameBuffer = readFrameBuffer(inputStream, bufferLen);

            if (frameBuffer == null) {
                Log.i(TAG, "帧数据不完整，结束解析");
                isRunning = false;
                return;
            }

            // Bytes 24 and 25 overwrite bytes 32 and 33 before the header is copied in front of
            // the payload, so queued frames carry the changed header.
            header[32] = header[24];
            header[33] = header[25];

            // 将帧头数据放到 frameBuffer 前部
            System.arraycopy(header, 0, frameBuffer, 0, FRAME_HEADER_SIZE);

            if (frameInfo.isVideoFrame()) {
                videoDeque.add(new FrameInfo(frameBuffer));
            } else {
                audioDeque.add(new FrameInfo(frameBuffer));
            }
        }
    }


    private byte[] readFrameBuffer(InputStream in, int bufferLen) throws IOException {
        // Starts at no more than 64 KiB plus the header and doubles as data arrives, so a large
        // stated length is not allocated up front. Example: for 200000 bytes the buffer grows
        // 65576, 131152, then 200000. Reading begins at offset 40, leaving the header slot for the
        // caller.
        byte[] buffer = new byte[Math.min(bufferLen, FRAME_HEADER_SIZE + 64 * 1024)];
        int r = FRAME_HEADER_SIZE;
        while (r < bufferLen) {
            if (r == buffer.length) {
                buffer = Arrays.copyOf(buffer, (int) Math.min(bufferLen, (long) buffer.length * 2));
            }
            int n = in.read(buffer, r, buffer.length - r);
            // A stream that ends mid-frame returns null, which the caller treats as the end of
            // parsing.
            if (n < 0) return null;
            r += n;
        }
        return buffer;
    }

    /**
     * Returns the number of bytes filled; less than the array length means the stream ended.
     */
    private int readFully(InputStream in, byte[] buffer, int r) throws IOException {
        while (r < buffer.length) {
            int n = in.read(buffer, r, buffer.length - r);
            if (n < 0) break;
            r += n;
        }
        return r;
    }

    public interface Callback {
        void onReceiveFrame(FrameInfo frame);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
