/*
 * Runs a five-slide onboarding carousel built on AppIntro2, with fading between slides.
 * IntroFragment.Companion.create builds each slide from a title, a text, a drawable and a color
 * resource. The skip button is hidden. Pressing done hands control back to SplashActivity, which
 * has already stored the flag that marks the intro as seen, so its routing moves on to the login
 * check.
 */
package com.velnozo.dolphindict.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.velnozo.dolphindict.R;

public final class IntroActivity extends AppIntro2 {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setFadeAnimation();
    this.addSlide(IntroFragment.Companion.create("您好", "欢迎使用海豚背单词", R.drawable.dolphin, this.getResources().getColor(R.color.splash_0)));
    this.addSlide(IntroFragment.Companion.create("记忆", "根据艾宾浩斯曲线和大数据算法，科学的背单词", R.drawable.brain, this.getResources().getColor(R.color.splash_1)));
    this.addSlide(IntroFragment.Companion.create("听觉", "单词和例句发声，让您的听觉参与您的学习", R.drawable.listening, this.getResources().getColor(R.color.splash_2)));
    this.addSlide(IntroFragment.Companion.create("丰富", "各种各样的学习计划，总有一个适合您", R.drawable.drafting, this.getResources().getColor(R.color.splash_3)));
    this.addSlide(IntroFragment.Companion.create("新颖", "结合丰富的例句，加深您对单词的理解", R.drawable.balloons, this.getResources().getColor(R.color.splash_4)));
    // With skip hidden, done on the last slide is the normal way out, though onSkipPressed still
    // routes the same way.
    this.showSkipButton(false);
  }

  @Override
  public void onSkipPressed(Fragment currentFragment) {
    super.onSkipPressed(currentFragment);
    this.startActivity(new Intent(this, SplashActivity.class));
    this.finish();
  }

  @Override
  public void onDonePressed(Fragment currentFragment) {
    super.onDonePressed(currentFragment);
    // Finishing here removes the intro from the back stack, so Back from the next screen cannot
    // reopen it.
    this.startActivity(new Intent(this, SplashActivity.class));
    this.finish();
  }
}
