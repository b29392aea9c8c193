/*
 * Uploads image files to Alibaba Cloud OSS using temporary STS credentials fetched from the app's
 * server. getSTS downloads and parses the credentials, and uploadImage or initOss turn them into a
 * shared OSSClient and remember their expiry in expiration. Before each upload, uploadImage checks
 * isStsExpired and refreshes the credentials if needed. doUploadImage then sends the file under a
 * random object key and reports progress, the key or an error. Success and error results from the
 * SDK are posted through mainHandler.
 */
package com.velnozo.dolphindict.utils

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.text.TextUtils
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.google.gson.Gson
import com.velnozo.dolphindict.BaseApplication
import com.velnozo.dolphindict.BuildConfig
import com.velnozo.dolphindict.business.http.NetHelper
import com.velnozo.dolphindict.business.objs.common.OSSObj
import com.velnozo.ln.Ln
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import okhttp3.RequestBody

object AliOssHelper {
    private var client:OSSClient? = null
    private var expiration:String = ""
    /**
     * Handler() binds to the looper of the thread that first loads this object, so posted
     * callbacks run on that thread.
     */
    private val mainHandler = Handler()

    /**
     * Requires client to be set. uploadImage guarantees this, because expiration, which
     * isStsExpired checks, is only ever set together with client.
     */
    private fun doUploadImage(file: File, onSuccess:(String)->Unit, onError:(String?)->Unit, onProgress:((Long,Long)->Unit)?) {
        // The object key is the folder prefix plus a random UUID, e.g. images/common/<uuid>; this
        // key, not a URL, is what onSuccess receives.
        val random = "images/common/" + randomFileName(file)
        val request = PutObjectRequest("example-bucket", random, file.absolutePath)
        val objectMetadata = ObjectMetadata()
        objectMetadata.contentType = getMimeType(file.absolutePath)
        request.metadata = objectMetadata
        request.progressCallback = object : OSSProgressCallback<PutObjectRequest> {
            override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
                // Progress is not posted through mainHandler, so it runs on whatever thread the
                // SDK calls it from.
                onProgress?.invoke(currentSize, totalSize)
            }
        }
        client!!.asyncPutObject(request, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                Ln.i("AliOss,UploadSuccess,random:${random}, FilePath:${request.uploadFilePath}, RequestId:${result.requestId}")
                mainHandler.post { onSuccess.invoke(random)  }

            }

            // 请求异常
            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                // 本地异常如网络异常等
                mainHandler.post { onError.invoke(clientException?.message ?: serviceException?.message) }
                // The error callback gets the client exception's message in preference to the
                // service exception's. Both are logged here; the service fields log as null for a
                // local failure.
                clientException?.printStackTrace()
                // 服务异常
                Ln.e("ServerErrorCode:" + serviceException?.errorCode)
                Ln.e("RequestId:" + serviceException?.requestId)
                Ln.e("HostId:" + serviceException?.hostId)
                Ln.e("RawMessage:" + serviceException?.rawMessage)
            }
        })
    }


    /**
     * Asks MediaMetadataRetriever for the file's MIME type. A null path, or any runtime failure
     * while reading, falls back to image/jpeg, and the retriever is released on every path.
     */
    fun getMimeType(filePath: String?): String {
        val retriever = MediaMetadataRetriever()
        var type: String
        if (filePath != null) {
            try {
                retriever.setDataSource(filePath)
                type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            } catch (e: IllegalStateException) {
                return "image/jpeg"
            } catch (e: IllegalArgumentException) {
                return "image/jpeg"
            } catch (e: RuntimeException) {
                return "image/jpeg"
            } finally {
                retriever.release()
            }
        } else {
            retriever.release()
            type = "image/jpeg"
        }

        return type
    }

    /**
     * The request runs on the io scheduler and both callbacks run on the main thread. A body that
     * Gson cannot parse is routed to error instead of callback.
     */
    fun getSTS(callback:(r:OSSObj)->Unit, error:(String?)->Unit) {
        val body = RequestBody.create(NetHelper.JSON, "")
        NetHelper.request("https://api.example//common/getAliSTS.json", body, "GET")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = {
                    error.invoke(it.message)
                }, onNext = {
                    try {
                        callback.invoke(Gson().fromJson(it, OSSObj::class.java))
                    } catch (e: Exception) {
                        error.invoke(e.message)
                    }
                })
    }

    /**
     * The name is a fresh random UUID on each call, so repeated uploads of one file get different
     * keys.
     */
    fun randomFileName(file: File) : String{
        return UUID.randomUUID().toString()
    }

    fun uploadImage(file: File, success:(String)->Unit, error:(String?)->Unit, onProgress:((Long,Long)->Unit) ?= null) {
        // When credentials are missing or close to expiry, a new client is built from fresh ones
        // before uploading; otherwise the existing client is reused.
        if (isStsExpired()) {
            getSTS({
                expiration = it.expiration
                val sts = OSSStsTokenCredentialProvider(it.accessKeyId, it.accessKeySecret, it.securityToken)
                client = OSSClient(BaseApplication.instance, NetHelper.rewriteUrl("oss-cn-shenzhen.aliyuncs.com"), sts)
                doUploadImage(file, success, error, onProgress)
            }, {
                if (BuildConfig.DEBUG) {
                    // Debug builds also toast the credential error; the caller's error callback
                    // always receives it.
                    it?.toast()
                }
                error.invoke(it)
            })
        } else {
            doUploadImage(file, success, error, onProgress)
        }
    }

    /**
     * Treats credentials as expired when none have been fetched or fewer than 60 seconds remain.
     * Example: an expiry of 10:00:00 UTC with the clock at 09:59:30 leaves 30,000 ms, which is
     * under 60,000, so the credentials count as expired.
     */
    fun isStsExpired() : Boolean{
        if (TextUtils.isEmpty(expiration)) {
            return true
        }
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        // The trailing Z is a quoted literal rather than a zone marker, so the zone is set to UTC
        // explicitly for the value to be read as UTC.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val dateExp = sdf.parse(expiration)
        return (dateExp.time - System.currentTimeMillis() < 60 * 1000)
    }

    /**
     * Fetches credentials ahead of time so the first upload can skip the fetch. On failure nothing
     * is stored, and uploadImage fetches again.
     */
    fun initOss() {
        OSSLog.enableLog()
        getSTS({
            expiration = it.expiration
            val sts = OSSStsTokenCredentialProvider(it.accessKeyId, it.accessKeySecret, it.securityToken)
            client = OSSClient(BaseApplication.instance, NetHelper.rewriteUrl("oss-cn-shenzhen.aliyuncs.com"), sts)
        }, {
            if (BuildConfig.DEBUG) {
                it?.toast()
            }
        })
    }
}
