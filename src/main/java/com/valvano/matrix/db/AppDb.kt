package com.valvano.matrix.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.valvano.matrix.model.DeviceInfoDb
import com.valvano.matrix.model.RemoteDevice

@Database(
    entities = [KeyModel::class, RemoteDevice::class, KeyProModel::class, KeyItemMode::class,
        Rx2Tx::class, AcountDb::class, DeviceInfoDb::class], version = 1
)
abstract class AppDb : RoomDatabase() {
    abstract fun keyDao(): KeyDao
    companion object {
        private var db: AppDb? = null
        fun getKeyDao(context: Context): KeyDao {
            if (db == null) {
                db = Room.databaseBuilder(context, AppDb::class.java, "imms_key").allowMainThreadQueries().build()
            }
            return db!!.keyDao()
        }
    }
}
