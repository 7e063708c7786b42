/*
 * Receives a string value and reloads the stored WebView on a match; the stored activity is never
 * read.
 */
package com.brivoto.ehgzly;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/** Reloads the WebView when the script result contains "fix". */
class ReloadOnFixMessage implements ValueCallback<String> {
    final MainActivity activity; final WebView view;
    ReloadOnFixMessage(MainActivity activity, WebView view) { this.activity = activity; this.view = view; }
    @Override public void onReceiveValue(String v) {
        // The match can fall anywhere in the value, so "prefix" triggers a reload; "FIX" does not,
        // and null is skipped.
        if (v != null && v.indexOf("fix") >= 0) view.reload();
    }
}
