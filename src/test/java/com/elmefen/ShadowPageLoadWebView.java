package com.elmefen;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the renderer's part for Robolectric's WebView, which renders nothing: every page load
 * (not a "javascript:" call) is finished on the main looper, with onPageStarted then
 * onPageFinished reaching the WebViewClient as a real WebView's would. A loadUrl(url) is finished
 * once, by loadUrl(url, headers), which ShadowWebView's own loadUrl(url) calls.
 */
@Implements(WebView.class)
public class ShadowPageLoadWebView extends ShadowWebView {
    @RealObject
    private WebView realWebView;
    /** The pages finished so far, in order. */
    final List<String> pages = new CopyOnWriteArrayList<String>();

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        finish(url);
    }

    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        finish("about:blank");
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        finish(baseUrl == null ? "about:blank" : baseUrl);
    }

    private void finish(final String url) {
        if (url != null && url.startsWith("javascript:"))
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                pages.add(url);
                if (client != null) {
                    client.onPageStarted(realWebView, url, null);
                    client.onPageFinished(realWebView, url);
                }
            }
        });
    }
}
