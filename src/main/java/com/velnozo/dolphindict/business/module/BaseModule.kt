/*
 * Base class for the API modules: it wraps NetHelper calls as Observables or blocking calls, keeps
 * a response cache in a Paper book, and works out a device id. Subclasses pair getCachedValue with
 * a network call that stores its reply through saveEncodedValue, so both sides must encode keys
 * the same way. The shared gson instance builds request bodies and parses replies.
 */
package com.velnozo.dolphindict.business.module

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.gson.Gson
import com.velnozo.dolphindict.business.http.NetHelper
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import com.velnozo.dolphindict.utils.UniqueIDUtils
import io.paperdb.Paper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors
import okhttp3.RequestBody

abstract class BaseModule {

    val gson = Gson()

    private val mainHandler = Handler(Looper.getMainLooper())

    private val executor = Executors.newFixedThreadPool(5)

    private val bookName = PaperBookNameProvider.getUserInfoKey()

    private val cacheBookName = PaperBookNameProvider.getApiCacheKey()

    private val book = Paper.book(bookName)

    val cacheBook = Paper.book(cacheBookName)

    /**
     * Sources are tried in order: the id already stored in the device book, the telephony device
     * id, ANDROID_ID, then UniqueIDUtils. Each fallback runs when the value so far is null, blank
     * or only zeros, so "000000000000000" moves on to ANDROID_ID. Exceptions are printed and the
     * next source is tried. The final check also rejects the text "null" and values made only of
     * zeros and dashes, such as "0000-0000", and returns null for them.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getDeviceId(context: Context): String? {
        // 读取保存的值
        Paper.book(PaperBookNameProvider.getDeviceKey()).read<String>("deviceId")?.let {
            return it
        }
        var deviceId: String? = null
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            deviceId = tm.deviceId
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 还要判断是否为全是0的摆设id
        try {
            if (deviceId == null || deviceId.isBlank() || deviceId.replace("0", "")
                .isBlank()) {
                deviceId = Settings.Secure.getString(
                    context.contentResolver, Settings.Secure.ANDROID_ID)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (deviceId == null || deviceId.isBlank() || deviceId.replace("0", "")
                .isBlank()) {
                deviceId = UniqueIDUtils(context).getUniqueId()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (deviceId == null || deviceId.isBlank() ||
            deviceId.trim().isBlank() || deviceId == "null" ||
            deviceId.replace("0", "").replace("-", "").isEmpty()) {
            return null
        }

        return deviceId
    }

    fun getModel(): String {
        return Build.MODEL
    }

    fun getSystemVersion(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * Picks '?' when the parsed URL has no query parameters and '&' otherwise, without encoding
     * key or value: "a.json" with ("k", 1) gives "a.json?k=1", and "a.json?x=2" gives
     * "a.json?x=2&k=1".
     */
    protected fun String.appendQuery(key: String, value: Any): String {
        val parsed = Uri.parse(this)
        if (parsed.queryParameterNames.isEmpty()) {
            return "$this?$key=$value";
        }
        return "$this&$key=$value";
    }

    /**
     * GET still hands NetHelper.request an empty JSON body, the same as doPost(url).
     */
    protected fun doGet(url: String): Observable<String> {
        return NetHelper.request(url, RequestBody.create(NetHelper.JSON, ""), "GET")
    }

    protected fun doPost(url: String): Observable<String> {
        return NetHelper.request(url, RequestBody.create(NetHelper.JSON, ""), "POST")
    }

    protected fun doPost(url: String, body: RequestBody): Observable<String> {
        return NetHelper.request(url, body, "POST")
    }

    /**
     * A JSON object body of the given keys and values.
     */
    protected fun jsonBody(vararg values: Pair<String, Any>): RequestBody {
        // With a repeated key mapOf keeps the last pair, so ("a" to 1, "a" to 2) serializes as
        // {"a":2}.
        return RequestBody.create(NetHelper.JSON, gson.toJson(mapOf(*values)))
    }

    protected fun saveEncodedValue(key: String, value: String) {
        // Key and value are both URL-encoded; getCachedValue encodes the key the same way and
        // decodes the value, so a lookup by the same URL finds this entry.
        cacheBook.write(URLEncoder.encode(key), URLEncoder.encode(value))
    }

    // Emits the cached response for the key, or completes empty if nothing is cached
    protected fun getCachedValue(key: String): Observable<String> {
        // The existence check and the read happen at subscription time on a new thread, and the
        // value is delivered on the main thread.
        return Observable.defer {
            val encodedKey = URLEncoder.encode(key)
            if (cacheBook.exist(encodedKey)) {
                Observable.just(URLDecoder.decode(cacheBook.read<String>(encodedKey)))
            } else {
                Observable.empty()
            }
        }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
    }

    protected fun postBodySync(url: String, body: RequestBody): String {
        // Returns the response text directly, so the caller waits for it; putBody and deleteBody
        // do the same with PUT and DELETE.
        return NetHelper.requestSync(url, body, "POST")
    }

    protected fun putBody(url: String, body: RequestBody): String {
        return NetHelper.requestSync(url, body, "PUT")
    }

    protected fun deleteBody(url: String, body: RequestBody): String {
        return NetHelper.requestSync(url, body, "DELETE")
    }

}
