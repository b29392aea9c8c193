/*
 * Shows a dialog for picking a share target and hands the user's choice to the BiliShare library.
 * shareImage and shareWeb inflate the same layout and show the bitmap as a preview. They bind each
 * platform row to shareImageTo or shareWebTo with its SocializeMedia value, and each row closes
 * the dialog after the share starts. Those two methods build a ShareParamImage or
 * ShareParamWebPage and pass it to the single BiliShare instance held by this object. The caller
 * learns the outcome only through the listener it supplies.
 */
package com.velnozo.dolphindict.helper

import android.app.Activity
import android.graphics.Bitmap
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.bilibili.socialize.share.core.BiliShare
import com.bilibili.socialize.share.core.SocializeListeners
import com.bilibili.socialize.share.core.SocializeMedia
import com.bilibili.socialize.share.core.shareparam.ShareImage
import com.bilibili.socialize.share.core.shareparam.ShareParamImage
import com.bilibili.socialize.share.core.shareparam.ShareParamWebPage
import com.velnozo.dolphindict.R

object ShareHelper {

    /**
     * Set in the init block, so it is assigned before any method of the object can run.
     */
    private lateinit var biliShare: BiliShare

    init {
        biliShare = BiliShare.global()
    }

    /**
     * Returns the same instance that every share call below uses.
     */
    fun getBiliShare(): BiliShare{
        return biliShare
    }

    fun shareImage(activity: Activity, title: String, content: String, bitmap: Bitmap, listener: SocializeListeners.ShareListener) {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_share_image, null, false)
        dialogView.findViewById<ImageView>(R.id.image).setImageBitmap(bitmap)
        // The dialog is built before the click handlers are set so each lambda can capture it and
        // dismiss it.
        val dialog = AlertDialog.Builder(activity).setView(dialogView).create()
        // Each handler starts the share first and then dismisses the dialog.
        dialogView.findViewById<LinearLayout>(R.id.share_wechat).setOnClickListener {
            shareImageTo(activity, SocializeMedia.WEIXIN, title, content, bitmap, listener)
            dialog.dismiss()
        }
        dialogView.findViewById<LinearLayout>(R.id.share_moment).setOnClickListener {
            shareImageTo(activity, SocializeMedia.WEIXIN_MONMENT, title, content, bitmap, listener)
            dialog.dismiss()
        }
        dialogView.findViewById<LinearLayout>(R.id.share_weibo).setOnClickListener {
            shareImageTo(activity, SocializeMedia.SINA, title, content, bitmap, listener)
            dialog.dismiss()
        }
        dialogView.findViewById<LinearLayout>(R.id.share_qq).setOnClickListener {
            shareImageTo(activity, SocializeMedia.QQ, title, content, bitmap, listener)
            dialog.dismiss()
        }

        dialogView.findViewById<LinearLayout>(R.id.share_qq_zone).setOnClickListener {
            shareImageTo(activity, SocializeMedia.QZONE, title, content, bitmap, listener)
            dialog.dismiss()
        }

        // Shown only after all five rows are bound.
        dialog.show()
    }


    /**
     * The bitmap is both the dialog preview and the thumbnail of the shared web page; momentOnly
     * only changes which rows are visible.
     */
    fun shareWeb(activity: Activity, momentOnly: Boolean, title: String, content: String, url: String, bitmap: Bitmap, listener: SocializeListeners.ShareListener) {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_share_image, null, false)
        dialogView.findViewById<ImageView>(R.id.image).setImageBitmap(bitmap)
        val dialog = AlertDialog.Builder(activity).setView(dialogView).create()
        dialogView.findViewById<LinearLayout>(R.id.share_wechat).setOnClickListener {
            shareWebTo(activity, SocializeMedia.WEIXIN, title, content, url, bitmap, listener)
            dialog.dismiss()
        }
        dialogView.findViewById<LinearLayout>(R.id.share_moment).setOnClickListener {
            shareWebTo(activity, SocializeMedia.WEIXIN_MONMENT, title, content, url, bitmap, listener)
            dialog.dismiss()
        }
        dialogView.findViewById<LinearLayout>(R.id.share_weibo).setOnClickListener {
            shareWebTo(activity, SocializeMedia.SINA, title, content, url, bitmap, listener)
            dialog.dismiss()
        }
        dialogView.findViewById<LinearLayout>(R.id.share_qq).setOnClickListener {
            shareWebTo(activity, SocializeMedia.QQ, title, content, url, bitmap, listener)
            dialog.dismiss()
        }

        dialogView.findViewById<LinearLayout>(R.id.share_qq_zone).setOnClickListener {
            shareWebTo(activity, SocializeMedia.QZONE, title, content, url, bitmap, listener)
            dialog.dismiss()
        }

        // Only the WeChat Moments option stays visible
        if (momentOnly) {
            // The hidden rows keep their listeners, but GONE rows take no space and cannot be
            // tapped.
            dialogView.findViewById<LinearLayout>(R.id.share_wechat).visibility = View.GONE
            dialogView.findViewById<LinearLayout>(R.id.share_weibo).visibility = View.GONE
            dialogView.findViewById<LinearLayout>(R.id.share_qq).visibility = View.GONE
            dialogView.findViewById<LinearLayout>(R.id.share_qq_zone).visibility = View.GONE
        }

        dialog.show()
    }

    /**
     * Shares without showing the dialog. The target URL is fixed here, so it does not depend on
     * any argument.
     */
    fun shareImageTo(activity: Activity, type: SocializeMedia, title: String, content: String, bitmap: Bitmap, listener: SocializeListeners.ShareListener) {
        val image = ShareParamImage(title, content)
        image.setImage(ShareImage(bitmap))
        image.setTargetUrl("https://www.app-home.example/")
        biliShare.share(activity, type, image, listener)
    }

    /**
     * The caller's url becomes the link target and thumb becomes the preview image.
     */
    fun shareWebTo(activity: Activity, type: SocializeMedia, title: String, content: String, url: String, thumb: Bitmap, listener: SocializeListeners.ShareListener) {
        val page = ShareParamWebPage(title, content)
        page.setTargetUrl(url)
        page.setThumb(ShareImage(thumb))
        biliShare.share(activity, type, page, listener)
    }
}
