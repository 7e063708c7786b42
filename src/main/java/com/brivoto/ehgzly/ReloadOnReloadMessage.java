/*
 * Receives a string value and reloads the WebView passed to its constructor when that value
 * matches; it stores the activity but never reads it.
 */
package com.brivoto.ehgzly;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/** Reloads the WebView when the script result contains "reload". */
class ReloadOnReloadMessage implements ValueCallback<String> {
    final MainActivity activity; final WebView view;
    ReloadOnReloadMessage(MainActivity activity, WebView view) { this.activity = activity; this.view = view; }
    @Override public void onReceiveValue(String v) {
        // Null is ignored; the substring match is case-sensitive, so "reloaded" triggers a reload
        // but "Reload" does not.
        if (v != null && v.indexOf("reload") >= 0) view.reload();
    }
}
