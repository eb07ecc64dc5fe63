/*
 * Holds a login name and password alongside admin credentials, a version and a crc. Equality and
 * hashing use only name and pwd, so two accounts with the same pair are equal whatever their uid,
 * admin or crc.
 */
package com.valvano.video.model

class Acount constructor(
    val code: Int? = 1000018,
    var error: String? = null
) {
    /**
     * 用户
     */
    var uid: Long = 0
    /**
     * 用户名
     */
    var name: String = ""
    /**
     * 密码
     */
    var pwd: String = ""

    var version: Int = 0

    var admin: String = ""
    var adminPwd: String = ""
    var crc: Int = 0

    /**
     * True only when name is non-empty and both name and pwd match admin and adminPwd.
     */
    fun isManager(): Boolean {
        if (name.isEmpty()) {
            return false
        }
        return name == admin && pwd == adminPwd
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is Acount) {
            return false
        }
        return other.name.equals(name) && other.pwd.equals(pwd)
    }

    override fun hashCode(): Int {
        var result = 18
        result = 31 * result + name.hashCode()
        result = 31 * result + pwd.hashCode()
        return result
    }

    override fun toString(): String {
        return "{name :${name}, password:${pwd}}"
    }
}
