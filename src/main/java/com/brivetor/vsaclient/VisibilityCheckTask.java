/*
 * Runs script in the loaded page that checks whether its first title element reads 'vsjsapp'. If
 * it does, the page calls back to show the interface; otherwise it calls back to show the
 * load-error screen.
 */
package com.brivetor.vsaclient;

class VisibilityCheckTask implements Runnable {

    final MainWebViewClient webViewClient;

    VisibilityCheckTask(final MainWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }
    @Override
    public void run() {
        webViewClient.activity.webView.loadUrl("javascript:" +
            "if((typeof document.getElementsByTagName('title')[0] != 'undefined') && (document.getElementsByTagName('title')[0].innerHTML === 'vsjsapp')) {" +
                "vsaClient.SetGUIVisibility(1);" +
            "} else {" +
                "vsaClient.SetLoadErrorScreenVisibility(1)" +
            "}");
    }
}
