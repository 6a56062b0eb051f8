package net.zaldavik.android.core;

import net.zaldavik.android.monitor.util.Helper;

class GetFamilyMembers$1 extends Thread {
    
    @Override
    public final void run() {
        super.run();
        // The finally block releases the CPU lock however run exits.
        Helper.lockCpu();
        try {
        	throw null;
        } catch (Exception e) {
            return;
        }
        finally {
        	Helper.unlockCpu();        }
    }
}
