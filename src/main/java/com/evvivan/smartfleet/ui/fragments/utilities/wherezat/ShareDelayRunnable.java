/*
 * Runs after the share tap's delay and passes the stored snapshot and current share text to the
 * fragment's share method.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.wherezat;

class ShareDelayRunnable implements Runnable {
    final ShareButtonListener button;
    ShareDelayRunnable(ShareButtonListener button) {
        this.button = button;
    }

    @Override
    public void run() {
        button.callback.fragment.shareMapImage(button.bitmap, button.callback.shareText.toString());
    }
}
