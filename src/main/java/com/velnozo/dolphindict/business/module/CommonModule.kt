/*
 * Sends user feedback, fetches the latest app version from the API and reads the installed version
 * code, using BaseModule's request helpers.
 */
package com.velnozo.dolphindict.business.module

import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.reflect.TypeToken
import com.velnozo.dolphindict.business.http.NetHelper
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.business.objs.common.AppUpgrade
import com.velnozo.dolphindict.business.objs.common.Feedback
import io.reactivex.Observable
import okhttp3.RequestBody

object CommonModule : BaseModule() {

    private val baseUrl = "https://api.wordbook.example/common/"

    /**
     * When no email is passed, the stored user email is used, and userId is set only for a
     * logged-in user; the Observable emits Result.isOk of the reply.
     */
    fun feedback(context: Context, feedbackEmail: String? = null, feedback: String): Observable<Boolean> {
        val url = "${baseUrl}feedback.json"

        val feedbackObj = Feedback()
        feedbackObj.content = feedback
        feedbackObj.email = feedbackEmail
        if (feedbackObj.email == null) {
            feedbackObj.email = UserModule.getEmail()
        }

        if (UserModule.isLoggedIn()) {
            feedbackObj.userId = UserModule.getUserId()
        }

        val requestBody = RequestBody.create(NetHelper.JSON, gson.toJson(feedbackObj))
        return doPost(url, requestBody)
            .flatMap {
                Observable.just(Result.isOk(it))
            }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionCode(context: Context): Int {
        // Throws NameNotFoundException when the package is not installed.
        return context.getPackageManager()
            .getPackageInfo("com.velnozo.dolphindict", 0).versionCode
    }

    fun getNewVersion(): Observable<Result<AppUpgrade>> {
        // appendQuery binds to the literal before the + runs. The literal has no query, so '?' is
        // used, giving baseUrl + "getLastAppVersion.json?package=com.velnozo.dolphindict".
        return doGet(
            baseUrl + "getLastAppVersion.json".appendQuery(
                "package",
                "com.velnozo.dolphindict")
        ).flatMap {
            // The parameterized type keeps AppUpgrade despite generic erasure; with plain
            // Result::class.java, Gson would leave data as a generic map.
            Observable.just(gson.fromJson<Result<AppUpgrade>>(it,
                TypeToken.getParameterized(Result::class.java, AppUpgrade::class.java).type))
        }
    }

}
