/*
 * register checks the form locally, then locks it and shows the button's progress while
 * UserModule.register runs. On error it unlocks the form; on success it restarts at InitActivity
 * in a fresh task and posts LoginEvent. setFormEnabled is the single switch for the form's fields
 * and button.
 */
package com.velnozo.dolphindict.controller.user

import android.content.Intent
import android.os.Bundle
import com.dd.processbutton.iml.ActionProcessButton
import com.rengwuxian.materialedittext.validation.RegexpValidator
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.controller.InitActivity
import com.velnozo.dolphindict.event.LoginEvent
import com.velnozo.dolphindict.utils.T
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_register.*
import org.greenrobot.eventbus.EventBus

/**
 * Creates an email account through the API and logs it in, then runs InitActivity.
 */
class RegisterActivity : BaseActivity() {
    val emailRegex = "[\\w-.]+@[\\w-]+(.[\\w_-]+)+"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initToolbar()
        // In ENDLESS mode a progress of 1 to 99 shows the spinning state, 100 completion and 0 the
        // normal button.
        btn_register.setMode(ActionProcessButton.Mode.ENDLESS)
        btn_register.setOnClickListener { register() }
    }

    private fun register() {
        val email = edit_username.text.toString()
        val password = edit_password.text.toString()
        // When the address fails the pattern, the field shows the given message itself, so no
        // toast is needed here.
        if (!edit_username.validateWith(RegexpValidator(getString(R.string.login_regex_email_illegal), emailRegex))) {
            return
        }
        // Checks run in order (email, then length, then match), and the first one that fails stops
        // the submit.
        if (password.length < 6) {
            T.showErrorToast(getText(R.string.register_tips_password_min_six))
            return
        }
        if (password != edit_password_repeat.text.toString()) {
            T.showErrorToast(getText(R.string.register_tips_password_not_equal))
            return
        }
        setFormEnabled(false)
        btn_register.progress = 1
        // Clearing the task makes InitActivity the only activity, so back cannot return to this
        // form; LoginEvent is posted after the start call.
        UserModule.register(email, password).subscribeBy(
                onError = {
                    T.showErrorToast(it.message)
                    setFormEnabled(true)
                    btn_register.progress = 0
                },
                onNext = {
                    btn_register.progress = 100
                    val intent = Intent(this, InitActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    EventBus.getDefault().post(LoginEvent())
                })
    }

    private fun setFormEnabled(enabled: Boolean) {
        edit_username.isEnabled = enabled
        edit_password.isEnabled = enabled
        edit_password_repeat.isEnabled = enabled
        btn_register.isClickable = enabled
    }
}
