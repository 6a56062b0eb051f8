/*
 * Comparator that orders SMSData by time, newest first, and puts entries with time 0 after all
 * others.
 */
package net.zaldavik.android.msg.ui;

import java.util.Comparator;

import net.zaldavik.android.msg.SMSData;

class MessengerConversationActivityNew$8 implements Comparator {
    MessengerConversationActivityNew$8() {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        SMSData sMSData = (SMSData) obj;
        SMSData sMSData2 = (SMSData) obj2;
        final long firstTime = sMSData.time;
        final long secondTime = sMSData2.time;

        // Newest first; entries without a time sort after all others
        if (firstTime == 0 || secondTime == 0) {
            // E.g. times 0 and 500 give 1, so the zero entry sorts later; two zeros compare equal.
            return firstTime == secondTime ? 0 : firstTime == 0 ? 1 : -1;
        }
        // The times are compared directly rather than subtracted, because the long difference
        // can't be returned as an int.
        return firstTime < secondTime ? 1 : firstTime > secondTime ? -1 : 0;
    }
}
