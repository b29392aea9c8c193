/*
 * Binds an email address and password to the current user's account. Tapping the button runs
 * checks in a fixed order: the email pattern on the field, a non-blank email, a password of at
 * least six characters, and a matching repeat. The first check that fails stops the handler. Once
 * all of them pass, the form is locked and UserModule.bindEmail runs on an IO thread, with its
 * results handled on the main thread. Success finishes the activity, while an error or a non-ok
 * result unlocks the form through resetRegisterForm.
 */
package com.velnozo.dolphindict.controller.user

import android.os.Bundle
import com.dd.processbutton.iml.ActionProcessButton
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.utils.T
import com.rengwuxian.materialedittext.validation.RegexpValidator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_bind.*

class BindEmailActivity: BaseActivity() {
    val emailRegex = "[\\w-.]+@[\\w-]+(.[\\w_-]+)+"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind)
        initToolbar()
        initRegisterButton()
    }

    fun initRegisterButton() {
        btn_register.setMode(ActionProcessButton.Mode.ENDLESS)
        btn_register.setOnClickListener {
            val username = edit_username.text.toString()
            val password = edit_password.text.toString()

            // validateWith reports a mismatch on the field itself with the illegal-email text, so
            // the handler only returns here.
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
            if (password != edit_password_repeat.text.toString()) {
                T.showErrorToast(getText(R.string.register_tips_password_not_equal).toString())
                return@setOnClickListener
            }

            if (password.length < 6) {
                T.showErrorToast(getText(R.string.register_tips_password_min_six))
                return@setOnClickListener
            }

            // Disabling the inputs and button and setting progress to 1 starts the ENDLESS-mode
            // spinner and stops a second tap from sending a duplicate request; resetRegisterForm
            // undoes exactly these steps.
            edit_username.isEnabled = false
            edit_password.isEnabled = false
            edit_password_repeat.isEnabled = false
            btn_register.isClickable = false
            btn_register.progress = 1

            UserModule.bindEmail(UserModule.getUserId(), username, password)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(
                            onError = {
                                T.showThrowableToast(it)
                                resetRegisterForm()
                            },
                            onNext = { result ->
                                if (result.isOk) {
                                    btn_register.progress = 100
                                    finish()
                                }
                                else {
                                    // Progress is set to -1 after resetRegisterForm has set it to
                                    // 0, so the button ends in its error state rather than its
                                    // idle one.
                                    resetRegisterForm()
                                    btn_register.progress = -1
                                    T.showErrorToast(result.msg)
                                }
                            }
                    )
        }
    }

    fun resetRegisterForm(){
        edit_username.isEnabled = true
        edit_password.isEnabled = true
        edit_password_repeat.isEnabled = true
        btn_register.isClickable = true
        btn_register.progress = 0
    }

    // Returns the message to show, or null when the email is acceptable; only blankness is
    // checked, because the pattern was already tested on the field.
    fun validateUsername(username: String): String? {
        if (username.isBlank())
            return getText(R.string.login_regex_email_empty).toString()
        return null
    }

    // Returns the too-short message below six characters, or null otherwise; for example, length 5
    // fails and length 6 passes.
    fun validatePassword(password: String): String? {
        if (password.length < 6)
            return getString(R.string.login_regex_password_min_six)
        return null
    }
}
