/*
 * Builds an about screen that shows the app version and a website label, with two tappable rows.
 * The email row opens a share chooser addressed to the email_site string, and the website row
 * opens the site in WebActivity. All views are fetched through findCachedView, which stores
 * findViewById results in a map created on first use.
 */
package com.velnozo.dolphindict.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnozo.dolphindict.R;
import com.velnozo.dolphindict.utils.CommonUtils;

import java.util.HashMap;

public final class AboutActivity extends BaseActivity {
  /**
   * Stays null until the first findCachedView call creates it; keys are view ids and values are
   * the views found for them.
   */
  private HashMap viewCache;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    initToolbar();
    // The version line fills the "{0}" placeholder in about_version with the version name.
    ((TextView)this.findCachedView(R.id.text_version)).setText(this.getString(R.string.about_version).replace("{0}", CommonUtils.Companion.getVersionName(this)));
    ((TextView)this.findCachedView(R.id.text_set_websit)).setText("https://www.vocab-site.example/");
    ((LinearLayout)this.findCachedView(R.id.layout_email)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        // ACTION_SEND with a text/plain type and EXTRA_EMAIL set as a String array prefills the
        // recipient, and createChooser asks the user to pick an app each time.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String[] emails = new String[]{AboutActivity.this.getString(R.string.email_site)};
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        AboutActivity.this.startActivity(Intent.createChooser(intent, AboutActivity.this.getString(R.string.about_pick_email)));
      }
    });
    ((LinearLayout)this.findCachedView(R.id.layout_website)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        WebActivity.Companion.launch(AboutActivity.this, "https://www.vocab-site.example/");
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
    // If the id is not in the layout, findViewById returns null and null is stored, so each later
    // call for that id searches the layout again.
    if(view == null) {
      view = this.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }
}
