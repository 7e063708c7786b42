/*
 * Drives the signup, login, claim, shop setup and bookings flows through the native screens
 * against the stub, which one class-wide start and stop share. Replies arrive asynchronously, so
 * any step after a request waits through Ui.waitFor or loaded, which idle the main looper until
 * the text or load appears. Fixed phones and passwords must match accounts in the stub's seed,
 * while newPhone gives fresh numbers so signups do not collide.
 */
package com.brivoto.ehgzly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that talk to the booking API, against stubs/BookingApi.java and its seed. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final Random RND = new Random();

    @BeforeClass
    public static void startStub() throws Exception {
        Stub.start();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        Stub.stop();
    }

    private static String newPhone() {
        // 10000000 plus a value below 89999999 always has eight digits, so the result is 010 plus
        // eight digits, eleven in all.
        return "010" + (10000000 + RND.nextInt(89999999));
    }

    /**
     * The start loads no page, so the first non-null URL is the one the flow opened.
     */
    private static String loaded(MainActivity a) throws InterruptedException {
        Ui.waitFor(a, () -> Ui.web(a).getLastLoadedUrl() != null);
        return Ui.web(a).getLastLoadedUrl();
    }

    private static void fillOwnerForm(MainActivity a, String phone, String pass) {
        Ui.tap(a, "سجّل كصاحب محل");
        Ui.type(a, "رقم الموبايل", phone);
        Ui.type(a, "كلمة السر", pass);
        Ui.tap(a, "سجّل محلك");
    }

    private static void customerLogin(MainActivity a, String phone, String pass) {
        Ui.tap(a, "سجّل كعميل");
        Ui.tap(a, "عندي حساب — دخول");
        Ui.type(a, "رقم الموبايل", phone);
        Ui.type(a, "كلمة السر", pass);
        Ui.tap(a, "دخول");
    }

    @Test
    public void ownerSignupOpensTheDashboardAndASecondOneIsRefused() throws Exception {
        MainActivity a = Ui.start();
        String phone = newPhone();
        fillOwnerForm(a, "0101", "salon123");
        // Checked with no wait, so a four-digit phone is refused before any request.
        assertTrue(Ui.texts(a).contains("اكتب رقم موبايل صح"));
        Ui.type(a, "رقم الموبايل", phone);
        Ui.type(a, "كلمة السر", "salonxyz");
        Ui.tap(a, "سجّل محلك");
        // salonxyz is refused with no wait, before any request.
        assertTrue(Ui.texts(a).contains("كلمة السر ٧ حروف"));
        Ui.type(a, "كلمة السر", "salon123");
        Ui.tap(a, "سجّل محلك");
        String url = loaded(a);
        // The dashboard link carries a slug of 4 to 12 lowercase letters or digits and a key in k,
        // and is stored as manage_url with mode owner.
        assertTrue(url, url.matches("https://api\\.salon-book\\.example/s/[a-z0-9]{4,12}/app\\?k=\\w+"));
        assertEquals(url, Ui.prefs().getString("manage_url", ""));
        assertEquals("owner", Ui.prefs().getString("mode", ""));
        assertEquals(View.VISIBLE, a.findViewById(R.id.navBar).getVisibility());

        // Clearing the preferences brings the welcome screen back; the stub then refuses the same
        // phone a second time.
        Ui.prefs().edit().clear().commit();
        MainActivity b = Ui.start();
        fillOwnerForm(b, phone, "salon123");
        Ui.waitFor(b, () -> Ui.texts(b).contains("متسجل قبل كده"));
    }

    @Test
    public void ownerLoginTellsAWrongPasswordThenSignsIn() throws Exception {
        MainActivity a = Ui.start();
        Ui.tap(a, "سجّل كصاحب محل");
        Ui.tap(a, "عندك حساب؟ ادخل");
        // This phone with noor2024 is a seeded owner, whose dashboard link the last line expects.
        Ui.type(a, "موبايل المحل", "01055556666");
        Ui.type(a, "كلمة السر", "wrong123");
        Ui.tap(a, "دخول");
        Ui.waitFor(a, () -> Ui.texts(a).contains("الباسورد غلط"));
        Ui.type(a, "كلمة السر", "noor2024");
        Ui.tap(a, "دخول");
        assertEquals(Ui.BASE + "/s/noor22/app?k=Kn00r22seed", loaded(a));
    }

    @Test
    public void claimOfAShopMadeBeforeTheAppEndsOnItsDashboard() throws Exception {
        MainActivity a = Ui.start();
        // This phone belongs to a shop the seed already holds, so signup answers with a message
        // and a code button instead of a dashboard.
        fillOwnerForm(a, "01011112222", "hamdy123");
        Ui.waitFor(a, () -> Ui.texts(a).contains("محلك موجود بالفعل"));
        Ui.tap(a, "ابعتلي كود على تلجرام");
        Ui.waitFor(a, () -> Ui.texts(a).contains("الكود وصل"));
        // The code is read from the stub's printed output.
        String code = Stub.last("claim code for 01011112222: ");
        // Changes only the first digit, 1 to 2 and anything else to 1, so the code keeps its
        // length but is surely wrong.
        Ui.type(a, "الكود (٦ أرقام)", (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        Ui.type(a, "كلمة السر", "hamdy123");
        Ui.tap(a, "فعّل ودخل");
        Ui.waitFor(a, () -> Ui.texts(a).contains("الكود غلط أو انتهى. اطلب كود جديد."));
        Ui.type(a, "الكود (٦ أرقام)", code);
        Ui.tap(a, "فعّل ودخل");
        assertEquals(Ui.BASE + "/s/hamdy01/app?k=Kh4mdy01seed", loaded(a));
    }

    @Test
    public void shopSetupWritesNameCityAndServicesThenReloads() throws Exception {
        MainActivity a = Ui.start();
        fillOwnerForm(a, newPhone(), "salon123");
        // Strips everything up to /s/ and from /app on: .../s/ab12/app?k=x gives ab12.
        String slug = loaded(a).replaceAll(".*/s/|/app.*", "");
        // Finishing the dashboard page shows the setup card.
        Ui.finishPage(a);
        View card = a.findViewById(R.id.topCard);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        Ui.type(a, "اسم المحل", "صالون الأمل");
        Ui.tap(a, "التالي");
        Ui.waitFor(a, () -> Ui.texts(a).contains("المحافظة والمدينة"));
        Ui.type(a, "المدينة أو الحي", "شبرا");
        Ui.tap(a, "التالي");
        Ui.waitFor(a, () -> Ui.texts(a).contains("ذقن — 40 جنيه"));
        Ui.tap(a, "قص شعر — 80 جنيه");
        Ui.tap(a, "ذقن — 40 جنيه");
        Ui.tap(a, "خلص");
        // A saved profile reloads the dashboard once and hides the card.
        Ui.waitFor(a, () -> Ui.web(a).getReloadInvocations() == 1);
        assertEquals(View.GONE, card.getVisibility());
        // The stub prints the saved shop as JSON after this prefix.
        JSONObject shop = new JSONObject(Stub.last("shop " + slug + ": "));
        assertEquals("صالون الأمل", shop.getString("name"));
        assertEquals("شبرا", shop.getString("city"));
        JSONArray services = shop.getJSONArray("services");
        assertEquals(2, services.length());
        assertEquals("ذقن", services.getJSONObject(1).getString("n"));
        // Services keep the tap order, so the second tapped service sits at index 1, with 15
        // minutes.
        assertEquals(15, services.getJSONObject(1).getInt("m"));

        // The same slug with a key the stub never issued: the save fails, shows the retry message,
        // leaves profile_done unset and does not reload.
        Ui.prefs().edit().clear().putString("manage_url", Ui.BASE + "/s/" + slug + "/app?k=old").commit();
        MainActivity b = Ui.start();
        Ui.finishPage(b);
        b.findViewById(R.id.topCard).performClick();
        Ui.tap(b, "التالي");
        Ui.waitFor(b, () -> Ui.texts(b).contains("المحافظة والمدينة"));
        Ui.tap(b, "التالي");
        Ui.waitFor(b, () -> Ui.texts(b).contains("ذقن — 40 جنيه"));
        Ui.tap(b, "ذقن — 40 جنيه");
        Ui.tap(b, "خلص");
        Ui.waitFor(b, () -> Ui.texts(b).contains("مقدرناش نحفظ. جرب تاني."));
        assertFalse(Ui.prefs().getBoolean("profile_done", false));
        assertEquals(0, Ui.web(b).getReloadInvocations());
    }

    @Test
    public void customerSignupOpensTheStartPage() throws Exception {
        MainActivity a = Ui.start();
        Ui.tap(a, "سجّل كعميل");
        Ui.type(a, "رقم الموبايل", newPhone());
        Ui.type(a, "كلمة السر", "client123");
        Ui.tap(a, "سجّل");
        assertEquals(Ui.BASE + "/d?list=1", loaded(a));
        // Customer signup stores a session and customer mode and opens START.
        assertTrue(Ui.prefs().getString("cust_sess", "").length() > 0);
        assertEquals("customer", Ui.prefs().getString("mode", ""));
    }

    @Test
    public void customerLoginTellsAWrongPassword() throws Exception {
        MainActivity a = Ui.start();
        customerLogin(a, "01233334444", "wrong123");
        Ui.waitFor(a, () -> Ui.texts(a).contains("الرقم أو كلمة السر مش مظبوطين"));
    }

    @Test
    public void bookingsShowACardEachAndAnUnknownSessionIsDropped() throws Exception {
        MainActivity a = Ui.start();
        customerLogin(a, "01233334444", "karim2024");
        loaded(a);
        Ui.tab(a, "حجوزاتي");
        // This seeded customer holds two bookings, each shown as one card.
        Ui.waitFor(a, () -> Ui.texts(a).contains("عندك 2 حجز"));
        assertTrue(Ui.texts(a).contains("صالون النور\nقص شعر — 80 جنيه\n2026-12-20 18:30\nمؤكد\n"));
        // Counts cards by the price line each contains.
        assertEquals(2, Ui.views(a).stream().filter(t -> t.getText().toString().contains(" جنيه\n")).count());

        // A session the stub does not know makes the tab ask for login and drops cust_sess.
        Ui.prefs().edit().putString("cust_sess", "gone").commit();
        MainActivity b = Ui.start();
        Ui.tab(b, "حجوزاتي");
        Ui.waitFor(b, () -> Ui.texts(b).contains("سجّل دخولك عشان تشوف حجوزاتك."));
        assertFalse(Ui.prefs().contains("cust_sess"));
    }
}
