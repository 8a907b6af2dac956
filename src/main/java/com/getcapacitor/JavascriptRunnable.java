package com.getcapacitor;

import android.webkit.WebView;

public final class JavascriptRunnable implements Runnable {
    public final WebView webView;
    public final String script;

    public JavascriptRunnable(WebView webView, String script) {
        this.webView = webView;
        this.script = script;
    }

    @Override
    public final void run() {
        // WebView calls belong on its UI thread; the script's result is discarded.
        webView.evaluateJavascript(script, null);
    }
}
