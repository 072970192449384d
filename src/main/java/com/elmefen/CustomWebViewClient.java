package com.elmefen;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmefen.AdControl.OnDialogCreateListener;
import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.Commons.Language;

/**
 * WebViewClient of the SDK's ad pages. A tap on a link in the creative counts as a click on the
 * ad; the creative's "pm..." commands go to the OnUnHandlePMCommandListener.
 * The fields are private: the browsers subclass this anonymously and read their own fields of
 * the same names.
 */
public class CustomWebViewClient extends WebViewClient {

	public interface OnUnHandlePMCommandListener {
		void onUnHandlePMCommand(String command, Language language);
	}

	private Context mContext;
	private Language mLanguage;
	private AdRoot mAdRoot;
	private OnDialogCreateListener mDialogCreateListener;
	private String mAdRequestNanoTime;
	private OnUnHandlePMCommandListener mPMCommandListener;

	public CustomWebViewClient(Context context, Language language, AdRoot adRoot,
			OnDialogCreateListener onDialogCreateListener, String adRequestNanoTime) {
		mContext = context;
		mLanguage = language;
		mAdRoot = adRoot;
		mDialogCreateListener = onDialogCreateListener;
		mAdRequestNanoTime = adRequestNanoTime;
	}

	public void setOnUnHandlePMCommandListener(OnUnHandlePMCommandListener listener) {
		mPMCommandListener = listener;
	}

	// Redirects of the page being loaded are followed; only navigations the page starts count.
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return !request.isRedirect() && shouldOverrideUrlLoading(view, request.getUrl().toString());
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Config.LogDebug("CustomWebViewClient", "shouldOverrideUrlLoading: " + url);
		if (url.startsWith("pm")) {
			if (mPMCommandListener != null) {
				mPMCommandListener.onUnHandlePMCommand(url, mLanguage);
			}
			return true;
		}
		Commons.onAdClick(mContext, mAdRoot, mLanguage, null, mDialogCreateListener, mAdRequestNanoTime);
		return true;
	}
}
