/*
 * Downloads files over HTTP with one shared OkHttp client. It writes each response body to a local
 * file and reports progress, success or failure to an OnDownloadListener from OkHttp's callback
 * thread. downMap holds each in-flight call by URL. download skips a URL that is already present,
 * and every completion path removes it, so the URL can be fetched again later. cancelAll cancels
 * and forgets all tracked calls. getRange sends a seek query and only prints the reply.
 */
package com.valvano.nvr.video;

import android.util.Log;

import com.google.gson.Gson;
import com.valvano.nvr.model.RespModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadUtil {

    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient;
    private final  HashMap<String,Call> downMap;

    /**
     * Creates the single instance on first use. The private constructor means all downloads share
     * one client and one URL map.
     */
    public static DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    private DownloadUtil() {
        downMap = new HashMap<>();
        okHttpClient = new OkHttpClient();
    }

    /**
     * start -1 means no Range header is sent, so the whole resource is requested.
     */
    public void download(String url,String filenName, OnDownloadListener listener) {
        download(url,filenName,-1,-1, listener);
    }

    public void download(String url, final String filenName, int start,int end,final OnDownloadListener listener) {
        System.out.println(url);

        // The URL is the key. A second request for a URL still downloading returns with no
        // listener call.
        synchronized (downMap) {
            if(downMap.containsKey(url)){
                return;
            }
        }
        System.out.println("start down :"+filenName);
        File file = new File(filenName);
        if (file.exists()) {
            System.out.println("download File exists:" + filenName);
        }
        // Parent directories and the target file exist before the request goes out. If creation
        // fails, the method returns without notifying the listener.
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            Log.w("download", "download File createNewFile error:" + filenName);
            return;
        }

        Request.Builder rq = new Request.Builder().url(url);
        if (start>=0){
            // Example: start 0 and end 1023 give "bytes=0-1023", and HTTP treats the end as
            // inclusive.
            rq.addHeader("Range","bytes=" + start + "-"+end);
        }
        Request request = rq.build();
        Call call = okHttpClient.newCall(request);
        // The call is registered before enqueue so cancelAll can reach it while it is still
        // pending.
        synchronized (downMap) { downMap.put(url,call); }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                synchronized (downMap) { downMap.remove(url); }
                 // Connection and timeout errors reach the listener as a JSON RespModel with
                 // status 470. Other errors pass the raw exception message, which may be null.
                 if(e instanceof ConnectException||e instanceof SocketTimeoutException){
                     RespModel rm=new RespModel();
                     rm.status=470;
                     rm.msg="Network error. Please check your connection or try again later.";
                     String mJsonParams= new Gson().toJson(rm);
                     listener.onDownloadFailed(mJsonParams);
                 }else {
                     listener.onDownloadFailed(e.getMessage());
                 }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                System.out.println("down response code:"+response.code()+";"+response.isSuccessful());
                ResponseBody responseBody = response.body();

                // A response without a body ends the download with no listener call.
                if(responseBody == null){
                    synchronized (downMap) { downMap.remove(url); }
                    return;
                }
                if(!response.isSuccessful()){
                    synchronized (downMap) { downMap.remove(url); }
                    listener.onDownloadFailed(responseBody.string());
                    response.close();
                    return;
                }
                long total = responseBody.contentLength();
                // A local file that already has the announced length counts as complete and is not
                // rewritten. An unknown length (-1) never matches.
                if(file.length()==total){
                    // 文件已完整
                    listener.onDownloadSuccess(url);
                    response.close();
                    synchronized (downMap) { downMap.remove(url); }
                    return;
                }
                long current=0;
                if(file.length()!=0) {
                    file.createNewFile();
                }
                System.out.println("download size:"+total);
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;

                try {
                    is = responseBody.byteStream();
                    File downloadFile = new File(filenName);
                    System.out.println("down onResponse:"+downloadFile.getAbsolutePath());
                    // Opened without append, so earlier content is overwritten from byte 0.
                    fos = new FileOutputStream(downloadFile);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        current += len;
                        if (total > 0) {
                            // Example: 512 of 2048 bytes reports 25. No progress is sent when the
                            // length is unknown.
                            listener.onDownloading((int) (current * 1.0f / total * 100));
                        }

                    }
                    fos.flush();
                    // 下载完成
                    listener.onDownloadSuccess(url);
                    synchronized (downMap) { downMap.remove(url); }
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg=e.getMessage();
                    if (msg==null){
                        msg="error";
                    }
                    synchronized (downMap) { downMap.remove(url); }
                    listener.onDownloadFailed(msg);
                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                   if(response.body()!=null) {
                       response.body().close();
                   }
                    synchronized (downMap) { downMap.remove(url); }
                }
            }
        });
    }

    /**
     * The file name follows "storage" with no separator added, and the seek time forms the last
     * path segment. Failures are ignored.
     */
    public void getRange( long seekTime,String ip,String fileName){
        String url = "http://"+ip+":8080/seek/storage"+fileName+"/"+seekTime;
        System.out.println("getRange url:"+url);
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                System.out.println("getRange onResponse:" + response.isSuccessful());
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if(body!=null){
                        System.out.println("getRange body:"+body.string());
                    }
                }
                response.close();
            }
        });
    }

    /**
     * OkHttp reports each cancelled call through onFailure, so listeners of running downloads
     * still get onDownloadFailed.
     */
    public boolean cancelAll(){
        synchronized (downMap) {
            for (Call call:downMap.values()){
                call.cancel();
            }
            downMap.clear();
        }
        return true;
    }

    /**
     * @param saveDir
     * @return
     * @throws IOException
     * 判断下载目录是否存在
     */
    private String isExistDir(String saveDir) throws IOException {
        File file = new File(saveDir);
        // mkdirs also returns false when the path already exists; createNewFile then leaves an
        // existing entry as it is.
        if (!file.mkdirs()) {//创建多级目录
            file.createNewFile();//创建文件
        }
        String savePath = file.getAbsolutePath();
        return savePath;
    }

    /**
     * @param url
     * @return
     * 从下载连接中解析出文件名
     */
    private String getNameFromUrl(String url) {
        // Example: "a/b/c.265" yields "c.265". With no slash, lastIndexOf gives -1 and the whole
        // string is returned.
        return url.substring(url.lastIndexOf("/") + 1);
    }




    /**
     * onDownloadSuccess receives the request URL, not the file path. onDownloading receives a
     * 0–100 percentage.
     */
    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess(String urlSrc);

        /**
         * @param progress
         * 下载进度
         */
        void onDownloading(int progress);

        /**
         * 下载失败
         */
        void onDownloadFailed(String msg);
    }
}
