/*
 * Shows an animated splash screen, starts a background user fetch, then routes after a delay. The
 * delay is read from the "time" intent extra and defaults to 1000 ms. It is posted in onResume and
 * cancelled in onPause, so leaving the screen early stops routing, and coming back restarts the
 * full delay. launchTask picks the intro on first launch, login when no user is signed in, and the
 * main screen otherwise.
 */
package com.velnozo.dolphindict.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.velnozo.dolphindict.R;
import com.velnozo.dolphindict.business.module.UserModule;
import com.velnozo.dolphindict.controller.user.EmailLoginActivity;
import com.velnozo.dolphindict.utils.PaperBookNameProvider;

import io.paperdb.Paper;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public final class SplashActivity extends BaseActivity {
  /**
   * Intent extra key for the delay in milliseconds; for example, time=0 routes on the next message
   * loop pass.
   */
  private final String delayExtraKey = "time";
  private final Handler handler = new Handler();
  // Shows the intro once, then routes to login or main screen.
  private final Runnable launchTask = new Runnable() {
    @Override
    public final void run() {
      // The flag is written before IntroActivity starts, so the intro appears only while the flag
      // in the device-key book is still unset. Every later run goes to the login check instead.
      if (!Paper.book(PaperBookNameProvider.Companion.getDeviceKey()).read("intro_show_1", false)) {
        Paper.book(PaperBookNameProvider.Companion.getDeviceKey()).write("intro_show_1", true);
        SplashActivity.this.startActivity(new Intent(SplashActivity.this, IntroActivity.class));
      } else if (!UserModule.Companion.isLoggedIn()) {
        SplashActivity.this.startActivity(new Intent(SplashActivity.this, EmailLoginActivity.class));
      } else {
        SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
      }

      // The splash finishes in all three branches, and the fade is applied right after, as
      // overridePendingTransition requires.
      SplashActivity.this.finish();
      SplashActivity.this.overrideFadeTransition();
    }
  };
  private HashMap viewCache;

  public final void overrideFadeTransition() {
    this.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_splash);
    ((ImageView)this.findCachedView(R.id.image_dolphin)).setTranslationY(100.0F);
    ((ImageView)this.findCachedView(R.id.image_dolphin)).setAlpha(0.0F);
    ((ImageView)this.findCachedView(R.id.image_dolphin)).animate().translationY(0.0F).alpha(1.0F).setStartDelay(300L).setDuration(300L).setInterpolator(new AccelerateDecelerateInterpolator()).start();
    ((ImageView)this.findCachedView(R.id.image_slogan)).setAlpha(0.0F);
    ((ImageView)this.findCachedView(R.id.image_slogan)).animate().alpha(1.0F).setStartDelay(400L).setDuration(300L).setInterpolator(new AccelerateDecelerateInterpolator()).start();
    // The fetched value is ignored here and errors are only printed; subscribeOn(io) keeps the
    // fetch off the main thread.
    UserModule.Companion.fetchUser().subscribeOn(Schedulers.io()).subscribe(fetched -> { }, Throwable::printStackTrace);
  }

  @Override
  protected void onResume() {
    super.onResume();
    int delay = this.getIntent().getIntExtra(this.delayExtraKey, 1000);
    this.handler.postDelayed(this.launchTask, delay);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Without this removal, the task could fire after the activity has paused and start a screen
    // from the background.
    this.handler.removeCallbacks(this.launchTask);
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
