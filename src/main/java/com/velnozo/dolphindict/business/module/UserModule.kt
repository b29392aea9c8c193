/*
 * Turns the account endpoints into Observables and keeps the local session in step with them.
 * login and register save the session and the credentials after a successful reply.
 * updatePassword, bindEmail and fetchUser change stored values only when the server reports
 * success. logout calls UserManager.close and sends nothing to the server. All calls share the one
 * UserManager held by the companion object.
 */
package com.velnozo.dolphindict.business.module

import com.google.gson.JsonObject
import com.velnozo.dolphindict.business.manager.UserManager
import com.velnozo.dolphindict.business.objs.Result
import io.reactivex.Observable

/**
 * The account's calls of the API. The session and profile are kept by UserManager; errors carry
 * the server's message.
 */
class UserModule {

    companion object : BaseModule() {

        private val baseUrl = "https://api.wordbook.example/user/"

        private val userManager = UserManager()

        /**
         * type is "email", "device", "third-party-wb" or "third-party-qq". A device or third-party
         * account is created by its first login.
         */
        fun login(user: String, pwd: String, type: String = "email"): Observable<Boolean> {
            return doPost(baseUrl + "login.json", jsonBody("username" to user, "password" to pwd, "type" to type))
                .map {
                    // orThrow fails the Observable on an error reply before anything is saved. A
                    // field missing from data also fails it, because reading that field throws.
                    val data = Result.parse<JsonObject>(it, JsonObject::class.java).orThrow().data
                    userManager.save(data["userId"].asInt, data["token"].asString, data["expires"].asLong,
                        data["from"].asString, data["isBindEmail"].asBoolean)
                    // Saves the login pair as given; updatePassword later reuses its username.
                    userManager.saveCredentials(user, pwd)
                    true
                }
        }

        /**
         * Creates an email account, then logs in with it.
         */
        fun register(email: String, pwd: String): Observable<Boolean> {
            return doPost(baseUrl + "register.json", jsonBody("email" to email, "password" to pwd))
                .flatMap {
                    // The parsed reply is only checked and its data is dropped. An error reply
                    // stops the chain before login.
                    Result.parse<Any>(it, Any::class.java).orThrow()
                    // Logs in with the default type "email", so the new account's session is saved
                    // as for any email login.
                    login(email, pwd)
                }
        }

        fun updatePassword(oldPwd: String, newPwd: String): Observable<Result<String>> {
            return doPost(baseUrl + "updatePassword.json", jsonBody("oldPassword" to oldPwd, "newPassword" to newPwd))
                .map { Result.parse<String>(it, String::class.java) }
                .doOnNext { if (it.isOk) userManager.saveCredentials(userManager.getUsername(), newPwd) }
        }

        /**
         * Stores the profile from the API; emits false without asking when nobody is logged in.
         */
        fun fetchUser(): Observable<Boolean> {
            // The login check runs when fetchUser is called, not when the Observable is
            // subscribed.
            if (!isLoggedIn()) return Observable.just(false)
            return doGet(baseUrl + "getUser.json")
                .map {
                    val user = Result.parse<JsonObject>(it, JsonObject::class.java).orThrow().data
                    userManager.updateProfile(user["headIcon"].asString, user["nickname"].asString,
                        user["sex"].asInt, user["birthday"].asString, user["phoneNumber"].asString,
                        user["email"].asString, user["isShared"].asBoolean, user["isDonate"].asBoolean)
                    // The bound flag is taken from the server on every fetch.
                    userManager.setIsBindEmail(user["isBindEmail"].asBoolean)
                    true
                }
        }

        fun isLoggedIn() = userManager.isLoggedIn()

        fun getUserId() = userManager.getUserId()

        fun getEmail() = userManager.getEmail()

        fun getLoginType() = userManager.tokenType

        fun isBound() = userManager.getIsBindEmail()

        /**
         * Until the user has shared the app, only one free plan may be joined.
         */
        fun isFreePlanLimited() = !userManager.getIsShared()

        fun bindEmail(userId: Int, email: String, pwd: String): Observable<Result<String>> {
            return doPost(baseUrl + "bindEmail.json", jsonBody("userId" to userId, "email" to email, "password" to pwd))
                .map { Result.parse<String>(it, String::class.java) }
                .doOnNext { if (it.isOk) userManager.setIsBindEmail(true) }
        }

        fun logout() {
            userManager.close()
        }

        /**
         * Asks the reward for sharing the app; it lifts the free-plan limit at the next fetchUser.
         */
        fun shareReward(): Observable<Result<String>> {
            return doPost(baseUrl + "shareReward.json")
                .map { Result.parse<String>(it, String::class.java) }
        }
    }
}
