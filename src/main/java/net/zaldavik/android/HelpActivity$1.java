package net.zaldavik.android;

import android.content.Intent;
import android.net.Uri;

class HelpActivity$1 implements Runnable {

    public final HelpActivity activity;

    public HelpActivity$1(HelpActivity helpActivity) {
        this.activity = helpActivity;
    }

    @Override
    public final void run() {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("fb://page/000000000000000"));
        this.activity.startActivity(intent);
    }
}
