/*
 * Shows a progress view in place of the web view while a page loads, then swaps them back once it
 * finishes. On a load error it replaces the page with a local button page that links back to the
 * failing URL so a tap retries the load.
 */
package com.next.vula;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewSale extends WebViewClient {

    private View progressView;

    public WebViewSale(View progressView) {
        this.progressView = progressView;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        progressView.setVisibility(View.VISIBLE);
        // The web view stays hidden until onPageFinished or onReceivedError shows it again.
        webView.setVisibility(View.GONE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressView.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // Escape the URL so it cannot break out of the href attribute
        String safeUrl = failingUrl == null ? null : TextUtils.htmlEncode(failingUrl);
        // The asset base URL lets css/bootstrap.min.css resolve from the app's assets. If
        // failingUrl is null, the href becomes the text "null".
        webView.loadDataWithBaseURL("file:///android_asset/", "<head><link href=\"css/bootstrap.min.css\" rel=\"stylesheet\"></head><div style=\"margin-top:20px;margin-bottom:20px;\"><center><a href=\"" + safeUrl + "\"><button class=\"btn btn-default\">Failed to Load<br>Tap to Refresh</button></a></center></div>", "text/html", "UTF-8", null);
        progressView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }
}
