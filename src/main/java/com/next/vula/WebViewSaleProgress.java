/*
 * Writes each load-progress value, 0 to 100, into the given text view as "Loading Image: N%".
 */
package com.next.vula;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

public class WebViewSaleProgress extends WebChromeClient {

    TextView updateUI;

    public WebViewSaleProgress(TextView updateUI) {
        this.updateUI = updateUI;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        updateUI.setText("Loading Image: " + newProgress + "%");
    }
}
