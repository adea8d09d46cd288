/*
 * Shows the page at m_url in a WebView, with a close button labelled m_backButtonName. Both static
 * fields must be set before the activity starts, because onCreate reads them once. The close
 * button only finishes the activity.
 */
package com.DalbeVel.KnightsOfClan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class URLActivity extends Activity {
	static WebView m_webView = null;
	static String m_url = "";
	static String m_backButtonName = "";
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.webview);
	    
	    Button btnClose = (Button) findViewById(R.id.btn_close);
	    btnClose.setText(m_backButtonName);
	    btnClose.setTextColor(Color.parseColor("#0000FF"));
	    btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				finish();
			}
		});
	    
	    URLActivity.m_webView = (WebView) findViewById(R.id.webview);
	    // Scale 1 together with overview mode and a wide viewport makes pages open zoomed out to
	    // fit the screen width.
	    URLActivity.m_webView.setInitialScale(1);
	    URLActivity.m_webView.getSettings().setJavaScriptEnabled(true);
	    URLActivity.m_webView.getSettings().setLoadWithOverviewMode(true);
	    URLActivity.m_webView.getSettings().setUseWideViewPort(true);
	    URLActivity.m_webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    URLActivity.m_webView.setScrollbarFadingEnabled(false);
	    URLActivity.m_webView.setWebViewClient(new WebViewClient());
	    // This client replaces the one set just above, and it cancels the load on any certificate
	    // error instead of continuing.
	    URLActivity.m_webView.setWebViewClient(new WebViewClient()
	    {
	    	@Override
	    	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	    	{
	    		handler.cancel();
	    	}
	    });

	    URLActivity.m_webView.loadUrl(m_url);
	}
}
