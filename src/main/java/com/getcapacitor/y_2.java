package com.getcapacitor;

import android.webkit.WebView;

public final class y_2 implements Runnable {
    public final WebView N;
    public final String O;

    public y_2(WebView webView, String script) {
        this.N = webView;
        this.O = script;
    }

    @Override
    public final void run() {
        // WebView calls belong on its UI thread; the script's result is discarded.
        N.evaluateJavascript(O, null);
    }
}
