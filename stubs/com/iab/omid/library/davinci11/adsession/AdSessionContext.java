// Stand-in for IAB Open Measurement SDK: the context of an HTML ad session (partner and web view).
package com.iab.omid.library.davinci11.adsession;

import android.webkit.WebView;

public final class AdSessionContext {
	private final Partner partner;
	private final WebView webView;
	private final String customReferenceData;

	private AdSessionContext(Partner partner, WebView webView, String customReferenceData) {
		this.partner = partner;
		this.webView = webView;
		this.customReferenceData = customReferenceData;
	}

	public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String customReferenceData) {
		return new AdSessionContext(partner, webView, customReferenceData);
	}

	public Partner getPartner() {
		return partner;
	}
}
