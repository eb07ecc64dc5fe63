/*
 * Keeps the current account in the default MMKV store and manages other accounts through a DAO
 * obtained from AppDb. The setAcount overloads persist the credentials and version, compute a
 * CRC-16 over credential bytes, and copy crc and accountVersion into LkConfig. getAcount reads the
 * same keys back and refreshes LkConfig the same way, so LkConfig holds whatever was last written
 * or read. Account lookup and creation first pass checkNamePwd, and both add and delete push
 * LkConfig.accountVersion to the DAO's updateVersion for the admin pair. Most other methods return
 * lists built in place or read and write single MMKV keys.
 */
package com.valvano.matrix.db

import android.content.Context
import com.valvano.imms.R
import com.valvano.matrix.model.RemoteDevice
import com.valvano.matrix.util.LocaleHelper
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceInfo
import com.valvano.video.model.Acount
import com.valvano.video.util.Crc16Util
import com.tencent.mmkv.MMKV

class DataCenter {

    /**
     * Returns three RemoteDevice entries built in place, each with a one-byte array and ids 1 to
     * 3; nothing is read from storage.
     */
    fun getRemoteDevices(): List<RemoteDevice>{
        val remoteDevice =  RemoteDevice("空调","aa:bb", byteArrayOf(1),1)
        val remoteDevice1 =      RemoteDevice("电视","aa:cc", byteArrayOf(1),2)
        val remoteDevice2  =       RemoteDevice("窗帘","aa:dd", byteArrayOf(1),3)

        val mutableListOf1:MutableList<RemoteDevice> = mutableListOf<RemoteDevice>()
        mutableListOf1.add(remoteDevice)
        mutableListOf1.add(remoteDevice1)
        mutableListOf1.add(remoteDevice2)
        return mutableListOf1
    }


    /**
     * Always returns a new empty list.
     */
    fun getKeys(): List<KeyModel>{
        val keys = mutableListOf<KeyModel>()
        return keys
    }

    /**
     * Returns two DeviceInfo entries built in place, with group ids 1 and 2 and three-byte mac
     * arrays.
     */
    fun getIrDevices():List<DeviceInfo>{
        val deviceInfo =  DeviceInfo()
        deviceInfo.name = "source1"
        deviceInfo.mac = byteArrayOf(1,2,3)
        deviceInfo.groupId = 1;
        val deviceInfo1 =  DeviceInfo()
        deviceInfo1.name = "source2"
        deviceInfo1.groupId = 2;
        deviceInfo1.mac = byteArrayOf(2,2,3)


        val deviceInfos =  mutableListOf<DeviceInfo>()
        deviceInfos.add(deviceInfo)
        deviceInfos.add(deviceInfo1)
        return deviceInfos
    }

    /**
     * The CRC here covers name followed by pwd, while the Acount overload below covers admin
     * followed by adminPwd; the version is reset to 0 both in MMKV and in LkConfig.
     */
    fun setAcount(name:String,pwd:String){
        val mmkv = MMKV.defaultMMKV()
        mmkv.putString("name",name)
        mmkv.putString("pwd",pwd)
        mmkv.putInt("version",0)
        // Example: name "user" and pwd "secret1" give a CRC over the UTF-8 bytes of "usersecret1".
        val crc = Crc16Util.getCrc16("$name$pwd".toByteArray())
        mmkv.putInt("crc",crc)
        LkConfig.crc = crc
        LkConfig.accountVersion = 0
    }

    /**
     * Persists all credential fields and the caller's version, and writes the computed CRC back
     * into the passed Acount so the caller, MMKV and LkConfig hold the same value.
     */
    fun setAcount(acount: Acount){
        val mmkv = MMKV.defaultMMKV()
        mmkv.putString("name",acount.name)
        mmkv.putString("pwd",acount.pwd)
        mmkv.putString("adminPwd",acount.adminPwd)
        mmkv.putString("admin",acount.admin)
        mmkv.putInt("version",acount.version)
        val crc = Crc16Util.getCrc16("${acount.admin}${acount.adminPwd}".toByteArray())
        acount.crc =  crc
        mmkv.putInt("crc",acount.crc)
        LkConfig.crc = acount.crc
        LkConfig.accountVersion = acount.version
    }

    /**
     * Each read calls getAcount, so it hits MMKV and overwrites LkConfig every time; the JvmName
     * keeps the property getter from clashing with the getAcount() method on the JVM.
     */
    val acount: Acount
        @JvmName("acount") get() = getAcount()

    /**
     * Missing keys come back as empty strings and zeros, so with nothing stored this yields an
     * Acount with empty fields and crc 0.
     */
    fun getAcount():Acount{
        val mmkv = MMKV.defaultMMKV()
        val acount = Acount()
        acount.name = mmkv.getString("name","")!!
        acount.pwd = mmkv.getString("pwd","")!!
        acount.adminPwd = mmkv.getString("adminPwd","")!!
        acount.admin = mmkv.getString("admin","")!!
        acount.version = mmkv.getInt("version",0)
        acount.crc = mmkv.getInt("crc",0)
        // Reading has a side effect: LkConfig takes the stored version and CRC, replacing any
        // values set in memory since the last write.
        LkConfig.accountVersion = acount.version
        LkConfig.crc = acount.crc
        return acount
    }

    /**
     * Persists whatever LkConfig.accountVersion holds at the moment of the call.
     */
    fun setVersion(){
        MMKV.defaultMMKV().putInt("version",LkConfig.accountVersion)
    }

    /**
     * Validation errors are returned inside Acount.error instead of thrown; a lookup that finds
     * nothing yields the localized password_error message.
     */
    fun getAcount(name:String,pwd:String,context: Context):Acount{
        val checkNamePwd = checkNamePwd(name, pwd)
        if(checkNamePwd!=null){
           return Acount(error = checkNamePwd)
        }
        return AppDb.getKeyDao(context).getAccount(name, pwd) ?: Acount(error = context.getString(
            R.string.password_error))

    }

    /**
     * Only the admin pair is written; the stored crc is not recomputed here.
     */
    fun setAdminAccount(name:String,pwd:String){
        val mmkv = MMKV.defaultMMKV()
        mmkv.putString("admin",name)
        mmkv.putString("adminPwd",pwd)
    }

    fun addAccount(acount: Acount,context: Context):Acount{
        return addAccount(acount.name,acount.pwd,acount.admin,acount.adminPwd,context)
    }
    /**
     * Returns an Acount carrying error on failure; on success uid comes from the DAO insert and
     * version from LkConfig.
     */
    fun addAccount(name:String, pwd:String, admin:String, adminPwd:String,context: Context):Acount{
        val checkNamePwd = checkNamePwd(name, pwd)
        if(checkNamePwd!=null){
            return Acount(error = checkNamePwd)
        }
        val keyDao = AppDb.getKeyDao(context)
        val account = keyDao.getAccount(name)
        // Duplicates are detected by name alone, and this message is a fixed English string, not a
        // localized resource.
        if(account!=null){
            return Acount(error = "The account already exists")
        }
        val acount = Acount()
        acount.name = name
        acount.pwd = pwd
        acount.admin = admin
        acount.adminPwd = adminPwd
        // The admin's version is updated before the new row is inserted, using the in-memory
        // LkConfig value, which is not incremented here.
        keyDao.updateVersion(acount.admin,acount.adminPwd,LkConfig.accountVersion)
        println("add acount 1:${acount.name},${acount.admin}")
        val acountDb = AcountDb()
        acountDb.name = name
        acountDb.pwd = pwd
        acountDb.admin = admin
        acountDb.adminPwd = adminPwd
        acount.uid = keyDao.addAccount(acountDb)
        acount.version = LkConfig.accountVersion
        return acount
    }

    /**
     * Returns the first failing rule as a localized message, or null when all pass; checks run in
     * order: name empty, name over 32 bytes, password empty, password over 32 bytes, then password
     * length.
     */
    fun checkNamePwd(name:String, pwd:String):String?{
        if(name.isEmpty()){
            return LocaleHelper.getString(R.string.AccountIsEmpty)
        }
        // Limits count UTF-8 bytes, not characters: a name of eleven three-byte characters is 33
        // bytes and fails.
        if(name.toByteArray().size>32){
            return LocaleHelper.getString(R.string.NameLong)
        }
        if(pwd.isEmpty()){
            return LocaleHelper.getString(R.string.PasswordIsEmpty)
        }
        if(pwd.toByteArray().size>32){
            return LocaleHelper.getString(R.string.PasswordLong)
        }
        // Length counts UTF-16 units, so both a 5-character and a 13-character password get the
        // PasswordShort message.
        if(pwd.length<6||pwd.length>12){
            return LocaleHelper.getString(R.string.PasswordShort)
        }
        return null
    }

    /**
     * Copies every field, uid and crc included, into an AcountDb for the DAO delete, then stores
     * the current LkConfig version against the admin pair.
     */
    fun delAccount(account: Acount,context: Context) {
        val keyDao = AppDb.getKeyDao(context)
        val acountDb = AcountDb()
        acountDb.admin = account.admin
        acountDb.name = account.name
        acountDb.adminPwd = account.adminPwd
        acountDb.pwd = account.pwd
        acountDb.version = account.version
        acountDb.uid = account.uid
        acountDb.crc = account.crc
        keyDao.delAccount(acountDb)
        keyDao.updateVersion(account.admin,account.adminPwd,LkConfig.accountVersion)
    }

    fun getAccounts(admin:String,pwd:String,context: Context):MutableList<Acount>{
        val keyDao = AppDb.getKeyDao(context)
        val accounts = keyDao.getAccounts(admin,pwd)
        return accounts
    }


    companion object{

        /**
         * These functions use fixed MMKV keys and need no DataCenter instance.
         */
        fun setControlName(name: String){
            MMKV.defaultMMKV().putString("controlName",name)
        }


        /**
         * Returns an empty string when no password has been set.
         */
        fun getControlPwd():String?{
            return MMKV.defaultMMKV().getString("controlPwd","")
        }
        fun setControlPwd(pwd:String){
            MMKV.defaultMMKV().putString("controlPwd",pwd)
        }

        /**
         * False until setIrMain(true) has been called.
         */
        fun isIrMain():Boolean{
           return MMKV.defaultMMKV().getBoolean("showIrMain",false)
        }
        fun setIrMain(isIr:Boolean){
            MMKV.defaultMMKV().putBoolean("showIrMain",isIr)
        }
    }

    /**
     * The mac string itself is the MMKV key; the result is 0 when unset and 1 after setKeyEnable,
     * and no method here clears it.
     */
    fun isSetKeyEnable(mac:String):Int{
       return MMKV.defaultMMKV().getInt(mac,0)
    }

    fun setKeyEnable(mac:String){
        MMKV.defaultMMKV().putInt(mac,1)
    }

}
