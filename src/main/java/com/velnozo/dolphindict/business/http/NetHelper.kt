/*
 * Sends HTTP requests and returns each reply's body as text. rewriteUrl picks the host,
 * requestSync makes the blocking call with the login token, and request wraps requestSync in an
 * Observable. A 2xx reply is returned as it is, so whether it holds a success is left to the
 * caller, which parses it into a Result.
 */
package com.velnozo.dolphindict.business.http

import com.velnozo.dolphindict.business.manager.UserManager
import com.velnozo.dolphindict.business.objs.Result
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Sends the API's requests with okhttp. A logged-in user's token goes along in the "token" header;
 * a non-2xx reply becomes an Exception carrying the server's message.
 */
object NetHelper {

    val JSON: MediaType = MediaType.parse("application/json; charset=utf-8")!!

    private val client = OkHttpClient()

    /**
     * With the System property "dolphindict.api" set (e.g. "http://127.0.0.1:8080"), the scheme and
     * host of url are replaced by it: "https://a.example/b.json" becomes "http://127.0.0.1:8080/b.json",
     * a bare host "oss.example" becomes "http://127.0.0.1:8080". Unset, url stays as written.
     */
    fun rewriteUrl(url: String): String {
        val api = System.getProperty("dolphindict.api") ?: return url
        val pathStart = url.indexOf('/', url.indexOf("://") + 3)
        return if (pathStart < 0) api else api + url.substring(pathStart)
    }

    /**
     * Runs requestSync on the io scheduler and delivers the body on the main thread.
     */
    fun request(url: String, body: RequestBody, method: String): Observable<String> {
        // fromCallable runs the request again for each subscriber, and an exception thrown by
        // requestSync reaches the subscriber's onError.
        return Observable.fromCallable { requestSync(url, body, method) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Returns the reply's body. GET sends no body.
     */
    fun requestSync(url: String, body: RequestBody, method: String): String {
        val builder = Request.Builder()
            .url(rewriteUrl(url))
            .method(method, if (method == "GET") null else body)
        val userManager = UserManager()
        if (userManager.isLoggedIn()) {
            builder.header("token", userManager.token)
        }
        // use closes the response, and its body with it, whether the block returns or throws.
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body()?.string() ?: ""
            if (!response.isSuccessful) {
                // If the error body is not a Result, or it has no msg, the message falls back to
                // the HTTP status, e.g. "404 Not Found".
                val msg = try { Result.parse<Any>(text, Any::class.java).msg } catch (e: Exception) { null }
                throw Exception(msg ?: "${response.code()} ${response.message()}")
            }
            return text
        }
    }
}
