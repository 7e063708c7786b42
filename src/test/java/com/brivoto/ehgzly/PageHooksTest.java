/*
 * Checks the scripts MainActivity evaluates when a page finishes, with RecordingWebView capturing
 * each script and its callback; the tests answer those callbacks by hand, with a JSON string as
 * evaluateJavascript delivers one.
 */
package com.brivoto.ehgzly;

import static com.brivoto.ehgzly.Ui.RecordingWebView.callbackOf;
import static com.brivoto.ehgzly.Ui.RecordingWebView.count;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ui.RecordingWebView.class)
public class PageHooksTest {
    /**
     * The recorded lists are static, so they are emptied before each test.
     */
    @Before
    public void clear() {
        Ui.RecordingWebView.scripts.clear();
        Ui.RecordingWebView.callbacks.clear();
    }

    @Test
    public void customerPageGetsTheSessionAndReloadsOnItsAnswer() {
        // The session holds both quote kinds, so the match below succeeds only if the script
        // embeds it through JSONObject.quote.
        Ui.prefs().edit().putString("cust_sess", "cs'1\"x").putString("mode", "customer").commit();
        ShadowWebView w = Ui.finishPage(Ui.start());
        assertEquals(Ui.BASE + "/d?list=1", w.getLastLoadedUrl());
        // A "reload" answer makes the activity reload the page once.
        callbackOf("localStorage.setItem('bs_csess'," + JSONObject.quote("cs'1\"x") + ")").onReceiveValue("\"reload\"");
        assertEquals(1, w.getReloadInvocations());
        assertEquals(0, count("localStorage.removeItem('bs_csess')"));
    }

    @Test
    public void ownerPageIsScrubbedAtMostThreeTimes() {
        Ui.prefs().edit().putString("manage_url", Ui.BASE + "/s/shop1/app?k=K1").putString("mode", "owner").commit();
        MainActivity a = Ui.start();
        ShadowWebView w = Ui.finishPage(a);
        callbackOf("localStorage.removeItem('bs_csess')").onReceiveValue("\"fix\"");
        assertEquals(1, w.getReloadInvocations());
        // Four page finishes in all, yet only three scrubbing scripts, so the scrub stops after
        // three.
        for (int i = 0; i < 3; i++) Ui.finishPage(a);
        assertEquals(3, count("localStorage.removeItem('bs_csess')"));
        // No customer role is written in owner mode.
        assertEquals(0, count("bs_role','customer'"));
    }

    @Test
    public void pageOfAnotherHostGetsNoSessionScript() {
        Ui.prefs().edit().putString("cust_sess", "cs1").putString("mode", "customer").commit();
        MainActivity a = Ui.start();
        WebView web = a.findViewById(R.id.web);
        Ui.web(a).getWebViewClient().onPageFinished(web, "https://other.example/");
        // A page of another host gets no role script at all.
        assertEquals(0, count("bs_role"));
    }

    @Test
    public void loginLayerRefusesAShortCode() {
        MainActivity a = Ui.start();
        ((EditText) a.findViewById(R.id.codeInput)).setText("ab");
        a.findViewById(R.id.loginBtn).performClick();
        TextView err = a.findViewById(R.id.loginErr);
        // A two-character code is refused at once, with no request and no wait.
        assertEquals("اكتب الكود اللي جالك من البوت.", err.getText().toString());
        assertEquals(View.VISIBLE, err.getVisibility());
    }
}
