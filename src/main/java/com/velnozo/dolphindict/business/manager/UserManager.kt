/*
 * Persists the signed-in user's session and profile in a Paper book opened under
 * PaperBookNameProvider.getUserInfoKey(), the same name BaseModule opens. After login, save()
 * writes the session fields and updateProfile() writes the profile fields. The getters read those
 * fields back and return defaults when a key is absent. Login state comes from the stored user id,
 * not from a flag, and close() removes the whole book.
 */
package com.velnozo.dolphindict.business.manager

import com.velnozo.dolphindict.helper.DesHelper
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import io.paperdb.Paper
import java.net.URLDecoder

class UserManager {

    companion object {
        val KEY_TOKEN = "token"
        val KEY_USERNAME = "username"
        val passwordKey = "password"
        val KEY_USER_ID = "userId"
        val expiresKey = "expires"
        val KEY_FROM = "from"
        val KEY_IS_BIND_EMAIL = "isBindEmail"

        val KEY_NICKNAME = "nickname"
        val headIconKey = "headIcon"
        val KEY_SEX = "sex"
        val KEY_BIRTHDAY = "birthday"
        val phoneNumberKey = "phoneNumber"
        val KEY_EMAIL = "email"
        val isDonateKey = "isDonate"
        val KEY_IS_SHARED = "isShared"

    }

    private val bookName = PaperBookNameProvider.getUserInfoKey()

    private val book = Paper.book(bookName)

    /**
     * True only after save() has stored an id; with no stored id the read falls back to -1.
     */
    fun isLoggedIn() = getUserId() != -1

    fun getUsername(): String {
        return book.read(KEY_USERNAME, "")
    }

    fun getPassword(): String? {
        return DesHelper.decrypt(book.read<String>(passwordKey))
    }

    /**
     * The username is written before the password is encrypted, so if encryption throws, the new
     * username is stored next to whatever password value was there before.
     */
    @Throws(Exception::class)
    fun saveCredentials(username: String, password: String) {
        book.write(KEY_USERNAME, username)
        val encoded = DesHelper.encrypt(password)
        book.write(passwordKey, encoded)
    }


    val token: String get() {
        return book.read(KEY_TOKEN, "")
    }

    val tokenType: String get() {
        // The token type is kept under KEY_FROM and reads as "email" until save() stores one.
        return book.read(KEY_FROM, "email")
    }

    fun getExpires(): Long? {
        return book.read(expiresKey)
    }

    fun getIsBindEmail(): Boolean {
        return book.read(KEY_IS_BIND_EMAIL, false)
    }

    fun setIsBindEmail(bind: Boolean) {
        book.write(KEY_IS_BIND_EMAIL, bind)
    }

    fun save(
        userId: Int,
        token: String,
        expires: Long,
        tokenType: String,
        isBindEmail: Boolean) {
        book.write(KEY_USER_ID, userId)
        book.write(KEY_TOKEN, token)
        book.write(expiresKey, expires)
        book.write(KEY_FROM, tokenType)
        book.write(KEY_IS_BIND_EMAIL, isBindEmail)
    }

    fun getUserId(): Int {
        return book.read(KEY_USER_ID, -1)
    }

    fun getNickname(): String {
        // Every read URL-decodes the stored text, so '+' becomes a space and %XX sequences are
        // unescaped; updateProfile stores the nickname as given.
        return URLDecoder.decode(book.read(KEY_NICKNAME, ""))
    }

    fun getHeadIcon(): String? {
        return book.read(headIconKey)
    }

    fun getSex(): Int {
        return book.read(KEY_SEX, 0)
    }

    fun getBirthday(): String {
        return book.read(KEY_BIRTHDAY, "")
    }


    fun getEmail(): String {
        return book.read(KEY_EMAIL, "")
    }

    fun getIsShared(): Boolean {
        return book.read(KEY_IS_SHARED, false)
    }

    /**
     * A null string argument leaves that field's stored value untouched, while sex, isShared and
     * isDonate are always overwritten.
     */
    fun updateProfile(
        headIcon: String?,
        nickName: String?,
        sex: Int,
        birthday: String?,
        phoneNumber: String?,
        email: String?,
        isShared: Boolean,
        isDonate: Boolean) {
        headIcon?.let {
            book.write(headIconKey, it)
        }
        nickName?.let {
            book.write(KEY_NICKNAME, it)
        }

        book.write(KEY_SEX, sex)

        phoneNumber?.let {
            book.write(phoneNumberKey, it)
        }

        birthday?.let {
            book.write(KEY_BIRTHDAY, birthday)
        }

        email?.let {
            book.write(KEY_EMAIL, it)
        }

        book.write(KEY_IS_SHARED, isShared)
        book.write(isDonateKey, isDonate)
    }

    fun close() {
        // Destroying the book drops every key, so afterwards isLoggedIn() is false and every
        // getter returns its default.
        book.destroy()
    }

}
