package net.zaldavik.android.core;

import net.zaldavik.android.monitor.util.Helper;

/**
 * A thread whose run body takes Helper.lockCpu and releases it with Helper.unlockCpu in the
 * finally clause, so the unlock runs however the try block exits.
 */
class FeedbackThread extends Thread {
    @Override
    public final void run() {
        super.run();
        Helper.lockCpu();
        try {
            // Always fails with a NullPointerException
            throw null;
        } catch (Exception e_p) {
            return;
        } finally {
            Helper.unlockCpu();
        }
    }
}
