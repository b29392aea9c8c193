/*
 * update checks the new password locally, disables the button and sends the old and new passwords
 * through UserModule.updatePassword. A thrown error resets the button to normal and a refusal puts
 * it in its error state; either way it becomes clickable again for another try. Success closes the
 * screen.
 */
package com.velnozo.dolphindict.controller.user

import android.os.Bundle
import com.dd.processbutton.iml.ActionProcessButton
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.utils.T
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_update_password.*

/**
 * Changes an email login's password through the API; a refusal shows the server's message.
 */
class UpdatePasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_password)
        initToolbar()
        btn_update.setMode(ActionProcessButton.Mode.ENDLESS)
        btn_update.setOnClickListener { update() }
    }

    private fun update() {
        val password = edit_password.text.toString()
        // Same rules as registration: at least 6 characters and equal to the repeat field. The old
        // password is checked only by the server.
        if (password.length < 6) {
            T.showErrorToast(getText(R.string.register_tips_password_min_six))
            return
        }
        if (password != edit_password_repeat.text.toString()) {
            T.showErrorToast(getText(R.string.register_tips_password_not_equal))
            return
        }
        btn_update.isClickable = false
        // 1 starts the endless animation set in onCreate; later 100 shows completion and -1 the
        // error state.
        btn_update.progress = 1
        UserModule.updatePassword(edit_old_password.text.toString(), password).subscribeBy(
                onError = {
                    T.showThrowableToast(it)
                    btn_update.isClickable = true
                    btn_update.progress = 0
                },
                onNext = {
                    if (it.isOk()) {
                        btn_update.progress = 100
                        T.showStyledToast(getString(R.string.update_password_success))
                        finish()
                    } else {
                        btn_update.isClickable = true
                        btn_update.progress = -1
                        T.showErrorToast(it.msg)
                    }
                })
    }
}
