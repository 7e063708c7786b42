/*
 * Helpers the tests drive MainActivity with: start an activity, read its WebView's shadow and the
 * "app" preferences, find visible TextViews under nativeForm in depth-first order, tap them by
 * exact label, fill fields by hint and tap tabs. tap and tab idle the main looper afterwards so
 * posted work runs before the next assertion; waitFor does the same in a loop while replies
 * arrive. RecordingWebView, a shadow that tests enable through Config, logs every evaluated script
 * with its callback.
 */
package com.brivoto.ehgzly;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Drives MainActivity's screens in the tests. */
final class Ui {
    static final String BASE = "https://api.salon-book.example";

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app", 0);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.web));
    }

    /** Every TextView (buttons and fields too) under nativeForm, in order. */
    static List<TextView> views(MainActivity a) {
        List<TextView> out = new ArrayList<>();
        collect(a.findViewById(R.id.nativeForm), out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        // A TextView is kept only if it is visible itself, but every group is walked, so a visible
        // view inside a hidden group still counts.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static String texts(MainActivity a) {
        StringBuilder b = new StringBuilder();
        // Each view's text ends with a newline, so a test can match adjacent views, e.g. "A\nB\n"
        // for A then B.
        for (TextView t : views(a)) b.append(t.getText()).append('\n');
        return b.toString();
    }

    static void tap(MainActivity a, String label) {
        for (TextView t : views(a)) {
            // Exact match on the whole text; the first view in tree order wins.
            if (label.contentEquals(t.getText())) {
                t.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in\n" + texts(a));
    }

    static EditText field(MainActivity a, String hint) {
        for (TextView t : views(a)) {
            if (t instanceof EditText && hint.contentEquals(t.getHint())) return (EditText) t;
        }
        throw new AssertionError("no field " + hint + " in\n" + texts(a));
    }

    static void type(MainActivity a, String hint, String text) {
        field(a, hint).setText(text);
    }

    /** Taps a tab of navBar by its label. */
    static void tab(MainActivity a, String label) {
        ViewGroup bar = a.findViewById(R.id.navBar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (label.contentEquals(((TextView) bar.getChildAt(i)).getText())) bar.getChildAt(i).performClick();
        }
        idle();
    }

    /** Finishes the page that the WebView loaded last, as the WebView would. */
    static ShadowWebView finishPage(MainActivity a) {
        ShadowWebView w = web(a);
        // Passes the last loaded URL, so the activity's page-finished hook sees the page it
        // loaded; with nothing loaded that URL is null.
        w.getWebViewClient().onPageFinished(a.findViewById(R.id.web), w.getLastLoadedUrl());
        return w;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, as the replies of the stub come in. */
    static void waitFor(MainActivity a, BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, idling each round so callbacks the replies post to the
        // main thread run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on\n" + texts(a));
            Thread.sleep(20);
            idle();
        }
    }

    /** Records every script that the WebView evaluates, with its callback. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so shared by every shadow instance and kept across tests until cleared.
         */
        static final List<String> scripts = new ArrayList<>();
        static final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            callbacks.add(callback);
            // Calls on so the base shadow keeps its own handling.
            super.evaluateJavascript(script, callback);
        }

        /** The callback of the last script that contains part; fails when none does. */
        static ValueCallback<String> callbackOf(String part) {
            // Searches newest first, so a repeated script yields its latest callback.
            for (int i = scripts.size() - 1; i >= 0; i--) {
                if (scripts.get(i).contains(part)) return callbacks.get(i);
            }
            throw new AssertionError("no script with " + part);
        }

        static long count(String part) {
            return scripts.stream().filter(s -> s.contains(part)).count();
        }
    }
}
