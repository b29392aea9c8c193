/*
 * Hosts the settings screen: onCreate hides the email-binding and password rows according to
 * UserModule's bound state and login type, then wires each row to a handler that starts another
 * activity, shows a dialog or calls a helper. Cache clearing runs on a worker thread and comes
 * back to the UI thread to hide the progress view. The companion's logout and share can be called
 * from any activity. share routes its outcome through ShareCallback, which shows a toast, asks for
 * a reward only for moments and logs an analytics event. Starting the screen with the "share"
 * extra set opens the share flow straight away.
 */
package com.velnozo.dolphindict.controller

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDelegate
import android.view.MenuItem
import android.view.View
import com.bilibili.socialize.share.core.SocializeListeners
import com.bilibili.socialize.share.core.SocializeMedia
import com.velnozo.dolphindict.MApplication
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModuleWordsImpl
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.user.BindEmailActivity
import com.velnozo.dolphindict.controller.user.UpdatePasswordActivity
import com.velnozo.dolphindict.helper.FeedbackHelper
import com.velnozo.dolphindict.helper.ShareHelper
import com.velnozo.dolphindict.helper.UpgradeHelper
import com.velnozo.dolphindict.utils.FileUtils
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import com.velnozo.dolphindict.utils.T
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.analytics.MobclickAgent
import io.paperdb.Paper
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : BaseActivity(){
    // Built the first time the upgrade row is tapped, so no helper exists if that row is never
    // used; it holds this activity.
    val downloadHelper: UpgradeHelper by lazy {
        UpgradeHelper(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // 显示返回键
        initToolbar()
        // The bind row stays visible only for an unbound account whose login type includes
        // "device". For example, a bound device login and an unbound email-only login both hide
        // it.
        if (UserModule.isBound() || !UserModule.getLoginType().contains("device")) {
            text_bind_email.visibility = View.GONE
        }
        // The password row is shown only when the login type includes "email".
        if (!UserModule.getLoginType().contains("email")) {
            text_update_password.visibility = View.GONE
        }
        text_bind_email.setOnClickListener {
            if (!UserModule.isBound()) {
                // An unbound account whose login type also contains "email" gets the already-bound
                // warning instead of the bind screen, the same as a bound account.
                if (!UserModule.getLoginType().contains("email")) {
                    startActivity(Intent(this, BindEmailActivity::class.java))
                } else {
                    T.showToast(getString(R.string.bind_binded_warn))
                }
            } else {
                T.showToast(getString(R.string.bind_binded_warn))
            }
        }
        text_update_password.setOnClickListener {
            startActivity(Intent(this, UpdatePasswordActivity::class.java))
        }
        text_feedback.setOnClickListener {
            FeedbackHelper.startFeedback(this)
        }
        text_clear_cache.setOnClickListener {
            val cache = FileUtils.getCacheSize(this)
            // The size is compared as formatted text: only the exact string ".00B" skips the
            // dialog, and any other value is put into the #{cache} placeholder of the confirm
            // message.
            if (cache == ".00B") {
                T.showToast(getText(R.string.settings_no_cache))
            } else {
                val message = this.getText(R.string.settings_tips_cache)
                        .toString()
                        .replace("#{cache}", cache)
                AlertDialog.Builder(this)
                        .setTitle(getText(R.string.settings_clear_cache))
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm,
                                DialogInterface.OnClickListener { dialog, which ->
                                    showProgress()
                                    // Clearing runs off the UI thread so the dialog callback
                                    // returns at once. hideProgress is posted back through
                                    // runOnUiThread because it touches views.
                                    Thread(Runnable {
                                        FileUtils.clearCache(this)
                                        runOnUiThread {
                                            hideProgress()
                                        }
                                    })
                                            .start()
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .show()
            }
        }
        text_check_upgrade.setOnClickListener {
            downloadHelper.checkNewVersion()
        }
        text_market.setOnClickListener {
            // The try stops a missing market handler from crashing the screen; the exception is
            // only printed.
            try {
                val uri = Uri.parse("market://details?id=com.velnozo.dolphindict")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        text_share.setOnClickListener {
            // requestEachCombined emits one result for all the permissions.
            RxPermissions(this)
                    .requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE)
                    .subscribe {
                        // granted is true only when both the storage and phone-state permissions
                        // are granted. Otherwise the rationale flag chooses between asking the
                        // user again and reporting a failure.
                        if (it.granted) {
                            share(this)
                        } else {
                            if (it.shouldShowRequestPermissionRationale) {
                                T.showErrorToast(getString(R.string.permission_please_give_me))
                            } else {
                                T.showErrorToast(getString(R.string.permission_got_failed))
                            }
                        }
                    }
        }
        text_logout.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle(getText(R.string.settings_info))
                    .setMessage(getText(R.string.settings_tips_logout))
                    .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                        logout(this)
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }
        text_theme.setOnClickListener {
            AlertDialog.Builder(this)
                    .setItems(R.array.night_mode, DialogInterface.OnClickListener { dialog, which ->
                        if (which == 0) {
                            Paper.book("theme").write("night-mode", AppCompatDelegate.MODE_NIGHT_NO)
                        } else if (which == 1) {
                            Paper.book("theme").write("night-mode", AppCompatDelegate.MODE_NIGHT_YES)
                        }
                        MApplication.instance.applyNightMode()
                        // NEW_TASK together with CLEAR_TASK drops the whole back stack, this
                        // screen included, so MainActivity is rebuilt under the new mode.
                        val nightIntent = Intent(this, MainActivity::class.java)
                        nightIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        nightIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        nightIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(nightIntent)
                    })
                    .show()
        }
        text_about.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        // The extra defaults to false, so an ordinary start never opens sharing; startFor passes
        // true to share on arrival.
        if (intent.getBooleanExtra("share", false)) {
            share(this, true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Clears the user, every Paper book and the cached words before launching SplashActivity,
         * so the splash screen starts with no stored state. NEW_TASK lets a plain Context start
         * it, and CLEAR_TASK removes every activity left from the old session.
         */
        fun logout(context: Context) {
            UserModule.logout()
            PaperBookNameProvider.destroyAllBooks()
            DictModuleWordsImpl.clearAll()
            val splashIntent = Intent(context, SplashActivity::class.java)
            splashIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(splashIntent)
        }

        /**
         * Opens the settings; with share true the moments-only share dialog opens at once.
         */
        fun startFor(activity: Activity, share: Boolean) {
            activity.startActivity(Intent(activity, SettingsActivity::class.java).putExtra("share", share))
        }

        /**
         * Shares the app name, the slogan, a fixed web address and the default user icon as a web
         * page. isBili is passed to ShareHelper unchanged and defaults to false.
         */
        fun share(activity: Activity ,isBili:Boolean = false) {
            val mTitle = activity.resources.getString(R.string.app_name)
            val mText = activity.resources.getString(R.string.slogan)
            val mUrl = "https://www.site.example/"
            val bitmap = BitmapFactory.decodeResource(activity.resources,
                    R.drawable.ic_user_default)
            ShareHelper.shareWeb(activity, isBili, mTitle, mText, mUrl, bitmap,
                    ShareCallback(activity))
        }
    }

    // Uses the activity only for strings, toasts and analytics; onStart and onProgress do nothing.
    class ShareCallback(private val activity: Activity) : SocializeListeners.ShareListener {
        override fun onStart(media: SocializeMedia?) {
        }

        override fun onProgress(media: SocializeMedia?, progressDesc: String?) {
        }

        override fun onError(media: SocializeMedia?, code: Int, error: Throwable?) {
            T.showErrorToast(activity.getText(R.string.share_failed))
            error?.printStackTrace()
        }

        /**
         * Only WEIXIN_MONMENT earns the reward and logs the "share_moment" event. Every other
         * medium, null included, logs "share_friend". Both the result and any error of the reward
         * call are discarded.
         */
        override fun onSuccess(media: SocializeMedia?, code: Int) {
            T.showStyledToast(activity.getText(R.string.share_success))
            if(media == SocializeMedia.WEIXIN_MONMENT){
                UserModule.shareReward().subscribe({},{})
            }
            if(media == SocializeMedia.WEIXIN_MONMENT){
                MobclickAgent.onEvent(activity,"share_moment")
            }else{
                MobclickAgent.onEvent(activity,"share_friend")
            }
        }

        override fun onCancel(media: SocializeMedia?) {
            T.showToast(activity.getText(R.string.share_cancel))
        }
    }
}
