package net.zaldavik.android.com.monitor.core;

import net.zaldavik.android.monitor.util.Helper;

class HTTPTransport$1 extends Thread {
    @Override
    public final void run() {
        super.run();
        // The lock is released in finally, so it is held only while run executes.
        Helper.lockCpu();
        try {
            // Always raises a NullPointerException, which is swallowed below
            throw null;
        } catch (Exception e) {
        } finally {
            Helper.unlockCpu();
        }
    }
}
