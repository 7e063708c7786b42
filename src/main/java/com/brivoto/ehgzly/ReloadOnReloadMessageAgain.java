/*
 * Works the same way as ReloadOnReloadMessage: a value containing "reload" triggers a reload of
 * the stored WebView, and the activity field is never read.
 */
package com.brivoto.ehgzly;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/** Reloads the WebView when the script result contains "reload". */
class ReloadOnReloadMessageAgain implements ValueCallback<String> {
    final MainActivity activity; final WebView view;
    ReloadOnReloadMessageAgain(MainActivity activity, WebView view) { this.activity = activity; this.view = view; }
    @Override public void onReceiveValue(String v) {
        // A null value never reloads; any case-sensitive occurrence of the substring does.
        if (v != null && v.indexOf("reload") >= 0) view.reload();
    }
}
