/*
 * Multi-choice dialog listener that keeps selectedItems in step with the checked rows, adding the
 * clicked row's label when it is checked and removing it when it is unchecked.
 */
package net.zaldavik.android.msg.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

class MessengerConversationActivityNew$9 implements DialogInterface.OnMultiChoiceClickListener {
    public final String[] itemLabels;
    public final ArrayList selectedItems;

    public MessengerConversationActivityNew$9(ArrayList arrayList, String[] strArr) {
        this.selectedItems = arrayList;
        this.itemLabels = strArr;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i, boolean z) {
        if (z) {
            this.selectedItems.add(this.itemLabels[i]);
        } else if (this.selectedItems.contains(this.itemLabels[i])) {
            this.selectedItems.remove(this.itemLabels[i]);
        }
    }
}
