package net.zaldavik.android.monitor.core.listener;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.Connectivity;

/**
 * Follows the default network from the moment it is created. On every change it updates state and
 * sends each registered handler an empty message whose what is the value it was registered with;
 * the handler then reads state.
 */
public class NetworkConnectivityListener {

    public enum State {
        CONNECTED,
        NOT_CONNECTED
    }

    public State state;
    public final HashMap<Handler, Integer> handlers = new HashMap<Handler, Integer>();

    public NetworkConnectivityListener() {
        state = Connectivity.isConnected(FamilyContant.appContext) ? State.CONNECTED : State.NOT_CONNECTED;
        ConnectivityManager manager = (ConnectivityManager) FamilyContant.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onStateChanged(State.CONNECTED);
            }

            @Override
            public void onLost(Network network) {
                onStateChanged(State.NOT_CONNECTED);
            }
        });
    }

    public final void onStateChanged(State newState) {
        state = newState;
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "NetworkConnectivityListener : state " + newState);
        }
        for (Map.Entry<Handler, Integer> entry : handlers.entrySet()) {
            Handler handler = entry.getKey();
            handler.sendMessage(Message.obtain(handler, entry.getValue()));
        }
    }
}
