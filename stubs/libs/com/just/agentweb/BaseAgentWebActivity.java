// Stand-in for AgentWeb's BaseAgentWebActivity (com.just.agentweb): a small working replacement, only the members this app calls.
package com.just.agentweb;

import android.content.res.ColorStateList;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * After setContentView, puts a WebView with a progress indicator along its top into
 * getAgentWebParent() and loads getUrl(); page titles go to setTitle.
 */
public abstract class BaseAgentWebActivity extends AppCompatActivity {
    protected AgentWeb mAgentWeb;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        buildAgentWeb();
    }

    protected void buildAgentWeb() {
        WebView webView = new WebView(this);
        ProgressBar indicator = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        if (getIndicatorColor() != -1) {
            indicator.setProgressTintList(ColorStateList.valueOf(getIndicatorColor()));
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                indicator.setProgress(newProgress);
                indicator.setVisibility(newProgress < 100 ? ProgressBar.VISIBLE : ProgressBar.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(view, title);
            }
        });
        FrameLayout frame = new FrameLayout(this);
        frame.addView(webView);
        int height = (int) ((getIndicatorHeight() == -1 ? 2 : getIndicatorHeight()) * getResources().getDisplayMetrics().density);
        frame.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        getAgentWebParent().addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAgentWeb = new AgentWeb(webView);
        if (getUrl() != null) {
            webView.loadUrl(getUrl());
        }
    }

    protected abstract ViewGroup getAgentWebParent();

    protected void setTitle(WebView view, String title) {
    }

    /** The indicator colour, -1 for the default. */
    protected int getIndicatorColor() {
        return -1;
    }

    /** The indicator height in dp, -1 for the default. */
    protected int getIndicatorHeight() {
        return -1;
    }

    protected String getUrl() {
        return null;
    }
}
