/*
 * Offers two sign-in paths: quick login using the device and email login. Quick login reads the
 * device ID and sends it to UserModule.Companion.login with its MD5 as the key and "device" as the
 * type, while a loading indicator shows. On success, InitActivity replaces the whole task and a
 * LoginEvent is posted on the default EventBus. On failure, the loading indicator hides and the
 * error is shown as a toast.
 */
package com.velnozo.dolphindict.controller.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dd.processbutton.iml.ActionProcessButton;
import com.velnozo.dolphindict.Constants;
import com.velnozo.dolphindict.R;
import com.velnozo.dolphindict.business.module.UserModule;
import com.velnozo.dolphindict.controller.BaseActivity;
import com.velnozo.dolphindict.controller.InitActivity;
import com.velnozo.dolphindict.event.LoginEvent;
import com.velnozo.dolphindict.utils.T;

import io.reactivex.functions.Consumer;

import java.util.HashMap;

import kotlin.text.StringsKt;

import org.greenrobot.eventbus.EventBus;

public final class LoginActivity extends BaseActivity {
  private HashMap viewCache;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_login);
    this.initToolbar();
    ((ActionProcessButton)this.findCachedView(R.id.btn_login_fast)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        String deviceId = UserModule.Companion.getDeviceId(LoginActivity.this);
        // A null or whitespace-only device ID stops quick login; the toast points the user to
        // email login instead.
        if (deviceId != null && !StringsKt.isBlank(deviceId)) {
          String key = Constants.Companion.md5(deviceId);
          LoginActivity.this.showLoading();
          UserModule.Companion.login(deviceId, key, "device").subscribe(new Consumer<Boolean>() {
            @Override
            public final void accept(Boolean success) {
              Intent intent = new Intent(LoginActivity.this, InitActivity.class);
              // NEW_TASK together with CLEAR_TASK removes this and every earlier activity from the
              // task, so Back cannot return to login. This is also why loading is not hidden on
              // success.
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
              LoginActivity.this.startActivity(intent);
              // Posted after InitActivity starts, so subscribers on the default bus learn of the
              // login once navigation is under way.
              EventBus.getDefault().post(new LoginEvent());
            }
          }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable throwable) {
              // Loading is hidden only on failure, so the buttons are usable again for a retry.
              LoginActivity.this.hideLoading();
              T.Companion.showThrowableToast(throwable);
            }
          });
        } else {
          T.Companion.showToast("获取设备ID出错，请使用邮箱登录");
        }

      }
    });
    ((ActionProcessButton)this.findCachedView(R.id.btn_login_email)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        LoginActivity.this.startActivity(new Intent(LoginActivity.this, EmailLoginActivity.class));
      }
    });
  }

  // Looks up a view by id once and caches it for later calls.
  @Override
  public View findCachedView(int id) {
    if(this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View)this.viewCache.get(id);
    if(view == null) {
      view = this.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }
}
