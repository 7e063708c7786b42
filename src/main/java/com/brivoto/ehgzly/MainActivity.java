/*
 * Runs a booking site inside a WebView and adds native screens around it for shop owners and
 * customers. onCreate restores the stored owner link, sessions and profile flag from
 * SharedPreferences, configures the WebView, and then picks the first screen. The choice is, in
 * order: saved WebView state, a deep link, the stored owner link, a customer session, customer
 * mode, or the welcome screen. Every finished page gets a fixed chain of injected scripts. Native
 * screens are rebuilt by clearing nativeForm and appending widgets. Their HTTP calls run on
 * background threads and report back on the UI thread, where the handlers save session data and
 * switch back to the WebView.
 */
package com.brivoto.ehgzly;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * All screens share one WebView, one nativeLayer/nativeForm pair and one navBar. Code that shows
 * one of web or nativeLayer hides the other, and code that changes navBar visibility follows it
 * with applyNavInsets so the WebView margin matches.
 */
public class MainActivity extends Activity {

    private static final String APP_HOST = "api.salon-book.example";
    private static final String DEEP_SCHEME = "ehgzly";

    /**
     * Every same-site URL is built from this: the start page, the map check in onPageFinished, tab
     * paths, deep-link targets and all the /app endpoints.
     */
    private static final String BASE_URL = "https://" + APP_HOST;
    private static final String START_URL = BASE_URL + "/d?list=1";
    /**
     * Drops the first dot-separated label of APP_HOST, so a host shaped a.b.c becomes b.c.
     * handleUrl uses the result to keep the parent domain and its subdomains inside the WebView.
     */
    private static final String BASE_DOMAIN = APP_HOST.replaceFirst("^[^.]+\\.", "");
    private static final String LINK_HOST = "links.salon-book.example";
    private static final String APPLINK_PATH = "/l/barber"; // مسار الـ universal link

    private static final String BOT_URL = "https://t.me/salon_book_example";
    private static final String AUTH_URL = "";
    private static final String LOGIN_URL = BASE_URL + "/app/login";
    private static final String REG_URL = BASE_URL + "/app/reg";
    private static final String CLAIM_URL = BASE_URL + "/app/claim";
    private static final String META_URL = BASE_URL + "/app/meta";
    private static final String CUST_BOOK_URL = BASE_URL + "/app/cbookings";
    private static final String CUST_LOGIN_URL = BASE_URL + "/app/clogin";
    private static final String CUST_REG_URL = BASE_URL + "/app/creg";
    private static final String OWNER_URL = "";
    private static final String PROFILE_URL = "";
    private static final String SELLER_LOGIN_URL = "";
    private static final String SIGNUP_URL = "";

    private static final boolean CLAIM_ONE = false;
    private static final boolean CUST_WEB = false;
    private static final boolean GEO = true;
    private static final boolean HAS_CUSTOMER = true;
    private static final boolean HAS_LOGIN = false;
    private static final boolean HAS_REG = true;
    private static final boolean HAS_SESS = false;
    private static final boolean HIDE_GATE = true;
    private static final boolean OWNER_ONLY = false;
    private static final boolean PW_NEW = true;

    /**
     * Picks how ownerBtn behaves in onCreate and onPageFinished. "login" makes it reveal
     * loginLayer; any other value opens OWNER_URL when that has text, otherwise the button is
     * hidden.
     */
    private static final String PILL_ACTION = "url";
    private static final String PILL_TEXT = "";
    /**
     * govSpinner parses this as a JSON array of strings. When it yields no entries, govSpinner
     * returns null and callers send an empty governorate.
     */
    private static final String GOVS_JSON = "[]";
    /**
     * injectCss strips quotes and backslashes from this before placing it inside a single-quoted
     * JavaScript string.
     */
    private static final String INJECT_CSS = "a.tg{display:none!important}";
    private static final String NAV_CUST_JSON = "";
    /**
     * A JSON array of [label, type, path] triples read by setupNav. Type "url" loads the path
     * under BASE_URL (or as is when it starts with http). Type "native" opens showBookings for
     * "bookings" and showAccount for any other path.
     */
    private static final String NAV_JSON = "[[\"\u0627\u0644\u0645\u062d\u0644\u0627\u062a\",\"url\",\"/d?list=1\"],[\"\u0627\u0644\u062e\u0631\u064a\u0637\u0629\",\"url\",\"/d\"],[\"\u062d\u062c\u0648\u0632\u0627\u062a\u064a\",\"native\",\"bookings\"],[\"\u062d\u0633\u0627\u0628\u064a\",\"native\",\"account\"]]";
    /**
     * Shown by pwError, and used as the fallback text when the server rejects a password without
     * sending its own message.
     */
    private static final String PW_MSG = "\u0643\u0644\u0645\u0629 \u0627\u0644\u0633\u0631 \u0667 \u062d\u0631\u0648\u0641 \u0623\u0648 \u0623\u0631\u0642\u0627\u0645 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644\u060c \u0648\u0641\u064a\u0647\u0627 \u062d\u0631\u0641 \u0648\u0631\u0642\u0645.";
    /**
     * Runs after every page finishes. It sets the same localStorage flag as onPageStarted, adds a
     * style rule that keeps #instGate hidden even if it is inserted later, and hides any #instGate
     * already present. Each step has its own try so one failure does not stop the rest.
     */
    private static final String GATE_JS = "(function(){try{localStorage.setItem('ehg_inst','1')}catch(e){};try{var s=document.createElement('style');s.textContent='#instGate{display:none!important}';document.documentElement.appendChild(s);}catch(e){};try{var g=document.getElementById('instGate');if(g){g.style.display='none';}}catch(e){}})()";
    /**
     * Swaps map tile images for satellite imagery. The window.__satx flag stops repeated
     * injections on one document from stacking observers and intervals. A tile src ending
     * /z/x/y.png is rewritten in z/y/x order, so /5/17/11.png becomes tile/5/11/17. data-sat marks
     * images already rewritten so the observer does not loop. A MutationObserver plus a 1.5 s
     * rescan catch tiles added later, and a fixed badge is added once.
     */
    private static final String SAT_JS = "(function(){try{if(window.__satx)return;window.__satx=1;var E='https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/';function fx(im){try{if(!im||im.tagName!=='IMG')return;var s=im.getAttribute('src')||'';if(s.indexOf('tile.openstreetmap.org')<0)return;if(im.getAttribute('data-sat')==='1')return;var m=s.match(/\\/(\\d+)\\/(\\d+)\\/(\\d+)\\.png/);if(!m)return;im.setAttribute('data-sat','1');im.setAttribute('src',E+m[1]+'/'+m[3]+'/'+m[2]);}catch(e){}}function sc(){try{var a=document.images;for(var i=0;i<a.length;i++)fx(a[i]);}catch(e){}}var mo=new MutationObserver(function(ms){for(var i=0;i<ms.length;i++){var t=ms[i].target;if(t&&t.tagName==='IMG')fx(t);var ad=ms[i].addedNodes;for(var j=0;j<ad.length;j++){var n=ad[j];if(!n||n.nodeType!==1)continue;if(n.tagName==='IMG')fx(n);else if(n.getElementsByTagName){var im=n.getElementsByTagName('img');for(var k=0;k<im.length;k++)fx(im[k]);}}}});mo.observe(document.documentElement,{childList:true,subtree:true,attributes:true,attributeFilter:['src']});sc();setInterval(sc,1500);if(!document.getElementById('satbadge')){var b=document.createElement('div');b.id='satbadge';b.textContent='\u0635\u0648\u0631 \u0627\u0644\u0623\u0642\u0645\u0627\u0631: Esri';b.style.cssText='position:fixed;left:8px;bottom:70px;z-index:40;background:#0b1220cc;color:#cbd6e6;font:11px Cairo,sans-serif;padding:3px 7px;border-radius:8px;pointer-events:none';document.body.appendChild(b);}}catch(e){}})()";
    private static final String SCRUB_JS = "(function(){try{var r=localStorage.getItem('bs_role')||'';var c=localStorage.getItem('bs_csess')||'';if(r==='customer'||c){localStorage.removeItem('bs_csess');localStorage.setItem('bs_role','merchant');return 'fix';}return 'ok';}catch(e){return 'err';}})()";
    /**
     * JSON array of [find, replace] string pairs used by applyTextFix. Pairs are applied in array
     * order to the same text, so a later pair sees the output of earlier ones. Put longer phrases
     * before any shorter phrase they contain.
     */
    private static final String TEXT_FIX = "[[\"\u0639\u0644\u0649 \u062a\u0644\u062c\u0631\u0627\u0645 \u0627\u0644\u0645\u062d\u0644 \u0627\u0644\u0645\u0633\u062c\u0644 \u0628\u0627\u0644\u0631\u0642\u0645 \u062f\u0647\",\"\u0644\u062d\u0633\u0627\u0628 \u0627\u0644\u0645\u062d\u0644 \u0627\u0644\u0645\u0633\u062c\u0644 \u0628\u0627\u0644\u0631\u0642\u0645 \u062f\u0647\"],[\"\u0627\u0644\u0643\u0648\u062f \u0648\u0635\u0644 \u0639\u0644\u0649 \u062a\u0644\u062c\u0631\u0627\u0645\",\"\u0627\u0644\u0643\u0648\u062f \u0627\u062a\u0628\u0639\u062a\"],[\"\u0628\u0639\u062a\u0646\u0627 \u0643\u0648\u062f \u0666 \u0623\u0631\u0642\u0627\u0645 \u0639\u0644\u0649 \u062a\u0644\u062c\u0631\u0627\u0645 \u0627\u0644\u0645\u062d\u0644\",\"\u0628\u0639\u062a\u0646\u0627 \u0643\u0648\u062f \u0666 \u0623\u0631\u0642\u0627\u0645 \u0644\u062d\u0633\u0627\u0628 \u0627\u0644\u0645\u062d\u0644\"],[\"\u0647\u064a\u0648\u0635\u0644\u0643 \u0637\u0644\u0628\u0643 \u0639\u0644\u0649 \u062a\u0644\u062c\u0631\u0627\u0645 \u0648\u064a\u0623\u0643\u062f\u0647\",\"\u0647\u064a\u0648\u0635\u0644\u0643 \u0637\u0644\u0628\u0643 \u0641\u064a \u0644\u0648\u062d\u0629 \u0627\u0644\u0645\u062d\u0644 \u0648\u064a\u0623\u0643\u062f\u0647\"],[\"\u0647\u064a\u0623\u0643\u062f\u0644\u0643 \u0627\u0644\u062d\u062c\u0632 \u0639\u0644\u0649 \u062a\u0644\u062c\u0631\u0627\u0645\",\"\u0647\u064a\u0623\u0643\u062f\u0644\u0643 \u0627\u0644\u062d\u062c\u0632 \u0641\u064a \u0644\u0648\u062d\u0629 \u0627\u0644\u0645\u062d\u0644\"],[\"\u0644\u064a\u0646\u0643 \u0627\u0644\u062d\u062c\u0632 \u0641\u064a \u062a\u0644\u064a\u062c\u0631\u0627\u0645\",\"\u0644\u064a\u0646\u0643 \u0627\u0644\u062d\u062c\u0632\"],[\"\u0645\u0646 \u0628\u0631\u0647 \u062a\u0644\u062c\u0631\u0627\u0645\",\"\u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\"],[\"\u0639\u0644\u0649 \u062a\u0644\u062c\u0631\u0627\u0645\",\"\u0641\u064a \u0644\u0648\u062d\u0629 \u0627\u0644\u0645\u062d\u0644\"],[\"\u062a\u0644\u062c\u0631\u0627\u0645\",\"\u0644\u0648\u062d\u0629 \u0627\u0644\u0645\u062d\u0644\"],[\"\u062a\u0644\u064a\u062c\u0631\u0627\u0645\",\"\u0644\u0648\u062d\u0629 \u0627\u0644\u0645\u062d\u0644\"]]";

    /**
     * Single SharedPreferences file. Keys used across the class are manage_url, sess, cust_sess,
     * cust_name, cust_phone, profile_done, shop_name, mode and mgr_code.
     */
    private static final String PREF = "app";

    private WebView web;
    private View splash;
    private android.widget.ProgressBar progress;
    /**
     * Makes hideSplash run only once; the page-finish, error, deep-link and 8 s timeout paths can
     * all call it.
     */
    private boolean contentShown = false;

    // دخول صاحب المحل بالكود
    private View loginLayer;
    private EditText codeInput;
    private TextView loginErr;
    private Button loginBtn;
    private TextView ownerBtn;
    /**
     * Set by submitCode after the server accepts a code; the same value is persisted under
     * mgr_code.
     */
    private String mgrCode = "";

    private boolean sessionChecked = false;

    // رابط لوحة المحل — بيتحفظ في SharedPreferences
    private static final String K_MANAGE = "manage_url";
    /**
     * A non-empty value means an owner is signed in. It drives showAccount, updateCard and the
     * start-screen choice in onCreate, and clearAccount empties it.
     */
    private String manageUrl = "";
    /**
     * Seller session token from afterSellerAuth. It is sent as the x-app-sess header by
     * sellerProfileStep and persisted under sess.
     */
    private String sess = "";
    /**
     * Customer session token from afterCustAuth. It is sent as x-cust-sess by showBookings; a
     * non-empty stored value makes onCreate start in customerMode.
     */
    private String custSess = "";
    private int custTries = 0;
    private int scrubTries = 0;
    private String custName = "";
    private String custPhone = "";
    /**
     * Filled only by parseManage from the k= parameter of manageUrl; saveInfo sends it as "k".
     */
    private String ownerKey = "";
    /**
     * BASE_URL/s/<slug>/oact, derived by parseManage. When empty, saveInfo skips the network call
     * and just runs the next step.
     */
    private String oactUrl = "";
    private boolean profileDone = false;
    private View topCard;
    private TextView cardLabel;
    private int sessTries = 0;
    private android.widget.LinearLayout navBar;
    private View nativeLayer;
    private android.widget.LinearLayout nativeForm;
    private TextView errText;
    /**
     * Index of the highlighted tab; -1 until a tab is chosen, so paintNav highlights nothing.
     */
    private int navSel = -1;
    /**
     * Holds one entry per navBar child, added in the same loop as the views. An index here
     * therefore matches the tab view's position and the idx captured by its click listener.
     */
    private final java.util.ArrayList<String[]> navItems = new java.util.ArrayList<>(); // [label,type,path]

    /**
     * Appended both to the WebView's own user agent and to the User-Agent of every native HTTP
     * request.
     */
    private static final String UA_TAG = "EhgzlyApp/2.0";

    // ملفات <input type="file"> + صلاحية الموقع الجغرافي
    private static final int REQ_FILE = 4171;
    private static final int REQ_GEO = 4172;
    /**
     * Held until onActivityResult answers it. WebView expects every file-chooser callback to get
     * exactly one value, so onShowFileChooser answers an older pending one with null before
     * replacing it.
     */
    private ValueCallback<Uri[]> pendingFileCallback;
    /**
     * Saved with pendingGeoOrigin while the runtime location permission dialog is open, then
     * answered and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;

    /**
     * Finds views, loads persisted state, configures the WebView and its clients, then picks the
     * first screen. The 8 s timer at the end hides the splash even if no page ever finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.web);
        splash = findViewById(R.id.splash);
        progress = findViewById(R.id.progress);
        loginLayer = findViewById(R.id.loginLayer);
        codeInput = findViewById(R.id.codeInput);
        loginErr = findViewById(R.id.loginErr);
        loginBtn = findViewById(R.id.loginBtn);
        ownerBtn = findViewById(R.id.ownerBtn);
        if (loginBtn != null) loginBtn.setOnClickListener(v -> submitCode());
        View openBot = findViewById(R.id.openBot);
        if (openBot != null) openBot.setOnClickListener(v -> openExternal(Uri.parse(BOT_URL)));
        View skipLogin = findViewById(R.id.skipLogin);
        if (skipLogin != null) skipLogin.setOnClickListener(v -> loginLayer.setVisibility(View.GONE));
        // The owner button is optional in the layout. Its click action is chosen once here, and
        // its visibility is adjusted again after each page load.
        if (ownerBtn != null) {
            if (PILL_TEXT.length() > 0) ownerBtn.setText(PILL_TEXT);
            if ("login".equals(PILL_ACTION)) {
                ownerBtn.setOnClickListener(v -> {
                    ownerBtn.setVisibility(View.GONE);
                    if (loginErr != null) loginErr.setVisibility(View.GONE);
                    if (loginLayer != null) loginLayer.setVisibility(View.VISIBLE);
                    if (codeInput != null) codeInput.requestFocus();
                });
            } else if (OWNER_URL.length() > 0) {
                ownerBtn.setOnClickListener(v -> web.loadUrl(OWNER_URL));
            } else {
                ownerBtn.setVisibility(View.GONE);
            }
        }
        // Persisted state must be loaded before the start-screen choice below, which branches on
        // manageUrl and custSess.
        SharedPreferences prefs = getSharedPreferences(PREF, MODE_PRIVATE);
        manageUrl = prefs.getString(K_MANAGE, "");
        sess = prefs.getString("sess", "");
        custSess = prefs.getString("cust_sess", "");
        profileDone = prefs.getBoolean("profile_done", false);
        // Rebuilds ownerKey and oactUrl after a restart so the profile steps can still post to
        // /oact without a new login.
        if (manageUrl.length() > 0) parseManage(manageUrl);
        topCard = findViewById(R.id.topCard);
        cardLabel = findViewById(R.id.cardLabel);
        // Tapping the profile card starts the three-step shop setup at profileStep1.
        if (topCard != null) topCard.setOnClickListener(v -> profileStep1());
        navBar = findViewById(R.id.navBar);
        nativeLayer = findViewById(R.id.nativeLayer);
        nativeForm = findViewById(R.id.nativeForm);
        // Builds the tabs before any page loads, because loadStart and handleDeepLink call
        // paintNav, which colours the navBar children.
        setupNav();

        WebSettings s = web.getSettings();
        // JavaScript and DOM storage are required: every injected script and the localStorage
        // flags depend on them.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);
        s.setLoadsImagesAutomatically(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // HTTPS pages may not pull HTTP subresources; file and content URLs are also blocked
        // below.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        // Keeps the engine's own user agent and adds UA_TAG after a space.
        s.setUserAgentString(s.getUserAgentString() + " " + UA_TAG);
        s.setSafeBrowsingEnabled(true);
        s.setGeolocationEnabled(true);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView so embedded content from other hosts
        // can keep sessions; onPause flushes cookies to storage.
        cm.setAcceptThirdPartyCookies(web, true);

        // Every navigation goes through handleUrl. Returning false lets the WebView load the URL
        // itself; returning true means the app handled it.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }

            // Older WebView versions call this String form instead; both forms reach the same
            // handleUrl logic.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // نعلّم في التخزين المحلي إن الصفحة مفتوحة من التطبيق قبل ما تكمل تحميل
                view.evaluateJavascript("try{localStorage.setItem('ehg_inst','1')}catch(e){}", null);
            }

            // Injection order per page: CSS, text replacement, the session hooks, download-link
            // hiding, the satellite swap on map pages only, the profile card refresh, and the gate
            // script last.
            @Override
            public void onPageFinished(WebView view, String url) {
                hideSplash();
                progress.setVisibility(View.GONE);
                if (ownerBtn != null) {
                    if ("login".equals(PILL_ACTION)) {
                        // In login mode the button is hidden while loginLayer is open, so the two
                        // never show together.
                        boolean loginShown = loginLayer != null && loginLayer.getVisibility() == View.VISIBLE;
                        ownerBtn.setVisibility(loginShown ? View.GONE : View.VISIBLE);
                    } else if (OWNER_URL.length() > 0) {
                        // A URL containing /app counts as already inside the owner area, so the
                        // shortcut is hidden there.
                        boolean onApp = url != null && url.indexOf("/app") >= 0;
                        ownerBtn.setVisibility(onApp ? View.GONE : View.VISIBLE);
                    }
                }
                injectCss(view);
                applyTextFix(view);
                scrubCustomer(view, url);
                injectSession(view, url);
                injectCustSession(view, url);
                hideAppDownload(view);
                // Only same-site map pages get the tile swap, for example BASE_URL + "/d" or
                // BASE_URL + "/d?list=1". A URL such as BASE_URL + "/x?d=1" does not match,
                // because "/d?" is absent and it does not end in "/d".
                if (url != null && url.startsWith(BASE_URL) && (url.indexOf("/d?") > 0 || url.endsWith("/d"))) {
                    view.evaluateJavascript(SAT_JS, null);
                }
                // The card depends on nativeLayer visibility and owner state, both of which can
                // change between loads, so it is recomputed after each page.
                updateCard();
                view.evaluateJavascript(GATE_JS, null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures swap in the bundled offline page; a failed image or
                // script leaves the current page alone.
                if (req != null && req.isForMainFrame()) {
                    hideSplash();
                    view.loadUrl("file:///android_asset/offline.html");
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden here, and onPageFinished hides it too.
                if (newProgress < 100) {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(newProgress);
                } else {
                    progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // With permission already granted the origin is allowed at once. The final false
                // means WebView does not remember the answer, so later pages ask again.
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoOrigin = origin;
                    pendingGeoCallback = callback;
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQ_GEO);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // Answers the previous chooser with null before taking the new callback.
                if (pendingFileCallback != null) {
                    pendingFileCallback.onReceiveValue(null);
                    pendingFileCallback = null;
                }
                pendingFileCallback = cb;
                Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                it.addCategory(Intent.CATEGORY_OPENABLE);
                it.setType("*/*");
                if (params != null) {
                    String[] at = params.getAcceptTypes();
                    if (at != null) {
                        java.util.ArrayList<String> m = new java.util.ArrayList<>();
                        for (String x : at) {
                            if (x != null && x.trim().length() > 0) m.add(x.trim());
                        }
                        if (m.size() == 1) it.setType(m.get(0));
                        else if (m.size() > 1) it.putExtra(Intent.EXTRA_MIME_TYPES, m.toArray(new String[0]));
                    }
                    if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                }
                try {
                    startActivityForResult(Intent.createChooser(it, "اختار ملف"), REQ_FILE);
                    return true;
                } catch (ActivityNotFoundException e) {
                    pendingFileCallback = null;
                    cb.onReceiveValue(null);
                    return false;
                }
            }
        });

        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
                // التحميلات الخارجية تفتح بالمتصفح
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    // Downloads are never saved inside the app: http and https download URLs go to
                    // an external viewer, and other schemes are ignored.
                    openExternal(Uri.parse(url));
                }
            }
        });

        // Start order: restored WebView history first, then a recognised deep link, then the
        // stored owner link, then a stored customer session, then a stored "customer" mode, and
        // finally the welcome chooser. A saved state with no history (a native screen was open)
        // restores nothing, so the choice runs on.
        if (savedInstanceState != null && web.restoreState(savedInstanceState) != null) {
            // The restored page loads and hides the splash when it finishes.
        } else if (handleDeepLink(getIntent())) {
            hideSplash();
        } else if (manageUrl.length() > 0) {
            hideSplash();
            web.loadUrl(manageUrl);
        } else if (custSess.length() > 0) {
            customerMode();
        } else if ("customer".equals(getSharedPreferences(PREF, MODE_PRIVATE).getString("mode", ""))) {
            loadStart();
        } else {
            showWelcome();
        }

        // أمان: لو الصفحة اتأخرت خفّي السبلاش على أي حال بعد شوية
        splash.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSplash();
            }
        }, 8000);
    }

    // بناء شريط التنقل من JSON بالشكل [label,type,path]
    private void applyNav(String nj) {
        if (navBar == null) return;
        if (nj == null || nj.length() < 5) return;
        navBar.removeAllViews();
        navItems.clear();
        try {
            org.json.JSONArray a = new org.json.JSONArray(nj);
            for (int i = 0; i < a.length(); i++) {
                org.json.JSONArray it = a.getJSONArray(i);
                navItems.add(new String[]{it.getString(0), it.getString(1), it.getString(2)});
                final TextView tv = new TextView(this);
                tv.setText(it.getString(0));
                tv.setTextSize(12.5f);
                tv.setTypeface(null, android.graphics.Typeface.BOLD);
                tv.setGravity(android.view.Gravity.CENTER);
                tv.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                final int idx = i;
                tv.setOnClickListener(v -> openTab(idx));
                navBar.addView(tv);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Parses NAV_JSON into navItems and one equal-width bold TextView per item. Each view's click
     * calls openTab with its index. The bar is shown and insets applied only after the whole array
     * parses; if parsing throws partway, the views built so far stay but the bar is not made
     * visible here.
     */
    private void setupNav() {
        if (navBar == null) return;
        // Strings shorter than 5 characters cannot hold a triple, so the bar is left as the layout
        // defines it.
        if (NAV_JSON.length() < 5) return;
        try {
            org.json.JSONArray a = new org.json.JSONArray(NAV_JSON);
            for (int i = 0; i < a.length(); i++) {
                org.json.JSONArray it = a.getJSONArray(i);
                navItems.add(new String[]{it.getString(0), it.getString(1), it.getString(2)});
                final TextView tv = new TextView(this);
                tv.setText(it.getString(0));
                tv.setTextSize(12.5f);
                tv.setTypeface(null, android.graphics.Typeface.BOLD);
                tv.setGravity(android.view.Gravity.CENTER);
                tv.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                final int idx = i;
                tv.setOnClickListener(v -> openTab(idx));
                navBar.addView(tv);
            }
            // Visibility changes first so applyNavInsets reads the new state and reserves the 58
            // dp bottom margin.
            navBar.setVisibility(View.VISIBLE);
            applyNavInsets();
        } catch (Exception ignore) {
        }
    }

    /**
     * Colours the tab at index navSel with the accent colour and all others grey; with navSel at
     * -1 every tab is grey.
     */
    private void paintNav() {
        if (navBar == null) return;
        int acc = getResources().getColor(R.color.accent);
        for (int i = 0; i < navBar.getChildCount(); i++) {
            View ch = navBar.getChildAt(i);
            if (ch instanceof TextView) ((TextView) ch).setTextColor(i == navSel ? acc : 0xFF8FA3BD);
        }
    }

    /**
     * Out-of-range indexes are ignored. Selection and colouring happen before the screen switch,
     * and loginLayer is always closed.
     */
    private void openTab(int i) {
        if (i < 0 || i >= navItems.size()) return;
        navSel = i;
        paintNav();
        if (loginLayer != null) loginLayer.setVisibility(View.GONE);
        String type = navItems.get(i)[1];
        String path = navItems.get(i)[2];
        // Native tabs rebuild nativeForm and return without touching the WebView's current page.
        if ("native".equals(type)) {
            if ("bookings".equals(path)) showBookings();
            else showAccount();
            return;
        }
        nativeLayer.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        // Back from a screen that hid the tabs (welcome, forms) brings them back with the site.
        if (navBar != null) navBar.setVisibility(View.VISIBLE);
        applyNavInsets();
        // Relative paths are joined to BASE_URL, so "/d" loads BASE_URL + "/d"; a path starting
        // with http is loaded as written.
        String u = path.startsWith("http") ? path : (BASE_URL + path);
        web.loadUrl(u);
    }

    // حجز مكان شريط التنقل السفلي بدل ما يغطي على محتوى الصفحة
    private void applyNavInsets() {
        if (navBar == null || web == null) return;
        ViewGroup.LayoutParams lp = web.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).bottomMargin = (navBar.getVisibility() == View.VISIBLE) ? dp(58) : 0;
            web.setLayoutParams(lp);
        }
    }

    /**
     * Converts dp to pixels with rounding to nearest. At density 2.75, dp(58) gives 159.5 + 0.5 =
     * 160 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Used to return from a native screen to the site: nativeLayer is hidden before the WebView is
     * shown and loaded.
     */
    private void openWeb(String url) {
        if (nativeLayer != null) nativeLayer.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.loadUrl(url);
    }

    // صفحة حسابي: لو عندك محل → لوحة محلك، لو لأ → سجّل محلك
    private void showAccount() {
        // Any open login layer is closed and the form rebuilt from scratch. The branch depends
        // only on whether manageUrl is set; sess and custSess are not checked.
        if (nativeForm == null) return;
        hideSplash();
        if (loginLayer != null) loginLayer.setVisibility(View.GONE);
        nativeForm.removeAllViews();
        errText = null;
        web.setVisibility(View.GONE);
        nativeLayer.setVisibility(View.VISIBLE);
        if (manageUrl.length() > 0) {
            addTitle("لوحة محلك");
            // The shop name is read from preferences, so it reflects the last value saved by login
            // or profileStep1.
            String nm = getSharedPreferences(PREF, MODE_PRIVATE).getString("shop_name", "");
            addText(nm.length() > 0 ? ("انت داخل كمحل: " + nm) : "انت داخل كمحلك.");
            addButton("افتح لوحة المحل", true, () -> openWeb(manageUrl));
            // Logout clears owner state and rebuilds this same screen, which then shows the
            // register/login choice.
            addButton("تسجيل الخروج", false, () -> {
                clearAccount();
                showAccount();
            });
        } else {
            addTitle("حساب صاحب المحل");
            addText("سجّل محلك مرة واحدة، والتطبيق هيفتحلك لوحتك على طول بعد كده.");
            addButton("سجّل محلك", true, () -> showRegister());
            addButton("عندي حساب — دخول", false, () -> showLogin());
        }
    }

    /**
     * Clears only owner data: the link, the key, the /oact URL, the profile flag, and the stored
     * shop name. sess, cust_sess and mode are kept. updateCard then hides the setup card and its
     * top margin.
     */
    private void clearAccount() {
        manageUrl = "";
        ownerKey = "";
        oactUrl = "";
        profileDone = false;
        getSharedPreferences(PREF, MODE_PRIVATE).edit().remove(K_MANAGE).remove("shop_name").remove("profile_done").apply();
        updateCard();
    }

    // ============ شاشات الشريط السفلي الأصلية (مش ويب) ============
    private void addLogo() {
        android.widget.ImageView iv = new android.widget.ImageView(this);
        iv.setImageResource(R.drawable.splash_logo);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(dp(84), dp(84));
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = dp(14);
        iv.setLayoutParams(lp);
        nativeForm.addView(iv);
    }

    /**
     * Always adds a logo before the title, so every screen built with a title starts with the
     * logo.
     */
    private TextView addTitle(String t) {
        addLogo();
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(20f);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setPadding(0, 0, 0, dp(8));
        nativeForm.addView(tv);
        return tv;
    }

    private TextView addText(String t) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextColor(0xFF9FB0C6);
        tv.setTextSize(14.5f);
        tv.setLineSpacing(dp(5), 1f);
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setPadding(0, 0, 0, dp(14));
        nativeForm.addView(tv);
        return tv;
    }

    /**
     * The primary style uses the accent tint with dark text; the secondary style uses a dark tint
     * with white text. The Runnable runs on click on the UI thread.
     */
    private Button addButton(String text, boolean primary, final Runnable r) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(16f);
        b.setAllCaps(false);
        if (primary) {
            b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.accent)));
            b.setTextColor(getResources().getColor(R.color.brand));
        } else {
            b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF16233A));
            b.setTextColor(0xFFFFFFFF);
        }
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        lp.topMargin = dp(10);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> r.run());
        nativeForm.addView(b);
        return b;
    }

    /**
     * Fields are appended in call order, so each screen's layout follows the order of its addField
     * and addButton calls.
     */
    private EditText addField(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setTextSize(16f);
        e.setTextColor(0xFFFFFFFF);
        e.setHintTextColor(0xFF6B7C93);
        e.setBackgroundColor(0xFF16233A);
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        e.setLayoutParams(lp);
        nativeForm.addView(e);
        return e;
    }

    /**
     * Creates the single message line lazily, hidden, at the current end of the form. Each screen
     * sets errText to null after clearing the form so a fresh line is created in the new form
     * instead of reusing a detached view.
     */
    private void noteView() {
        if (errText != null) return;
        TextView t = new TextView(this);
        t.setTextColor(0xFFFF8A8A);
        t.setTextSize(13.5f);
        t.setGravity(android.view.Gravity.CENTER);
        t.setPadding(0, dp(12), 0, 0);
        t.setVisibility(View.GONE);
        nativeForm.addView(t);
        errText = t;
    }

    /**
     * Errors and progress notes share the same line; only the colour differs, so a later note
     * replaces an earlier error.
     */
    private void showErr(String t) {
        noteView();
        errText.setTextColor(0xFFFF8A8A);
        errText.setText(t);
        errText.setVisibility(View.VISIBLE);
    }

    private void showNote(String t) {
        noteView();
        errText.setTextColor(0xFF9FB0C6);
        errText.setText(t);
        errText.setVisibility(View.VISIBLE);
    }

    /**
     * Owner login form. Input is trimmed, then the phone must have at least 8 characters and the
     * password at least 4. The stricter pwError rule is not applied here, so older shorter
     * passwords can still sign in.
     */
    private void showLogin() {
        nativeForm.removeAllViews();
        errText = null;
        addTitle("دخول صاحب المحل");
        addText("اكتب موبايل المحل والباسورد اللي سجلت بيهم.");
        final EditText phone = addField("موبايل المحل", InputType.TYPE_CLASS_PHONE);
        final EditText pass = addPasswordField("كلمة السر");
        addButton("دخول", true, () -> {
            String p = phone.getText().toString().trim();
            String pw = pass.getText().toString().trim();
            if (p.length() < 8) {
                showErr("اكتب رقم موبايل صح");
                return;
            }
            if (pw.length() < 4) {
                showErr("اكتب الباسورد");
                return;
            }
            org.json.JSONObject bo = new org.json.JSONObject();
            try {
                bo.put("phone", p);
                bo.put("pass", pw);
            } catch (Exception ignore) {
                return;
            }
            showNote("بندخل...");
            // Login and registration share afterAuth, because both replies carry the same
            // ok/manage/link/incomplete fields.
            httpJson(LOGIN_URL, bo.toString(), (code, resp) -> afterAuth(code, resp));
        });
        addButton("رجوع", false, () -> showAccount());
    }

    /**
     * Handles owner login, registration and claim replies. A null body means the request failed or
     * returned no stream. On ok, it saves the owner link and profile state, shows the navBar and
     * opens the dashboard.
     */
    private void afterAuth(int code, String resp) {
        if (resp == null) {
            showErr("مفيش اتصال بالنت. جرب تاني.");
            return;
        }
        try {
            org.json.JSONObject r = new org.json.JSONObject(resp);
            if (r.optBoolean("ok")) {
                // Prefers "manage" and falls back to "link". A relative value is joined to
                // BASE_URL: "s/abc/app?k=x" becomes BASE_URL + "/s/abc/app?k=x".
                String mg = r.optString("manage", "");
                if (mg.length() == 0) mg = r.optString("link", "");
                if (mg.length() > 0 && !mg.startsWith("http")) {
                    mg = BASE_URL + (mg.startsWith("/") ? mg : ("/" + mg));
                }
                manageUrl = mg;
                parseManage(mg);
                getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("mode", "owner").apply();
                if (navBar != null) navBar.setVisibility(View.VISIBLE);
                applyNavInsets();
                // "incomplete" missing counts as complete. The flag is stored so the setup card
                // stays hidden after a restart.
                profileDone = !r.optBoolean("incomplete", false);
                getSharedPreferences(PREF, MODE_PRIVATE).edit()
                        .putString(K_MANAGE, mg).putString("shop_name", r.optString("name", ""))
                        .putBoolean("profile_done", profileDone).apply();
                updateCard();
                // With no link in the reply, the account screen is shown instead of loading an
                // empty URL.
                if (mg.length() > 0) openWeb(mg);
                else showAccount();
                return;
            }
            String ec = r.optString("code", "");
            // An existing shop that has not been claimed is sent to the code-claim flow, carrying
            // the phone and name from the reply.
            if ("need_claim".equals(ec)) {
                showClaim(r.optString("phone", ""), r.optString("name", ""));
                return;
            }
            String e = r.optString("error", "");
            if ("key".equals(e) || "pass".equals(e)) {
                showErr("الباسورد غلط");
            } else if (e.length() > 0) {
                showErr(e);
            } else {
                showErr("معرفناش نسجّل. جرب تاني.");
            }
        } catch (Exception ex) {
            if (code == 429) showErr("محاولات كتير. استنى شوية وجرب تاني.");
            else showErr("حصلت مشكلة. جرب تاني.");
        }
    }

    /**
     * POSTs body as JSON, or sends a GET when body is null, on a new thread. Timeouts are 15 s to
     * connect and 20 s to read. The status and UTF-8 body go to cb on the UI thread. Any exception
     * leaves code 0 and resp null, which the handlers treat as a network failure.
     */
    private void httpJson(final String url, final String body, final Callback cb) {
        new Thread(new Runnable() {
            public void run() {
                int code = 0;
                String resp = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(20000);
                    c.setRequestProperty("Accept", "application/json");
                    // A fixed mobile-browser string with UA_TAG added, rather than the WebView's
                    // user agent.
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.0.0 Mobile Safari/537.36 " + UA_TAG);
                    if (body != null) {
                        c.setRequestMethod("POST");
                        c.setRequestProperty("Content-Type", "application/json");
                        c.setDoOutput(true);
                        OutputStream os = c.getOutputStream();
                        os.write(body.getBytes("UTF-8"));
                        os.close();
                    }
                    code = c.getResponseCode();
                    // For 4xx and 5xx the error stream carries the body, so JSON error fields such
                    // as "error" are still parsed.
                    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    if (in != null) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] b = new byte[4096];
                        int r;
                        while ((r = in.read(b)) > 0) bo.write(b, 0, r);
                        in.close();
                        resp = new String(bo.toByteArray(), "UTF-8");
                    }
                } catch (Exception ignore) {
                }
                final int fc = code;
                final String fr = resp;
                runOnUiThread(new Runnable() {
                    public void run() {
                        cb.done(fc, fr);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a dark row holding the password field and an eye toggle, then a hint line below the
     * row. Only the EditText is returned.
     */
    private EditText addPasswordField(String hint) {
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(0xFF16233A);
        android.widget.LinearLayout.LayoutParams rlp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(10);
        row.setLayoutParams(rlp);
        final EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextSize(16f);
        e.setTextColor(0xFFFFFFFF);
        e.setHintTextColor(0xFF6B7C93);
        e.setBackgroundColor(0x00000000);
        e.setPadding(dp(14), dp(12), dp(6), dp(12));
        e.setInputType(hiddenType());
        e.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final TextView eye = new TextView(this);
        eye.setText("👁");
        eye.setTextSize(17f);
        eye.setPadding(dp(10), dp(12), dp(14), dp(12));
        eye.setTextColor(0xFF9FB0C6);
        eye.setOnClickListener(v -> {
            int it = e.getInputType();
            // The field counts as hidden when either the text or number password variation bit is
            // set; a click then switches it to plain text and turns the eye yellow.
            boolean show = (it & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0
                    || (it & InputType.TYPE_NUMBER_VARIATION_PASSWORD) != 0;
            e.setInputType(show ? visibleType() : hiddenType());
            eye.setTextColor(show ? getResources().getColor(R.color.accent) : 0xFF9FB0C6);
            // Changing the input type moves the cursor, so it is put back at the end of the text.
            e.setSelection(e.getText().length());
        });
        row.addView(e);
        row.addView(eye);
        nativeForm.addView(row);
        TextView ruleHint = new TextView(this);
        ruleHint.setText("٧ خانات على الأقل، حرف ورقم");
        ruleHint.setTextColor(0xFF6B7C93);
        ruleHint.setTextSize(12.5f);
        ruleHint.setPadding(dp(6), dp(6), dp(6), 0);
        nativeForm.addView(ruleHint);
        return e;
    }

    private int hiddenType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    private int visibleType() {
        return InputType.TYPE_CLASS_TEXT;
    }

    // كلمة السر: ٧ لـ ٧٢ خانة وفيها حرف ورقم
    private String pwError(String pw) {
        // The password must be 7 to 72 characters long, with at least one Latin or Arabic-range
        // letter and at least one ASCII digit. "abc1234" passes, "abcdefg" fails for lacking a
        // digit, and "ab12" fails on length. Returns null when it passes, otherwise PW_MSG.
        boolean lenOk = pw.length() >= 7 && pw.length() <= 72, alpha = pw.matches(".*[A-Za-z\\u0621-\\u064A].*"), num = pw.matches(".*[0-9].*");
        if (lenOk && alpha && num) return null;
        return PW_MSG;
    }

    // إخفاء أزرار «حمّل التطبيق» وروابط الـ APK جوّه التطبيق
    private void hideAppDownload(WebView v) {
        // Hides anchors whose href matches the app-link paths or ends in .apk. It also hides any
        // short (under 40 characters) link or button whose text matches the download phrase
        // pattern. The two delayed reruns, at 900 ms and 2200 ms, catch elements the page renders
        // after load.
        final String js = "(function(){try{var i,e;var a=document.querySelectorAll('a[href*=\"links.salon-book.example/l/\"],a[href*=\"/l/barber\"],a[href*=\"/l/seller\"],a[href$=\".apk\"]');for(i=0;i<a.length;i++){a[i].style.display='none';}var b=document.querySelectorAll('a,button,div[role=button]');for(i=0;i<b.length;i++){e=b[i];var t=(e.textContent||'');if(t.length<40&&/(\u062d\u0645\u0651\u0644|\u062d\u0645\u0644|\u0646\u0632\u0651\u0644|\u0646\u0632\u0644) ?\u0627\u0644\u062a\u0637\u0628\u064a\u0642/.test(t)){e.style.display='none';}}}catch(err){}})()";
        v.evaluateJavascript(js, null);
        v.postDelayed(new Runnable() {
            public void run() {
                v.evaluateJavascript(js, null);
            }
        }, 900);
        v.postDelayed(new Runnable() {
            public void run() {
                v.evaluateJavascript(js, null);
            }
        }, 2200);
    }

    // استبدال نصوص جوّه الصفحة حسب أزواج TEXT_FIX
    private void applyTextFix(WebView v) {
        // Walks every text node under body and replaces all occurrences of each find string using
        // split and join. A node is written back only when its text changed. Strings shorter than
        // 5 characters cannot hold a pair and are skipped.
        if (TEXT_FIX.length() < 5) return;
        v.evaluateJavascript(
                "(function(){try{var M=" + TEXT_FIX + ";var w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false);var n;while((n=w.nextNode())){var t=n.nodeValue,o=t;for(var i=0;i<M.length;i++){if(t.indexOf(M[i][0])>=0){t=t.split(M[i][0]).join(M[i][1]);}}if(t!==o){n.nodeValue=t;}}}catch(e){}})()",
                null);
    }

    /**
     * Owner registration. The phone must have at least 8 characters and the password must pass
     * pwError before anything is sent.
     */
    private void showRegister() {
        nativeForm.removeAllViews();
        errText = null;
        addTitle("سجّل محلك");
        addText("رقم موبايلك وكلمة سر، وبس.");
        final EditText phone = addField("رقم الموبايل", InputType.TYPE_CLASS_PHONE);
        final EditText pass = addPasswordField("كلمة السر");
        addButton("سجّل", true, () -> {
            String p = phone.getText().toString().trim();
            String pw = pass.getText().toString().trim();
            if (p.length() < 8) {
                showErr("اكتب رقم موبايل صح");
                return;
            }
            String pe = pwError(pw);
            if (pe != null) {
                showErr(pe);
                return;
            }
            org.json.JSONObject bo = new org.json.JSONObject();
            try {
                // A fixed default name is sent; the real name is collected afterwards by
                // profileStep1.
                bo.put("name", "محلي");
                bo.put("phone", p);
                bo.put("pass", pw);
            } catch (Exception ignore) {
                return;
            }
            showNote("بنسجّل...");
            httpJson(REG_URL, bo.toString(), (code, resp) -> afterAuth(code, resp));
        });
        addButton("عندي حساب — دخول", false, () -> showLogin());
    }

    // استخراج سلاج المحل ومفتاح k من رابط اللوحة
    private void parseManage(String u) {
        // Pulls the slug between "/s/" and the next "/app", and the value after the first "k=" up
        // to any "&". Example: ".../s/abc12/app?k=XYZ&t=1" gives slug "abc12", ownerKey "XYZ" and
        // oactUrl BASE_URL/s/abc12/oact. Without "/s/" there is no slug and oactUrl stays empty.
        String slug = "";
        ownerKey = "";
        oactUrl = "";
        int si = u.indexOf("/s/");
        if (si >= 0) {
            int ai = u.indexOf("/app", si);
            if (ai > si) slug = u.substring(si + 3, ai);
        }
        int ki = u.indexOf("k=");
        if (ki >= 0) {
            ownerKey = u.substring(ki + 2);
            int amp = ownerKey.indexOf('&');
            if (amp >= 0) ownerKey = ownerKey.substring(0, amp);
        }
        if (slug.length() > 0) oactUrl = BASE_URL + "/s/" + slug + "/oact";
    }

    // كارت «كمّل بيانات محلك» بيظهر لصاحب المحل لحد ما يكمّل البيانات
    private void updateCard() {
        // Shows the "complete your shop" card only for a signed-in owner whose profile is not done
        // while the WebView side is showing. The WebView gets a 52 dp top margin when the card
        // shows and none when it is hidden.
        if (topCard == null || web == null) return;
        boolean onNative = nativeLayer != null && nativeLayer.getVisibility() == View.VISIBLE;
        boolean owner = manageUrl.length() > 0;
        boolean show = !profileDone && owner && !onNative;
        if (cardLabel != null) cardLabel.setText("كمّل بيانات محلك");
        topCard.setVisibility(show ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams lp = web.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).topMargin = show ? dp(52) : 0;
            web.setLayoutParams(lp);
        }
    }

    // حفظ بيانات المحل عبر /oact
    private void saveInfo(org.json.JSONObject patch, final boolean last, final Runnable next) {
        // Posts the patch to oactUrl with "k" and op "info". Earlier steps run next on any outcome.
        // The last step marks the profile done, closes the native layer and reloads the page only
        // on an ok reply; otherwise it stays open with the error.
        if (oactUrl.length() == 0) {
            if (next != null) next.run();
            return;
        }
        try {
            patch.put("k", ownerKey);
            patch.put("op", "info");
        } catch (Exception ignore) {
        }
        httpJson(oactUrl, patch.toString(), new Callback() {
            public void done(int c, String b) {
                if (last) {
                    boolean ok = false;
                    try { ok = b != null && new org.json.JSONObject(b).optBoolean("ok"); } catch (Exception ignore) {}
                    if (!ok) { showErr(b == null ? "مفيش اتصال بالنت. جرب تاني." : "مقدرناش نحفظ. جرب تاني."); return; }
                    profileDone = true;
                    getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean("profile_done", true).apply();
                    nativeLayer.setVisibility(View.GONE);
                    updateCard();
                    web.reload();
                } else if (next != null) next.run();
            }
        });
    }

    // تدفق الإعداد: اسم المحل → محافظة+منطقة → خدمات؛ «بعدين» بيقفل اللوحة بس
    private void profileStep1() {
        // Step 1 of setup. The name field is pre-filled from the stored shop name when it has at
        // least 2 characters, otherwise with the default name. The name is saved locally before
        // the server call.
        hideSplash();
        nativeForm.removeAllViews();
        errText = null;
        nativeLayer.setVisibility(View.VISIBLE);
        addTitle("اسم محلك");
        addText("الاسم اللي الزباين هيشوفوه.");
        final EditText name = addField("اسم المحل", InputType.TYPE_CLASS_TEXT);
        String storedName = getSharedPreferences(PREF, MODE_PRIVATE).getString("shop_name", "");
        name.setText(storedName.length() > 1 ? storedName : "محلي");
        addButton("التالي", true, () -> {
            String n = name.getText().toString().trim();
            if (n.length() < 2) { showErr("اكتب اسم المحل"); return; }
            org.json.JSONObject o = new org.json.JSONObject();
            try { o.put("name", n); } catch (Exception ignore) {}
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("shop_name", n).apply();
            saveInfo(o, false, new Runnable() { public void run() { profileStep2(); } });
        });
        // "Later" only closes the layer; profileDone stays false, so the card remains.
        addButton("بعدين", false, () -> { nativeLayer.setVisibility(View.GONE); updateCard(); });
    }

    /**
     * Step 2 sends the selected governorate (empty when govSpinner returned null) and the trimmed
     * city. Neither value is validated.
     */
    private void profileStep2() {
        nativeForm.removeAllViews(); errText = null;
        nativeLayer.setVisibility(View.VISIBLE);
        addTitle("المحافظة والمدينة");
        addText("عشان الزباين القريبين يلاقوك.");
        final Spinner gov = govSpinner();
        final EditText city = addField("المدينة أو الحي", InputType.TYPE_CLASS_TEXT);
        addButton("التالي", true, () -> {
            String g = gov != null ? String.valueOf(gov.getSelectedItem()) : "";
            org.json.JSONObject o = new org.json.JSONObject();
            try { o.put("gov", g); o.put("city", city.getText().toString().trim()); } catch (Exception ignore) {}
            saveInfo(o, false, new Runnable() { public void run() { profileStep3(); } });
        });
        addButton("بعدين", false, () -> { nativeLayer.setVisibility(View.GONE); updateCard(); });
    }

    /**
     * Step 3 loads service presets from META_URL. A null or invalid body leaves the list empty, so
     * only the buttons appear.
     */
    private void profileStep3() {
        nativeForm.removeAllViews(); errText = null;
        nativeLayer.setVisibility(View.VISIBLE);
        addTitle("خدماتك وأسعارها");
        final TextView hint = addText("اختار اللي بتقدمه. تقدر تعدّل السعر بعدين من اللوحة.");
        httpJson(META_URL, null, new Callback() {
            public void done(int c, String b) {
                // The user left this step before the presets came: nothing is added.
                if (hint.getParent() == null) return;
                java.util.ArrayList<String> items = new java.util.ArrayList<>();
                try {
                    org.json.JSONObject o = new org.json.JSONObject(b == null ? "{}" : b);
                    org.json.JSONArray p = o.optJSONArray("presets");
                    // Each preset is kept as its JSON array text and re-parsed below for the label
                    // and the checkbox value.
                    for (int i = 0; p != null && i < p.length(); i++) items.add(p.getJSONArray(i).toString());
                } catch (Exception ignore) {}
                final android.widget.LinearLayout box = new android.widget.LinearLayout(MainActivity.this);
                box.setOrientation(android.widget.LinearLayout.VERTICAL);
                nativeForm.addView(box);
                for (int i = 0; i < items.size(); i++) {
                    String js = items.get(i);
                    String label = js; String val = js;
                    try {
                        org.json.JSONArray a = new org.json.JSONArray(js);
                        // A preset [name, price, x] becomes the label "name — price" plus the
                        // currency word and the tag {"n":name,"p":price,"m":x}. If parsing fails,
                        // the label and tag are the raw array text.
                        label = a.getString(0) + " — " + a.getString(1) + " جنيه";
                        org.json.JSONObject cv = new org.json.JSONObject();
                        cv.put("n", a.getString(0)); cv.put("p", a.getInt(1)); cv.put("m", a.getInt(2));
                        val = cv.toString();
                    } catch (Exception ignore) {}
                    android.widget.CheckBox cb = new android.widget.CheckBox(MainActivity.this);
                    cb.setText(label); cb.setTextColor(0xFFD6E1F0); cb.setTextSize(15f);
                    cb.setTag(val);
                    box.addView(cb);
                }
                // The buttons are added inside the callback so they appear below the checkbox box.
                addButton("خلص", true, () -> {
                    org.json.JSONArray arr = new org.json.JSONArray();
                    for (int i = 0; i < box.getChildCount(); i++) {
                        View ch = box.getChildAt(i);
                        if (ch instanceof android.widget.CheckBox && ((android.widget.CheckBox) ch).isChecked()) {
                            try { arr.put(new org.json.JSONObject(String.valueOf(ch.getTag()))); } catch (Exception ignore) {}
                        }
                    }
                    // At least one service must be checked. Tags that fail to parse as JSON
                    // objects are skipped without notice.
                    if (arr.length() == 0) { showErr("اختار خدمة واحدة على الأقل"); return; }
                    org.json.JSONObject o = new org.json.JSONObject();
                    try { o.put("services", arr); } catch (Exception ignore) {}
                    saveInfo(o, true, null);
                });
                addButton("بعدين", false, () -> { nativeLayer.setVisibility(View.GONE); updateCard(); });
            }
        });
    }

    /**
     * One screen serves both customer signup and login, and the link flips between them. Signup
     * applies pwError; login only needs a non-empty password. The navBar is hidden while this
     * screen shows.
     */
    private void showCustomerAuth(boolean signup) {
        nativeForm.removeAllViews();
        errText = null;
        web.setVisibility(View.GONE);
        nativeLayer.setVisibility(View.VISIBLE);
        if (navBar != null) navBar.setVisibility(View.GONE);
        applyNavInsets();
        addTitle(signup ? "سجّل كعميل" : "دخول العميل");
        addText("رقم موبايلك وكلمة سر.");
        final EditText phone = addField("رقم الموبايل", InputType.TYPE_CLASS_PHONE);
        final EditText pass = addPasswordField("كلمة السر");
        addButton(signup ? "سجّل" : "دخول", true, () -> {
            String p = phone.getText().toString().trim();
            String pw = pass.getText().toString().trim();
            if (p.length() < 8) {
                showErr("اكتب رقم موبايل صح");
                return;
            }
            if (signup) {
                String pe = pwError(pw);
                if (pe != null) {
                    showErr(pe);
                    return;
                }
            } else if (pw.length() < 1) {
                showErr("اكتب كلمة السر");
                return;
            }
            org.json.JSONObject bo = new org.json.JSONObject();
            try {
                bo.put("phone", p);
                bo.put("pass", pw);
            } catch (Exception ignore) {
                return;
            }
            showNote(signup ? "بنسجّل..." : "بندخل...");
            httpJson(signup ? CUST_REG_URL : CUST_LOGIN_URL, bo.toString(), (code, resp) -> afterCustAuth(code, resp));
        });
        addLink(signup ? "عندي حساب — دخول" : "معنديش حساب — سجّل", () -> showCustomerAuth(!signup));
        addLink("رجوع", () -> showWelcome());
    }

    /**
     * On ok, stores the session, name and phone, with name and phone falling back to the nested
     * "cust" object. It sets mode to customer, restores the navBar, selects the first tab and
     * loads the start page. Known error codes map to specific messages.
     */
    private void afterCustAuth(int code, String resp) {
        if (resp == null) {
            showErr("مفيش اتصال بالنت. جرب تاني.");
            return;
        }
        try {
            org.json.JSONObject r = new org.json.JSONObject(resp);
            if (r.optBoolean("ok")) {
                custSess = r.optString("sess", "");
                custName = r.optString("name", "");
                custPhone = r.optString("phone", "");
                org.json.JSONObject cu = r.optJSONObject("cust");
                if (cu != null) {
                    if (custName.length() == 0) custName = cu.optString("name", "");
                    if (custPhone.length() == 0) custPhone = cu.optString("phone", "");
                }
                getSharedPreferences(PREF, MODE_PRIVATE).edit()
                        .putString("cust_sess", custSess).putString("cust_name", custName).putString("cust_phone", custPhone)
                        .putString("mode", "customer").apply();
                nativeLayer.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);
                if (navBar != null) navBar.setVisibility(View.VISIBLE);
                applyNavInsets();
                applyNav(NAV_CUST_JSON);
                navSel = 0;
                custTries = 0;
                paintNav();
                web.loadUrl(START_URL);
                return;
            }
            String e = r.optString("error", "");
            if ("phone_taken".equals(e)) showErr("الرقم ده متسجل قبل كده — دوس «عندي حساب»");
            else if ("auth".equals(e)) showErr("الرقم أو كلمة السر مش مظبوطين");
            else if ("bad_pass".equals(e) || "pass".equals(e)) {
                String m = r.optString("msg", "");
                showErr(m.length() > 0 ? m : PW_MSG);
            } else if ("bad_phone".equals(e) || "phone".equals(e)) showErr("رقم الموبايل مش مظبوط");
            else if ("rate".equals(e) || "slow".equals(e)) showErr("محاولات كتير، استنى شوية وجرب تاني");
            else showErr("مقدرناش نكمل. جرب تاني.");
        } catch (Exception ex) {
            if (code == 429) showErr("محاولات كتير، استنى شوية");
            else showErr("حصلت مشكلة. جرب تاني.");
        }
    }

    /**
     * Without a customer session, shows a sign-in prompt that opens customer signup. Otherwise it
     * fetches bookings with the x-cust-sess header and appends one card per booking below the
     * status line.
     */
    private void showBookings() {
        nativeForm.removeAllViews();
        errText = null;
        web.setVisibility(View.GONE);
        nativeLayer.setVisibility(View.VISIBLE);
        addTitle("حجوزاتي");
        if (custSess.length() == 0) {
            addText("سجّل دخولك عشان تشوف حجوزاتك.");
            addButton("دخول / تسجيل", true, () -> showCustomerAuth(true));
            return;
        }
        final TextView status = addText("بنجيب حجوزاتك...");
        httpJsonHdr(CUST_BOOK_URL, null, "x-cust-sess", custSess, new Callback() {
            public void done(int code, String resp) {
                // The user left this screen before the reply came: it goes nowhere.
                if (status.getParent() == null) return;
                if (resp == null) {
                    status.setText("مفيش اتصال بالنت. جرب تاني.");
                    return;
                }
                try {
                    org.json.JSONObject r = new org.json.JSONObject(resp);
                    if (!r.optBoolean("ok")) {
                        // A 401 status or a no_sess error clears the stored session and rebuilds
                        // this screen, which then shows the sign-in prompt.
                        if (code == 401 || "no_sess".equals(r.optString("error"))) {
                            custSess = "";
                            getSharedPreferences(PREF, MODE_PRIVATE).edit().remove("cust_sess").apply();
                            showBookings();
                            return;
                        }
                        status.setText("مقدرناش نجيب الحجوزات.");
                        return;
                    }
                    org.json.JSONArray bk = r.optJSONArray("bookings");
                    int n = bk == null ? 0 : bk.length();
                    status.setText(n == 0 ? "مفيش حجوزات لسه. اختار حلاق من «المحلات» واحجز." : "عندك " + n + " حجز");
                    for (int i = 0; i < n; i++) {
                        org.json.JSONObject b = bk.getJSONObject(i);
                        TextView card = new TextView(MainActivity.this);
                        String sl = b.optString("status_label", "");
                        // Card text has the shop on the first line, then "service — price", then
                        // day and time, then the status label only when present.
                        card.setText(b.optString("shop", "") + "\n" + b.optString("svc", "") + " — " + b.optString("price", "") + " جنيه\n" + b.optString("day", "") + " " + b.optString("time", "") + (sl.length() > 0 ? ("\n" + sl) : ""));
                        card.setTextColor(0xFFD6E1F0);
                        card.setTextSize(14.5f);
                        card.setLineSpacing(dp(4), 1f);
                        card.setBackgroundColor(0xFF16233A);
                        card.setPadding(dp(14), dp(12), dp(14), dp(12));
                        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.topMargin = dp(10);
                        card.setLayoutParams(lp);
                        nativeForm.addView(card);
                    }
                } catch (Exception ex) {
                    status.setText("حصلت مشكلة في قراءة الحجوزات.");
                }
            }
        });
    }

    /**
     * Sends only the phone to CLAIM_URL to request a verification code. On ok, moves to
     * showClaimVerify, keeping the original name when the reply has none.
     */
    private void showClaim(final String phone, final String name) {
        nativeForm.removeAllViews();
        errText = null;
        web.setVisibility(View.GONE);
        nativeLayer.setVisibility(View.VISIBLE);
        if (navBar != null) navBar.setVisibility(View.GONE);
        applyNavInsets();
        addTitle("محلك موجود بالفعل");
        addText((name.length() > 0 ? name : "المحل") + " متسجل قبل كده. هنبعت كود على تلجرام المحل عشان تفعّله هنا وتدخل بكلمة سر.");
        addButton("ابعتلي كود على تلجرام", true, () -> {
            org.json.JSONObject bo = new org.json.JSONObject();
            try {
                bo.put("phone", phone);
            } catch (Exception ignore) {
                return;
            }
            showNote("بنبعت الكود...");
            httpJson(CLAIM_URL, bo.toString(), new Callback() {
                public void done(int code, String resp) {
                    if (resp == null) {
                        showErr("مفيش اتصال بالنت. جرب تاني.");
                        return;
                    }
                    try {
                        org.json.JSONObject r = new org.json.JSONObject(resp);
                        if (r.optBoolean("ok")) {
                            showClaimVerify(phone, r.optString("name", name));
                            return;
                        }
                        String e = r.optString("error", "");
                        if ("no_tg".equals(e)) showErr("الرقم ده مش مربوط بتلجرام. كلّم الدعم.");
                        else if ("rate".equals(e)) showErr("محاولات كتير، استنى شوية");
                        else showErr("مقدرناش نبعت الكود. جرب تاني.");
                    } catch (Exception ex) {
                        showErr("حصلت مشكلة. جرب تاني.");
                    }
                }
            });
        });
        addLink("رجوع", () -> showOwnerForm());
    }

    /**
     * Posts phone, code and new password to the same CLAIM_URL. The code needs at least 4
     * characters and the password must pass pwError. Three error codes are handled here; every
     * other reply, ok included, goes to afterAuth.
     */
    private void showClaimVerify(final String phone, final String name) {
        nativeForm.removeAllViews();
        errText = null;
        addTitle("الكود وصل");
        addText("اكتب الكود اللي وصلك على تلجرام، واختار كلمة سر للمحل.");
        final EditText code = addField("الكود (٦ أرقام)", InputType.TYPE_CLASS_NUMBER);
        final EditText pass = addPasswordField("كلمة السر");
        addButton("فعّل ودخل", true, () -> {
            String c = code.getText().toString().trim();
            String pw = pass.getText().toString().trim();
            if (c.length() < 4) {
                showErr("اكتب الكود اللي وصلك");
                return;
            }
            String pe = pwError(pw);
            if (pe != null) {
                showErr(pe);
                return;
            }
            org.json.JSONObject bo = new org.json.JSONObject();
            try {
                bo.put("phone", phone);
                bo.put("code", c);
                bo.put("pass", pw);
            } catch (Exception ignore) {
                return;
            }
            showNote("بنفعّل...");
            httpJson(CLAIM_URL, bo.toString(), new Callback() {
                public void done(int code, String resp) {
                    if (resp == null) {
                        showErr("مفيش اتصال بالنت. جرب تاني.");
                        return;
                    }
                    try {
                        String e = new org.json.JSONObject(resp).optString("error", "");
                        if ("bad_code".equals(e)) {
                            showErr("الكود غلط أو انتهى. اطلب كود جديد.");
                            return;
                        }
                        if ("bad_pass".equals(e)) {
                            showErr(PW_MSG);
                            return;
                        }
                        if ("no_code".equals(e)) {
                            showErr("اطلب كود جديد");
                            return;
                        }
                    } catch (Exception ignore) {
                    }
                    afterAuth(code, resp);
                }
            });
        });
        addLink("رجوع", () -> showOwnerForm());
    }

    /**
     * Single-screen claim: the phone, code and password are collected together and posted to
     * CLAIM_URL. An ok reply is handled by afterSellerAuth rather than afterAuth.
     */
    private void showClaimOne() {
        nativeForm.removeAllViews();
        errText = null;
        web.setVisibility(View.GONE);
        nativeLayer.setVisibility(View.VISIBLE);
        if (navBar != null) navBar.setVisibility(View.GONE);
        applyNavInsets();
        addTitle("محلك موجود بالفعل");
        addText("لو سجلت قبل كده، اكتب رقمك والكود اللي جالك، واختار كلمة سر.");
        final EditText phone = addField("رقم الموبايل", InputType.TYPE_CLASS_PHONE);
        final EditText code = addField("الكود اللي جالك", InputType.TYPE_CLASS_NUMBER);
        final EditText pass = addPasswordField("كلمة السر");
        addButton("فعّل ودخل", true, () -> {
            String p = phone.getText().toString().trim();
            String c = code.getText().toString().trim();
            String pw = pass.getText().toString().trim();
            if (p.length() < 8) {
                showErr("اكتب رقم موبايل صح");
                return;
            }
            if (c.length() < 4) {
                showErr("اكتب الكود اللي جالك");
                return;
            }
            String pe = pwError(pw);
            if (pe != null) {
                showErr(pe);
                return;
            }
            org.json.JSONObject bo = new org.json.JSONObject();
            try {
                bo.put("phone", p);
                bo.put("code", c);
                bo.put("pass", pw);
            } catch (Exception ignore) {
                return;
            }
            showNote("بنفعّل...");
            httpJson(CLAIM_URL, bo.toString(), new Callback() {
                public void done(int code, String resp) {
                    if (resp == null) {
                        showErr("مفيش اتصال بالنت. جرب تاني.");
                        return;
                    }
                    try {
                        org.json.JSONObject r = new org.json.JSONObject(resp);
                        if (r.optBoolean("ok")) {
                            afterSellerAuth(code, resp);
                            return;
                        }
                        String e = r.optString("error", "");
                        String m = r.optString("msg", "");
                        if ("code".equals(e)) showErr("الكود غلط أو انتهى. اطلب كود جديد.");
                        else if ("pass".equals(e)) showErr(m.length() > 0 ? m : PW_MSG);
                        else if ("phone".equals(e)) showErr("الرقم مش مطابق للمتجر. اكتب نفس رقم المتجر.");
                        else if ("slow".equals(e) || "rate".equals(e)) showErr("محاولات كتير، استنى شوية وجرب تاني");
                        else showErr(m.length() > 0 ? m : "مقدرناش نفعّل. جرب تاني.");
                    } catch (Exception ex) {
                        showErr("حصلت مشكلة. جرب تاني.");
                    }
                }
            });
        });
        addLink("رجوع", () -> showSellerLogin());
    }

    /**
     * Adds an accent-coloured clickable text line, used for secondary navigation such as back and
     * switching between login and signup.
     */
    private void addLink(String label, final Runnable r) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextColor(getResources().getColor(R.color.accent));
        t.setTextSize(14.5f);
        t.setGravity(android.view.Gravity.CENTER);
        t.setPadding(0, dp(16), 0, 0);
        t.setOnClickListener(v -> r.run());
        nativeForm.addView(t);
    }

    /**
     * Root chooser shown when no stored state applies. The WebView and navBar are hidden, and the
     * two buttons lead to owner registration or customer signup.
     */
    private void showWelcome() {
        hideSplash();
        nativeForm.removeAllViews();
        errText = null;
        web.setVisibility(View.GONE);
        nativeLayer.setVisibility(View.VISIBLE);
        if (navBar != null) navBar.setVisibility(View.GONE);
        applyNavInsets();
        addTitle("احجزلي حلاقة");
        addText("اختار نوع حسابك.");
        addButton("سجّل كصاحب محل", true, () -> showOwnerForm());
        addButton("سجّل كعميل", false, () -> showCustomerAuth(true));
    }

    /**
     * Owner signup form reached from the welcome screen. Submission is handled by submitWelcome,
     * and a link leads to showLogin.
     */
    private void showOwnerForm() {
        nativeForm.removeAllViews();
        errText = null;
        web.setVisibility(View.GONE);
        nativeLayer.setVisibility(View.VISIBLE);
        if (navBar != null) navBar.setVisibility(View.GONE);
        applyNavInsets();
        addTitle("سجّل محلك في دقيقة");
        addText("رقم موبايلك وكلمة سر.");
        final EditText phone = addField("رقم الموبايل", InputType.TYPE_CLASS_PHONE);
        final EditText pass = addPasswordField("كلمة السر");
        addButton("سجّل محلك", true, () -> submitWelcome(phone, pass));
        addLink("عندك حساب؟ ادخل", () -> showLogin());
        addLink("رجوع", () -> showWelcome());
    }

    /**
     * Persists customer mode, so the next launch without a session still opens the start page. It
     * resets custTries, shows the WebView and navBar, and loads START_URL with the first tab
     * selected.
     */
    private void customerMode() {
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("mode", "customer").apply();
        custTries = 0;
        nativeLayer.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        if (navBar != null) navBar.setVisibility(View.VISIBLE);
        applyNavInsets();
        applyNav(NAV_CUST_JSON);
        loadStart();
    }

    /**
     * Accepts a pasted shop link. The only check is that it starts with "http"; the WebView and
     * navBar are then shown and the link loaded. Navigation afterwards still goes through
     * handleUrl.
     */
    private void showCustomerStore() {
        nativeForm.removeAllViews();
        errText = null;
        web.setVisibility(View.GONE);
        nativeLayer.setVisibility(View.VISIBLE);
        if (navBar != null) navBar.setVisibility(View.GONE);
        applyNavInsets();
        addTitle("بتشتري؟");
        addText("افتح رابط المتجر اللي وصلك، وهتلاقي المنتجات وتقدر تطلب.");
        final EditText link = addField("الصق رابط المتجر", InputType.TYPE_TEXT_VARIATION_URI);
        addButton("افتح المتجر", true, () -> {
            String u = link.getText().toString().trim();
            if (!u.startsWith("http")) {
                showErr("الصق الرابط كامل زي ما وصلك");
                return;
            }
            nativeLayer.setVisibility(View.GONE);
            web.setVisibility(View.VISIBLE);
            if (navBar != null) navBar.setVisibility(View.VISIBLE);
            applyNavInsets();
            web.loadUrl(u);
        });
        addLink("رجوع", () -> showWelcome());
    }

    /**
     * Same checks and payload as showRegister but fed from the welcome form fields; the reply goes
     * to afterAuth.
     */
    private void submitWelcome(EditText phone, EditText pass) {
        String p = phone.getText().toString().trim();
        String pw = pass.getText().toString().trim();
        if (p.length() < 8) {
            showErr("اكتب رقم موبايل صح");
            return;
        }
        String pe = pwError(pw);
        if (pe != null) {
            showErr(pe);
            return;
        }
        org.json.JSONObject bo = new org.json.JSONObject();
        try {
            bo.put("name", "محلي");
            bo.put("phone", p);
            bo.put("pass", pw);
        } catch (Exception ignore) {
            return;
        }
        showNote("بنسجّل...");
        httpJson(REG_URL, bo.toString(), new Callback() {
            public void done(int code, String resp) {
                afterAuth(code, resp);
            }
        });
    }

    /**
     * Same flow as httpJson, plus one extra header hk: hv sent only when hv is non-empty. hv must
     * not be null, since its length is read before the try.
     */
    private void httpJsonHdr(final String url, final String body, final String hk, final String hv, final Callback cb) {
        new Thread(new Runnable() {
            public void run() {
                int code = 0;
                String resp = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(20000);
                    c.setRequestProperty("Accept", "application/json");
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.0.0 Mobile Safari/537.36 " + UA_TAG);
                    if (hv.length() > 0) c.setRequestProperty(hk, hv);
                    if (body != null) {
                        c.setRequestMethod("POST");
                        c.setRequestProperty("Content-Type", "application/json");
                        c.setDoOutput(true);
                        OutputStream os = c.getOutputStream();
                        os.write(body.getBytes("UTF-8"));
                        os.close();
                    }
                    code = c.getResponseCode();
                    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    if (in != null) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] b = new byte[4096];
                        int r;
                        while ((r = in.read(b)) > 0) bo.write(b, 0, r);
                        in.close();
                        resp = new String(bo.toByteArray(), "UTF-8");
                    }
                } catch (Exception ignore) {
                }
                final int fc = code;
                final String fr = resp;
                runOnUiThread(new Runnable() {
                    public void run() {
                        cb.done(fc, fr);
                    }
                });
            }
        }).start();
    }

    /**
     * A reply counts as complete when either the top-level or the nested shop object has
     * profileDone set to true.
     */
    private boolean sellerProfileDone(org.json.JSONObject r) {
        if (r.optBoolean("profileDone", false)) return true;
        org.json.JSONObject sh = r.optJSONObject("shop");
        return sh != null && sh.optBoolean("profileDone", false);
    }

    /**
     * Seller profile form for shop name and governorate. Both must have at least 2 characters, so
     * a null spinner always fails the governorate check. The form is posted with the x-app-sess
     * header.
     */
    private void sellerProfileStep() {
        hideSplash();
        nativeForm.removeAllViews();
        errText = null;
        nativeLayer.setVisibility(View.VISIBLE);
        addTitle("بيانات متجرك");
        addText("اسم المتجر والمحافظة، وبس.");
        final EditText name = addField("اسم المتجر", InputType.TYPE_CLASS_TEXT);
        String storedName = getSharedPreferences(PREF, MODE_PRIVATE).getString("shop_name", "");
        if (storedName.length() > 1) name.setText(storedName);
        final Spinner gov = govSpinner();
        addButton("حفظ", true, () -> {
            String n = name.getText().toString().trim();
            String g = gov != null ? String.valueOf(gov.getSelectedItem()) : "";
            if (n.length() < 2) {
                showErr("اكتب اسم المتجر");
                return;
            }
            if (g.length() < 2) {
                showErr("اختار المحافظة");
                return;
            }
            org.json.JSONObject bo = new org.json.JSONObject();
            try {
                bo.put("name", n);
                bo.put("gov", g);
            } catch (Exception ignore) {
                return;
            }
            showNote("بنحفظ...");
            httpJsonHdr(PROFILE_URL, bo.toString(), "x-app-sess", sess, new Callback() {
                public void done(int code, String resp) {
                    if (resp == null) {
                        showErr("مفيش اتصال بالنت. جرب تاني.");
                        return;
                    }
                    try {
                        org.json.JSONObject r = new org.json.JSONObject(resp);
                        if (r.optBoolean("ok")) {
                            // On success, profileDone and the name come from the reply rather than
                            // the form, so the stored name is empty when the reply has no shop
                            // object.
                            profileDone = sellerProfileDone(r);
                            org.json.JSONObject sh = r.optJSONObject("shop");
                            String nm = sh != null ? sh.optString("name", "") : "";
                            getSharedPreferences(PREF, MODE_PRIVATE).edit()
                                    .putBoolean("profile_done", profileDone).putString("shop_name", nm).apply();
                            nativeLayer.setVisibility(View.GONE);
                            updateCard();
                            web.reload();
                            return;
                        }
                        String e = r.optString("error", "");
                        // Field errors "name" and "gov" map to their prompts; anything else gets a
                        // generic failure message.
                        showErr("name".equals(e) ? "اكتب اسم المتجر" : "gov".equals(e) ? "اختار المحافظة" : "مقدرناش نحفظ. جرب تاني.");
                    } catch (Exception ex) {
                        showErr(code == 401 ? "الجلسة انتهت — اعمل دخول تاني" : "حصلت مشكلة. جرب تاني.");
                    }
                }
            });
        });
        addButton("بعدين", false, () -> {
            nativeLayer.setVisibility(View.GONE);
            updateCard();
        });
    }

    /**
     * Seller signup. Uses the same phone and pwError checks as owner registration, posts to
     * SIGNUP_URL and hands the reply to afterSellerAuth.
     */
    private void showSignup() {
        hideSplash();
        nativeForm.removeAllViews();
        errText = null;
        addTitle("سجّل متجرك");
        addText("رقم موبايلك وكلمة سر، وبس.");
        final EditText phone = addField("رقم الموبايل", InputType.TYPE_CLASS_PHONE);
        final EditText pass = addPasswordField("كلمة السر");
        addButton("سجّل المتجر", true, () -> {
            String p = phone.getText().toString().trim();
            String pw = pass.getText().toString().trim();
            if (p.length() < 8) {
                showErr("اكتب رقم موبايل صح");
                return;
            }
            String pe = pwError(pw);
            if (pe != null) {
                showErr(pe);
                return;
            }
            org.json.JSONObject bo = new org.json.JSONObject();
            try {
                bo.put("phone", p);
                bo.put("pass", pw);
            } catch (Exception e) {
                showErr("في مشكلة في البيانات");
                return;
            }
            showNote("بنسجّل المتجر...");
            httpJson(SIGNUP_URL, bo.toString(), new Callback() {
                public void done(int code, String resp) {
                    afterSellerAuth(code, resp);
                }
            });
        });
        addButton("رجوع", false, () -> showAccount());
    }

    /**
     * Seller login with the looser rule of at least 4 password characters; the reply goes to
     * afterSellerAuth.
     */
    private void showSellerLogin() {
        nativeForm.removeAllViews();
        errText = null;
        addTitle("دخول المتجر");
        addText("اكتب موبايل المتجر والباسورد.");
        final EditText phone = addField("موبايل المتجر", InputType.TYPE_CLASS_PHONE);
        final EditText pass = addPasswordField("كلمة السر");
        addButton("دخول", true, () -> {
            String p = phone.getText().toString().trim();
            String pw = pass.getText().toString().trim();
            if (p.length() < 8) {
                showErr("اكتب رقم موبايل صح");
                return;
            }
            if (pw.length() < 4) {
                showErr("اكتب الباسورد");
                return;
            }
            org.json.JSONObject bo = new org.json.JSONObject();
            try {
                bo.put("phone", p);
                bo.put("pass", pw);
            } catch (Exception e) {
                return;
            }
            showNote("بندخل...");
            httpJson(SELLER_LOGIN_URL, bo.toString(), new Callback() {
                public void done(int code, String resp) {
                    afterSellerAuth(code, resp);
                }
            });
        });
        addButton("رجوع", false, () -> showAccount());
    }

    /**
     * Builds a governorate Spinner from GOVS_JSON, or returns null when it yields no entries. The
     * closed view uses white text on the dark background set below, and the dropdown rows use dark
     * text.
     */
    private Spinner govSpinner() {
        java.util.ArrayList<String> governorates = new java.util.ArrayList<>();
        try {
            org.json.JSONArray ga = new org.json.JSONArray(GOVS_JSON);
            for (int i = 0; i < ga.length(); i++) governorates.add(ga.getString(i));
        } catch (Exception ignore) {
        }
        if (governorates.isEmpty()) return null;
        final Spinner sp = new Spinner(this);
        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, governorates) {
            public View getView(int pos, View cv, ViewGroup p) {
                TextView tv = (TextView) super.getView(pos, cv, p);
                tv.setTextColor(0xFFFFFFFF);
                tv.setTextSize(16f);
                tv.setPadding(dp(14), dp(12), dp(14), dp(12));
                return tv;
            }

            public View getDropDownView(int pos, View cv, ViewGroup p) {
                TextView tv = (TextView) super.getDropDownView(pos, cv, p);
                tv.setTextColor(getResources().getColor(R.color.brand));
                tv.setTextSize(16f);
                tv.setPadding(dp(16), dp(14), dp(16), dp(14));
                return tv;
            }
        };
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
        sp.setBackgroundColor(0xFF16233A);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        lp.topMargin = dp(10);
        sp.setLayoutParams(lp);
        nativeForm.addView(sp);
        return sp;
    }

    /**
     * On ok, stores the seller session, shop name and profile flag, sets owner mode, resets
     * sessTries, selects the first tab and loads START_URL. A server "msg" is shown as is before
     * any error-code mapping.
     */
    private void afterSellerAuth(int code, String resp) {
        if (resp == null) {
            showErr("مفيش اتصال بالنت. جرب تاني.");
            return;
        }
        try {
            org.json.JSONObject r = new org.json.JSONObject(resp);
            if (r.optBoolean("ok")) {
                sess = r.optString("sess", "");
                org.json.JSONObject sh = r.optJSONObject("shop");
                String nm = sh != null ? sh.optString("name", "") : "";
                if (nm.length() == 0) nm = r.optString("name", "");
                profileDone = sellerProfileDone(r);
                getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("mode", "owner").apply();
                if (navBar != null) navBar.setVisibility(View.VISIBLE);
                applyNavInsets();
                getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("sess", sess).putString("shop_name", nm).putBoolean("profile_done", profileDone).apply();
                sessTries = 0;
                updateCard();
                navSel = 0;
                paintNav();
                nativeLayer.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);
                web.loadUrl(START_URL);
                return;
            }
            String msg = r.optString("msg", "");
            if (msg.length() > 0) {
                showErr(msg);
                return;
            }
            String e = r.optString("error", "bad");
            if ("phone_taken".equals(e)) showErr("الرقم ده متسجل قبل كده — دوس «عندي حساب».");
            else if ("auth".equals(e)) showErr("الرقم أو كلمة السر مش مظبوطين");
            else if ("pass".equals(e)) showErr("الباسورد ٤ لـ ٦ أرقام");
            else if ("phone".equals(e)) showErr("رقم الموبايل مش مظبوط");
            else if ("name".equals(e)) showErr("اكتب اسم المتجر");
            else if ("gov".equals(e)) showErr("اختار المحافظة");
            else if ("slow".equals(e)) showErr("محاولات كتير، استنى شوية وجرب تاني");
            else showErr("مقدرناش نكمل. جرب تاني.");
        } catch (Exception ex) {
            if (code == 429) showErr("محاولات كتير، استنى شوية وجرب تاني");
            else showErr("حصلت مشكلة. جرب تاني.");
        }
    }

    // جلسة البائع في localStorage على صفحات الموقع، ٣ مرات بالكتير بعد كل دخول
    private void injectSession(WebView v, String u) {
        if (sess.length() == 0 || sessTries >= 3 || !sameSiteIn(u, "owner")) return;
        sessTries++;
        v.evaluateJavascript(storeSessJs("bs_sess", sess, "merchant"), new ReloadOnReloadMessage(this, v));
    }

    // صاحب المحل: نشيل دور العميل وجلسته لو فضلوا في localStorage
    private void scrubCustomer(WebView v, String u) {
        if (scrubTries >= 3 || !sameSiteIn(u, "owner")) return;
        scrubTries++;
        v.evaluateJavascript(SCRUB_JS, new ReloadOnFixMessage(this, v));
    }

    private void injectCustSession(WebView v, String u) {
        if (custSess.length() == 0 || custTries >= 3 || !sameSiteIn(u, "customer")) return;
        custTries++;
        v.evaluateJavascript(storeSessJs("bs_csess", custSess, "customer"), new ReloadOnReloadMessage(this, v));
    }

    /**
     * True for a same-site URL while the stored mode is the given one.
     */
    private boolean sameSiteIn(String u, String mode) {
        return u != null && u.startsWith(BASE_URL) && mode.equals(getSharedPreferences(PREF, MODE_PRIVATE).getString("mode", ""));
    }

    /**
     * Writes the session under key and the role under bs_role where they differ, then answers
     * 'reload'; with both already in place it answers 'ok'.
     */
    private static String storeSessJs(String key, String val, String role) {
        String q = org.json.JSONObject.quote(val);
        return "(function(){try{if(localStorage.getItem('" + key + "')!==" + q + "||localStorage.getItem('bs_role')!=='" + role + "'){localStorage.setItem('" + key + "'," + q + ");localStorage.setItem('bs_role','" + role + "');return 'reload';}return 'ok';}catch(e){return 'err';}})()";
    }

    // حقن CSS لإخفاء عناصر (بدون تعديل الموقع)
    private void injectCss(WebView v) {
        if (INJECT_CSS.length() == 0) return;
        // Quotes and backslashes are removed so the CSS cannot end the single-quoted literal. The
        // style id "appx" keeps a second call on the same document from adding a duplicate.
        String css = INJECT_CSS.replace("'", "").replace("\\", "");
        String js = "(function(){try{if(document.getElementById('appx'))return;" + "var st=document.createElement('style');st.id='appx';st.textContent='" + css + "';" + "document.documentElement.appendChild(st);}catch(e){}})()";
        v.evaluateJavascript(js, null);
    }

    /**
     * setIntent keeps getIntent in step with the latest link while the activity is already
     * running.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleDeepLink(intent);
    }

    // يرجع true لو عالجنا لينك عميق
    private boolean handleDeepLink(Intent intent) {
        // Accepts https links to LINK_HOST under APPLINK_PATH, or any URI with DEEP_SCHEME. The
        // slug comes from ?s=, or for the custom scheme from the path, else the host
        // (ehgzly://<slug>). It keeps only a-z and 0-9, so "Shop_01" becomes "hop01". A slug of 4
        // to 12 characters opens BASE_URL/s/<slug>; otherwise the start page loads. Any
        // recognised link returns true.
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data == null) return false;
        String scheme = data.getScheme() == null ? "" : data.getScheme().toLowerCase();
        String path = data.getPath() == null ? "" : data.getPath();
        boolean isLink = ("https".equals(scheme) && LINK_HOST.equals(data.getHost()) && path.startsWith(APPLINK_PATH));
        boolean isApp = (DEEP_SCHEME.length() > 0 && DEEP_SCHEME.equals(scheme));
        if (!(isLink || isApp)) return false;
        // A link that arrives while a native screen is open shows the site and its tabs.
        nativeLayer.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        if (navBar != null) navBar.setVisibility(View.VISIBLE);
        applyNavInsets();

        String slug = data.getQueryParameter("s");
        // السلاج من ?s= أو من مسار الـ deep link نفسه
        if (slug == null) {
            if (isApp) slug = path.length() > 1 ? path.substring(1) : data.getHost();
        }
        if (slug != null) {
            slug = slug.replaceAll("[^a-z0-9]", "");
            if (slug.length() >= 4 && slug.length() <= 12) {
                hideSplash();
                navSel = 0;
                paintNav();
                web.loadUrl(BASE_URL + "/s/" + slug);
                return true;
            }
        }
        hideSplash();
        loadStart();
        return true;
    }

    /**
     * Highlights the first tab before loading, so the bar matches the start page.
     */
    private void loadStart() {
        navSel = 0;
        paintNav();
        web.loadUrl(START_URL);
    }

    // يقبل الكود السادة أو لينك كامل فيه k=CODE
    private static String extractCode(String raw) {
        // Example: "…?k=AbC-9&z=1#top" gives "AbC-9"; a bare " AbC-9 " is trimmed to the same. Any
        // character outside Latin letters, digits, underscore and dash is dropped.
        String s = raw == null ? "" : raw.trim();
        int ki = s.indexOf("k=");
        if (ki >= 0) {
            s = s.substring(ki + 2);
            int amp = s.indexOf('&');
            if (amp >= 0) s = s.substring(0, amp);
            int hs = s.indexOf('#');
            if (hs >= 0) s = s.substring(0, hs);
        }
        // نسيب الحروف/الأرقام اللاتينية و _ و - بس
        return s.replaceAll("[^A-Za-z0-9_-]", "");
    }

    /**
     * Codes shorter than 3 characters after extraction are rejected locally. The button stays
     * disabled while checkCode runs on a background thread. Status 200 stores the code, closes the
     * login layer and loads the start page; 401 and any other value show different messages.
     */
    private void submitCode() {
        final String code = extractCode(codeInput.getText().toString());
        if (code.length() < 3) {
            loginErr.setText("اكتب الكود اللي جالك من البوت.");
            loginErr.setVisibility(View.VISIBLE);
            return;
        }
        loginBtn.setEnabled(false);
        loginErr.setText("بنتأكد من الكود...");
        loginErr.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                final int status = checkCode(code);
                runOnUiThread(new Runnable() {
                    public void run() {
                        loginBtn.setEnabled(true);
                        if (status == 200) {
                            mgrCode = code;
                            sessionChecked = true;
                            getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("mgr_code", code).apply();
                            loginErr.setVisibility(View.GONE);
                            loginLayer.setVisibility(View.GONE);
                            loadStart();
                        } else if (status == 401) {
                            loginErr.setText("الكود غلط. راجع الكود اللي جالك من البوت.");
                        } else {
                            loginErr.setText("مش قادر أوصل للسيرفر. اتأكد من النت وجرب تاني.");
                        }
                    }
                });
            }
        }).start();
    }

    // POST {k:code}. 200=الكود صح، 401=كود غلط، -1=فشل شبكة.
    private int checkCode(String code) {
        // The JSON body is built by hand; the code is filtered again so it contains no quote or
        // backslash to escape. Any non-200 status is returned unchanged. A 200 only counts as
        // success when the body, with spaces removed, contains "ok":true, so a 200 reply without
        // it returns 401.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(AUTH_URL).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("content-type", "application/json");
            String body = "{\"k\":\"" + code.replaceAll("[^A-Za-z0-9_-]", "") + "\"}";
            byte[] bytes = body.getBytes("UTF-8");
            OutputStream os = c.getOutputStream();
            os.write(bytes);
            os.close();
            int status = c.getResponseCode();
            if (status != 200) return status; // 401 أو غيره
            InputStream is = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            String resp = new String(bo.toByteArray(), "UTF-8").replace(" ", "");
            return resp.indexOf("\"ok\":true") >= 0 ? 200 : 401;
        } catch (Exception e) {
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private boolean handleUrl(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        // app://reload → إعادة تحميل الرئيسية
        if ("app".equals(scheme)) {
            if ("reload".equals(uri.getHost())) web.loadUrl(START_URL);
            return true;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            boolean sameSite = host.equals(APP_HOST) || host.equals(BASE_DOMAIN) || host.endsWith("." + BASE_DOMAIN);
            if (sameSite) return false; // خلّيه يفتح جوّا الويب فيو
            openExternal(uri); // غير كده افتحه في المتصفح
            return true;
        }
        // tel:, whatsapp:, intent: ... → ابعته للتطبيق المناسب
        openExternal(uri);
        return true;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the target in its own task. A missing handler, or any other
     * start failure, only shows a short toast.
     */
    private void openExternal(Uri uri) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Exception e) {
            Toast.makeText(this, "مش قادر أفتح اللينك ده", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fades the splash out over 220 ms. fillAfter keeps it transparent until it is set to GONE 240
     * ms later, just after the animation ends.
     */
    private void hideSplash() {
        if (contentShown || splash == null) return;
        contentShown = true;
        AlphaAnimation a = new AlphaAnimation(1f, 0f);
        a.setDuration(220);
        a.setFillAfter(true);
        splash.startAnimation(a);
        splash.postDelayed(new Runnable() {
            public void run() {
                splash.setVisibility(View.GONE);
            }
        }, 240);
    }

    /**
     * Answers the saved geolocation callback with the user's choice, again without letting WebView
     * remember it, then clears both fields. Other request codes go to the default handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_GEO) {
            if (pendingGeoCallback != null) {
                boolean ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                pendingGeoCallback.invoke(pendingGeoOrigin, ok, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Multiple picks arrive as ClipData and a single pick as getData. Cancel, or a result with no
     * URIs, sends null. The callback is always cleared afterwards so the next chooser can open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_FILE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (pendingFileCallback == null) return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                results = new Uri[count];
                for (int i = 0; i < count; i++) {
                    results[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
        }
        pendingFileCallback.onReceiveValue(results);
        pendingFileCallback = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on a native screen returns to the first tab instead of leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (nativeLayer != null && nativeLayer.getVisibility() == View.VISIBLE) {
                openTab(0);
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Otherwise Back walks the WebView history, and exits only when there is none.
            if (web != null && web.canGoBack()) {
                web.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lets onCreate restore the WebView's back/forward list after recreation instead of picking a
     * start screen again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (web != null) web.saveState(outState);
    }

    /**
     * Cookies are flushed to storage here so sessions survive if the process is killed while in
     * the background.
     */
    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    /**
     * Loads a blank page before destroying the WebView so the current page stops running first.
     */
    @Override
    protected void onDestroy() {
        if (web != null) {
            web.loadUrl("about:blank");
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Result hook for the HTTP helpers, always run on the UI thread. code is 0 and resp is null
     * when the request failed before any reply.
     */
    private interface Callback {
        void done(int code, String resp);
    }
}
