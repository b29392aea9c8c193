/*
 * Checks a server for a newer app version and, on request, downloads and opens the new APK.
 * checkNewVersion compares the server's version code with the installed one and shows a dialog.
 * That dialog's download button calls downloadApk through UpgradeHelperClickListener. downloadApk
 * registers the receiver, enqueues the file with DownloadManager and keeps the returned id in
 * downloadId. When a completion broadcast carries that id, handleDownloadStatus reads the status
 * and either launches the installer or removes the failed download, unregistering the receiver in
 * both cases.
 */
package com.velnozo.dolphindict.helper

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.webkit.MimeTypeMap
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.CommonModule
import com.velnozo.dolphindict.business.objs.common.AppUpgrade
import com.velnozo.dolphindict.utils.T
import com.velnozo.ln.Ln
import io.reactivex.functions.Consumer

class UpgradeHelper(val context: Context) {

    /**
     * Scans every DownloadManager entry until it reaches the row whose id equals downloadId.
     * Statuses other than success or failure do nothing and leave the receiver registered.
     */
    protected fun handleDownloadStatus() {
        val cursor = downloadManager.query(DownloadManager.Query())
        while (cursor.moveToNext()) {
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))
            if (id == downloadId) {
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        try {
                            // Android throws when unregistering a receiver that is not registered,
                            // so the call is wrapped to keep a second call from crashing.
                            context.unregisterReceiver(receiver)
                        } catch (e:Exception) {
                            e.printStackTrace()
                        }
                        val uri = downloadManager.getUriForDownloadedFile(downloadId)

                        val handlerIntent = Intent(Intent.ACTION_VIEW)
                        // NEW_TASK is set because the context may not be an Activity, and starting
                        // an activity from a non-Activity context requires this flag.
                        handlerIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            //Android 7.0之上需要临时授权
                            handlerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            handlerIntent.setDataAndType(uri, "application/vnd.android.package-archive")
                        } else {
                            handlerIntent.setDataAndType(uri, "application/vnd.android.package-archive")
                        }
                        context.startActivity(handlerIntent)
                    }

                    DownloadManager.STATUS_FAILED -> {
                        // Drops the failed entry from DownloadManager before telling the user.
                        downloadManager.remove(downloadId)
                        T.showErrorToast("下载失败")
                        try {
                            context.unregisterReceiver(receiver)
                        } catch (e:Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // Only one row can match downloadId, so the scan ends here; the cursor is still
                // closed below.
                break
            }
        }
        cursor.close()
    }

    /**
     * Filters completion broadcasts by id. A missing extra defaults to 0, which never equals the
     * initial downloadId of -1, so nothing is handled before a download is enqueued.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Ln.d("DownloadFileReceiver,DownloadId:${intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)},MyId:${downloadId}")
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) == downloadId) {
                handleDownloadStatus()
            }
        }
    }

    private val downloadManager: DownloadManager
    /**
     * Stays -1 until downloadApk enqueues a request. A later call overwrites it, so only the
     * newest download is followed.
     */
    private var downloadId: Long = -1

    init {
        downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    fun checkNewVersion(silent: Boolean = false) {
        CommonModule.getNewVersion()
                .subscribe(Consumer {
                    // Example: a server versionCode of 12 against an installed 11 shows the
                    // dialog. 11 against 11, or a result that is not ok, falls to the toast
                    // branch.
                    if (it.isOk && it.data.versionCode > CommonModule.getVersionCode(context)) {
                        AlertDialog.Builder(context)
                                .setTitle(it.data.versionName)
                                .setMessage(it.data.description)
                                .setPositiveButton(R.string.upgrade_module_download, UpgradeHelperClickListener(this, it))
                                .setNegativeButton(R.string.cancel, null)
                                .show()
                    } else if (!silent) {
                        T.showToast(context.getString(R.string.upgrade_module_latest))
                    }
                }, Consumer {
                    it.printStackTrace()
                    // Errors are always printed, but only a non-silent check tells the user.
                    if (!silent) {
                        T.showThrowableToast(it)
                    }
                })
    }

    fun downloadApk(appUpgrade: AppUpgrade) {
        val uri = Uri.parse(appUpgrade.url)
        val request = DownloadManager.Request(uri)
        // Allows mobile data or Wi-Fi, but not roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setAllowedOverRoaming(false)

        // The MIME type is looked up from the URL's file extension; a URL without a known
        // extension yields null.
        val mimeString = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(appUpgrade.url))
        request.setMimeType(mimeString)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        request.setVisibleInDownloadsUi(false)
        val filename = appUpgrade.appName + ".apk"
        // Saved as Downloads/<appName>.apk in public external storage.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        request.setTitle(context.resources.getString(R.string.upgrade_module_downloading) +":"+ filename)
        // The receiver is registered before enqueue so that it is listening when the completion
        // broadcast arrives; handleDownloadStatus unregisters it afterwards.
        context.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        Ln.i("UpgradeModule:downloadFile:正在下载Filename:" + filename)
        downloadId = downloadManager.enqueue(request)
    }
}
