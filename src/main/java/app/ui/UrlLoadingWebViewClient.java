/*
 * Keeps every link the page follows inside the same WebView and cancels all HTTP authentication
 * requests instead of prompting.
 */
package app.ui;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class UrlLoadingWebViewClient extends WebViewClient {
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Loading the URL here and returning true means this WebView handles the navigation
        // itself.
        webView.loadUrl(url);
        return true;
    }

    @Override
    public final void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
        httpAuthHandler.cancel();
    }
}
