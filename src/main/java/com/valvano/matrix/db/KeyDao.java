package com.valvano.matrix.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.valvano.matrix.model.RemoteDevice;
import com.valvano.video.model.Acount;

import java.util.List;

/**
 * Keys, remotes, key profiles, RX→TX modes and accounts (AppDb). KeyDao_Impl carries the SQL.
 */
@Dao
public interface KeyDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long addKey(KeyModel keyModel);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertKeys(List<KeyModel> keys);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long addRemotDevice(RemoteDevice remoteDevice);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long addKeyPro(KeyProModel keyProModel);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long addKeyItem(KeyItemMode keyItemMode);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void setRx2Tx(List<Rx2Tx> rxArr);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long addAccount(AcountDb acount);

    @Delete
    int deleteKey(KeyModel keyModel);

    @Delete
    int deleteRemotDevice(RemoteDevice remoteDevice);

    @Delete
    int deleteKeyPro(KeyProModel keyPro);

    @Delete
    int deleteKeyItem(KeyItemMode keyItemMode);

    @Delete
    int delAccount(AcountDb acount);

    @Update
    int updateKey(KeyModel... keyModel);

    @Update
    int updateRemotDevice(RemoteDevice remoteDevice);

    @Update
    int updateKeyPro(KeyProModel keyProModel);

    @Query("select * from keymodel")
    List<KeyModel> getAllKey();

    @Query("Select * from keymodel where device_id = :deviceId order by seq asc")
    List<KeyModel> getAllKeys(int deviceId);

    @Query("Select * from keymodel where mac = :mac order by seq asc")
    List<KeyModel> getAllKeysForMac(byte[] mac);

    @Query("Select count(*) from keymodel where mac = :mac")
    int getAllKeysCountForMac(byte[] mac);

    @Query("select * from remote")
    List<RemoteDevice> getAllRemote();

    @Query("select * from remote where mac=:mac")
    List<RemoteDevice> getAllRemote(byte[] mac);

    @Transaction
    @Query("SELECT * FROM remote")
    List<RemoteWithKeys> getRemoteWithKeys();

    @Query("Select * from keypro order by seq asc")
    List<KeyProModel> getAllKeyPro();

    @Transaction
    @Query("SELECT * FROM keypro")
    List<KeyProWithItems> getKeyProWithItems();

    @Transaction
    @Query("SELECT * FROM rx2tx where groupUid=:groupUid")
    List<Rx2Tx> getRx2Tx(int groupUid);

    @Query("SELECT * FROM rx2tx where groupUid=:groupUid")
    Rx2Tx getRxpro(int groupUid);

    @Transaction
    @Query("SELECT groupName,groupUid FROM rx2tx where groupUid< 10000000 group by groupUid")
    List<RxMode> getRxMode();

    @Transaction
    @Query("SELECT groupName,groupUid FROM rx2tx where groupUid>= 10000000 group by groupUid")
    List<RxMode> getMultiviweMode();

    @Query("Select * from account where admin=:admin and adminPwd=:pwd and LENGTH(name) >= 1")
    List<Acount> getAccounts(String admin, String pwd);

    @Query("Select * from account where name=:name and pwd=:pwd")
    Acount getAccount(String name, String pwd);

    @Query("Select * from account where name=:name")
    Acount getAccount(String name);

    @Query("Select * from account where name=:name and pwd=:pwd and admin=:admin and adminPwd=:adminPwd")
    Acount getAccount(String name, String pwd, String admin, String adminPwd);

    @Query("Select * from account")
    List<Acount> getAllAccount();

    @Query("Select * from account where name=:name and admin=:admin and adminPwd=:adminPwd")
    Acount getAccountForAdmin(String name, String admin, String adminPwd);

    @Query("delete  from keymodel ")
    int deleteAllKey();

    @Query("delete  from keymodel where device_id= :deviceId")
    int deleteKeyWithRemote(int deviceId);

    @Query("delete  from remote ")
    int deleteAllRemote();

    @Query("delete  from rx2tx where groupUid=:groupUid")
    int deleteRxMode(int groupUid);

    @Query("update  account  set version=:version where  admin=:admin and adminPwd=:adminPwd and version<:version")
    void updateVersion(String admin, String adminPwd, int version);

    @Query("update  account  set version=:version where name=:name and pwd=:pwd and admin=:admin and adminPwd=:adminPwd and version<:version")
    void updateVersion(String name, String pwd, String admin, String adminPwd, int version);

    @Query("delete  from account where name=:name")
    void removeAcount(String name);

    @Query("delete  from account where name=:name and pwd=:pwd and admin=:admin and adminPwd=:adminPwd")
    void removeAcount(String name, String pwd, String admin, String adminPwd);

    @Query("delete  from account ")
    void removeAllAcount();
}
