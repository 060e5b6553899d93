/*
 * Connects the Activity Result API to the scanner screen. createIntent puts the ScanOptions into
 * an extra, and parseResult turns the screen's result code and text extra into a ScanResult2 whose
 * status says whether anything was read.
 */
package scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.evvivan.smartfleet.ui.widget.scanner.BarcodeScannerActivity;

/**
 * Opens the app's barcode scanner screen with the given options and hands back what it read, or
 * USER_CANCELLED when the user left without a scan.
 */
public class VinScanContract extends ActivityResultContract<ScanOptions, VinScanContract.ScanResult2> {

    /**
     * The screen must use these same keys: one for the options sent to it and one for the scanned
     * text it returns.
     */
    public static final String EXTRA_OPTIONS = "com.evvivan.barcode.scanner.SCAN_OPTIONS";
    public static final String EXTRA_RESULT = "com.evvivan.barcode.scanner.BARCODE_RESULT";

    public enum ScanStatus {
        SUCCESS, USER_CANCELLED
    }

    /**
     * The scanned text; the screens read it under several names.
     */
    public static class ScanResult {
        public final ScanStatus status;
        public final String contents;
        /**
         * value, vin and text all hold the same string as contents, so every name reads the same
         * text. All of them are null on USER_CANCELLED.
         */
        public final String value;
        public final String vin;
        public final String text;

        public ScanResult(ScanStatus status, String contents) {
            this.status = status;
            this.contents = contents;
            this.value = contents;
            this.vin = contents;
            this.text = contents;
        }
    }

    public static class ScanResult2 extends ScanResult {
        public ScanResult2(ScanStatus status, String contents) {
            super(status, contents);
        }
    }

    @Override
    public Intent createIntent(Context context, ScanOptions options) {
        Intent intent = new Intent(context, BarcodeScannerActivity.class);
        // Null options become a default ScanOptions, so the screen always finds the extra, with
        // beep and torch on and every format decoded.
        intent.putExtra(EXTRA_OPTIONS, options == null ? new ScanOptions() : options);
        return intent;
    }

    @Override
    public ScanResult2 parseResult(int resultCode, Intent intent) {
        // SUCCESS needs RESULT_OK, a result intent and a non-null text extra. Anything else gives
        // USER_CANCELLED with null contents, for example RESULT_CANCELED after the user presses
        // back.
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getStringExtra(EXTRA_RESULT) != null) {
            return new ScanResult2(ScanStatus.SUCCESS, intent.getStringExtra(EXTRA_RESULT));
        }
        return new ScanResult2(ScanStatus.USER_CANCELLED, null);
    }
}
