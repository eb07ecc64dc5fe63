/*
 * Room database holding the bind_id and video_wall tables, exposed through one lazily built
 * instance.
 */
package com.valvano.matrix.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [BindId::class,VideoWall::class], version = 1)
abstract class ServerDb :RoomDatabase(){
    abstract fun serverDao() :ServerDao
    companion object{
        private var db : ServerDb? = null
        /**
         * The first call builds the database file "imms" with main-thread queries allowed; later
         * calls reuse it and ignore their context.
         */
        fun getKeyDao(context: Context): ServerDao {
            if(db==null){
                db =  Room.databaseBuilder(context,ServerDb::class.java,"imms").allowMainThreadQueries().build()
            }
            return db!!.serverDao()
        }
    }
}
