package renvera.com.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvera.com.myapplication.AppStart.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.GameServer;
import standin.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ERROR_PAGE = "file:///android_asset/error.html";
    static final String GAME = "http://127.0.0.1:" + GameServer.PORT + "/kr/";
    Application app;
    PlayBillingService billing;

    @Before
    public void setUp() throws Exception {
        startGame();
        app = RuntimeEnvironment.getApplication();
        billing = new PlayBillingService(app);
        provideBilling(billing);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("KnightsReforgedPref", Context.MODE_PRIVATE);
    }

    void storeSession(String name, String recipient) {
        prefs().edit().putBoolean("loggedIn", true).putString("name", name).putString("recipient", recipient).commit();
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static int te(String url) {
        return Integer.parseInt(url.replaceAll(".*&te=(\\d+).*", "$1"));
    }

    @Test
    public void startSetsUpBillingAndWebView() {
        MainActivity activity = launch();
        assertTrue(activity.setupSucceeded);
        assertTrue(shadowOf(app).getReceiversForIntent(new android.content.Intent("com.android.vending.billing.PURCHASES_UPDATED"))
                .contains(activity.broadcastReceiver));
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getUserAgentString().endsWith(" KF 32"));
        assertTrue(settings.getJavaScriptEnabled());
    }

    @Test
    public void newSessionRegistersAndLoadsSignedGateway() {
        int before = game.requests.get();
        MainActivity activity = launch();
        assertEquals(2, game.requests.get() - before);
        String name = prefs().getString("name", null);
        String recipient = prefs().getString("recipient", null);
        assertTrue(name.startsWith("knight") && !recipient.isEmpty());
        String url = loadedUrl(activity);
        assertTrue(url, url.startsWith(GAME + "gateway.php?n=" + name + "&gt=" + recipient + "&te="));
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
        String[] badBases = {GAME + "register.php?_nonce=unknown", GAME + "verify.php?sku=0"}; // empty, ill-shaped
        for (String base : badBases) {
            activity.urlBase = base;
            activity.webView.loadUrl("about:blank");
            shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, GAME + "clearcaches.php");
            runUntil(() -> ERROR_PAGE.equals(loadedUrl(activity)));
        }
        game.stop();
        game = null;
        try {
            assertEquals(ERROR_PAGE, loadedUrl(launch()));
        } finally {
            startGame();
        }
    }

    @Test
    public void appeSignsAddressOnce() throws Exception {
        MainActivity activity = launch();
        byte[] key = MessageDigest.getInstance("SHA-256").digest(activity.imagePath.getBytes(StandardCharsets.UTF_8));
        assertEquals(hex(key), activity.envValue);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(activity.envValue.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String[][] cases = {{GAME + "home.php", "?tk="}, {GAME + "home.php?x=1", "&tk="}};
        for (String[] page : cases) {
            activity.appe(page[0]);
            String url = loadedUrl(activity);
            String address = url.substring(0, url.indexOf("&sig="));
            assertTrue(url, address.matches(java.util.regex.Pattern.quote(page[0] + page[1]) + "\\w{10}"));
            assertEquals(address + "&sig=" + hex(mac.doFinal(address.getBytes(StandardCharsets.UTF_8))) + "&v=8", url);
            activity.appe(url);
            assertEquals(url, loadedUrl(activity));
        }
    }

    @Test
    public void emulatorCheckSetsParityOfTe() {
        storeSession("knight", "r");
        assertEquals(1, te(loadedUrl(launch())) % 2);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Android");
        assertEquals(0, te(loadedUrl(launch())) % 2);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("");
        String fingerprint = Build.FINGERPRINT;
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "generic/sdk_gphone64/emu64:15");
        try {
            assertEquals(0, te(loadedUrl(launch())) % 2);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", fingerprint);
        }
    }
}
