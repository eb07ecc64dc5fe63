/*
 * Keeps the key table of non-manager controllers in step with a manager's copy over the local
 * network. A controller's start loop broadcasts a version query every ten seconds. A manager whose
 * account CRC matches answers with the MD5, size and update time of its JSON export. If the
 * controller's copy differs, it opens a receiving TCP server and asks the manager to push the
 * file, which is then checked against the MD5, parsed and written over the local key table.
 * setContext and setCallback must be called before messages arrive, since the handlers use both
 * without null checks.
 */
package com.valvano.matrix.util;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvano.imms.R;
import com.valvano.matrix.db.AppDb;
import com.valvano.matrix.db.DataCenter;
import com.valvano.matrix.db.KeyDao;
import com.valvano.matrix.db.KeyModel;
import com.valvano.video.LkConfig;
import com.valvano.video.model.Acount;
import com.valvano.video.model.DbVersion;
import com.valvano.video.model.PortMode;
import com.valvano.video.udp.UdpSocketClient;
import com.valvano.video.util.FileUtil;
import com.valvano.video.util.MD5Util;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public class DbSyncUtil {
    private UdpSocketClient socketClient = null;
    private Gson gson = new Gson();
    private Context context;
    private Callback callback=null;
    /**
     * syncIng stays true while a transfer runs, so later version answers are ignored. isStart
     * marks the polling thread as running, and isStop pauses it without ending it.
     */
    private volatile boolean syncIng=false;
    private volatile boolean isStart=false;
    private volatile boolean isStop=false;
    public void setSocket(UdpSocketClient s){
        this.socketClient=s;
        socketClient.setDbCallback(new UdpSocketClient.Callback() {
            @Override
            public void invoke(String ip, int code, String msg, byte[] bytes) {
                switch (code){
                    // database version a manager answers to this controller's query; one that
                    // comes while this controller isn't asking (a manager, or stopped) is not taken
                    case 200044:
                        if(syncIng || !isStart || isStop) break;
                        try {
                            System.out.println("md5:"+msg);
                            DbVersion dbVersion=gson.fromJson(msg,DbVersion.class);
                            String localMd5 = MMKV.defaultMMKV().getString(dbMd5, null);
                            long local=  MMKV.defaultMMKV().getLong(userUpdateTime, 0);
                            System.out.println("localMd5:"+localMd5);
                             // An answer older than the last imported version is ignored, but
                             // equal times still sync when the MD5 differs. A controller with no
                             // recorded MD5 compares null against the remote value, so it
                             // downloads.
                             if (dbVersion.time<local) break;
                             File file = new File(context.getExternalFilesDir("db"), "JsonExports");
                            if(dbVersion.md5!=null && !dbVersion.md5.equals(localMd5)){
                                if(file.exists()){
                                    file.delete();
                                }
                                // The target file is emptied before the transfer. syncIng is set
                                // before the server starts so a second answer can't start a
                                // parallel download; the result handling in MyTcpServer clears it
                                // again.
                                file.createNewFile();
                                syncIng=true;
                                MyTcpServer tcpServer = new MyTcpServer(file,dbVersion.size,dbVersion.md5);
                                tcpServer.time=dbVersion.time;
                                tcpServer.execute();
                                callback.onStart();
                                // Asks the peer that answered to send the file to this new
                                // server's port.
                                socketClient.getDbData(ip,tcpServer.PORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // a peer asks for the exported database
                    case 200042:
                        File file = new File(context.getExternalFilesDir("db"), "JsonExports");
                        // Only a non-empty export is sent. When the request's JSON yields no port,
                        // the default 12345 is used.
                        if (file.exists() &&file.length()!=0){
                            int port1=12345;
                            try {
                                PortMode portMode = gson.fromJson(msg, PortMode.class);
                                port1=portMode.port;
                            }catch (Exception e){}


                            TCPClient tcpClient = new TCPClient(file,ip,port1);
                            tcpClient.execute();
                        }
                        break;
                    // a peer queries the database version
                    case 200040:
                        Acount acount = new DataCenter().getAcount();
                        // Only a manager answers, and only to a query whose text parses as an
                        // integer equal to its account CRC; anything else is dropped silently.
                        if (acount.isManager()){
                            try {
                                int crc = Integer.valueOf(msg);
                                if (crc!=acount.getCrc()) break;
                            }catch (Exception e){
                                break;
                            }
                            String localMd5 = MMKV.defaultMMKV().getString(dbMd5, null);
                            File file2 = new File(context.getExternalFilesDir("db"), "JsonExports");
                            // Replies with the MD5 and update time that exportToJson stored, plus
                            // the export's current length, which is 0 if no export file exists.
                            long updateTime= MMKV.defaultMMKV().getLong(DbSyncUtil.updateTime, 0);
                            socketClient.sendDbVersion(ip,localMd5,file2.length(),updateTime);

                        }
                        break;
                }
            }
        });
    }

    public interface Callback{
        void onStart();
        void onProgress(int i);
        void onError(String msg);
        void onSuccess();
    }
    public void setCallback(Callback callback){
        this.callback=callback;
    }
    public void start(){

        // isStop is cleared on every call, so calling start resumes a paused loop even when the
        // thread is already running.
        isStop=false;

        if(isStart) return;
        isStart=true;
         thread = new Thread() {
            @Override
            public void run() {
                super.run();
                // The loop ends when release clears isStart. It also ends when the account is a
                // manager, which clears isStart too so a later start can create a new thread.
                while (isStart) {
                    Acount acount = new DataCenter().getAcount();
                    if (acount.isManager()) {
                        isStart=false;
                        break;
                    }
                    if (!isStop && socketClient!=null){
                        socketClient.getDbVersion(acount.getCrc(), LkConfig.broadcastIp);
                    }

                    // SystemClock.sleep ignores interrupts, so after release the loop exits at its
                    // next check, up to ten seconds later.
                    SystemClock.sleep(10*1000);
                }
                System.out.println("dbsync stoped");

            }
        };
        thread.start();
    }
    /**
     * Pauses the queries and makes version answers ignored; the thread keeps running until
     * release.
     */
    public void stop(){
        isStop=true;
    }

    public void release(){
        isStart=false;
        if (thread!=null){
            thread.interrupt();
        }

    }
    public void checkDbVersion() {
        DataCenter dc=new DataCenter();
        Acount acount = dc.getAcount();
        if (acount.isManager()) {
            MMKV kv = MMKV.defaultMMKV();
            // Exports only on a manager with a recorded version that differs from the last
            // exported one. For example, current 5 with exported 4 triggers an export that stores
            // 5, while current 0 exports nothing.
            int exportDbVersion = kv.getInt("exportDbVersion",0);
            int max = kv.getInt(DbSyncUtil.currentDbVersion,0);
            if (max!=0 && max!=exportDbVersion) {
                exportToJson(max);
            }
        }
    }
    private void exportToJson(int max) {
            List<KeyModel> allKey = AppDb.Companion.getKeyDao(context).getAllKey();
            String json = gson.toJson(allKey);
          File file = new File(context.getExternalFilesDir("db"), "JsonExports");
        // The old export is removed first. If writing fails the new file is deleted too, so a
        // request for it finds no file and nothing is sent. On success the version, MD5 and time
        // are recorded so that version answers describe this file.
        if (file.exists()){
            file.delete();
        }
        try {
            file.createNewFile();
            new ExportJson().exportJson(context, Uri.fromFile(file), json);
            MMKV.defaultMMKV().putInt("exportDbVersion",max);
            String fileMD5 = MD5Util.getFileMD5(file.getAbsolutePath());
            MMKV.defaultMMKV().putString(dbMd5,fileMD5);
            MMKV.defaultMMKV().putLong(DbSyncUtil.updateTime,System.currentTimeMillis());
            System.out.println("updateTime:"+System.currentTimeMillis()+",md5:"+fileMD5);
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }

    }
    public void setContext(Context context) {
        this.context=context;

    }
    private Thread thread;
    /**
     * These are MMKV keys. updateTime holds the manager's export time and userUpdateTime the time
     * of the last version a controller imported, so the two roles never share one value.
     */
    public static final  String currentDbVersion="currentDbVersion";
    public static final  String dbMd5="dbMd5";
    public static final  String updateTime="dbUpdateTime";
    public static final  String userUpdateTime="dbUpdateTime2";
    public void logout() {

    }
     /**
      * Receiving side of a transfer. time carries the manager's update time so that it is stored
      * only after a successful import.
      */
     class MyTcpServer extends TCPServer {
        long time;
        public MyTcpServer(File file, long l,String _md5) {
            super(file, l,_md5);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            callback.onProgress(values[0]);
            System.out.println("onProgressUpdate:"+ Arrays.toString(values));
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            if (!isSuccess) {
                syncIng=false;
                callback.onError(LocaleHelper.getString(R.string.TimeOut));
                return;
            } ;
            // The received file must match the MD5 from the version answer before it is parsed.
            String fileMD5 = MD5Util.getFileMD5(file.getAbsolutePath());
            if (!fileMD5.equals(md5)){
                syncIng=false;
                callback.onError("md5 error");
                return;
            }
            String json = FileUtil.readFileAsString(file.getAbsolutePath());
            Type type = new TypeToken<List<KeyModel>>() {
            }.getType();
            System.out.println("json:"+json);
            try {
                // An empty file makes Gson return null, which is reported as a JSON error; a parse
                // failure reaches the catch and reports the same message.
                final List<KeyModel> keys = gson.fromJson(json, type);
                if (keys != null) {
                    // The table is cleared and refilled on a separate thread. The MD5 and time are
                    // stored only after the insert, and onSuccess is called on that thread rather
                    // than on the caller's.
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            KeyDao keyDao = AppDb.Companion.getKeyDao(context);
                            keyDao.deleteAllKey();
                            keyDao.insertKeys(keys);
                            System.out.println("importForJson size :"+keys.size());
                            MMKV.defaultMMKV().putString(dbMd5,md5);
                            MMKV.defaultMMKV().putLong(userUpdateTime,time);
                            syncIng=false;
                            callback.onSuccess();
                        }
                    }.start();
                } else {
                    syncIng=false;
                    callback.onError("json error");
                }
            }catch (Exception e){
                e.printStackTrace();
                syncIng=false;
                callback.onError("json error");
            }
        }
    }


}
