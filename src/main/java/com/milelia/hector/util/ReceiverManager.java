package com.milelia.hector.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers broadcast receivers on the application context, so register and unregister always
 * use the same Context, whichever Activity or Service asked.
 */
public class ReceiverManager {

    private static ReceiverManager instance;

    private final Set<BroadcastReceiver> receivers = new HashSet<>();
    private final Context context;

    private ReceiverManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the shared instance, created on the first call from the given context's
     * application context.
     */
    public static synchronized ReceiverManager init(Context context) {
        if (instance == null) {
            instance = new ReceiverManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Unregisters a receiver registered here; a receiver that is not registered is ignored.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (receivers.remove(receiver)) {
            context.unregisterReceiver(receiver);
        }
    }
}
