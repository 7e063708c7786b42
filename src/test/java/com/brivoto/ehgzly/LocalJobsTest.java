/*
 * Exercises MainActivity's behaviour that needs no server: which page a start or a deep link
 * opens, how the WebView client routes links, errors and downloads, how file-chooser and location
 * prompts are answered, the back key and the password eye. Most tests seed the "app" preferences
 * through Ui.prefs before building the activity, since the stored manage_url, cust_sess and mode
 * keys choose the first screen. Results are read from Robolectric shadows: the WebView's last
 * loaded URL, the next started activity, requested permissions and the latest toast.
 */
package com.brivoto.ehgzly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The jobs that run on MainActivity's own code, with no server. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {
    /**
     * Start page with the list flag; the tests expect customer mode, the reload route and a
     * refused deep link all to load it.
     */
    private static final String START = Ui.BASE + "/d?list=1";
    private static final String MANAGE = Ui.BASE + "/s/shop1/app?k=K1";

    /**
     * Hands the link to the activity as ACTION_VIEW data, so its start sees a deep link; Ui.start
     * builds with no intent at all.
     */
    private static MainActivity startWith(String link) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    private static WebView webOf(MainActivity a) {
        return a.findViewById(R.id.web);
    }

    @Test
    public void accountTabOpensTheDashboardAndLogsOutTheOwnerOnly() {
        // Both an owner link and a customer session are stored, so the logout below can show that
        // only the owner's key goes.
        Ui.prefs().edit().putString("manage_url", MANAGE).putString("shop_name", "صالون النور").putString("cust_sess", "c1").commit();
        MainActivity a = Ui.start();
        Ui.tab(a, "حسابي");
        assertTrue(Ui.texts(a).contains("انت داخل كمحل: صالون النور"));
        // Clears the last load first, so the assertion after the tap proves the tap itself loaded
        // MANAGE rather than the start having done so.
        webOf(a).loadUrl("about:blank");
        Ui.tap(a, "افتح لوحة المحل");
        assertEquals(MANAGE, Ui.web(a).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webOf(a).getVisibility());
        Ui.tab(a, "حسابي");
        Ui.tap(a, "تسجيل الخروج");
        assertFalse(Ui.prefs().contains("manage_url"));
        assertEquals("c1", Ui.prefs().getString("cust_sess", ""));
        // After logout the tab shows these two labels as adjacent views in this order, since
        // Ui.texts ends each view's text with a newline.
        assertTrue(Ui.texts(a).contains("سجّل محلك\nعندي حساب — دخول\n"));
    }

    @Test
    public void mapTabLoadsTheMapInTheAccentColour() {
        MainActivity a = Ui.start();
        Ui.tab(a, "الخريطة");
        // The map tab loads the bare /d page, without the list flag that START carries.
        assertEquals(Ui.BASE + "/d", Ui.web(a).getLastLoadedUrl());
        ViewGroup bar = a.findViewById(R.id.navBar);
        // Child 1 of the bar is the map tab and takes the accent colour; child 0 keeps the colour
        // asserted next.
        assertEquals(a.getColor(R.color.accent), ((TextView) bar.getChildAt(1)).getCurrentTextColor());
        assertEquals(0xFF8FA3BD, ((TextView) bar.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void restartOpensTheStoredLinkOrCustomerMode() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.VISIBLE, c.recreate().get().findViewById(R.id.nativeLayer).getVisibility());
        // Puts START into the shadow's history, so the next recreate has a page to reopen; the
        // restored activity loads it and hides the native layer.
        Ui.web(c.get()).pushEntryToHistory(START);
        MainActivity restored = c.recreate().get();
        assertEquals(START, Ui.web(restored).getLastLoadedUrl());
        assertEquals(View.GONE, restored.findViewById(R.id.nativeLayer).getVisibility());

        Ui.prefs().edit().putString("manage_url", MANAGE).commit();
        assertEquals(MANAGE, Ui.web(Ui.start()).getLastLoadedUrl());

        // clear() drops manage_url, leaving only a customer session: the start opens START, stores
        // mode customer and shows the navigation bar.
        Ui.prefs().edit().clear().putString("cust_sess", "c1").commit();
        MainActivity a = Ui.start();
        assertEquals(START, Ui.web(a).getLastLoadedUrl());
        assertEquals("customer", Ui.prefs().getString("mode", ""));
        assertEquals(View.VISIBLE, a.findViewById(R.id.navBar).getVisibility());
    }

    @Test
    public void deepLinksOpenTheShopOrTheStartPage() {
        // An ehgzly link takes its host as the slug and an https link takes its s parameter;
        // s=A_b-1, holding characters abc123 lacks, is not taken as a slug and START opens
        // instead.
        assertEquals(Ui.BASE + "/s/shop01", Ui.web(startWith("ehgzly://shop01")).getLastLoadedUrl());
        assertEquals(Ui.BASE + "/s/abc123", Ui.web(startWith("https://links.salon-book.example/l/barber?s=abc123")).getLastLoadedUrl());
        assertEquals(START, Ui.web(startWith("https://links.salon-book.example/l/barber?s=A_b-1")).getLastLoadedUrl());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent delivers a link to the running activity; here the slug is in the path with an
        // empty host, and the activity switches to the web layer with the bar shown.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ehgzly:///xyz789")));
        assertEquals(Ui.BASE + "/s/xyz789", Ui.web(c.get()).getLastLoadedUrl());
        assertEquals(View.GONE, c.get().findViewById(R.id.nativeLayer).getVisibility());
        assertEquals(View.VISIBLE, webOf(c.get()).getVisibility());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.navBar).getVisibility());
    }

    @Test
    public void linksOfOtherHostsAndDownloadsGoOut() {
        MainActivity a = Ui.start();
        ShadowActivity sa = shadowOf(a);
        WebViewClient c = Ui.web(a).getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(webOf(a), Ui.BASE + "/s/shop1"));
        assertNull(sa.getNextStartedActivity());
        // Another host and a tel: link are claimed and handed out as ACTION_VIEW with the exact
        // URL as data.
        for (String u : new String[]{"https://maps.example.org/x", "tel:0100"}) {
            assertTrue(c.shouldOverrideUrlLoading(webOf(a), u));
            Intent out = sa.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(u, out.getDataString());
        }
        assertTrue(c.shouldOverrideUrlLoading(webOf(a), "app://reload"));
        assertEquals(START, Ui.web(a).getLastLoadedUrl());
        Ui.web(a).getDownloadListener().onDownloadStart("https://files.example/a.pdf", "", "", "application/pdf", 1);
        assertEquals("https://files.example/a.pdf", sa.getNextStartedActivity().getDataString());

        // With activity checks on, starting an intent that no installed activity resolves fails,
        // which drives the path that shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        c.shouldOverrideUrlLoading(webOf(a), "whatsapp://send?text=x");
        assertEquals("مش قادر أفتح اللينك ده", ShadowToast.getTextOfLatestToast());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Only isForMainFrame answers; every other method returns null, which would fail on
        // unboxing for any other method with a primitive result.
        return (WebResourceRequest) Proxy.newProxyInstance(LocalJobsTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, m, args) -> "isForMainFrame".equals(m.getName()) ? mainFrame : null);
    }

    @Test
    public void mainFrameErrorShowsTheOfflinePage() throws Exception {
        MainActivity a = Ui.start();
        WebViewClient c = Ui.web(a).getWebViewClient();
        // A subframe error loads nothing, so the last loaded URL stays null just as after start.
        c.onReceivedError(webOf(a), request(false), null);
        assertNull(Ui.web(a).getLastLoadedUrl());
        c.onReceivedError(webOf(a), request(true), null);
        assertEquals("file:///android_asset/offline.html", Ui.web(a).getLastLoadedUrl());
        String page = new String(a.getAssets().open("offline.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("href=\"app://reload\""));
    }

    private static WebChromeClient.FileChooserParams params(int mode, String... accept) {
        // Only mode and accept types carry values; createIntent returns null, so the chooser
        // checked below is one the activity builds itself.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserHandsThePickOrNullBack() {
        MainActivity a = Ui.start();
        WebChromeClient ch = Ui.web(a).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        // got::add is the ValueCallback; each chooser must answer it once, with an array or with
        // null.
        ch.onShowFileChooser(webOf(a), got::add, params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // An OK result with one data Uri reaches the callback as a one-element array.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pics/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://pics/1")}, got.get(0));

        ch.onShowFileChooser(webOf(a), got::add, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "application/pdf"));
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // A cancel still answers the page, with null, so got grows to two entries.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, got.size());
        assertNull(got.get(1));
    }

    @Test
    public void locationIsGrantedAtOnceOrAskedFor() {
        MainActivity a = Ui.start();
        WebChromeClient ch = Ui.web(a).getWebChromeClient();
        List<Boolean> got = new ArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted the prompt is answered at once with allow true, before any
        // request.
        ch.onGeolocationPermissionsShowPrompt(Ui.BASE, (origin, allow, retain) -> got.add(allow));
        assertEquals(List.of(true), got);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ch.onGeolocationPermissionsShowPrompt(Ui.BASE, (origin, allow, retain) -> got.add(allow));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // Feeds back the activity's own request code so the result matches its pending prompt; the
        // denial answers that prompt with false.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(true, false), got);
    }

    @Test
    public void backLeavesANativeScreenThenWalksTheHistory() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        MainActivity welcome = Ui.start();
        // On the welcome screen back is consumed rather than finishing the activity, and the
        // navigation bar appears.
        assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.navBar).getVisibility());

        Ui.prefs().edit().putString("manage_url", MANAGE).commit();
        MainActivity a = Ui.start();
        // With a dashboard stored, this tab opens a native screen over the web; back closes it by
        // loading START and hiding the native layer.
        Ui.tab(a, "حجوزاتي");
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(START, Ui.web(a).getLastLoadedUrl());
        assertEquals(View.GONE, a.findViewById(R.id.nativeLayer).getVisibility());
        // Once the WebView reports history, back calls goBack exactly once instead.
        Ui.web(a).setCanGoBack(true);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, Ui.web(a).getGoBackInvocations());
    }

    @Test
    public void eyeShowsAndHidesThePassword() {
        MainActivity a = Ui.start();
        Ui.tap(a, "سجّل كعميل");
        EditText pass = Ui.field(a, "كلمة السر");
        Ui.tap(a, "👁");
        // The first eye tap switches the field to plain text; the second restores the password
        // variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, pass.getInputType());
        Ui.tap(a, "👁");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.getInputType());
    }
}
