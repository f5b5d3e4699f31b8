/*
 * Builds its whole screen from a single WebView with JavaScript enabled, and loads into it the
 * address that Common.serverUrl makes from the launching intent's string extra.
 */
package com.quavaren.player.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavaren.player.auxiliary.Common;

/**
 * In-app browser: shows the page given in the extra "URL".
 */
public class Browser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// A plain WebViewClient keeps links the user follows inside this WebView instead of
		// handing them to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(Common.serverUrl(getIntent().getStringExtra("URL")));
	}
}
