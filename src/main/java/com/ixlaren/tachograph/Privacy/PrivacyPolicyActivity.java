/*
 * Shows the privacy policy in a WebView filled from a bundled HTML page chosen by the current
 * language tag. onCreate inflates the layout, then setUpWebView builds and loads the WebView and
 * wires the back button. onDestroy uses the fields that setUpWebView set.
 */
package com.ixlaren.tachograph.Privacy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.ixlaren.tachograph.R;

import util.LanguageUtils;

public class PrivacyPolicyActivity extends Activity {

    private FrameLayout webViewContainer;

    private WebView webView;

    private final String simplifiedChineseTag = "zh-CN";

    private final String traditionalChineseTag = "zh-TW";

    private final String hongKongTag = "zh-HK";

    private final String macauTag = "zh-MO";

    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        setUpWebView();
    }

    private void setUpWebView() {
        webViewContainer = (FrameLayout) findViewById(R.id.web_view_container);
        webView = new WebView(getApplicationContext());
        // FILL_PARENT on both axes makes the WebView cover the whole container.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        webView.setLayoutParams(layoutParams);
        // With a WebViewClient set, links tapped in the page load inside this WebView instead of
        // going to another app.
        webView.setWebViewClient(new WebViewClient());
        webViewContainer.addView(webView);
        // Tags match exactly. For example, "zh-HK" picks the _tw page, while "zh" or "en-US" falls
        // through to English. Because equals is called on the constant, a null tag also gets
        // English.
        final String mCurrentLanguage = LanguageUtils.getCurrentLanguage(PrivacyPolicyActivity.this);
        if (simplifiedChineseTag.equals(mCurrentLanguage)) {
            webView.loadUrl("file:///android_asset/documents/privacy_policy_cn.html");
        } else if (traditionalChineseTag.equals(mCurrentLanguage)
                    || hongKongTag.equals(mCurrentLanguage)
                    || macauTag.equals(mCurrentLanguage)) {
            webView.loadUrl("file:///android_asset/documents/privacy_policy_tw.html");
        } else {
            webView.loadUrl("file:///android_asset/documents/privacy_policy_en.html");
        }
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new BackButtonListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is detached from the container before destroy, so no destroyed view stays in
        // the layout.
        webViewContainer.removeAllViews();
        webView.destroy();
    }

    private class BackButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int mId = v.getId();

            // This listener is attached only to backButton, and finish runs only when the click
            // came from it.
            if (mId == backButton.getId()) {
                finish();
            }
        }
    }

}
