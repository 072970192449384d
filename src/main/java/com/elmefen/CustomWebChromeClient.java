package com.elmefen;

import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient of the SDK's ad pages: passes the page's console to the SDK log and lets the
 * creative use the location the browsers enable.
 */
public class CustomWebChromeClient extends WebChromeClient {

	private Context mContext;
	private WebView mWebView;

	public CustomWebChromeClient(Context context, WebView webView) {
		mContext = context;
		mWebView = webView;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		Config.LogDebug("CustomWebChromeClient", consoleMessage.message() + " (" + mWebView.getUrl() + ")");
		return true;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		callback.invoke(origin, Commons.checkGrantedPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION), false);
	}
}
