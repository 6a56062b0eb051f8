package net.zaldavik.android.monitor;

import android.app.Application;

import io.branch.referral.Branch;

import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.core.listener.NetworkConnectivityListener;

/**
 * The application. Before any other component runs it sets the context every static helper
 * uses, and starts following connectivity: the screens act on network-bound taps only while the
 * connectivity listener exists.
 */
public class ZaldavikStartup extends Application {

    public static ZaldavikStartup instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FamilyContant.appContext = getApplicationContext();
        FamilyContant.context = FamilyContant.appContext;
        CallService.connectivityListener = new NetworkConnectivityListener();
        // The splash screen's referral session needs Branch's instance.
        Branch.getAutoInstance(this);
    }
}
