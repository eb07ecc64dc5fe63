/*
 * Reads a remote file in 10 MB byte ranges over HTTP with OkHttp. getTotalFileSize sends a HEAD
 * request once and caches the length. downloadChunkStream needs that length to clamp the last
 * range, so getTotalFileSize must run first. downloadChunkStream sends a Range request for one
 * chunk, retries on failure and hands back the open body stream. downNext advances the shared
 * chunk index and fetches that chunk.
 */
package com.valvano.nvr;

import android.util.Log;

import com.valvano.video.model.FrameInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.LinkedList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NvrChunkStreamDownloader {
    private static final String TAG = "NvrChunkDownloader";
    // 配置参数
    public static final int CHUNK_SIZE = 10 * 1024 * 1024;    // 分片大小10MB
    private static final int MAX_RETRY = 3;                   // 最大重试次数
    private static final int CONNECT_TIMEOUT = 15_000;        // 连接超时(ms)
    private static final int READ_TIMEOUT = 30_000;           // 读取超时(ms)

    // 核心组件
    private final String mVideoUrl;
    private final OkHttpClient mOkHttpClient;
    private int mChunkIndex=0;
    private long mTotalFileSize;

    public NvrChunkStreamDownloader(String videoUrl) {
        mVideoUrl = videoUrl;

        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT/1000))
                .readTimeout(Duration.ofSeconds(READ_TIMEOUT/1000))

                .build();
    }

    // 获取文件总大小
    public long getTotalFileSize() throws IOException {
        // Only a positive length is cached. When the server reports an unknown length,
        // contentLength is -1 and the next call sends HEAD again.
        if (mTotalFileSize > 0) {
            return mTotalFileSize;
        }else {
            // 使用HEAD请求获取文件大小
            Request request = new Request.Builder()
                    .url(mVideoUrl)
                    .head()
                    .build();

            try (Response response = mOkHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("获取文件大小失败，响应码：" + response.code());
                }
                mTotalFileSize = response.body().contentLength();
            }
            return mTotalFileSize;
        }

    }
    //获取下一分片数据
    public void downNext(){
        // The index moves forward before the fetch, so the first call fetches chunk 1, not chunk
        // 0.
        mChunkIndex+=1;
        try {
            downloadChunkStream(mChunkIndex);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    ByteBuffer byteBuffer;
    FrameInfo frameInfo;
    InputStream inputStream;

    LinkedList<FrameInfo> frameInfos = new LinkedList<>();
    public InputStream downloadChunkStream(int chunkIndex) throws IOException {

        long rangeStart = (long) chunkIndex * CHUNK_SIZE;
        // Example: chunk 2 of a 26214400-byte file gives bytes=20971520-26214399, so the last
        // range is shorter than CHUNK_SIZE.
        long rangeEnd = Math.min(rangeStart + CHUNK_SIZE - 1, mTotalFileSize - 1);
        Request request = new Request.Builder()
                .url(mVideoUrl)
                .addHeader("Range", "bytes=" + rangeStart + "-" + rangeEnd)
                .build();

        int attempt = 0;

        while (attempt < MAX_RETRY) {

            try {

                Response response = mOkHttpClient.newCall(request).execute();

                // 206 Partial Content
                if (response.code() != 206) {
                    int code = response.code();
                    response.close();
                    throw new IOException("分片" + chunkIndex + "请求失败，响应码：" + code);
                }

               // The Response stays open, so the caller must close the returned stream to free the
               // connection.
               return response.body().byteStream();


            } catch (IOException e) {
                attempt++;
                Log.e(TAG, "分片" + chunkIndex + "下载失败，重试次数：" + attempt, e);

                if (attempt >= MAX_RETRY) {
                    throw new IOException("分片" + chunkIndex + "下载失败（重试" + MAX_RETRY + "次）：" + e.getMessage());
                }

                // 等待1秒后重试
                try {
                    // Waits one second between attempts. If the sleep is interrupted, the
                    // interrupt flag is set again and the next attempt starts at once.
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Reached only when MAX_RETRY is not positive, because each pass of the loop either
        // returns or throws on the last attempt.
        throw new IOException("分片" + chunkIndex + "下载失败，无重试次数");
    }

}
