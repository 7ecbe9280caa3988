/*
 * Forwards each broadcast that has an action to the SDK bridge as a broadcast-module action event.
 * The event carries the name given at construction, the intent's data string and its extras
 * converted to JSON.
 */
package mobi.oneway.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mobi.oneway.sdk.core.SdkContext;
import mobi.oneway.sdk.common.constants.EventCategory;
import mobi.oneway.sdk.common.bridge.Module;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastEventReceiver extends BroadcastReceiver {

    /**
     * Label sent with every forwarded event so the receiving side can tell which registration
     * fired.
     */
    private String eventName;

    public BroadcastEventReceiver(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Intents without an action are dropped and nothing is sent.
        if (action == null) {
            return;
        }

        String dataString = "";

        if (intent.getDataString() != null) {
            dataString = intent.getDataString();
        }

        JSONObject extras = new JSONObject();

        try {
            if (intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                for (String key : bundle.keySet()) {
                    // If a put throws, the loop stops and only the extras gathered so far are
                    // sent.
                    extras.put(key, bundle.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        SdkContext.sendEvent(Module.BROADCAST, EventCategory.ACTION, eventName, action, dataString, extras);
    }
}
