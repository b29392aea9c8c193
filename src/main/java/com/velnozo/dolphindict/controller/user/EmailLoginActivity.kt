/*
 * Signs a user in by one of four routes: email and password, Weibo SSO, QQ, or the device ID. The
 * email route validates the form and calls UserModule.login on an IO thread. The Weibo, QQ and
 * device routes derive a username and a Constants.md5 password from an account or device ID, then
 * call UserModule.login with a type tag. Every successful route ends in openInitActivity. The
 * Weibo and QQ flows return through onActivityResult, which must hand the data to the stored
 * ssoHandler and qqLoginListener before their callbacks can run.
 */
package com.velnozo.dolphindict.controller.user

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import com.dd.processbutton.iml.ActionProcessButton
import com.velnozo.dolphindict.Constants
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.controller.InitActivity
import com.velnozo.dolphindict.event.LoginEvent
import com.velnozo.dolphindict.utils.T
import com.rengwuxian.materialedittext.validation.RegexpValidator
import com.sina.weibo.sdk.WbSdk
import com.sina.weibo.sdk.auth.AccessTokenKeeper
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.WbConnectErrorMessage
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_email_login.*
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

class EmailLoginActivity : BaseActivity() {
    /**
     * Kept as a field because onActivityResult must hand the SSO result back to the same handler
     * that started authorization.
     */
    var ssoHandler: SsoHandler? = null
    var tencent: Tencent? = null
    /**
     * Stays null until the QQ button starts a login; onActivityResult forwards returned data only
     * once it is set.
     */
    var qqLoginListener: QQLoginListener? = null
    val emailRegex = "[\\w-.]+@[\\w-]+(.[\\w_-]+)+"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_login)
        initToolbar()
        initLoginButton()
        initWeiboLogin()
        initQqLogin()
        initDeviceLogin()
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes this activity and everything under it, so
     * InitActivity becomes the only screen and Back cannot return to the login form; LoginEvent
     * then goes to subscribers on the default EventBus.
     */
    fun openInitActivity() {
        val intent = Intent(this, InitActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        EventBus.getDefault().post(LoginEvent())
    }

    fun initLoginButton() {
        btn_login.setMode(ActionProcessButton.Mode.ENDLESS)
        btn_login.setOnClickListener {
            val username = edit_username.text.toString()
            val password = edit_password.text.toString()

            if (!edit_username
                            .validateWith(RegexpValidator(
                                    getText(R.string.login_regex_email_illegal).toString(), emailRegex))) {
                return@setOnClickListener
            }
            val errorUsername = validateUsername(username)
            if (errorUsername != null) {
                T.showErrorToast(errorUsername)
                return@setOnClickListener
            }
            val errorPassword = validatePassword(password)
            if (errorPassword != null) {
                T.showErrorToast(errorPassword)
                return@setOnClickListener
            }

            // Locks the inputs and starts the ENDLESS spinner so a repeat tap cannot send a second
            // request; resetLoginForm reverses these four steps.
            edit_username.isEnabled = false
            edit_password.isEnabled = false
            btn_login.isClickable = false
            btn_login.progress = 1

            // onNext ignores the emitted value, so any emission counts as success, and only
            // onError unlocks the form.
            UserModule.login(username, password)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(
                            onError = {
                                T.showThrowableToast(it)
                                resetLoginForm()
                            },
                            onNext = {
                                btn_login.progress = 100
                                openInitActivity()
                            }
                    )
        }
        text_register.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    /**
     * Installs the Weibo SDK with the app key and redirect URL when the screen is created, so it
     * is ready before any tap. A tap shows loading and starts SSO authorization, whose outcome
     * reaches SelfWbAuthListener through onActivityResult.
     */
    fun initWeiboLogin() {
        // 创建微博实例
        WbSdk.install(this, AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", ""))
        login_weibo.setOnClickListener {
            showLoading()
            // Each tap creates a new handler and replaces the field, so onActivityResult forwards
            // to the most recent authorization.
            ssoHandler = SsoHandler(this)
            if (ssoHandler != null) {
                ssoHandler!!.authorize(SelfWbAuthListener())
            }
        }
    }

    fun initQqLogin() {
        // With neither QQ client package present, the icon is tinted to the lighter text colour
        // and no listener is attached, so tapping does nothing.
        if(!isQqInstalled(this)){
            image_qq.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.color_text_lighter))
            return
        }
        login_qq.setOnClickListener {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this)
            // A login starts only when there is no valid session, requesting the two listed
            // scopes; if a session is valid, the tap has no effect.
            if (tencent != null && !tencent!!.isSessionValid) {
                qqLoginListener = QQLoginListener()
                tencent?.login(this, "get_user_info,get_simple_userinfo", qqLoginListener)
            }
        }
    }

    fun initDeviceLogin(){
        login_device.setOnClickListener {
            val deviceId = UserModule.getDeviceId(this)
            // A null or blank device ID reports an error instead of attempting a login.
            if(null != deviceId  && !deviceId.isBlank()){
                // The password comes from the device ID through Constants.md5, the same way the
                // Weibo and QQ routes derive theirs from the username.
                val password = Constants.md5(deviceId)
                showLoading()

                // Passes "device" as the third argument, like "third-party-wb" and
                // "third-party-qq" on the other routes; only failure hides the loading indicator,
                // because success leaves the screen.
                UserModule.login(deviceId, password, "device")
                        .subscribe(
                                Consumer { openInitActivity() },
                                Consumer {
                                    hideLoading()
                                    T.showThrowableToast(it)
                                }
                        )
            }else{
                T.showErrorToast("获取设备ID出错，请使用其他方式登录")
            }
        }
    }

    /**
     * Undoes the locking done before the email login request and returns the button to idle
     * progress 0.
     */
    fun resetLoginForm() {
        edit_username.isEnabled = true
        edit_password.isEnabled = true
        btn_login.isClickable = true
        btn_login.progress = 0
    }

    /**
     * Returns the empty-email message for blank input, otherwise null; the email pattern was
     * already checked on the field.
     */
    fun validateUsername(username: String): String? {
        if (username.isBlank())
            return getText(R.string.login_regex_email_empty).toString()
        return null
    }

    /**
     * Returns the too-short message below six characters; for example, "12345" fails and "123456"
     * passes.
     */
    fun validatePassword(password: String): String? {
        if (password.length < 6)
            return getString(R.string.login_regex_password_min_six)
        return null
    }


    /**
     * 当 SSO 授权 Activity 退出时，该函数被调用。
     *
     * @see {@link Activity#onActivityResult}
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // SSO 授权回调
        if (ssoHandler != null) {
            // Without this call the Weibo SSO result never reaches SelfWbAuthListener, so none of
            // its callbacks would run.
            ssoHandler!!.authorizeCallBack(requestCode, resultCode, data)
        }

        // The QQ listener is only created by a tap on the QQ button, so QQ data is routed only
        // after such a tap.
        if (null != qqLoginListener) {
            Tencent.handleResultData(data, qqLoginListener)
        }
    }

    /**
     * Walks every installed package and returns true at the first one matching either listed name;
     * a null list, or no match, gives false.
     */
    fun isQqInstalled(context: Context):Boolean{
        var installedPackages = context.getPackageManager().getInstalledPackages(0)
        if (installedPackages != null) {
            (0..installedPackages.size - 1).forEach {
                val pn = installedPackages[it].packageName
                if (pn == "com.tencent.mobileqq" || pn=="com.tencent.tim")
                    return true
            }
        }
        return false
    }

    /**
     * 微博认证授权回调类。
     * SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 后，
     * 该回调才会被执行。
     */
    inner class SelfWbAuthListener : WbAuthListener {
        /**
         * runOnUiThread moves the work onto the main thread before touching views or starting the
         * login.
         */
        override fun onSuccess(token: Oauth2AccessToken) {
            runOnUiThread {
                // The token is accepted only when its session is valid and its uid is neither null
                // nor blank; it is saved through AccessTokenKeeper before the login call.
                if (token.isSessionValid && token.uid != null && !token.uid.isBlank()) {
                    AccessTokenKeeper.writeAccessToken(this@EmailLoginActivity, token)

                    // The uid gets a "wb-" prefix, so uid 12345 becomes wb-12345, and the password
                    // is Constants.md5 of that username, so both depend only on the uid.
                    val username = "wb-${token.uid}"
                    val password = Constants.md5(username)

                    UserModule.login(username, password, "third-party-wb")
                            .subscribe(Consumer {
                                T.showStyledToast(getString(R.string.login_tips_success))
                                openInitActivity()
                            }, Consumer{
                                it.printStackTrace()
                                hideLoading()
                                T.showErrorToast(getString(R.string.login_tips_failed))
                            })
                }else{
                    hideLoading()
                    T.showErrorToast("微博登录失败：UID为空")
                }
            }
        }

        /**
         * Cancel and failure both hide the loading indicator that the button tap showed.
         */
        override fun cancel() {
            hideLoading()
            T.showErrorToast("微博登录取消")
        }

        override fun onFailure(errorMessage: WbConnectErrorMessage) {
            hideLoading()
            T.showErrorToast("微博登录失败：${errorMessage.errorMessage}")
        }
    }

    inner class QQLoginListener : IUiListener {
        override fun onComplete(o: Any) {
            // 取得授权用户的 openid
            try {
                // The response is parsed as JSON and its openid is read; a missing key or
                // malformed text throws JSONException, which the catch below reports.
                val jo = JSONObject(o.toString())
                val openId = jo.getString("openid")

                if (openId!=null) {
                    // Built like the Weibo username but with a "qq-" prefix; for example, openid
                    // ABC gives qq-ABC, and its MD5 becomes the password.
                    val username = "qq-$openId"
                    val password = Constants.md5(username)

                    UserModule.login(username, password, "third-party-qq")
                            .subscribe(Consumer {
                                T.showStyledToast(getString(R.string.login_tips_success))
                                openInitActivity()
                            }, Consumer{
                                it.printStackTrace()
                                T.showErrorToast(getString(R.string.login_tips_failed))
                            })

                }else{
                    T.showErrorToast("QQ登录失败：OpenId为空")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                T.showErrorToast("QQ登录失败：${e.message}")
            }
        }

        override fun onCancel() {
            T.showErrorToast("QQ登录取消")
        }

        /**
         * e is nullable, so the template prints "null" after the prefix when no UiError is
         * supplied.
         */
        override fun onError(e: UiError?) {
            T.showErrorToast("QQ登录失败：${e?.errorMessage}")
        }
    }
}
