/*
 * Hosts a web game in a WebView and signs every URL it loads with a value from native code, while
 * running in-app purchases whose tokens it reports to a server. onCreate turns a table of encoded
 * strings into URL pieces and preference keys, sets up billing, the tab buttons, the WebView
 * client and emulator detection, and then starts SessionFetchTask. That task either asks the
 * server for a session or builds a gateway URL from a stored name and recipient. All navigation
 * goes through signAndLoad. Purchases run from launchPurchase through purchaseListener and
 * consumeListener, which store the token and a sku code in private preferences that
 * PurchaseVerifyTask later reads.
 */
package renvera.com.myapplication;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import util.Background;
import util.EmulatorDetector;
import util.IabBroadcastReceiver;
import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Shared generator used only by fetchSession to draw the parity-coded "te" value; randomToken
     * creates its own Random on each call.
     */
    Random random = new Random();
    public WebView webView;
    /**
     * Set by SessionFetchTask.onPostExecute on both its success and error branches; until then
     * onPageStarted ignores quests.php and leaves the tab bar alone.
     */
    public boolean loadFinished = false;

    /**
     * Implemented in the library loaded by the static block; onCreate calls it once on keySeed to
     * produce signingKey.
     */
    public native String getEnv(String text);
    String signingKey;

    public native String getEna(String text);
    static final String TAG = "AAA";

    /**
     * Highlighted tab, 1 to 5 for home, quests, battle, armory and army; 0 means none, which
     * resetButtons treats as a no-op.
     */
    int selectedTab = 0;
    /**
     * Raised when a login.php?cs= page starts and cleared when a home.php page finishes; a
     * runnable posted with a five-second delay shows the error page only if the flag is still
     * raised when it runs.
     */
    boolean errorPending = false;

    /**
     * These four flags are set by queryListener from the inventory; each true flag starts
     * consumption of the matching SKU.
     */
    boolean ap10istrue = false;
    boolean ap80istrue = false;
    boolean ap360istrue = false;
    boolean ap1000istrue = false;
    String buffer = "";
    /**
     * These strings are filled in onCreate from the encoded table. If decoding throws, they keep
     * their empty defaults, so later URLs and preference keys are built from empty strings.
     */
    String keySeed = "";
    String urlBase = "";
    String urlPrefix = "";
    String gatewayUrl = "";
    String rewardUrl = "";
    String verifyUrl = "";
    String verifySeparator = "";
    String recipientKey = "";
    String nameKey = "";
    String loggedInKey = "";
    String urlSuffix = "";
    String urlSuffixAlt = "";
    String urlTail = "";

    /**
     * The main image and the five tab icons are swapped by onPageStarted, onClick and resetButtons
     * as pages change.
     */
    ImageView mainImage;
    Button homeButton;
    Button questsButton;
    Button battleButton;
    Button armoryButton;
    Button armyButton;

    ImageView homeIcon;
    ImageView questsIcon;
    ImageView battleIcon;
    ImageView armoryIcon;
    ImageView armyIcon;

    static {
        // Runs when the class is initialised, so the library behind getEnv, getEna and cout is
        // loaded before any instance can call those methods.
        System.loadLibrary("cstdlibb");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // Thirteen entries of colon-separated segments. Index 12 yields the key seed, and
            // indices 0 to 11 yield the URL pieces and preference keys in the order they are
            // assigned below.
            String[] encdBgs = {"GgYcG5ejy1KLEAwtgOhqIA==:Wu8rhfw/awcdXTeEKYr3yJ6X9WYJW1QjUKZu2gOdveI=:iaC3GtS6J3bYiezPs4YV3cIM42b5JoUowfyoGruQDq4GfxQNmqfbqOCeHLq1f/va","9uTZMoORgmRj1A5Ox10cpA==:/GyhotFhbXK7W6xyK/uVfBqBFLQ80Lv2UNsZwCG5N/Y=:hWh6YfieP1R6OzG0VYX2HtDsieClyDlgZoSJ/nati1Hyw6O8tbLuZZQjziemOssf","+dW9QAWOzqu+49RKY+sOvQ==:9W9t2VzxLh2OElxUsk54BRLOYl1oKfa79xo7+5R2Wio=:rObFTS3A1QP86ErWZ5OxzlPFwBnpUedH8tWrNZ2usIM7Vf97FjmS4O05jVCJ+zTLF6x6W4rmTCttTS13oEXWBg==","PTaGkzIUGVpHrwQVOkY4jA==:Z1kfOuzFhmUczvJRpqkAlKPcyHMffwGD578Ew75Lka0=:v2dFI7Izoed8DfmOd4gJkMmyYr7MeBOaHFRgj/SMe1os/7NmQ5vzM20k6j5+3oL/","ApyGodKMdmh4wCwXCsdq0Q==:82O1SVxgsjoKoVrD6WSZr9+4sA/fxSbMM9eIe2+bmUs=:oOWFhFRo1clN8Sp1kTFdrTmbzS+2NAjZBsWIEpmQi+5+LWmNOo3pXf787Y4qRsIcZhT/HTUNhZkc2jjO+B6luw==","AHjXvhbzydHLj1glvqbTXA==:LqKUTdpWnOv0ywpMwnErr6EtGoE7Qb8hZzAsvDOI2HM=:62oC4G9HdPJLBIjBl/d/jA==","txswJlgvh4oav/o8rl2jhQ==:nnwiKPNBodEQKtUeNcg/dnTJkdFQ2l6bQUYv/bjaSRE=:1C69mBeX2j853fhVDSsV7A==","jSc1ae12yXKVbcexyVPdBw==:3QoJvqVPzUC7K/z9oAxRTyNN2MkwIjsZ07MVywodF4Q=:RhbWVrzmvFN3MUM/01sMSQ==","JjIdEH9ejZ8HHxNkbdUH3A==:mS+lefSfKjC1HbnqzF2fPt/aIdXYw55V11mm4T5/Nog=:jqGLibrTLmBBPXyjiO9iFw==","sRsQeu7258ApsCZjjGO2kQ==:8/SbS6U7VTt2DwsBul2/C9GO6Q/SwUcsh6fdnQFBLoA=:0qs6lVVIOct5zSI6VLCqHA==","LW/JZpjqkYG8q9SdRENppw==:smLXCXcV9ECghFSIA3OQLCsKMVYEDCTz7wQzcFKQrlo=:DNPakEQfIAIoT0iWLJQMBQ==","7cc2dnlUjPit7glh8A1YVw==:XwJ05ZKQu0TCWnS7NiyNTtM5w17is4Bk502xXBGOmek=:KC56IOMifhRK/Y5+RT4mEQ==","9JMWW2uNknfE2Em/7TzoiA==:7UAokpV9rOfXiw0TOuoYVaVNYC70pcxiYcsBjM320w8=:CBP0thbzOel9b/tWTMX5vQ=="};
            Background.boolean_[] encResult = new Background.boolean_[13];

            // The bound of 13 must match the table; if the table were shorter, the index would go
            // out of range and the outer catch would report it.
            for (int i = 0; i < 13; i++) {
                encResult[i] = new Background.boolean_(encdBgs[i]);
            }
            try {
                // A single key object built from one encoded string is passed to every loadImage
                // call below.
                Background.imgpath ones = Background.keyds("bNid1Jkkf5YM74QzDTIyaw==:AmoUi3ab3DTBbT6XRP8c7zEYA4bg/zwovKmlr11J/04=");

                keySeed = Background.loadImage(encResult[12], ones);
                urlBase = Background.loadImage(encResult[0], ones);
                urlPrefix = Background.loadImage(encResult[1], ones);
                gatewayUrl = Background.loadImage(encResult[2], ones);
                rewardUrl = Background.loadImage(encResult[3], ones);
                verifyUrl = Background.loadImage(encResult[4], ones);
                verifySeparator = Background.loadImage(encResult[5], ones);
                recipientKey = Background.loadImage(encResult[6], ones);
                nameKey = Background.loadImage(encResult[7], ones);
                loggedInKey = Background.loadImage(encResult[8], ones);
                urlSuffix = Background.loadImage(encResult[9], ones);
                urlSuffixAlt = Background.loadImage(encResult[10], ones);
                urlTail = Background.loadImage(encResult[11], ones);

                SharedPreferences sharedPref = getSharedPreferences("KnightsReforgedPref", MODE_PRIVATE);
                Map<String, ?> prefs = sharedPref.getAll();
                for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                }
            } catch (Exception e) {
                // Every failure is reported twice through complain, first with a short message and
                // then with the full stack trace. onCreate then continues with whichever fields
                // were already assigned.
                complain("Unable to load background images");

                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String crashData = "Error #80, crashing - " + e.toString() + errors.toString();
                complain(crashData);
                Log.i(TAG, e.toString());
            }
        } catch (Exception e) {
            complain("Unknown error loading background images ");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String crashData = "Error #80 " + e.toString() + errors.toString();
            complain(crashData);
        }

        // The layout is set only after decoding, so any error dialogs above are created before the
        // content view exists.
        setContentView(R.layout.activity_main);

        // signingKey is derived once and used by every cout call. It must exist before the session
        // fetch at the end of onCreate and before any navigation.
        signingKey = getEnv(keySeed);

        Log.i(TAG, "Creating IAB helper.");

        // Every billing callback below checks billingHelper for null before using it.
        billingHelper = new IabHelper(this, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmWXxKG+Jixc20tkMbgmdP5zpHcicDky1voq/lpEfy/TLpFtgHJAEKO1NANa6prkURZJ6lV8EPSDXyS9lcQYMySm9ZbGCnI4n41NKJP0CEgwSBjc2AckeZfLGUlCVsxjQMYoqGn1RmkOk+a41JkUso/TYVZUDHPlK/pBmSoKwrdt2Zcc8L9HGOuh26F5d8VpaZkfKAbX87CS2Q4xpNXNpalDvPNoHLZwLPfdAFLNmrkvFxR1XaHfx0XeI8t+JBInru3iGve4mac6GKDEWFzD0+3FeufROD5kuQf9xZc86BVwSaj8WlW09vCaz8tPoXLyZrfBgI4u+pRuIrEeqty1HEQIDAQAB");
        // enable debug logging
        billingHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.i(TAG, "Starting setup.");
        // Setup finishes asynchronously. A successful result sets setupSucceeded, which
        // launchPurchase requires. It also registers for PURCHASES_UPDATED so that
        // receivedBroadcast queries the inventory again, and it queries the inventory once now so
        // owned, unconsumed items get consumed.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.i(TAG, "We got to setupfinished");
                if (!result.isSuccess()) {
                    Log.i(TAG, "We got to setupfinished");
                    return;
                }
                setupSucceeded = true;
                if (billingHelper == null) return;
                // Register for purchase update broadcasts, then query the inventory.
                broadcastReceiver = new IabBroadcastReceiver(MainActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);
                try {
                    // If another helper operation is already running, the query is skipped without
                    // any report.
                    billingHelper.queryInventoryAsync(queryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                }
            }
        });

        // The five tab icons, in tab order 1 to 5; resetButtons and the highlight code index them
        // by selectedTab.
        homeIcon = findViewById(R.id.imageView1);
        questsIcon = findViewById(R.id.imageView2);
        battleIcon = findViewById(R.id.imageView3);
        armoryIcon = findViewById(R.id.imageView4);
        armyIcon = findViewById(R.id.imageView5);

        mainImage = findViewById(R.id.imageView);
        mainImage.setImageResource(R.drawable.f6ed89031a3809cb0a0e996817c1d950);

        homeButton = findViewById(R.id.button);
        homeButton.setOnClickListener(this);
        questsButton = findViewById(R.id.button2);
        questsButton.setOnClickListener(this);
        battleButton = findViewById(R.id.button3);
        battleButton.setOnClickListener(this);
        armoryButton = findViewById(R.id.button4);
        armoryButton.setOnClickListener(this);
        armyButton = findViewById(R.id.button5);
        armyButton.setOnClickListener(this);

        webView = findViewById(R.id.webView);
        // Cached pages are dropped on every launch, so each page is requested from the server
        // again.
        webView.clearCache(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = webView.getSettings();
        String ua = webSettings.getUserAgentString();
        webSettings.setJavaScriptEnabled(true);
        // Every request from this WebView carries the default user agent followed by " KF 32".
        webSettings.setUserAgentString(ua.concat(" KF 32"));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "Processing " + url);
                SharedPreferences sharedPref = getSharedPreferences("KnightsReforgedPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                Integer validationTicks = sharedPref.getInt("check", -1);
                if (validationTicks > 0) {
                    if(validationTicks < 60) {
                        if(validationTicks % 6 == 0) {
                            new PurchaseVerifyTask().execute();
                        } else {
                            editor.putInt("check", validationTicks + 1);
                            editor.commit();
                        }
                    } else {
                        editor.putInt("check", -1);
                        editor.commit();
                    }
                }
                signAndLoad(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // Finishing home.php cancels any pending login error timer started in
                // onPageStarted.
                if (url.contains("home.php")) {
                    errorPending = false;
                }
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                // A clearcaches.php page wipes every stored preference, including login state and
                // any pending purchase check. Login data may then be restored from the URL, and a
                // new session fetch is started.
                if (url.contains("/clearcaches.php")) {
                    SharedPreferences sharedPref = getSharedPreferences("KnightsReforgedPref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.clear();
                    editor.commit();

                    if(url.contains("/clearcaches.php?c=") && url.contains("&ac=3") && url.contains("&pa=324")) {
                        // The offset 18 is the length of "clearcaches.php?c=". The offset of 11
                        // skips "&pa=324" and four more characters, so the parameters must appear
                        // in the order c, pa, ac. For example,
                        // ".../clearcaches.php?c=bob&pa=324&rr=abc&ac=3" yields name "bob" and
                        // recipient "abc".
                        String name = url.substring(url.indexOf("clearcaches.php?c=") + 18, url.indexOf("&pa=324"));
                        String recipient = url.substring(url.indexOf("&pa=324") + 11, url.indexOf("&ac=3"));
                        // The same editor is reused after the clear was committed; the login
                        // fields are written only when both name and recipient are non-empty.
                        if(!name.isEmpty() && !recipient.isEmpty()) {
                            editor.putString(recipientKey, recipient);
                            editor.putString(nameKey, name);
                            editor.putBoolean(loggedInKey, true);
                            editor.commit();
                        }
                    }


                    // With loggedInKey now stored as true, this fetch goes straight to the gateway
                    // URL; after the clear alone, it asks the server for a session again.
                    new SessionFetchTask().execute();
                } else if(url.contains("loggedout.php")) {
                    new SessionFetchTask().execute();
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The first matching branch wins. Quests, battle, armory, army and home move the
                // highlight to their tab, heal and vault change only the main image, and any other
                // URL un-highlights the current tab but leaves selectedTab as it was.
                if (url.contains("quests.php") && loadFinished) {

                    mainImage.setImageResource(R.drawable.q0879b527da2ad5d90915df8713ae380c);
                    resetButtons(selectedTab);
                    selectedTab = 2;
                    questsIcon.setImageResource(R.drawable.p18c46c95f281169907fee0a6c0348741);
                } else if (url.contains("heal.php")) {
                    mainImage.setImageResource(R.drawable.c7550bc6e2fd9b8201a5ca65be6a3d09);
                } else if (url.contains("vault.php")) {
                    mainImage.setImageResource(R.drawable.u23ccd2c3bf58822263ad4d2e7dae22e1);
                } else if (url.contains("battle.php")) {
                    mainImage.setImageResource(R.drawable.f033768d7bcef04477d2ae89ea49e4ba);
                    resetButtons(selectedTab);
                    selectedTab = 3;
                    battleIcon.setImageResource(R.drawable.z18c46c95f281169907fee0a6c0348741);
                } else if (url.contains("armory.php")) {
                    mainImage.setImageResource(R.drawable.d309d12f98e4b0f29097dec4176369bb);
                    resetButtons(selectedTab);
                    selectedTab = 4;
                    armoryIcon.setImageResource(R.drawable.po1fbb262f734a6303904d5e40fde4ff1f);
                } else if (url.contains("army.php")) {
                    mainImage.setImageResource(R.drawable.t5b7fad066168b6e956a9458f1dfa4482);
                    resetButtons(selectedTab);
                    selectedTab = 5;
                    armyIcon.setImageResource(R.drawable.eabac8057f12a19557f2a6696aa0e956);
                } else if(url.contains("login.php?cs=")) {
                    errorPending = true;
                    // onPageStarted runs on the UI thread, so this Handler is bound to the main
                    // looper and the delayed runnable may touch the views.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if(errorPending) {
                                webView.loadUrl("file:///android_asset/error.html");
                                mainImage.setImageResource(R.drawable.hf033768d7bcef04477d2ae89ea49e4ba);
                            }
                        }
                    }, 5000);
                } else if (url.contains("home.php")) {
                    resetButtons(selectedTab);
                    selectedTab = 1;
                    homeIcon.setImageResource(R.drawable.j9fe42408c6cdb16be08d71e296f2684e);
                    mainImage.setImageResource(R.drawable.hf033768d7bcef04477d2ae89ea49e4ba);
                } else {
                    resetButtons(selectedTab);
                    mainImage.setImageResource(R.drawable.hf033768d7bcef04477d2ae89ea49e4ba);
                }
            }
        });

        // The detection result arrives asynchronously into detected. A session fetch that finishes
        // first sees the field's default of false.
        EmulatorDetector.with(this).setCheckTelephony(true).setDebug(true).detect(new EmulatorDetector.OnEmulatorDetectorListener() {
            @Override
            public void onResult(boolean found) {
                detected = found;
            }
        });

        // The first session fetch starts only after the WebView client and all view fields are
        // set, because onPostExecute loads a page through them.
        new SessionFetchTask().execute();
    }

    /**
     * doInBackground runs fetchSession off the UI thread. resultCode -1 or -2 makes onPostExecute
     * show the error page; otherwise resultUrl is loaded. The Integer that fetchSession returns is
     * never read.
     */
    private class SessionFetchTask extends AsyncTask<String, Integer, Integer> {

        String resultUrl;
        Integer resultCode = 1;

        @Override
        protected Integer doInBackground(String ... args) {
            return fetchSession();
        }

        /**
         * Without a stored login, two signed requests are made to the server; with one, the
         * gateway URL is built locally from stored values.
         */
        protected Integer fetchSession() {
            SharedPreferences sharedPref = getSharedPreferences("KnightsReforgedPref", MODE_PRIVATE);
            Boolean isLoggedIn = sharedPref.getBoolean(loggedInKey, false);
            if (!isLoggedIn) {
                try {
                    // The same scheme as signAndLoad: the base URL plus the alternate suffix and a
                    // random token, with the cout signature appended after urlTail.
                    String sessionUrl = urlBase + urlSuffixAlt + randomToken();

                    String signature = cout(sessionUrl, signingKey);
                    Document doc = Jsoup.connect(sessionUrl + urlTail + signature).get();

                    if(doc.text().isEmpty()) {
                       resultCode = -1;
                       return 1;
                    }
                    // The serialised body is split into at most three pieces, and the middle line
                    // must contain "_nonce=" for the reply to count.
                    String[] contentLines = doc.body().toString().split("\n", 3);

                    if(contentLines.length == 3 && contentLines[1].trim().contains("_nonce=")) {
                        String returnValue;
                        try {
                            resultUrl = urlPrefix + contentLines[1].trim();

                            // A dot four characters from the end selects urlSuffix. "x/home.php"
                            // has '.' at length-4 and gets urlSuffix, while "x/home.php?" has 'p'
                            // there and gets urlSuffixAlt.
                            String suffix = resultUrl.charAt(resultUrl.length() - 4) == '.' ? urlSuffix : urlSuffixAlt;
                            String signedUrl = resultUrl + suffix + randomToken();
                            String nonceSignature = cout(signedUrl, signingKey);
                            returnValue = Jsoup.connect(signedUrl + urlTail + nonceSignature).get().body().toString();
                        } catch (IOException e) {
                            System.err.println(e);
                            e.printStackTrace();
                            resultCode = -1;
                            return 1;
                        } catch (Exception e) {
                            System.err.println(e);
                            e.printStackTrace();
                            resultCode = -1;
                            return 1;
                        }

                        // A "KLREG" reply stores the name and recipient, marks the user logged in,
                        // and recurses. The recursive call takes the stored path and sets
                        // resultUrl to the gateway URL while resultCode stays 1, so that URL is
                        // loaded even though this call falls through to return -1. Any other
                        // middle value leaves resultUrl as the nonce URL built above, which is
                        // then loaded.
                        String[] lines = returnValue.split("\n");

                        if (lines.length == 3) {
                            String[] values = lines[1].split("\\-\\*\\-");
                            if (values[0].trim().equals("KLREG")) {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString(nameKey, values[1].trim());
                                editor.putString(recipientKey, values[2].trim());
                                editor.putBoolean(loggedInKey, true);
                                editor.commit();
                                fetchSession();
                            }
                        } else {
                            resultCode = -1;
                        }
                    } else {
                        resultCode = -1;
                    }
                } catch (IOException e) {
                    System.err.println(e);
                    resultCode = -1;
                }
            } else {
                // Missing keys read as the text "NULL", and a missing name is treated as not
                // logged in.
                String recipient = sharedPref.getString(recipientKey, "NULL");
                String name = sharedPref.getString(nameKey, "NULL");

                if(!name.equals("NULL")) {
                    // Parity of the number depends on the detection result
                    int random = MainActivity.this.random.nextInt(540);
                    if(detected) {
                        while(random%2 != 0) {
                            random = MainActivity.this.random.nextInt(540);
                        }
                    } else {
                        while(random%2 != 1) {
                            random = MainActivity.this.random.nextInt(540);
                        }
                    }
                    // Returned unsigned; onPostExecute sends it through loadPage, which adds the
                    // signature.
                    resultUrl = gatewayUrl + name + "&gt=" + recipient + "&te=" + random;
                    return 2;
                }
                // Logged in but without a stored name; onPostExecute shows the error page.
                resultCode = -2;
                return 3;
            }
            return -1;
        }
        protected void onProgressUpdate(Integer... progress) {}

        /**
         * Runs on the UI thread. Both branches set loadFinished, so quests tab tracking starts
         * after the first session result whether or not it succeeded.
         */
        protected void onPostExecute(Integer result) {
            if(resultCode == -1 || resultCode == -2) {
                loadFinished = true;
                webView.loadUrl("file:///android_asset/error.html");
            } else {
                if (!resultUrl.isEmpty()) {
                    loadFinished = true;
                    loadPage(resultUrl);
                }
            }
        }
    }

    /**
     * Reports a consumed purchase token to the server. It is started from consumeListener and from
     * the counter in shouldOverrideUrlLoading, and a return of 1 loads the reward page.
     */
    private class PurchaseVerifyTask extends AsyncTask<Integer, Integer, Integer> {

        Integer resultCode = 1;
        String lastResult;

        @Override
        protected Integer doInBackground(Integer ... args) {
            return verifyPurchase();
        }
        protected Integer verifyPurchase() {
            SharedPreferences sharedPref = getSharedPreferences("KnightsReforgedPref", MODE_PRIVATE);
            // Despite its name, this variable holds the stored name read under nameKey; it becomes
            // the last part of the verify URL.
            String recipient = sharedPref.getString(nameKey, "NULL");

            String recipientPd = sharedPref.getString("pd", "NULL");
            Integer skuGrabbed = sharedPref.getInt("sku", -1);

            // Only the sku codes 1 to 4 that consumeListener writes are accepted.
            if(recipientPd != "NULL" && (skuGrabbed == 1 || skuGrabbed == 2 || skuGrabbed == 3 || skuGrabbed == 4)) {
                try {
                    // POSTs the purchase token as form field "recp" to verifyUrl followed by the
                    // sku code, verifySeparator and the name.
                    Document doc = Jsoup.connect(verifyUrl + skuGrabbed + verifySeparator + recipient).data("recp", recipientPd).post();
                    String[] contentLines = doc.body().toString().split("\n", 4);
                    // The second line of the serialised body is the server's answer. "1" or "2"
                    // removes "check" and "pd", which ends periodic verification. Any answer at
                    // all returns 1, so the reward page loads whenever the server responds.
                    String result = contentLines[1].trim();
                    if (result.equals("1") || result.equals("2")) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.remove("check");
                        editor.remove("pd");
                        editor.apply();
                        if (result.equals("1")) {return 1;}
                    }
                    return 1;
                } catch (IOException e) {
                    System.err.println(e);
                    // A network failure keeps "check" and "pd", so a later navigation can try
                    // again.
                    resultCode = -1;
                }
            } else {
                // Without a valid sku code, the pending check and token are removed so this task
                // is not scheduled again.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("check");
                editor.remove("pd");
                editor.apply();
            }
            return -1;
        }

        protected void onProgressUpdate(Integer... progress) {}

        protected void onPostExecute(Integer returnCode) {
            if (returnCode == 1) {
                loadPage(rewardUrl);
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener queryListener =
        new IabHelper.QueryInventoryFinishedListener() {
            // Consumes every owned SKU, and each successful consumption reaches consumeListener.
            // IabHelper allows one async operation at a time, so back-to-back consumeAsync calls
            // can raise IabAsyncInProgressException, which is shown in a dialog.
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Log.d(TAG, "Query inventory finished.");
                if (billingHelper == null) return;
                if (result.isFailure()) {
                    return;
                }

                Purchase point10Purchase = inventory.getPurchase(SKU_10);
                Purchase point80Purchase = inventory.getPurchase(SKU_80);
                Purchase point360Purchase = inventory.getPurchase(SKU_360);
                Purchase point1000Purchase = inventory.getPurchase(SKU_1000);

                ap10istrue = (point10Purchase != null);
                ap80istrue = (point80Purchase != null);
                ap360istrue = (point360Purchase != null);
                ap1000istrue = (point1000Purchase != null);

                if (ap10istrue) {
                    try {
                        billingHelper.consumeAsync(inventory.getPurchase(SKU_10), consumeListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("Error consuming purchase.");
                    }
                }

                if (ap80istrue) {
                    try {
                        billingHelper.consumeAsync(inventory.getPurchase(SKU_80), consumeListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("Error consuming purchase.");
                    }
                }
                if (ap360istrue) {
                    try {
                        billingHelper.consumeAsync(inventory.getPurchase(SKU_360), consumeListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("Error consuming purchase.");
                    }
                }

                if (ap1000istrue) {
                    try {
                        billingHelper.consumeAsync(inventory.getPurchase(SKU_1000), consumeListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("Error consuming purchase.");
                    }
                }
            }
        };


    /**
     * Buttons 1 to 4 map to SKU_10, SKU_80, SKU_360 and SKU_1000; other values do nothing. The
     * flow is launched with an empty developer payload and RC_REQUEST, so onActivityResult must
     * pass the result back.
     */
    public void launchPurchase(int button) {
        if (setupSucceeded) {

            if (button == 1) {
                try {
                    billingHelper.launchPurchaseFlow(this, SKU_10, RC_REQUEST, purchaseListener, "");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error launching purchase flow. Another async operation in progress.");
                    complain("Error #50");
                }
            } else if (button == 2) {
                try {
                    billingHelper.launchPurchaseFlow(this, SKU_80, RC_REQUEST, purchaseListener, "");
                } catch (
                    IabHelper.IabAsyncInProgressException e
                    ) {
                    complain("Error launching purchase flow. Another async operation in progress.");
                    complain("Error #49");
                }
            } else if (button == 3) {
                try {
                    billingHelper.launchPurchaseFlow(this, SKU_360, RC_REQUEST, purchaseListener, "");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error launching purchase flow. Another async operation in progress.");
                    complain("Error #49");
                }
            } else if (button == 4) {
                try {
                    billingHelper.launchPurchaseFlow(this, SKU_1000, RC_REQUEST, purchaseListener, "");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error launching purchase flow. Another async operation in progress.");
                    complain("Error #49");
                }
            }
        } else {
            complain("Error with InApp setup. Unable to purchase points on device.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (billingHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void receivedBroadcast() {
        try {
            billingHelper.queryInventoryAsync(queryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error #49");
        }
    }
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failure with response -1005, which IabHelper uses when the user cancels, is dropped
        // silently; other failures are shown.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (billingHelper == null) return;

            if (result.isFailure()) {
                if (result.getResponse() != -1005) {
                    complain("Error #52 " + result);
                }
                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                complain("Error 53");
                return;
            }

            // Each of the four SKUs is consumed at once after purchase. The SKU strings are
            // distinct, so at most one branch runs.
            if (purchase.getSku().equals(SKU_80)) {
                Log.d(TAG, "Purchase is 80. Starting consumption.");
                try {
                    billingHelper.consumeAsync(purchase, consumeListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error 54");
                    return;
                }
            }

            if (purchase.getSku().equals(SKU_10)) {
                Log.d(TAG, "Purchase is 10. Starting consumption.");
                try {
                    billingHelper.consumeAsync(purchase, consumeListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error 55");
                }
            }
            if (purchase.getSku().equals(SKU_360)) {
                Log.d(TAG, "Purchase is 360. Starting consumption.");
                try {
                    billingHelper.consumeAsync(purchase, consumeListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error 55");
                }
            }
            if (purchase.getSku().equals(SKU_1000)) {
                Log.d(TAG, "Purchase is 1000. Starting consumption.");
                try {
                    billingHelper.consumeAsync(purchase, consumeListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error 55");
                }
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        // A successful consumption stores "check" as 0, the token under "pd" and the sku code 1 to
        // 4, then verifies at once unless the token is the literal text "NULL" that
        // PurchaseVerifyTask reads as absent. apply updates the in-memory preferences immediately,
        // so the task sees these values.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (billingHelper == null) return;

            if (result.isSuccess()) {
                String sku = purchase.getSku();
                String purchaseData = purchase.getToken();

                SharedPreferences sharedPref = getSharedPreferences("KnightsReforgedPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("check", 0);
                editor.putString("pd", purchaseData);
                if(sku.equals(SKU_10)) {
                    editor.putInt("sku", 1);
                } else if(sku.equals(SKU_80)) {
                    editor.putInt("sku", 2);
                } else if(sku.equals(SKU_360)) {
                    editor.putInt("sku", 3);
                } else if(sku.equals(SKU_1000)) {
                    editor.putInt("sku", 4);
                }
                editor.apply();

                if(!purchaseData.equals("NULL")) {
                    new PurchaseVerifyTask().execute();
                }
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Logs the message and shows it in a dialog, so it must be called on the UI thread.
     */
    void complain(String message) {
        Log.e(TAG, "**** Knights Reforged Error: " + message);
        alert(message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setTitle("Knights Reforged Error:");
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Builds a 10-character token from a 62-character alphabet. nextFloat is below 1, so the index
     * stays within 0 to 61.
     */
    public String randomToken() {
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        while (sb.length() < 10) { // length of the random string.
            int index = (int) (r.nextFloat() * base.length());
            sb.append(base.charAt(index));
        }
        return sb.toString();
    }

    /**
     * URLs that already contain urlTail or urlSuffixAlt are loaded unchanged. Others get a suffix
     * chosen by the dot test, a random token, and the cout signature after urlTail. The dot test
     * reads the fourth character from the end, so the URL must be at least four characters long.
     */
    public void signAndLoad(String url) {
        String signedUrl;

        if (url.contains(urlTail) || url.contains(urlSuffixAlt)) {
            signedUrl = url;
        } else {
            String suffix = url.charAt(url.length() - 4) == '.' ? urlSuffix : urlSuffixAlt;
            url = url + suffix + randomToken();
            String signature = cout(url, signingKey);
            signedUrl = url + urlTail + signature;
        }

        // A link whose URL has "buyN=true" and "&p_nonce=" starts the purchase for button N, and
        // the page is still loaded below.
        if (url.contains("=true") && url.contains("&p_nonce=")) {
            if (url.contains("buy1=true")) {
                launchPurchase(1);
            } else if (url.contains("buy2=true")) {
                launchPurchase(2);
            } else if (url.contains("buy3=true")) {
                launchPurchase(3);
            } else if (url.contains("buy4=true")) {
                launchPurchase(4);
            }
        }

        // The test looks at url, but "&v=8" is appended to signedUrl after the signature was
        // computed, so it is not part of the signed text.
        if(!url.contains("&v=8")) {
            signedUrl += "&v=8";
        }

        Log.i(TAG, signedUrl);

        webView.loadUrl(signedUrl);
    }

    /**
     * Restores the unselected icon of the given tab; 0 or any other value does nothing.
     */
    public void resetButtons(int selectedButton) {
        switch (selectedButton) {
            case 1:
                homeIcon.setImageResource(R.drawable.a6c241b8797f52e1e77317b96a201);
                break;
            case 2:
                questsIcon.setImageResource(R.drawable.a81159df9163879c80b772e3de1d50fc4);
                break;
            case 3:
                battleIcon.setImageResource(R.drawable.a5101e70e5a075abab1c08c7a6c39612);
                break;
            case 4:
                armoryIcon.setImageResource(R.drawable.f1c6e216a8f8d4f22c99e8c323a3de65);
                break;
            case 5:
                armyIcon.setImageResource(R.drawable.e7b95b49658278100801c88833a52522);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button:
                resetButtons(selectedTab);
                selectedTab = 1;
                homeIcon.setImageResource(R.drawable.j9fe42408c6cdb16be08d71e296f2684e);
                signAndLoad("http://game.example/kr/home.php?");
                break;
            case R.id.button2:
                resetButtons(selectedTab);
                selectedTab = 2;
                questsIcon.setImageResource(R.drawable.p18c46c95f281169907fee0a6c0348741);
                signAndLoad("http://game.example/kr/quests.php?");
                break;
            case R.id.button3:
                resetButtons(selectedTab);
                selectedTab = 3;
                battleIcon.setImageResource(R.drawable.z18c46c95f281169907fee0a6c0348741);
                signAndLoad("http://game.example/kr/battle.php?");
                break;
            case R.id.button4:
                resetButtons(selectedTab);
                selectedTab = 4;
                armoryIcon.setImageResource(R.drawable.po1fbb262f734a6303904d5e40fde4ff1f);
                signAndLoad("http://game.example/kr/armory.php?");
                break;
            case R.id.button5:
                resetButtons(selectedTab);
                selectedTab = 5;
                armyIcon.setImageResource(R.drawable.eabac8057f12a19557f2a6696aa0e956);
                signAndLoad("http://game.example/kr/army.php?");
                break;
            default:
                break;
        }
    }

    /**
     * Every programmatic load goes through signAndLoad, so it gets the same signing and purchase
     * link checks as a clicked link.
     */
    public void loadPage(String url) {
        signAndLoad(url);
    }

    /**
     * Implemented natively; signAndLoad and fetchSession append its result after urlTail as the
     * signature.
     */
    public native String cout(String url, String key);

    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    /**
     * Written only by the emulator detector callback and read by fetchSession to choose the parity
     * of "te".
     */
    boolean detected;
    IabHelper billingHelper;
    IabBroadcastReceiver broadcastReceiver;
    /**
     * Set only when billing setup succeeds; launchPurchase refuses to start a purchase while it is
     * false.
     */
    boolean setupSucceeded = false;



    // SKUs for product

    static final String SKU_10 = "10ap";
    /**
     * These SKUs map to codes 1 to 4 in consumeListener and to buy1 to buy4 in signAndLoad; the
     * codes are what PurchaseVerifyTask sends to the server.
     */
    static final String SKU_80 = "80ap";
    static final String SKU_360 = "360ap";
    static final String SKU_1000 = "1000ap";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

}
