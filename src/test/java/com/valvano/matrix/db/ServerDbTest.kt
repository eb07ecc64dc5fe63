/*
 * Robolectric tests of the ServerDb DAO. They bind device IDs to MAC strings by type, read one
 * binding or the list for a type, check that a second binding for a MAC is refused, and add, list
 * and delete video walls. No setUp clears the tables; the video wall test deletes its walls at the
 * end.
 */
package com.valvano.matrix.db

import android.database.sqlite.SQLiteConstraintException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Bound device IDs and video walls in ServerDb, as BindIdUtil and the HTTP server keep them.
 */
@RunWith(RobolectricTestRunner::class)
class ServerDbTest {
    private val serverDao = ServerDb.getKeyDao(RuntimeEnvironment.getApplication())

    @Test(timeout = 20000)
    fun idsAreBoundToMacsByType() {
        serverDao.bindIdMac(BindId("00:11:22:33:44:02", 7, 10, 1L, ""))
        serverDao.bindIdMac(BindId("00:11:22:33:44:01", 3, 10, 2L, ""))
        serverDao.bindIdMac(BindId("00:11:22:33:44:03", 3, 11, 3L, ""))

        assertEquals(7, serverDao.getBind("00:11:22:33:44:02")!!.deviceId)
        assertNull(serverDao.getBind("00:11:22:33:44:09"))
        // Type 10 holds two bindings, returned as 3 then 7 although 7 was bound first, which
        // matches both device ID order and MAC order; type 11 holds only the third.
        assertEquals(listOf(3, 7), serverDao.getBindList(10).map { it.deviceId })
        assertEquals(listOf("00:11:22:33:44:03"), serverDao.getBindList(11).map { it.mac })
        // A MAC keeps the first ID it was bound to.
        try {
            // Rebinding ...:01 to ID 9 must throw SQLiteConstraintException; reaching the next
            // line means it was stored, which fails the test.
            serverDao.bindIdMac(BindId("00:11:22:33:44:01", 9, 10, 4L, ""))
            throw AssertionError("second binding of one MAC was stored")
        } catch (expected: SQLiteConstraintException) {
        }
        assertEquals(3, serverDao.getBind("00:11:22:33:44:01")!!.deviceId)
    }

    @Test(timeout = 20000)
    fun videoWallsAreStoredAndDeleted() {
        serverDao.addVideoWall(VideoWall(1, 2, 2))
        serverDao.addVideoWall(VideoWall(2, 3, 1))

        // assertEquals on lists relies on VideoWall's equals; sorting by videowallId makes the
        // check independent of the order rows come back in.
        assertEquals(listOf(VideoWall(1, 2, 2), VideoWall(2, 3, 1)), serverDao.getVideoWall().sortedBy { it.videowallId })
        serverDao.deleteVideoWall(1)
        assertEquals(listOf(VideoWall(2, 3, 1)), serverDao.getVideoWall())
        serverDao.deleteVideoWall(2)
    }
}
