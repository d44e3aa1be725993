/*
 * Tests MainActivity under Robolectric against the game server and the billing service, reusing
 * AppStart's helpers. Each test drives the activity through its real entry points: launch, WebView
 * client callbacks, button clicks, activity results and billing listeners. It then checks the
 * address the WebView loads, the stored preferences, the images shown and the alert dialogs. The
 * server is shared and counts requests, so tests compare counts taken before and after an action.
 * Session data sits in the preferences file that storeSession fills to skip registration.
 */
package renvera.com.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvera.com.myapplication.AppStart.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import standin.GameServer;
import standin.PlayBillingService;
import util.IabResult;
import util.Inventory;
import util.Purchase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the activity is expected to load whenever a session step fails.
     */
    static final String ERROR_PAGE = "file:///android_asset/error.html";
    static final String GAME = "http://127.0.0.1:" + GameServer.PORT + "/kr/";
    static final String HOME_HEADER = "hf033768d7bcef04477d2ae89ea49e4ba";
    /**
     * Resource entry names of the tab icons in tab order: home, quests, battle, armory, army.
     * LIT[i] is expected once tab i is selected, and UNLIT[i] once another tab takes over.
     */
    static final String[] LIT = {"j9fe42408c6cdb16be08d71e296f2684e", "p18c46c95f281169907fee0a6c0348741",
            "z18c46c95f281169907fee0a6c0348741", "po1fbb262f734a6303904d5e40fde4ff1f", "eabac8057f12a19557f2a6696aa0e956"};
    static final String[] UNLIT = {"a6c241b8797f52e1e77317b96a201", "a81159df9163879c80b772e3de1d50fc4",
            "a5101e70e5a075abab1c08c7a6c39612", "f1c6e216a8f8d4f22c99e8c323a3de65", "e7b95b49658278100801c88833a52522"};
    Application app;
    PlayBillingService billing;

    @Before
    public void setUp() throws Exception {
        startGame();
        app = RuntimeEnvironment.getApplication();
        // A fresh billing service per test, so owned and paid marks do not carry over. The
        // activity reaches it only after provideBilling.
        billing = new PlayBillingService(app);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("KnightsReforgedPref", Context.MODE_PRIVATE);
    }

    void storeSession(String name, String recipient) {
        // commit() writes synchronously, so the values are in place before the activity is
        // launched.
        prefs().edit().putBoolean("loggedIn", true).putString("name", name).putString("recipient", recipient).commit();
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two lower-case hex digits per byte, the same format as the signingKey and sig values
            // checked below.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Plays the web engine finishing page, then lets the app run until it loads another address. */
    static String finish(MainActivity activity, String page) {
        // Loading about:blank first gives a known address, so the wait below ends only when the
        // activity loads something new after onPageFinished.
        activity.webView.loadUrl("about:blank");
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, page);
        runUntil(() -> !"about:blank".equals(loadedUrl(activity)));
        return loadedUrl(activity);
    }

    static int te(String url) {
        // Takes the digits after "&te=": "...&te=1735&tk=..." gives 1735. A url with no te
        // parameter is left whole by replaceAll, so parseInt throws.
        return Integer.parseInt(url.replaceAll(".*&te=(\\d+).*", "$1"));
    }

    @Test
    public void startSetsUpBillingAndWebView() {
        provideBilling(billing);
        MainActivity activity = launch();
        // Setup is expected to succeed here, and the activity's receiver must be registered for
        // purchase-update broadcasts.
        assertTrue(activity.setupSucceeded);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.android.vending.billing.PURCHASES_UPDATED"))
                .contains(activity.broadcastReceiver));
        WebSettings settings = activity.webView.getSettings();
        // The activity is expected to append " KF 32" to the default user agent.
        assertTrue(settings.getUserAgentString().endsWith(" KF 32"));
        assertTrue(settings.getJavaScriptEnabled());
    }

    @Test
    public void newSessionRegistersAndLoadsSignedGateway() {
        int before = game.requests.get();
        MainActivity activity = launch();
        // A new session is expected to cost exactly two server requests, while the stored-session
        // test below expects none.
        assertEquals(2, game.requests.get() - before);
        String name = prefs().getString("name", null);
        String recipient = prefs().getString("recipient", null);
        assertTrue(name.startsWith("knight") && !recipient.isEmpty());
        String url = loadedUrl(activity);
        assertTrue(url, url.startsWith(GAME + "gateway.php?n=" + name + "&gt=" + recipient + "&te="));
        // The address must end with a 10-character token, a 64-hex-digit signature (the size of an
        // HMAC-SHA256) and v=8.
        assertTrue(url, url.matches(".*&tk=\\w{10}&sig=[0-9a-f]{64}&v=8"));
    }

    @Test
    public void storedSessionLoadsGatewayWithoutRequest() {
        storeSession("stored", "r1");
        int before = game.requests.get();
        MainActivity activity = launch();
        assertEquals(0, game.requests.get() - before);
        assertTrue(loadedUrl(activity).startsWith(GAME + "gateway.php?n=stored&gt=r1&te="));
    }

    @Test
    public void sessionFailuresShowErrorPage() throws Exception {
        MainActivity activity = launch();
        // urlBase is swapped so that the session request triggered by finishing clearcaches.php
        // gets a bad answer.
        String[] badBases = {GAME + "register.php?_nonce=unknown", GAME + "verify.php?sku=0"}; // empty, ill-shaped
        for (String base : badBases) {
            activity.urlBase = base;
            assertEquals(ERROR_PAGE, finish(activity, GAME + "clearcaches.php"));
        }
        // Stopping the server makes the next launch's registration fail. Setting game to null lets
        // startGame build a new server in finally, so later tests still have one.
        game.stop();
        game = null;
        try {
            assertEquals(ERROR_PAGE, loadedUrl(launch()));
        } finally {
            startGame();
        }
    }

    @Test
    public void signAndLoadSignsAddressOnce() throws Exception {
        MainActivity activity = launch();
        // The signing key is expected to be the hex SHA-256 of keySeed. The sig value is expected
        // to be the hex HMAC-SHA256 of everything before "&sig=", keyed with the UTF-8 bytes of
        // that hex key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(activity.keySeed.getBytes(StandardCharsets.UTF_8));
        assertEquals(hex(key), activity.signingKey);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(activity.signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // tk is joined with "?" when the address has no query, and with "&" when it already has
        // one.
        String[][] cases = {{GAME + "home.php", "?tk="}, {GAME + "home.php?x=1", "&tk="}};
        for (String[] page : cases) {
            activity.signAndLoad(page[0]);
            String url = loadedUrl(activity);
            String address = url.substring(0, url.indexOf("&sig="));
            assertTrue(url, address.matches(java.util.regex.Pattern.quote(page[0] + page[1]) + "\\w{10}"));
            assertEquals(address + "&sig=" + hex(mac.doFinal(address.getBytes(StandardCharsets.UTF_8))) + "&v=8", url);
            // Signing an already signed address must leave it unchanged rather than adding a
            // second token.
            activity.signAndLoad(url);
            assertEquals(url, loadedUrl(activity));
        }
    }

    @Test
    public void emulatorCheckSetsParityOfTe() {
        storeSession("knight", "r");
        // te is expected to be odd on an ordinary device, and even when either the telephony check
        // or the Build check reports an emulator.
        assertEquals(1, te(loadedUrl(launch())) % 2);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperatorName("Android");
        assertEquals(0, te(loadedUrl(launch())) % 2);
        // Cleared so that only the Build fingerprint decides the third launch.
        telephony.setNetworkOperatorName("");
        String fingerprint = Build.FINGERPRINT;
        // FINGERPRINT is a static final field, so it is set by reflection and restored in finally
        // to keep later tests on the real value.
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "generic/sdk_gphone64/emu64:15");
        try {
            assertEquals(0, te(loadedUrl(launch())) % 2);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", fingerprint);
        }
    }

    @Test
    public void tabsLightTheirIconAndLoadSigned() {
        storeSession("knight", "r");
        MainActivity activity = launch();
        Button[] buttons = {activity.homeButton, activity.questsButton, activity.battleButton, activity.armoryButton, activity.armyButton};
        ImageView[] icons = {activity.homeIcon, activity.questsIcon, activity.battleIcon, activity.armoryIcon, activity.armyIcon};
        String[] pages = {"home", "quests", "battle", "armory", "army"};
        for (int i = 0; i < 5; i++) {
            // Each click should light its own icon and dim the one lit before it, which is checked
            // from the second tab on.
            buttons[i].performClick();
            assertEquals(LIT[i], imageName(activity, icons[i]));
            if (i > 0) {
                assertEquals(UNLIT[i - 1], imageName(activity, icons[i - 1]));
            }
            String url = loadedUrl(activity);
            assertTrue(url, url.matches("http://game\\.example/kr/" + pages[i] + "\\.php\\?&tk=\\w{10}&sig=[0-9a-f]{64}&v=8"));
        }
    }

    @Test
    public void pageStartSetsHeaderAndTabIcons() {
        storeSession("knight", "r");
        MainActivity activity = launch();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Each row holds a page, its expected header image, and the tab icon with its lit image,
        // or nulls for pages that have no tab.
        Object[][] pages = { // page, header, tab icon, its lit image
                {"quests.php", "q0879b527da2ad5d90915df8713ae380c", activity.questsIcon, LIT[1]},
                {"heal.php", "c7550bc6e2fd9b8201a5ca65be6a3d09", null, null},
                {"vault.php", "u23ccd2c3bf58822263ad4d2e7dae22e1", null, null},
                {"battle.php", "f033768d7bcef04477d2ae89ea49e4ba", activity.battleIcon, LIT[2]},
                {"armory.php", "d309d12f98e4b0f29097dec4176369bb", activity.armoryIcon, LIT[3]},
                {"army.php", "t5b7fad066168b6e956a9458f1dfa4482", activity.armyIcon, LIT[4]},
                {"home.php", HOME_HEADER, activity.homeIcon, LIT[0]}};
        for (Object[] page : pages) {
            client.onPageStarted(activity.webView, GAME + page[0], null);
            assertEquals(page[1], imageName(activity, activity.mainImage));
            if (page[2] != null) {
                assertEquals(page[3], imageName(activity, (ImageView) page[2]));
            }
        }
        // A page with no row of its own is expected to show the home header with the home icon
        // unlit.
        client.onPageStarted(activity.webView, GAME + "inbox.php", null);
        assertEquals(UNLIT[0], imageName(activity, activity.homeIcon));
        assertEquals(HOME_HEADER, imageName(activity, activity.mainImage));
        // With loadFinished false, a page start is expected to leave the header unchanged.
        activity.loadFinished = false;
        client.onPageStarted(activity.webView, GAME + "quests.php", null);
        assertEquals(HOME_HEADER, imageName(activity, activity.mainImage));

        // After login.php?cs=1 and a finished page, the gateway is expected to load again once 5
        // seconds pass on the looper.
        client.onPageStarted(activity.webView, GAME + "login.php?cs=1", null);
        client.onPageFinished(activity.webView, GAME + "home.php");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(loadedUrl(activity).startsWith(GAME + "gateway.php"));
        client.onPageStarted(activity.webView, GAME + "heal.php", null);
        // A second login page, reached without a finished page in between, is expected to end on
        // the error page with the home header.
        client.onPageStarted(activity.webView, GAME + "login.php?cs=1", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ERROR_PAGE, loadedUrl(activity));
        assertEquals(HOME_HEADER, imageName(activity, activity.mainImage));
    }

    @Test
    public void pageFinishedRenewsSession() {
        MainActivity activity = launch();
        String name = prefs().getString("name", null);
        // Finishing a plain clearcaches.php is expected to register a new name.
        String url = finish(activity, GAME + "clearcaches.php");
        String renewed = prefs().getString("name", null);
        assertTrue(!renewed.equals(name) && url.startsWith(GAME + "gateway.php?n=" + renewed + "&gt="));
        int before = game.requests.get();
        // With c, pa and ac parameters, the session is expected to come from the address: c=hero
        // and pa=3240000rcpt give n=hero and gt=rcpt, with no server request.
        assertTrue(finish(activity, GAME + "clearcaches.php?c=hero&pa=3240000rcpt&ac=3").startsWith(GAME + "gateway.php?n=hero&gt=rcpt&te="));
        assertTrue(finish(activity, GAME + "loggedout.php").startsWith(GAME + "gateway.php?n=hero&gt=rcpt&te="));
        assertEquals(0, game.requests.get() - before);
    }

    @Test
    public void linkTapsKeepPurchaseRecheckCounter() {
        MainActivity activity = launch();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Pairs of stored check and expected value after one tap. 0 stays 0 and 5 becomes 6, while
        // 60 is expected to be removed, so getInt falls back to -1.
        int[][] ticks = {{0, 0}, {5, 6}, {60, -1}}; // stored check, then after the tap
        for (int[] tick : ticks) {
            prefs().edit().putInt("check", tick[0]).commit();
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, GAME + "home.php"));
            assertEquals(tick[1], prefs().getInt("check", -1));
            assertTrue(loadedUrl(activity).startsWith(GAME + "home.php?tk="));
        }
        // With check at 6 and a pending pd token and sku stored, the next tap is expected to lead
        // to reward.php and then remove check.
        prefs().edit().putInt("check", 6).putString("pd", "token").putInt("sku", 1).commit();
        client.shouldOverrideUrlLoading(activity.webView, GAME + "home.php");
        runUntil(() -> loadedUrl(activity).startsWith(GAME + "reward.php?tk="));
        assertFalse(prefs().contains("check"));
    }

    @Test
    public void purchaseWithoutBillingAlerts() {
        MainActivity activity = launch();
        // No billing service is registered here, so setup fails and the buy link is expected to
        // show the setup alert.
        activity.signAndLoad(GAME + "shop.php?buy1=true&p_nonce=1");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Knights Reforged Error:", shadowOf(alert).getTitle());
        assertEquals("Error with InApp setup. Unable to purchase points on device.", shadowOf(alert).getMessage());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    }

    static boolean billingIdle(MainActivity activity) {
        // Reads IabHelper's asyncOperation by reflection; null means no billing operation is
        // running.
        return ReflectionHelpers.getField(activity.billingHelper, "asyncOperation") == null;
    }

    @Test
    public void purchaseFlowAnswersThroughActivityResult() throws Exception {
        provideBilling(billing);
        MainActivity activity = launch();
        String[] skus = {"10ap", "80ap", "360ap", "1000ap"};
        // Only 360ap is marked paid, and its result is expected to fail the signature check.
        // Unpaid 80ap is expected to fail as a purchase problem, and the two cancelled rounds show
        // no alert.
        String[] alerts = {null, "Error #52 IabResult: Problem purchasing item.", "Error #52 IabResult: Signature verification failed.", null};
        billing.markPaid("360ap");
        for (int n = 1; n <= 4; n++) {
            // Waits for the previous operation to end, since a new purchase flow would otherwise
            // throw IabAsyncInProgressException.
            runUntil(() -> billingIdle(activity));
            // Reset so that alertMessage only sees a dialog from this round.
            ShadowAlertDialog.reset();
            activity.signAndLoad(GAME + "shop.php?buy" + n + "=true&p_nonce=1");
            ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
            String sku = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent().getStringExtra("sku");
            assertEquals(skus[n - 1], sku);
            if (alerts[n - 1] == null) {
                // Cancelled rounds pass null data; handleActivityResult reports the cancel before
                // it reads data.
                activity.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
            } else {
                activity.onActivityResult(request.requestCode, Activity.RESULT_OK, billing.purchaseScreenResult(sku));
            }
            String alert = alertMessage();
            assertTrue(alert, alerts[n - 1] == null ? alert == null : alert.startsWith(alerts[n - 1]));
        }
    }

    @Test
    public void finishedPurchaseIsConsumedVerifiedAndRewarded() throws Exception {
        provideBilling(billing);
        MainActivity activity = launch();
        runUntil(() -> billingIdle(activity));
        // Calls the activity's purchase listener directly with a success result, skipping the
        // purchase screen.
        activity.purchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(billing.markOwned("80ap")));
        runUntil(() -> loadedUrl(activity).startsWith(GAME + "reward.php?tk="));
        assertFalse(billing.owns("80ap"));
        // 80ap is the second of the four skus, hence 2.
        assertEquals(2, prefs().getInt("sku", -1));
    }

    @Test
    public void ownedItemsAreConsumedOneOperationAtATime() throws Exception {
        billing.markOwned("360ap");
        provideBilling(billing);
        MainActivity activity = launch();
        runUntil(() -> billingIdle(activity));
        assertTrue(billing.owns("360ap")); // not signed with the app's key: setup's query refuses it
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase(billing.markOwned("10ap")));
        // Two owned items listed with a success result check that consuming them runs one
        // operation at a time.
        inventory.addPurchase(new Purchase(billing.markOwned("80ap")));
        activity.queryListener.onQueryInventoryFinished(new IabResult(0, "Success"), inventory);
        // Only one consume can be running, so the alert for the item whose consume could not start
        // is expected.
        assertEquals("Error consuming purchase.", alertMessage());
        activity.receivedBroadcast();
        // A broadcast that arrives while the consume still runs is expected to report Error #49
        // instead of refreshing.
        assertEquals("Error #49", alertMessage());
        // The first item is consumed; the second stays owned.
        runUntil(() -> !billing.owns("10ap") && billingIdle(activity));
        assertTrue(billing.owns("80ap"));
        activity.broadcastReceiver.onReceive(app, new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // Once the helper is idle, a purchase-update broadcast through the receiver is expected to
        // start an inventory refresh.
        assertEquals("refresh inventory", ReflectionHelpers.getField(activity.billingHelper, "asyncOperation"));
    }
}
