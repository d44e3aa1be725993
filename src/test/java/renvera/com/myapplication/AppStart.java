/*
 * Runs the app once under Robolectric and prints what its screen ends up showing. start() creates
 * the shared game server, registers the billing service under the billing bind intent, launches
 * MainActivity and waits until its WebView has loaded an address. MainActivityTest reuses the
 * static helpers through a static import, which also shares the one server held in game across
 * both classes.
 */
package renvera.com.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;
import standin.PlayBillingService;

/**
 * The start: launches MainActivity under Robolectric as Android would, with the game's server and the Play
 * billing service stand-ins in place, and prints what the screen shows once the session is done.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Static, so one server lives across tests. startGame creates it only when it is null, and a
     * test that stops the server sets game to null so the next call starts a new one.
     */
    static GameServer game;

    static void startGame() throws Exception {
        if (game == null) {
            game = new GameServer();
        }
    }

    /** Makes billing the service that binding the billing intent reaches. */
    static void provideBilling(PlayBillingService billing) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Tests that skip this call run the app with no billing service registered for the bind
        // intent.
        shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** Creates, starts and resumes MainActivity, then lets its session task finish. */
    static MainActivity launch() {
        // setup() drives create, start, post-create, resume and visible, in that order.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launch counts as done once the WebView has loaded any address, whether the gateway
        // or the error page.
        runUntil(() -> loadedUrl(activity) != null);
        return activity;
    }

    /** Lets background work and the main looper run until done holds (10 s at most). */
    static void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper runs posted work, such as results posted from background
            // threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // The short sleep gives background threads time to post before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static String imageName(MainActivity activity, ImageView view) {
        // Maps the drawable back to the resource entry name it was created from, so tests compare
        // names rather than bitmaps.
        return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown since the last reset.
        return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
    }

    @Test
    public void start() throws Exception {
        startGame();
        provideBilling(new PlayBillingService(RuntimeEnvironment.getApplication()));
        MainActivity activity = launch();
        System.out.println("WebView address: " + loadedUrl(activity));
        System.out.println("Header image: " + imageName(activity, activity.mainImage));
        ImageView[] icons = {activity.homeIcon, activity.questsIcon, activity.battleIcon, activity.armoryIcon, activity.armyIcon};
        for (ImageView icon : icons) {
            System.out.println("Tab icon: " + imageName(activity, icon));
        }
        System.out.println("Alert: " + alertMessage());
    }
}
