/*
 * Decides whether the app runs on an emulator and reports the answer to one listener. A caller
 * builds the detector with with(), sets the optional flags through the chained setters, then calls
 * detect(), which runs synchronously on the calling thread. The Build-field test always runs. The
 * telephony test runs only when checkTelephony is set and the Build test found nothing, because ||
 * and && short-circuit.
 */
package util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * The emulator check: answers its listener whether the device looks like an emulator, from the Build
 * fields and, with the telephony check on, from what the telephony service answers.
 */
public class EmulatorDetector {
    public interface OnEmulatorDetectorListener {
        void onResult(boolean found);
    }

    static final String TAG = "EmulatorDetector";
    final Context context;
    /**
     * Off by default, so detect() relies on the Build fields alone unless setCheckTelephony(true)
     * is called.
     */
    boolean checkTelephony;
    boolean debug;

    EmulatorDetector(Context context) {
        this.context = context;
    }

    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector(context);
    }

    public EmulatorDetector setCheckTelephony(boolean checkTelephony) {
        this.checkTelephony = checkTelephony;
        return this;
    }

    public EmulatorDetector setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public void detect(OnEmulatorDetectorListener listener) {
        // Example: with checkTelephony true on a device whose FINGERPRINT starts with "generic",
        // found is true and the telephony service is never queried.
        boolean found = buildLooksEmulated() || (checkTelephony && telephonyLooksEmulated());
        if (debug) {
            Log.d(TAG, "Emulator detected: " + found);
        }
        listener.onResult(found);
    }

    boolean buildLooksEmulated() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }

    /** An emulator's telephony names the network operator "Android". */
    boolean telephonyLooksEmulated() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as not emulated rather than throwing.
        return telephony != null && "Android".equals(telephony.getNetworkOperatorName());
    }
}
